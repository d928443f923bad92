/*
 * Serves only as a namespace for the two nested enum types.
 */
package com.example.ekycplugin.eykc.core;

/**
 * Holds the model and device types that CameraFaceView's recreateClassifier names. No code names
 * a value yet.
 */
public class Classifier {
    public enum Model {
    }

    public enum Device {
    }
}
