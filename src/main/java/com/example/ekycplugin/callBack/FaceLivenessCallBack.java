/*
 * Two methods, so it can't be a lambda. livenessResult and step are boxed, so callers may pass
 * null.
 */
package com.example.ekycplugin.callBack;

/**
 * Receives each frame's liveness result with its 1-based step, and the device threat check.
 */
public interface FaceLivenessCallBack {
    void faceLivenessCallBack(Boolean livenessResult, String resultName, String message, Integer step);

    void onCheckHack(boolean resultHack, String errorMsg);
}
