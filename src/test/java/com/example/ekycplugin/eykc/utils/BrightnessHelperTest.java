/*
 * Checks that BrightnessHelper applies a window brightness and later restores the value it first
 * recorded, not the one read after the change. The test idles the main looper before each
 * assertion, so any window update the helper posts has run by then.
 */
package com.example.ekycplugin.eykc.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.view.Window;

import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class BrightnessHelperTest {

    @Test
    public void setThenRestoreFirstRecordedBrightness() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        Window window = activity.getWindow();
        // The window's starting brightness, which the restore must bring back exactly.
        float original = window.getAttributes().screenBrightness;
        BrightnessHelper helper = new BrightnessHelper(activity);
        helper.getBrightness();
        helper.setBrightness(0.9f);
        shadowOf(getMainLooper()).idle();
        assertEquals(0.9f, window.getAttributes().screenBrightness, 0f);
        // A second read after the change sees 0.9, yet the restore below must still give the
        // original, so the first recorded value is the one kept.
        helper.getBrightness();
        helper.restoreBrightness();
        shadowOf(getMainLooper()).idle();
        assertEquals(original, window.getAttributes().screenBrightness, 0f);
    }
}
