package com.example.ekycplugin.model;

/**
 * The mask layout that SdkConfig carries. No code reads it yet.
 */
public class MaskViewModel {
}
