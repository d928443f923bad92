/*
 * Carries the output of one processing pass: liveness scores, detections, a face-width ratio,
 * image width, mask width, cropped and source bitmaps, a message and a validation flag. Every
 * value comes through the constructor or the setters and is stored as given; the constructor boxes
 * the primitive maskWidth into a Double.
 */
package com.example.ekycplugin.model;

import android.graphics.Bitmap;

import com.example.ekycplugin.eykc.core.Detection;

import java.util.List;

public class OutputTask {


    private List<Float> liveness;
    private List<Detection> detections;
    private float ratioFaceWidth;
    private int imageWidth;
    /**
     * Boxed so setMaskWidth can store null, in which case getMaskWidth returns null.
     */
    private Double maskWidth;
    private Bitmap cropBitmap;
    private Bitmap srcBitmap;
    private String message;
    /**
     * Can hold null, through the constructor or the Boolean setter.
     */
    private Boolean validationResult;

    public OutputTask(List<Float> liveness, List<Detection> detections, float ratioFaceWidth, int imageWidth, double maskWidth, Bitmap cropBitmap, Bitmap srcBitmap, String message, Boolean validationResult) {
        this.liveness = liveness;
        this.detections = detections;
        this.ratioFaceWidth = ratioFaceWidth;
        this.imageWidth = imageWidth;
        this.maskWidth = maskWidth;
        this.cropBitmap = cropBitmap;
        this.srcBitmap = srcBitmap;
        this.message = message;
        this.validationResult = validationResult;
    }


    public Bitmap getCropBitmap() {
        return cropBitmap;
    }

    public List<Detection> getDetections() {
        return detections;
    }

    public int getImageWidth() {
        return imageWidth;
    }

    public List<Float> getLiveness() {
        return liveness;
    }

    public Double getMaskWidth() {
        return maskWidth;
    }

    public String getMessage() {
        return message;
    }

    public float getRatioFaceWidth() {
        return ratioFaceWidth;
    }

    public Bitmap getSrcBitmap() {
        return srcBitmap;
    }

    public Boolean getValidationResult() {
        return validationResult;
    }

    /**
     * Unboxes validationResult, so it throws NullPointerException when the value is null;
     * getValidationResult returns the wrapper unchanged.
     */
    public boolean isValidationResult() {
        return validationResult;
    }

    public void setCropBitmap(Bitmap cropBitmap) {
        this.cropBitmap = cropBitmap;
    }

    public void setDetections(List<Detection> detections) {
        this.detections = detections;
    }

    public void setImageWidth(int imageWidth) {
        this.imageWidth = imageWidth;
    }

    public void setLiveness(List<Float> liveness) {
        this.liveness = liveness;
    }

    public void setMaskWidth(Double maskWidth) {
        this.maskWidth = maskWidth;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setRatioFaceWidth(float ratioFaceWidth) {
        this.ratioFaceWidth = ratioFaceWidth;
    }

    public void setSrcBitmap(Bitmap srcBitmap) {
        this.srcBitmap = srcBitmap;
    }

    /**
     * Primitive overload: a call with a literal true or false picks this one, while a Boolean
     * variable or null picks the wrapper overload below.
     */
    public void setValidationResult(boolean validationResult) {
        this.validationResult = validationResult;
    }

    public void setValidationResult(Boolean validationResult) {
        this.validationResult = validationResult;
    }
}
