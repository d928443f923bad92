/*
 * Ignores the options, unlike ML Kit, where they set the landmark, classification and performance
 * modes.
 */
package com.google.mlkit.vision.face;

/** Stand-in for ML Kit's FaceDetection entry point: hands out the rule-based FaceDetector. */
public class FaceDetection {
    public static FaceDetector getClient(FaceDetectorOptions options) {
        return new FaceDetector();
    }
}
