/*
 * Mutable holder for one face-detection outcome: a list of Detection results, the image they came
 * from, a Boolean result, a validation class string, a message and a double named
 * leftAndRigtPercent. It is filled either through the all-arguments constructor or through the
 * no-argument constructor plus setters, and it stores every value as given without checks.
 */
package com.example.ekycplugin.model;

import android.graphics.Bitmap;

import com.example.ekycplugin.eykc.core.Detection;

import java.util.List;

public class FaceDitectionModel {
    List<Detection> detection;

    Bitmap img;

    /**
     * A wrapper Boolean, so it stays null under the no-argument constructor until set; callers
     * need a null check before unboxing it.
     */
    Boolean detectResult;

    String faceValidationClass;

    String message;

    /**
     * A primitive, so it reads 0.0 until set.
     */
    double leftAndRigtPercent;

    public FaceDitectionModel() {
    }

    public Boolean getDetectResult() {
        return detectResult;
    }

    public List<Detection> getDetection() {
        return detection;
    }

    public String getFaceValidationClass() {
        return faceValidationClass;
    }

    public Bitmap getImg() {
        return img;
    }

    public double getLeftAndRigtPercent() {
        return leftAndRigtPercent;
    }

    public String getMessage() {
        return message;
    }

    public void setDetectResult(Boolean detectResult) {
        this.detectResult = detectResult;
    }

    public void setDetection(List<Detection> detection) {
        this.detection = detection;
    }

    public void setFaceValidationClass(String faceValidationClass) {
        this.faceValidationClass = faceValidationClass;
    }

    public void setImg(Bitmap img) {
        this.img = img;
    }

    public void setLeftAndRigtPercent(double leftAndRigtPercent) {
        this.leftAndRigtPercent = leftAndRigtPercent;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public FaceDitectionModel(List<Detection> detection, Bitmap img, Boolean detectResult, String faceValidationClass, String message, double leftAndRigtPercent) {
        this.detection = detection;
        this.img = img;
        this.detectResult = detectResult;
        this.faceValidationClass = faceValidationClass;
        this.message = message;
        this.leftAndRigtPercent = leftAndRigtPercent;
    }
}
