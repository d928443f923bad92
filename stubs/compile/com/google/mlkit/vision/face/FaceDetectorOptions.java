package com.google.mlkit.vision.face;

/** Stand-in for ML Kit's FaceDetectorOptions: the rule-based FaceDetector has no modes, so these are kept for the callers only. */
public class FaceDetectorOptions {
    public static final int PERFORMANCE_MODE_ACCURATE = 2;
    public static final int LANDMARK_MODE_ALL = 2;
    public static final int CLASSIFICATION_MODE_NONE = 1;

    public static class Builder {
        /**
         * Ignores the mode, unlike ML Kit's builder, which keeps it for the options that build()
         * returns.
         */
        public Builder setPerformanceMode(int performanceMode) {
            return this;
        }

        public Builder setLandmarkMode(int landmarkMode) {
            return this;
        }

        public Builder setClassificationMode(int classificationMode) {
            return this;
        }

        public Builder enableTracking() {
            return this;
        }

        public FaceDetectorOptions build() {
            return new FaceDetectorOptions();
        }
    }
}
