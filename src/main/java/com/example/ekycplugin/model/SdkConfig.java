/*
 * Groups a Size, a MaskViewModel and the current ValidationStep into one object. The fields are
 * package-private, so code in the same package can read or change them without the accessors, and
 * setCurrentStep replaces the step in place.
 */
package com.example.ekycplugin.model;

import android.util.Size;

import com.example.ekycplugin.enums.ValidationStep;

public class SdkConfig {

    Size size;
    MaskViewModel maskView;
    ValidationStep currentStep;


    public SdkConfig(Size size, MaskViewModel maskView, ValidationStep currentStep) {
        this.size = size;
        this.maskView = maskView;
        this.currentStep = currentStep;
    }

    public ValidationStep getCurrentStep() {
        return currentStep;
    }

    public MaskViewModel getMaskView() {
        return maskView;
    }

    public Size getSize() {
        return size;
    }

    public void setCurrentStep(ValidationStep currentStep) {
        this.currentStep = currentStep;
    }

    public void setMaskView(MaskViewModel maskView) {
        this.maskView = maskView;
    }

    public void setSize(Size size) {
        this.size = size;
    }

    public SdkConfig() {
    }
}
