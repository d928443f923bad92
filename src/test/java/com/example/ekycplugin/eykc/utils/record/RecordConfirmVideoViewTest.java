/*
 * Runs RecordConfirmVideoView in a real activity with Robolectric's CameraX. Without permissions
 * it must ask for camera and audio and bind nothing; once they are granted it must open a camera,
 * record from fed frames and leave a non-empty video file.
 */
package com.example.ekycplugin.eykc.utils.record;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.view.ViewGroup;

import androidx.camera.core.CameraState;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.fragment.app.FragmentActivity;

import com.example.ekycplugin.Drawings;
import com.example.ekycplugin.camera.FrameSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class RecordConfirmVideoViewTest {

    /**
     * Each frame is followed by idling the main looper, so main-thread callbacks run before the
     * next frame.
     */
    private static void feed(int frames) {
        for (int i = 0; i < frames; i++) {
            FrameSource.feed(Drawings.frame(60, 80));
            shadowOf(getMainLooper()).idle();
        }
    }

    @Test
    public void asksForBothPermissionsThenRecordsOnceGranted() {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ConstraintLayout layout = new ConstraintLayout(activity);
        RecordConfirmVideoView view = new RecordConfirmVideoView(activity);
        ConstraintLayout.LayoutParams params = new ConstraintLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        layout.addView(view, params);
        activity.setContentView(layout);
        List<String[]> asked = new ArrayList<>();
        view.setPermissionCallback(asked::add);
        shadowOf(getMainLooper()).idle();
        // Robolectric's default screen, 320 x 470, is below 16:9.
        assertEquals("3:4", params.dimensionRatio);

        view.refreshPermission();
        shadowOf(getMainLooper()).idle();
        assertArrayEquals(new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO}, asked.get(0));
        RecordVideoControl control = (RecordVideoControl) view.getRecordCameraControl();
        // Without the grants, asking is all that happens: no camera is bound yet.
        assertNull(control.camera);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO);
        view.refreshPermission();
        shadowOf(getMainLooper()).idle();
        assertEquals(CameraState.Type.OPEN, control.camera.getCameraInfo().getCameraState().getValue().getType());
        feed(2);
        view.recordVideo();
        feed(3);
        control.stopRecord();
        shadowOf(getMainLooper()).idle();
        // The second refreshPermission, made with both grants in place, asked for nothing more.
        assertEquals(1, asked.size());
        assertTrue(new File(view.getVideoPath()).length() > 0);
    }
}
