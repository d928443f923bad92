/*
 * Ordinals follow the declaration order, so inserting a value shifts the ordinal of every value
 * after it.
 */
package com.example.ekycplugin.enums;

/**
 * Result classes of the face checks. CommonUtils maps each to its name and Vietnamese message.
 */
public enum FaceValidationClass {
    VALID,
    HAND,
    MASK,
    SUNGLASSES,
    COVER,
    LOW_QUALITY,
    SMALL_FACE,
    BIG_FACE,
    TWO_FACE,
    NO_FACE,
    NO_FACE_FRONT,
    NO_FACE_RIGHT,
    NO_FACE_LEFT,
    MISS_TRACKING_FACE,
    DEEPFAKE,
    CLOSE_EYES,
    GLARE,
    DARK,
}
