/*
 * Every field is final, so a Detection never changes once built. The ML Kit Face is kept so
 * callers can reach its bounding box, as FaceDetectionMLKitTest does.
 */
package com.example.ekycplugin.eykc.core;

import com.google.mlkit.vision.face.Face;

/**
 * One detected face, as FaceDetectionMLKit builds it. Box values are ratios of the image size, and
 * the angles are ML Kit's head Euler angles in degrees: xAngle up/down, yAngle left/right. Only the
 * values that the checks read are kept.
 */
public class Detection {
    /**
     * A ratio of the image width: a 120 px face in a 400 px frame gives 0.3.
     */
    public final float width;
    private final float xAngle;
    private final float yAngle;
    private final Face face;

    public Detection(float score, int classDetect, float left, float top, float width, float height,
                     float right, float bottom, float xAngle, float yAngle, Face face) {
        this.width = width;
        this.xAngle = xAngle;
        this.yAngle = yAngle;
        this.face = face;
    }

    public float getxAngle() {
        return xAngle;
    }

    public float getyAngle() {
        return yAngle;
    }

    public Face getFace() {
        return face;
    }
}
