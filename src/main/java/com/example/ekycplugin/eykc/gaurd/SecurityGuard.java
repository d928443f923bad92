/*
 * Runs static checks that look for signs the app is on an emulator, or next to virtual-camera or
 * emulator software, and combines them into one verdict for a listener. Most checks return true on
 * their first hit and write a description into the shared static errorMessage, so the message
 * holds whichever check wrote last. killAppIfCompromised is the entry point: inside the
 * EmulatorDetector callback it runs the camera, package, process and MAC checks in that fixed
 * order, then reports to the listener. isRunningOnEmulator chains Build-property matching with the
 * file and hardware-feature checks, and killApp ends the process.
 */
package com.example.ekycplugin.eykc.gaurd;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.camera2.CameraAccessException;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.net.NetworkInterface;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

public class SecurityGuard {

    private static final String TAG = "SecurityGuard";
    /**
     * Shared by every check and read when a threat is reported. It is never cleared, and
     * hasEmulatorFiles and hasEmulatorFeatures never write it.
     */
    static String errorMessage = "";


    /**
     * Either signal alone is enough. For example, arm64-v8a with 8 cores gives false, while
     * arm64-v8a with 2 cores gives true regardless of the ABI. When SUPPORTED_ABIS is null or
     * empty, the ABI test is run on an empty string and cannot match.
     */
    public static boolean hasEmulatorFeatures() {
        // 1. ABI check
        String abi = Build.SUPPORTED_ABIS != null && Build.SUPPORTED_ABIS.length > 0
                ? Build.SUPPORTED_ABIS[0] : "";

        // 2. CPU core count check
        int cores = Runtime.getRuntime().availableProcessors();
        boolean suspiciousAbi = abi.contains("x86") || abi.contains("x86_64");
        boolean lowCores = cores <= 2;

        // Log for debugging
        if (suspiciousAbi) Log.w(TAG, "Suspicious ABI: " + abi);
        if (lowCores) Log.w(TAG, "Low CPU cores: " + cores);

        return suspiciousAbi || lowCores;
    }

    /**
     * Paths are probed in array order, and the first one that exists returns true. It writes no
     * errorMessage, so callers see only the boolean.
     */
    public static boolean hasEmulatorFiles() {
        String[] emulatorFiles = {
                "/dev/socket/qemud", "/dev/qemu_pipe", "/system/lib/libc_malloc_debug_qemu.so",
                "/sys/qemu_trace", "/system/bin/qemu-props", "/init.goldfish.rc", "/ueventd.ranchu.rc"
        };
        for (String path : emulatorFiles) {
            if (new File(path).exists()) {
                Log.w(TAG, "Emulator file found: " + path);
                return true;
            }
        }
        return false;
    }

    /**
     * Looks at every camera id. The first camera that fails the facing test or matches the id
     * pattern stops the loop with true. An empty id list returns false.
     */
    public static boolean hasFakeOrSuspiciousCamera(Context context) {
        try {
            CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
            for (String id : manager.getCameraIdList()) {
                CameraCharacteristics characteristics = manager.getCameraCharacteristics(id);
                // An allowed value is only back or front, so a camera reporting
                // LENS_FACING_EXTERNAL also counts as suspicious here.
                Integer facing = characteristics.get(CameraCharacteristics.LENS_FACING);

                // A missing facing or anything other than front/back is treated as suspicious
                if (facing == null || facing != CameraCharacteristics.LENS_FACING_BACK &&
                        facing != CameraCharacteristics.LENS_FACING_FRONT) {
                    Log.w(TAG, "Camera with suspicious facing: " + facing);
                    errorMessage = "Camera with suspicious facing: "+facing;
                    return true;
                }

                // Basic check: fake cameras may have generic or test titles
                String lowerCaseId = id.toLowerCase();
                // matches() must match the whole string, hence the leading and trailing .* to get
                // a substring test. For example, id "0" passes, while "usb1" is flagged.
                if (lowerCaseId.matches(".*(virtual|manycam|droidcam|ipcam|usb|fake).*")) {
                    Log.w(TAG, "Suspicious camera id: " + id);
                    errorMessage = "Suspicious camera id: "+id;
                    return true;
                }
            }
        } catch (CameraAccessException e) {
            Log.e(TAG, "Camera access error", e);
            errorMessage = "Camera access error "+e.getMessage();
            return true; // fail-secure
        }
        return false;
    }

