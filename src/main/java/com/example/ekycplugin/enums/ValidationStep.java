package com.example.ekycplugin.enums;

/**
 * The validation step that SdkConfig carries. No code names a step yet.
 */
public enum ValidationStep {
}
