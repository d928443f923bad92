/*
 * Plain holder for a liveness outcome: a Boolean result, a result name and a message, set through
 * the constructor or setters and stored without checks.
 */
package com.example.ekycplugin.model;

public class LivenessModel {
    /**
     * Wrapper type, so it is null after the no-argument constructor until set.
     */
    private Boolean livenessResult;
    private String resultName;
    private String message;

    public LivenessModel(Boolean livenessResult, String resultName, String message) {
        this.livenessResult = livenessResult;
        this.resultName = resultName;
        this.message = message;
    }

    public Boolean getLivenessResult() {
        return livenessResult;
    }

    public String getMessage() {
        return message;
    }

    public String getResultName() {
        return resultName;
    }

    public void setLivenessResult(Boolean livenessResult) {
        this.livenessResult = livenessResult;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setResultName(String resultName) {
        this.resultName = resultName;
    }

    public LivenessModel() {
    }
}