    /**
     * Each interface with a hardware address is checked against two fixed prefixes. Interfaces
     * without one are skipped, and any exception ends the scan with false and no message.
     */
    public static boolean hasSuspiciousMac() {
        try {
            Enumeration<NetworkInterface> interfaces = NetworkInterface.getNetworkInterfaces();
            for (NetworkInterface intf : Collections.list(interfaces)) {
                byte[] mac = intf.getHardwareAddress();
                if (mac == null) continue;
                StringBuilder sb = new StringBuilder();
                // Every byte becomes two uppercase hex digits followed by a colon, with negative
                // bytes shown unsigned. For example, bytes 02 1A 11 00 00 01 give
                // "02:1A:11:00:00:01:", including the trailing colon; the prefix test ignores that
                // colon.
                for (byte b : mac) sb.append(String.format("%02X:", b));
                String macStr = sb.toString();

                // Known emulator MAC prefixes:
                if (macStr.startsWith("02:1A:11") || macStr.startsWith("1A:2B:3C")) {
                    Log.w(TAG, "Suspicious MAC: " + macStr);
                    errorMessage = "Suspicious MAC: "+macStr;
                    return true;
                }
            }
        } catch (Exception e) {
            // Ignore
        }
        return false;
    }

    /**
     * Scans the installed package list and returns true for the first non-system package whose
     * lowercased name contains any keyword. Because this is a substring test, "nox" matches any
     * name containing those three letters. Errors are logged and give false.
     */
    public static boolean hasSuspiciousPackages(Context context) {
        String[] suspiciousKeywords = {
                // Emulators & Sandboxes
                "bluestacks", "nox", "microvirt", "koplayer", "ldplayer",
                "gameloop", "remixos", "primeos", "anbox", "phoenix",

                "fakelocation", "emulator", "virtualbox", "memu", "andyos",
                "genymotion", "xuanwu"
        };

        try {
            List<PackageInfo> packages = context.getPackageManager().getInstalledPackages(0);
            for (PackageInfo pi : packages) {
                String pkg = pi.packageName.toLowerCase();

                // Skip system apps
                if ((pi.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0) continue;

                for (String keyword : suspiciousKeywords) {
                    if (pkg.contains(keyword)) {
                        Log.w(TAG, "⚠️ Suspicious package: " + pkg);
                        errorMessage = "⚠️ Suspicious package: "+pkg;
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Package check error", e);
        }
        return false;
    }

    /**
     * Uses the same substring keyword test as the package check, applied to running process names.
     * A null process list or any exception gives false.
     */
    public static boolean hasSuspiciousRunningProcesses(Context context) {
        String[] suspiciousKeywords = {
                "manycam", "droidcam", "ipcam", "usbwebcam", "ivcam",
                "webcam", "bluestacks", "nox", "ldplayer", "memu",
                "koplayer", "genymotion", "android_ld", "xuanwu", "gameloop", "remixos"
        };

        try {
            ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
            List<ActivityManager.RunningAppProcessInfo> processes = am.getRunningAppProcesses();
            if (processes == null) return false;

            for (ActivityManager.RunningAppProcessInfo process : processes) {
                String processName = process.processName.toLowerCase();
                for (String keyword : suspiciousKeywords) {
                    if (processName.contains(keyword)) {
                        Log.w(TAG, "Suspicious process: " + processName);
                        errorMessage = "Suspicious process: "+processName;
                        return true;
                    }
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Process check error", e);
        }
        return false;
    }

    /**
     * Build fields are checked in array order, and null fields are skipped. The first keyword
     * found anywhere in a lowercased field returns true, and both the keyword and the raw field go
     * into the message. For example, MODEL "sdk_gphone64_x86_64" matches "sdk". Broad words such
     * as "unknown" and "generic" match any field that contains them.
     */
    public static boolean isRunningOnEmulator() {
        // 1. System Properties (against Build class)
        String[] propChecks = {
                Build.FINGERPRINT, Build.MODEL, Build.MANUFACTURER,
                Build.BRAND, Build.DEVICE, Build.PRODUCT, Build.HARDWARE
        };

        // 2. Fake keywords
        String[] emuKeywords = {
                // General
                "generic", "unknown", "emulator", "sdk", "google_sdk",
                "ranchu", "goldfish",

                // Individual emulators
                "bluestacks", "bst", "nox", "ttvm", "ldplayer", "memu",
                "koplayer", "remixos", "anbox", "vbox", "virtualbox", "genymotion"
        };


        for (String prop : propChecks) {
            if (prop != null) {
                String propLower = prop.toLowerCase();
                for (String keyword : emuKeywords) {
                    if (propLower.contains(keyword)) {
                        Log.w(TAG, "Emulator prop matched: " + keyword + " in " + prop);
                        errorMessage = "Emulator prop matched: " + keyword + " in " + prop;
                        return true;
                    }
                }
            }
        }

        // Short-circuit evaluation means hasEmulatorFeatures runs only when no emulator file was
        // found.
        return hasEmulatorFiles() || hasEmulatorFeatures();
    }

    /**
     * Closes the UI first and then ends the process. Both killProcess and System.exit run on
     * either branch.
     */
    public static void killApp(Context context) {
        // Try to finish all activities (only works if context is Activity)
        if (context instanceof Activity) {
            Activity activity = (Activity) context;
            activity.finishAffinity();
        } else {
            // If we're in a Service or non-Activity context, start home intent
            Intent intent = new Intent(Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            // FLAG_ACTIVITY_NEW_TASK is required when starting an activity from a non-Activity
            // context; without it startActivity throws.
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }

        // Kill the app process
        android.os.Process.killProcess(android.os.Process.myPid());
        System.exit(0);
    }

    /**
     * All verdict and reporting logic runs inside the detect callback, so the listener hears back
     * only after EmulatorDetector delivers its result. The listener may be null, in which case the
     * result is only logged.
     */
    public static void killAppIfCompromised(Context context,SecurityThreatListener listener) {
        EmulatorDetector.with(context)
                .setDebug(true)
                .setCheckPackage(true)
                .detect(isEmulated -> {

                        if (isEmulated) {
                            // 1. Reason reported by the detector
                            String detectReason = EmulatorDetector.with(context).getDetectReason();

                            // 2. Collect device info for more context
                            String deviceInfo = EmulatorDetector.getDeviceInfo();

                            // 3. Combine the info into the error message
                            errorMessage = "Emulator detected by EmulatorDetector: " + detectReason + "DeviceInfo: " + deviceInfo;
                        }

                        // Add custom checks; every check runs, the last hit sets the message
                        boolean threat = isEmulated;
                        // These are separate ifs rather than ||, so every check runs even after a
                        // hit, and each hit overwrites errorMessage. If both the camera and MAC
                        // checks fire, the reported reason is the MAC one.
                        if (hasFakeOrSuspiciousCamera(context)) threat = true;
                        if (hasSuspiciousPackages(context)) threat = true;
                        if (hasSuspiciousRunningProcesses(context)) threat = true;
                        if (hasSuspiciousMac()) threat = true;

                        // Every check that can set threat here also writes errorMessage, so a
                        // threat always carries a reason from this run.
                        if (threat) {
                            Log.e(TAG, "Security threat detected: " + errorMessage+" Killing app...");
                            if (listener != null) {
                                listener.onDetectionResult(true, errorMessage);
                            }
                        } else {
                            Log.d(TAG, "No security threats detected.");
                            if (listener != null) {
                                listener.onDetectionResult(false, "No threats detected.");
                            }
                        }

                });
    }

    // Listener that receives the detection result
    public interface SecurityThreatListener {
        /**
         * isThreat is true together with the last recorded errorMessage, or false together with a
         * fixed no-threat text.
         */
        void onDetectionResult(boolean isThreat, String reason);
    }
}
