/*
 * Sets Build's static fields by reflection to a phone's values, except MODEL, which holds an
 * emulator model string. It then checks that SecurityGuard.killAppIfCompromised reports a threat,
 * with a reason that names the matched value and carries the device info.
 */
package com.example.ekycplugin.eykc.gaurd;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Build;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class EmulatorDetectorTest {

    @Test
    public void killAppIfCompromisedReportsTheMatchedBuildValue() {
        String[][] phone = {{"FINGERPRINT", "samsung/a55xnsxx/a55x:14/UP1A/user/release-keys"},
                {"MODEL", "Android SDK built for x86"}, {"MANUFACTURER", "samsung"}, {"BRAND", "samsung"},
                {"DEVICE", "a55x"}, {"PRODUCT", "a55xnsxx"}, {"HARDWARE", "s5e8845"}};
        for (String[] field : phone) ReflectionHelpers.setStaticField(Build.class, field[0], field[1]);
        // An array, because a lambda can capture only effectively final locals but may still write
        // into an array's slots.
        Object[] result = new Object[2];

        SecurityGuard.killAppIfCompromised(RuntimeEnvironment.getApplication(), (isThreat, reason) -> {
            result[0] = isThreat;
            result[1] = reason;
        });

        assertEquals(true, result[0]);
        assertTrue((String) result[1], ((String) result[1]).startsWith("Emulator detected by EmulatorDetector: "
                + "Emulator prop matched: sdk in Android SDK built for x86DeviceInfo: "));
        // The reason carries getDeviceInfo's lines, so the reflected MODEL appears in it.
        assertTrue(((String) result[1]).contains("Build.MODEL: Android SDK built for x86"));
    }
}
