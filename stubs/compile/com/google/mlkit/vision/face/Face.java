/*
 * Only the two eyes can be landmarks here; ML Kit can also report mouth, ear, cheek and nose
 * points.
 */
package com.google.mlkit.vision.face;

import android.graphics.Rect;

/** Stand-in for ML Kit's Face: a face that the rule-based FaceDetector found. */
public class Face {
    private final Rect boundingBox;
    private final float headEulerAngleX;
    private final float headEulerAngleY;
    private final FaceLandmark leftEye;
    private final FaceLandmark rightEye;

    Face(Rect boundingBox, float headEulerAngleX, float headEulerAngleY, FaceLandmark leftEye, FaceLandmark rightEye) {
        this.boundingBox = boundingBox;
        this.headEulerAngleX = headEulerAngleX;
        this.headEulerAngleY = headEulerAngleY;
        this.leftEye = leftEye;
        this.rightEye = rightEye;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }

    public float getHeadEulerAngleX() {
        return headEulerAngleX;
    }

    public float getHeadEulerAngleY() {
        return headEulerAngleY;
    }

    /** Null when the landmark was not found; NOSE_BASE never is. */
    public FaceLandmark getLandmark(int landmarkType) {
        return landmarkType == FaceLandmark.LEFT_EYE ? leftEye : landmarkType == FaceLandmark.RIGHT_EYE ? rightEye : null;
    }
}
