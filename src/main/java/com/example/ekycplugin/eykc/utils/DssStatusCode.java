/*
 * Groups int status codes for callers to compare against responses: three HTTP-style values (200,
 * 400, 500) and six-digit codes whose first three digits are 200, 400, 423, 500 or 503. The fields
 * are compile-time constants, so they are inlined wherever they are used.
 */
package com.example.ekycplugin.eykc.utils;

public class DssStatusCode {
    public static final int ERROR_500 = 500;
    public static final int ERROR_400 = 400;
    public static final int SUCCESS = 200;
    public static final int AUTH_DATA_INCORRECT = 400042;
    public static final int EMPTY_AUTH_DATA = 400041;
    public static final int USER_NOT_FOUND = 400014;
    public static final int SIGN_HASH_DOCUMENT_ERROR_1 = 500201;
    public static final int SIGN_HASH_DOCUMENT_ERROR_2 = 500301;
    public static final int SIGN_HASH_DOCUMENT_ERROR_3 = 503201;
    public static final int SIGN_HASH_DOCUMENT_ERROR_4 = 503302;
    public static final int ERROR_VERIFY_PIN = 400110;
    public static final int LOCK_PIN = 423000;
    public static final int SIGN_REASON = 200001;
    public static final int TIMEOUT_SIGN = 200002;
    public static final int FORGOT_PIN_ERROR_INFO = 400133;
}
