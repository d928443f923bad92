/*
 * Exercises SecurityGuard's static checks against device state faked with Robolectric: Build
 * fields, installed packages, running processes and camera characteristics. Each test first sets
 * up a benign state and asserts that the check reports nothing. It then adds one suspicious item
 * and asserts both the true result and the exact text of the shared static errorMessage. Every
 * assertion on errorMessage reads the value left by the check called just before it, so the order
 * of calls within a test matters.
 */
package com.example.ekycplugin.eykc.gaurd;

import static com.example.ekycplugin.eykc.gaurd.SecurityGuard.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.ActivityManager;
import android.app.ActivityManager.RunningAppProcessInfo;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class SecurityGuardTest {

    /**
     * The Robolectric application context; its package manager, activity manager and camera
     * manager are shadowed, so the tests can install packages, set processes and add cameras.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    /**
     * Overwrites the static Build fields through reflection. PRODUCT gets the same value as
     * DEVICE, and SUPPORTED_ABIS holds only the one ABI given, so one call sets every field the
     * emulator check is given here.
     */
    private static void build(String fingerprint, String model, String maker, String brand, String device, String hardware, String abi) {
        ReflectionHelpers.setStaticField(Build.class, "FINGERPRINT", fingerprint);
        ReflectionHelpers.setStaticField(Build.class, "MODEL", model);
        ReflectionHelpers.setStaticField(Build.class, "MANUFACTURER", maker);
        ReflectionHelpers.setStaticField(Build.class, "BRAND", brand);
        ReflectionHelpers.setStaticField(Build.class, "DEVICE", device);
        ReflectionHelpers.setStaticField(Build.class, "PRODUCT", device);
        ReflectionHelpers.setStaticField(Build.class, "HARDWARE", hardware);
        ReflectionHelpers.setStaticField(Build.class, "SUPPORTED_ABIS", new String[]{abi});
    }

    @Test
    public void isRunningOnEmulatorFromBuildValues() {
        String pixel = "google/shiba/shiba:14/AP2A.240805.005/12025142:user/release-keys";
        // A real phone fingerprint with matching model, maker, device and an ARM ABI must pass.
        build(pixel, "Pixel 8", "Google", "google", "shiba", "shiba", "arm64-v8a");
        assertFalse(isRunningOnEmulator());
        // The same values with only the ABI changed to x86_64 are flagged, so the ABI alone is
        // enough to trip the check.
        build(pixel, "Pixel 8", "Google", "google", "shiba", "shiba", "x86_64");
        assertTrue(isRunningOnEmulator());
        String emulator = "google/sdk_gphone64_arm64/emu64a:14/UE1A.230829.036/10834584:userdebug/dev-keys";
        // Emulator-style values throughout, with an ARM ABI, so the match comes from the build
        // properties rather than the ABI.
        build(emulator, "sdk_gphone64_arm64", "Google", "google", "emu64a", "ranchu", "arm64-v8a");
        assertTrue(isRunningOnEmulator());
        // The message names the matched marker "sdk" and the whole fingerprint it was found in.
        assertEquals("Emulator prop matched: sdk in " + emulator, errorMessage);
    }

    /**
     * Builds the minimum a package scan reads: a PackageInfo whose ApplicationInfo carries the
     * same name and the given flags.
     */
    private static PackageInfo pkg(String name, int flags) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = name;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = name;
        pi.applicationInfo.flags = flags;
        return pi;
    }

    @Test
    public void hasSuspiciousPackagesSkipsSystemApps() {
        // A package flagged FLAG_SYSTEM is ignored even though its name looks like emulator
        // tooling.
        shadowOf(context.getPackageManager()).installPackage(pkg("com.android.emulator.multidisplay", ApplicationInfo.FLAG_SYSTEM));
        assertFalse(hasSuspiciousPackages(context));
        shadowOf(context.getPackageManager()).installPackage(pkg("com.BlueStacks.appmart", 0));
        // With flags 0 the package counts as user-installed and is reported.
        assertTrue(hasSuspiciousPackages(context));
        // The mixed-case name comes back fully lower-cased in the message.
        assertEquals("⚠️ Suspicious package: com.bluestacks.appmart", errorMessage);
    }

    @Test
    public void suspiciousRunningProcessFound() {
        ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // With only the app's own process running, nothing is reported.
        shadowOf(am).setProcesses(Arrays.asList(new RunningAppProcessInfo("com.example.ekycplugin", 1, null)));
        assertFalse(hasSuspiciousRunningProcesses(context));
        shadowOf(am).setProcesses(Arrays.asList(new RunningAppProcessInfo("com.example.ekycplugin", 1, null),
                new RunningAppProcessInfo("com.dev47apps.DroidCam", 2, null)));
        // Adding a second process makes the check fire, and the message below again gives its name
        // in lower case.
        assertTrue(hasSuspiciousRunningProcesses(context));
        assertEquals("Suspicious process: com.dev47apps.droidcam", errorMessage);
    }

    @Test
    public void hasFakeOrSuspiciousCameraWithExternalFacing() {
        CameraManager manager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
        CameraCharacteristics front = ShadowCameraCharacteristics.newCameraCharacteristics();
        // One front-facing camera alone is accepted.
        shadowOf(front).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_FRONT);
        shadowOf(manager).addCamera("1", front);
        assertFalse(hasFakeOrSuspiciousCamera(context));
        CameraCharacteristics external = ShadowCameraCharacteristics.newCameraCharacteristics();
        // An external-facing camera is added under id "2"; the message names that camera id, not
        // its facing value.
        shadowOf(external).set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_EXTERNAL);
        shadowOf(manager).addCamera("2", external);
        assertTrue(hasFakeOrSuspiciousCamera(context));
        assertEquals("Camera with suspicious facing: 2", errorMessage);
    }
}
