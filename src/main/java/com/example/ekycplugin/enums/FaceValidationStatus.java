/*
 * Declared from DEFAULT, through the checks, to DONE; ordinals follow that order.
 */
package com.example.ekycplugin.enums;

/**
 * Where the step-by-step face check stands.
 */
public enum FaceValidationStatus {
    DEFAULT,
    WAITING,
    CHECKING_STRAIGHT,
    CHECKING_RIGHT,
    CHECKING_LEFT,
    CHECKING_UP,
    CHECKING_DOWN,
    CHECKING_CLOSE_ONE_EYE,
    DONE,
}
