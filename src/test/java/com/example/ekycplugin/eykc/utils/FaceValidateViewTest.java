/*
 * Exercises FaceValidateView's liveness steps end to end through a FaceDetectExample host. start
 * gives the host a 1080 × 1920 rectangle. Each test feeds drawn 360 × 640 frames whose eyes are
 * shifted by dx and dy, then reads results as "step resultName" strings from the liveness events
 * or from the view's fields. drop in the After method releases the host, so every test begins from
 * a fresh view and a fresh recording. Timeouts are forced by setting _start and then calling run.
 */
package com.example.ekycplugin.eykc.utils;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.example.ekycplugin.Drawings;
import com.facebook.react.bridge.JavaOnlyMap;

import org.ai.interlinklabs.interlinkId.FaceDetectExample;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

/** FaceValidateView's step rules, on frames fed through the React Native host as the app runs it. */
@RunWith(RobolectricTestRunner.class)
public class FaceValidateViewTest {
    private final FaceDetectExample host = new FaceDetectExample();

    @Before
    public void start() {
        host.start(JavaOnlyMap.of("left", 0, "top", 0, "right", 1080, "bottom", 1920));
    }

    @After
    public void drop() {
        host.drop();
    }

    /**
     * Draws one oval face centred at (cx, 320) whose vertical radius keeps the 171:112 ratio, so
     * rx = 112 gives 171, rx = 56 gives 85.5 and rx = 180 gives about 274.8.
     */
    static Bitmap face(float cx, float rx, float dx, float dy) {
        return Drawings.face(Drawings.frame(360, 640), cx, 320, rx, rx * 171 / 112, dx, dy);
    }

    private void feed(Bitmap... frames) {
        for (Bitmap frame : frames) host.feed(frame);
    }

    private List<String> liveness() {
        return host.events("RCTFaceDetectView_faceLivenessCallBack").stream()
                .map(e -> e.getInt("step") + " " + e.getString("resultName")).collect(Collectors.toList());
    }

    private File[] recordings() {
        // The tests count these files and compare their File values across a restart.
        return host.view.getContext().getCacheDir().listFiles((dir, name) -> name.startsWith("CameraX-recording"));
    }

    @Test
    public void wrongPoseGivesTheStepHintAndKeepsTheStep() {
        Bitmap straight = face(180, 112, 0, 0), right = face(180, 112, -0.1f, 0), left = face(180, 112, 0.1f, 0);
        Bitmap up = face(180, 112, 0, -0.25f), down = face(180, 112, 0, 0.1f);
        // The up frame between straight ones breaks the straight run, so the step needs three more.
        feed(straight, up, straight, straight, straight, left, right, right, left, down, up, up);
        // Each frame yields one event, and a frame that finishes a step already reports the next
        // step and its hint: the third straight frame after up gives 2 NO_FACE_Right, and the
        // first right frame (dx = −0.1) gives 3 NO_FACE_LEFT. Every other pose that does not match
        // repeats the current hint.
        assertEquals("[1 NO_FACE_STRAIGHT, 1 NO_FACE_STRAIGHT, 1 VALID, 1 VALID, 2 NO_FACE_Right, 2 NO_FACE_Right, "
                + "3 NO_FACE_LEFT, 3 NO_FACE_LEFT, 4 NO_FACE_UP, 4 NO_FACE_UP, 5 NO_FACE_DOWN, 5 NO_FACE_DOWN]", liveness().toString());
    }

    @Test
    public void straightStepChecksCentreAndSize() {
        // The first face sits at x = 100 instead of the frame's 180 and gives NO_FACE rather than
        // a size hint; the second is centred but half as wide and gives SMALL_FACE.
        feed(face(100, 112, 0, 0), face(180, 56, 0, 0));
        // In a 1000 px high view the size limits are 0.14 and 0.7 of the frame.
        host.view.setLayoutParams(new FrameLayout.LayoutParams(1080, 1000));
        host.run(100);
        feed(face(180, 180, 0, 0));
        assertEquals("[1 NO_FACE, 1 SMALL_FACE, 1 BIG_FACE]", liveness().toString());
    }

    @Test
    public void fifthStepWindowAnnouncesTheFifthStep() {
        Bitmap straight = face(180, 112, 0, 0);
        feed(straight, straight, straight, straight);
        // The fourth step's time runs out.
        host.view._start = 12;
        host.run(1500);
        // The test expects index 4 after the timeout, which its name calls the fifth step.
        assertEquals(4, (int) host.view.currentIndex);
    }

    @Test
    public void detachedViewStopsItsLayoutLoop() {
        ViewGroup parent = (ViewGroup) host.view.getParent();
        assertEquals(0, CameraFaceViewTest.layoutsWhileDetached(host.view, host.view.getChildAt(0)));
        // The parent is read before the helper runs and the view is added back afterwards, so drop
        // in the After method finds the view in its layout.
        parent.addView(host.view);
    }

    @Test
    public void failedStepStopsAndDeletesTheRecordingThenStartsOver() {
        Bitmap straight = face(180, 112, 0, 0);
        File[] first = recordings();
        // start alone has already begun one recording, before any frame is fed.
        assertEquals(1, first.length);
        feed(straight, straight, straight, straight);
        // The last step's time runs out with steps left.
        host.view._start = 0;
        host.run(1500);
        assertFalse(host.view.isRecording);
        assertArrayEquals(new File[0], recordings());
        // After this wait, four straight frames are enough for the view to record again into a new
        // file, which the next asserts check.
        host.run(1000);
        feed(straight, straight, straight, straight);
        assertTrue(host.view.isRecording);
        assertEquals(1, recordings().length);
        assertNotEquals(first[0], recordings()[0]);
        List<String> liveness = liveness();
        // The first four events belong to the failed attempt, so the sublist begins at the
        // restart, whose first frame reports step 0.
        assertEquals("[0 VALID, 1 VALID, 1 VALID, 2 NO_FACE_Right]", liveness.subList(4, 8).toString());
    }
}
