/*
 * A single-method interface, so a lambda or a method reference can implement it.
 */
package com.example.ekycplugin.callBack;

import java.io.File;

/**
 * Receives the recorded video and the straight-face image path once every step has passed.
 */
public interface FaceEKycCallBack {
    void finishVideoRecorded(File videoPath, String straightFacePath);
}
