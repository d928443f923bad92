/*
 * One shared detector, configured through chained setters and run with detect, which answers
 * through a listener and leaves a reason for getDetectReason. SecurityGuard reports what matched
 * through its static errorMessage, which detect clears first and copies afterwards. getDeviceInfo
 * stands apart and formats the Build values one per line.
 */
package com.example.ekycplugin.eykc.gaurd;

import android.content.Context;
import android.os.Build;
import android.util.Log;

/**
 * Runs SecurityGuard's emulator check, and its package check when enabled, and keeps the message
 * that the hit left as the detect reason.
 */
public class EmulatorDetector {

    private static final String TAG = "EmulatorDetector";
    private static EmulatorDetector instance;

    /**
     * Read only by the package check; with replaces it on every call.
     */
    private Context context;
    private boolean isDebug;
    private boolean isCheckPackage;
    private String detectReason = "";

    /**
     * Returns the one detector, so getDetectReason after detect sees detect's reason. The context
     * is the latest caller's.
     */
    public static synchronized EmulatorDetector with(Context context) {
        if (instance == null) instance = new EmulatorDetector();
        instance.context = context;
        return instance;
    }

    /**
     * The flags stay on the shared instance, so a setting made by one caller also holds for later
     * callers.
     */
    public EmulatorDetector setDebug(boolean isDebug) {
        this.isDebug = isDebug;
        return this;
    }

    public EmulatorDetector setCheckPackage(boolean isCheckPackage) {
        this.isCheckPackage = isCheckPackage;
        return this;
    }

    /**
     * Calls the listener on the caller's thread. The reason is empty when nothing was found.
     */
    public void detect(OnEmulatorDetectorListener listener) {
        // Cleared so a message left by an earlier run can't pass as this run's reason.
        SecurityGuard.errorMessage = "";
        // || short-circuits: the package check runs only when it is enabled and the emulator check
        // found nothing, so the reason comes from whichever check hit.
        boolean isEmulator = SecurityGuard.isRunningOnEmulator()
                || (isCheckPackage && SecurityGuard.hasSuspiciousPackages(context));
        // With no hit the reason is "", even if SecurityGuard left a message.
        detectReason = isEmulator ? SecurityGuard.errorMessage : "";
        if (isDebug && isEmulator) Log.d(TAG, "Emulator detected: " + detectReason);
        listener.onResult(isEmulator);
    }

    public String getDetectReason() {
        return detectReason;
    }

    public static String getDeviceInfo() {
        // Seven "name: value" lines with no trailing newline, ending with the Build.HARDWARE line.
        return "Build.FINGERPRINT: " + Build.FINGERPRINT + "\n"
                + "Build.MODEL: " + Build.MODEL + "\n"
                + "Build.MANUFACTURER: " + Build.MANUFACTURER + "\n"
                + "Build.BRAND: " + Build.BRAND + "\n"
                + "Build.DEVICE: " + Build.DEVICE + "\n"
                + "Build.PRODUCT: " + Build.PRODUCT + "\n"
                + "Build.HARDWARE: " + Build.HARDWARE;
    }

    public interface OnEmulatorDetectorListener {
        void onResult(boolean isEmulator);
    }
}
