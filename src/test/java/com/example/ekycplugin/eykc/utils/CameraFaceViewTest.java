package com.example.ekycplugin.eykc.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;

import androidx.camera.core.CameraState;
import androidx.fragment.app.FragmentActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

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
        CameraControl control = (CameraControl) view.getCameraControl();
        assertEquals(CameraState.Type.OPEN, control.camera.getCameraInfo().getCameraState().getValue().getType());
        assertTrue(view.getKeepScreenOn());

        view.stop();
        shadowOf(getMainLooper()).idle();
        assertEquals(CameraState.Type.CLOSED, control.camera.getCameraInfo().getCameraState().getValue().getType());
        assertFalse(view.getKeepScreenOn());
    }
}
