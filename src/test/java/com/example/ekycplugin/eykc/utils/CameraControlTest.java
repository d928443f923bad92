/*
 * Drives CameraControl and RecordVideoControl on a Robolectric activity, with frames injected
 * through FrameSource. Frames go in upright, and the detect callback receives a landscape frame
 * plus a rotation. assertFrame turns that frame back by the rotation and compares it pixel by
 * pixel with the upright input. The calls list keeps every callback in arrival order, so fixed
 * indices such as calls.get(1) rely on the ready or error entry having come first.
 */
package com.example.ekycplugin.eykc.utils;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.media.AudioManager;
import android.util.Size;

import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.video.VideoRecordEvent;
import androidx.fragment.app.FragmentActivity;

import com.example.ekycplugin.Drawings;
import com.example.ekycplugin.camera.FrameSource;
import com.example.ekycplugin.eykc.utils.record.RecordVideoControl;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CameraControlTest {
    /**
     * One entry per callback: frame calls hold planes, bitmap, rotation and size, while "ready",
     * "permission" and "error" are one-element arrays.
     */
    private final List<Object[]> calls = new ArrayList<>();

    /**
     * Grants the permissions on the application before the activity is built; calling it with no
     * arguments leaves the camera permission ungranted.
     */
    private FragmentActivity activity(String... granted) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(granted);
        return Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /** An upright 60 x 80 frame with one red pixel, so that a wrong turn shows. */
    private static Bitmap upright() {
        Bitmap b = Drawings.frame(60, 80);
        // The red pixel at (5, 10) breaks the frame's symmetry, so a frame turned by 90 and one
        // turned by 270 degrees no longer look alike.
        b.setPixel(5, 10, Color.RED);
        return b;
    }

    private static void feed(Bitmap frame) {
        FrameSource.feed(frame);
        // Idling the main looper lets the frame's delivery and any callbacks it posts run before
        // the test asserts.
        shadowOf(getMainLooper()).idle();
    }

    private ICameraControl.OnDetectPictureCallback record() {
        return new ICameraControl.OnDetectPictureCallback() {
            @Override
            public int onDetect(List<byte[]> bytes, Bitmap bitmap, int rotation, Size size, int cameraSelect) {
                // cameraSelect is not kept; only the planes, bitmap, rotation and size are
                // checked.
                calls.add(new Object[]{bytes, bitmap, rotation, size});
                return 1;
            }

            @Override
            public void onError() {
                calls.add(new Object[]{"error"});
            }
        };
    }

    /** Checks one frame call: three planes, the landscape frame and its size, and its rotation. */
    private void assertFrame(Object[] call, int rotation) {
        List<?> planes = (List<?>) call[0];
        // Three planes, the first with one byte per pixel of the landscape frame: 80 × 60 = 4800.
        assertEquals(3, planes.size());
        assertEquals(80 * 60, ((byte[]) planes.get(0)).length);
        assertEquals(rotation, call[2]);
        // The size is 80 × 60, width and height swapped from the upright 60 × 80 input.
        assertEquals(new Size(80, 60), call[3]);
        // Rotating the received bitmap by the reported degrees must give back the upright input
        // exactly, red pixel included.
        assertTrue(upright().sameAs(ImageUtils.rotateToDegrees((Bitmap) call[1], rotation, false)));
    }

    @Test
    public void frontCameraOpensStreamsAndRecords() {
        CameraControl control = new CameraControl(activity(Manifest.permission.CAMERA), 0, 1, false);
        control.setOnCameraReady(() -> calls.add(new Object[]{"ready"}));
        control.setDetectCallback(record());
        control.start();
        shadowOf(getMainLooper()).idle();
        // The ready callback arrives once the looper idles after start, and is the first entry in
        // calls.
        assertEquals("ready", calls.get(0)[0]);
        assertTrue(control.isCameraResume());

        // Streaming must be switched on before frames reach the detect callback; the first frame
        // then becomes entry 1, with rotation 270 for this control.
        control.setStartStreamImage(true);
        feed(upright());
        assertEquals(2, calls.size());
        assertFrame(calls.get(1), 270);

        List<VideoRecordEvent> events = new ArrayList<>();
        // Collects the recording events; one more frame is fed so the recording has content before
        // it stops.
        control.startVideoRecording(events::add);
        feed(upright());
        control.stopVideoRecording();
        shadowOf(getMainLooper()).idle();
        // The microphone is muted for the recording only.
        assertFalse(((AudioManager) RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE)).isMicrophoneMute());
        // The first event is Start and the second Finalize, whose output URI points to a file that
        // must be non-empty.
        assertTrue(events.get(0) instanceof VideoRecordEvent.Start);
        File video = new File(((VideoRecordEvent.Finalize) events.get(1)).getOutputResults().getOutputUri().getPath());
        assertTrue(video.length() > 0);
    }

    @Test
    public void withoutCameraPermissionRefreshAsksAndBindsNothing() {
        CameraControl control = new CameraControl(activity(), 0, 1, false);
        control.setOnCameraReady(() -> calls.add(new Object[]{"ready"}));
        control.setPermissionCallback(() -> calls.add(new Object[]{"permission"}));
        control.refreshPermission();
        shadowOf(getMainLooper()).idle();
        assertEquals(1, calls.size());
        assertEquals("permission", calls.get(0)[0]);
        assertFalse(control.isCameraResume());
    }

    @Test
    public void captureModeTakesThePictureOfTheLatestFrame() {
        CameraControl control = new CameraControl(activity(Manifest.permission.CAMERA), 1, 1, true);
        control.setDetectTakePictureCallback(record());
        control.start();
        shadowOf(getMainLooper()).idle();
        // No frame has arrived yet, so this takePicture produces the "error" entry.
        control.takePicture();
        feed(upright());
        // After one frame, takePicture delivers that frame with rotation 90, as entry 1.
        control.takePicture();
        shadowOf(getMainLooper()).idle();
        assertEquals("error", calls.get(0)[0]);
        assertFrame(calls.get(1), 90);
    }

    @Test
    public void recordVideoControlRecordsToVideoPath() {
        RecordVideoControl control = new RecordVideoControl(activity(Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO),
                CameraSelector.LENS_FACING_FRONT, AspectRatio.RATIO_16_9);
        // The permission refresh comes first, and a frame is fed before and during recording, so
        // the file at getVideoPath has data.
        control.refreshPermission();
        feed(upright());
        control.recordVideo();
        feed(upright());
        control.stopRecord();
        assertTrue(new File(control.getVideoPath()).length() > 0);
    }
}
