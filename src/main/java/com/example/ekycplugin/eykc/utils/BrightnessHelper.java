/*
 * Reads, sets and restores the screen brightness of the context's activity window. getBrightness
 * stores the current value once, and restoreBrightness later reapplies it through setBrightness,
 * so getBrightness must run first. Each change is posted to the main thread.
 */
package com.example.ekycplugin.eykc.utils;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

public class BrightnessHelper {
    private static final float DEFAULT_BRIGHTNESS = 0.3f;
    private final Context context;
    /**
     * Stays null until getBrightness runs. A window value is read only while this is still null,
     * so repeated calls keep the first reading.
     */
    private Float originalBrightness = null;

    public BrightnessHelper(Context context) {
        this.context = context;
    }

    public void getBrightness() {
        Activity activity = (FragmentActivity) context;
        if (activity == null) {
            originalBrightness = DEFAULT_BRIGHTNESS;
            return;
        }

        Window window = activity.getWindow();
        if (window == null) {
            originalBrightness = DEFAULT_BRIGHTNESS;
            return;
        }

        if (originalBrightness == null) {
            // A value of -1 is WindowManager.LayoutParams.BRIGHTNESS_OVERRIDE_NONE, so restoring
            // it hands brightness back to the system setting.
            originalBrightness = window.getAttributes().screenBrightness;
        }
    }

    public void restoreBrightness() {
        setBrightness(originalBrightness);
    }

    public void setBrightness(float brightness) {
        Activity activity = (FragmentActivity) context;
        if (activity == null) {
            return;
        }

        Window window = activity.getWindow();
        if (window == null) {
            return;
        }

        // Window attributes are changed on the main looper, so this returns before the new
        // brightness takes effect.
        Handler handler = new Handler(Looper.getMainLooper());
        handler.post(() -> {
            WindowManager.LayoutParams layoutParams = window.getAttributes();
            layoutParams.screenBrightness = brightness;
            window.setAttributes(layoutParams);
        });
    }
}
