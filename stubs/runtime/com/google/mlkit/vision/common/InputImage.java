package com.google.mlkit.vision.common;

import android.graphics.Bitmap;

/**
 * Stand-in for ML Kit's InputImage (vision-common), ahead of the real one at test and example run
 * time: the real fromBitmap needs ML Kit's runtime (MlKitContext, with Firebase's components).
 */
public class InputImage {
    private final Bitmap bitmap;
    private final int rotationDegrees;

    private InputImage(Bitmap bitmap, int rotationDegrees) {
        this.bitmap = bitmap;
        this.rotationDegrees = rotationDegrees;
    }

    public static InputImage fromBitmap(Bitmap bitmap, int rotationDegrees) {
        // Accepts any rotation, while ML Kit's fromBitmap rejects values other than 0, 90, 180 and
        // 270.
        return new InputImage(bitmap, rotationDegrees);
    }

    /** The bitmap's own size, before rotation, as in the real class. */
    public int getWidth() {
        return bitmap.getWidth();
    }

    public int getHeight() {
        return bitmap.getHeight();
    }

    public Bitmap getBitmapInternal() {
        return bitmap;
    }

    public int getRotationDegrees() {
        return rotationDegrees;
    }
}
