/*
 * A single-method listener, so a lambda can implement it. It gets the faces found together with
 * the frame they came from.
 */
package com.example.ekycplugin.callBack;

import android.graphics.Bitmap;

import com.example.ekycplugin.eykc.core.Detection;

import java.util.List;

/**
 * Receives each detection result while recording, with the head angles in degrees.
 */
public interface FaceDetectCallBack {
    void processFinished(List<Detection> list, Bitmap currentFrame, boolean resultDetect, String resultName, String msg, double degreeLeftRight, double degreeUp);
}
