package com.safedk.android.utils;

import android.util.Log;

/** Stand-in for SafeDK's Logger, which an ad SDK's instrumentation calls: writes to android.util.Log. */
public class Logger {
    public static void d(String message) {
        Log.d("SafeDK", message);
    }
}
