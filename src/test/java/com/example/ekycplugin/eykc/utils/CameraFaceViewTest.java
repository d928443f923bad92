/*
 * Covers CameraFaceView's lifecycle: start opens the CameraX camera and turns keep-screen-on on,
 * and stop closes the camera and turns it off. It also checks that the view's repeating layout
 * loop ends once the view leaves the window. layoutsWhileDetached is shared with the card and face
 * view tests, which make the same check on their own views.
 */
package com.example.ekycplugin.eykc.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.View;
import android.view.ViewGroup;

import androidx.camera.core.CameraState;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;

import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class CameraFaceViewTest {

    @Test
    public void startOpensTheCameraAndKeepsTheScreenOnUntilStop() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CameraFaceView view = new CameraFaceView(activity);
        activity.setContentView(view);
        view.start();
        shadowOf(getMainLooper()).idle();
        // The cast to CameraControl reaches its camera field, whose CameraX state shows whether
        // the camera is open.
        CameraControl control = (CameraControl) view.getCameraControl();
        assertEquals(CameraState.Type.OPEN, control.camera.getCameraInfo().getCameraState().getValue().getType());
        assertTrue(view.getKeepScreenOn());

        view.stop();
        shadowOf(getMainLooper()).idle();
        assertEquals(CameraState.Type.CLOSED, control.camera.getCameraInfo().getCameraState().getValue().getType());
        assertFalse(view.getKeepScreenOn());
    }

    @Test
    public void detachedViewStopsItsLayoutLoop() {
        // With the Choreographer paused, frames come only as the looper clock advances, so idleFor
        // can finish even while a loop keeps posting frame callbacks.
        ShadowChoreographer.setPaused(true);
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        CameraFaceView view = new CameraFaceView(activity);
        activity.setContentView(view);
        // Starts the layout loop directly; this test grants no camera permission and never calls
        // start.
        view.setupLayoutHack();
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(0, layoutsWhileDetached(view, view));
    }

    /**
     * Detaches the view, lets the frame callback already queued run, then counts the global layouts
     * that observed's tree dispatches in the next 100 ms.
     */
    static int layoutsWhileDetached(View view, View observed) {
        ((ViewGroup) view.getParent()).removeView(view);
        // This first 100 ms lets a frame callback posted before removal run out, so it is not
        // counted.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // A one-element array, so the listener lambda can increment it.
        int[] layouts = {0};
        observed.getViewTreeObserver().addOnGlobalLayoutListener(() -> layouts[0]++);
        // Any layout counted in this window comes from a loop still running after detach; callers
        // expect 0.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        return layouts[0];
    }
}
