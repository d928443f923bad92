/*
 * Runs face authentication end to end on synthetic frames: FaceAuthenticationView fed through
 * FrameSource, and FaceEngineV2 called directly from a worker thread. The test class is the
 * listener for both, and records every liveness result and each extraction in results. That list
 * is copy-on-write because callbacks may come from other threads; images and code keep the last
 * extraction. A valid face goes through HOLD_FACE, the colour flash, an extraction of two images
 * with the flash's colour code, and DONE.
 */
package com.example.ekycplugin.eykc.utils;

import static android.os.Looper.getMainLooper;
import static com.example.ekycplugin.eykc.utils.faceauth.FaceLiveness.FaceLivenessResult.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.ViewGroup;

import androidx.camera.core.CameraState;
import androidx.fragment.app.FragmentActivity;

import com.example.ekycplugin.Drawings;
import com.example.ekycplugin.camera.FrameSource;
import com.example.ekycplugin.eykc.utils.faceauth.FaceEngineHelper;
import com.example.ekycplugin.eykc.utils.faceauth.FaceEngineV2;
import com.example.ekycplugin.eykc.utils.faceauth.FaceLiveness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Face authentication as an app runs it: FaceAuthenticationView with FaceEngine, and FaceEngineV2. */
@RunWith(RobolectricTestRunner.class)
public class FaceAuthenticationViewTest implements FaceAuthenticationView.OnFaceListener, FaceEngineHelper.FaceCallback {
    /**
     * The liveness model file name passed to FaceEngineV2.init.
     */
    static final String LIVENESS = "Faceliveness_mobilenetv2_0.25_mymodel_3_train_01042022_export_01042022.tflite";

    /** Each liveness result, and "extracted" where onResultsExtracted came. */
    final List<Object> results = new CopyOnWriteArrayList<>();
    List<String> images;
    String code;
    /**
     * Built in the constructor after the camera permission is granted, so every test's camera can
     * open.
     */
    final FragmentActivity activity;

    public FaceAuthenticationViewTest() {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
    }

    /**
     * An upright 480 x 640 frame of fine grey grain (neither skin nor dark; FaceEngineV2 drops frames
     * as blurred without such detail), with a straight face centred at (240, 300): radii 150 x 250
     * fit the login oval at 1080 x 1920.
     */
    static Bitmap frame(boolean face) {
        int[] px = new int[480 * 640];
        // The fixed seed gives the same grain on every run.
        Random random = new Random(1);
        for (int i = 0; i < px.length; i++) px[i] = random.nextBoolean() ? 0xff555555 : 0xffaaaaaa;
        // The copy makes the bitmap mutable, since one built from an int array is not, and
        // Drawings.face draws onto it.
        Bitmap b = Bitmap.createBitmap(px, 480, 640, Bitmap.Config.ARGB_8888).copy(Bitmap.Config.ARGB_8888, true);
        return face ? Drawings.face(b, 240, 300, 150, 250, 0, 0) : b;
    }

    @Override
    public void onResultsExtracted(List<String> images, String code) {
        this.images = images;
        this.code = code;
        results.add("extracted");
    }

    @Override
    public void onResultsLiveness(FaceLiveness.FaceLivenessResult result) {
        results.add(result);
    }

    /**
     * Hack checks and errors are not recorded; a failing session shows up as DONE never arriving.
     */
    @Override
    public void onCheckHack(boolean isHack, String path) {
    }

    @Override
    public void onError(String error, int errorCode) {
    }

    @Override
    public void onResults(FaceEngineHelper.ResultBundleExtraction bundle) {
        // The engine's bundles go down the same path as the view's callbacks, so assertExtracted
        // serves both tests.
        onResultsExtracted(bundle.getImages(), bundle.getColorString());
    }

    @Override
    public void onResults(FaceEngineHelper.ResultBundleLiveness bundle) {
        onResultsLiveness(bundle.getLivenessResult());
    }

    /** Liveness answers, then the flash (HIDE_MARKVIEW), then both images with the flash's code, then DONE. */
    void assertExtracted() {
        int n = results.size();
        // The first answer is VALID, HOLD_FACE comes before the flash, and the last two entries
        // are the extraction and then DONE.
        assertEquals(VALID, results.get(0));
        assertTrue(results.indexOf(HOLD_FACE) < results.indexOf(HIDE_MARKVIEW));
        assertEquals(Arrays.asList("extracted", DONE), results.subList(n - 2, n));
        assertEquals(2, images.size());
        for (String image : images) assertTrue(new File(image).length() > 0);
        // Both image files are non-empty, and the code is one of the four flash colours.
        assertTrue(Arrays.asList("r", "g", "b", "y").contains(code));
    }

    @Test
    public void viewChecksEachFrameThenFlashesExtractsAndClosesTheCamera() throws Exception {
        // The view re-posts a frame callback on every frame: frames must come only as time passes.
        ShadowChoreographer.setPaused(true);
        FaceAuthenticationView view = new FaceAuthenticationView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(1080, 1920));
        view.setFaceAuthenticationCallback(this);
        view.setStartStreamImage(true);
        view.startCamera();
        // The engine loads its model on this executor; a frame before that would end the session.
        ReflectionHelpers.<ExecutorService>getField(view, "backgroundExecutor").submit(() -> { }).get();
        // 100 ms of clock lets the camera bind and the layout settle before frames arrive.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));

        // Two smaller faces side by side, centred at x 130 and x 350.
        Bitmap two = Drawings.face(Drawings.face(frame(false), 130, 300, 80, 120, 0, 0), 350, 300, 80, 120, 0, 0);
        Object[][] rejected = {{frame(false), NO_FACE}, {two, TWO_FACE},
                {Drawings.darkFace(480, 640, 240, 300, 150, 250), DARK},
                {Drawings.face(frame(false), 240, 300, 60, 100, 0, 0), SMALL_FACE}};
        // Each rejection starts from cleared results and one frame, and its first answer must be
        // the expected state.
        for (Object[] c : rejected) {
            results.clear();
            feed(view, (Bitmap) c[0]);
            assertEquals(c[1], results.get(0));
        }

        results.clear();
        Bitmap face = frame(true);
        // The valid face is fed up to 20 times, until DONE comes.
        for (int i = 0; i < 20 && !results.contains(DONE); i++) feed(view, face);
        assertExtracted();
        // The plain image is the valid face's crop (the whole frame), not the rejected small one's.
        assertEquals(480, BitmapFactory.decodeFile(images.get(0)).getWidth());
        // Once DONE arrives, the view has closed the camera.
        assertEquals(CameraState.Type.CLOSED,
                ((CameraControl) view.getCameraControl()).camera.getCameraInfo().getCameraState().getValue().getType());
    }

    @Test
    public void detachedViewStopsItsLayoutLoop() {
        ShadowChoreographer.setPaused(true);
        FaceAuthenticationView view = new FaceAuthenticationView(activity);
        activity.setContentView(view, new ViewGroup.LayoutParams(1080, 1920));
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // Observes child 0, whose tree keeps running after the view is removed.
        assertEquals(0, CameraFaceViewTest.layoutsWhileDetached(view, view.getChildAt(0)));
    }

    /**
     * One camera frame every 200 ms: the main thread hands it to the view (after any pending layout
     * pass), then the view's inference thread runs dry.
     */
    static void feed(FaceAuthenticationView view, Bitmap frame) throws InterruptedException {
        FrameSource.feed(frame);
        // 100 ms lets the main thread hand the frame to the view, after any pending layout pass.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        CountDownLatch done = new CountDownLatch(1);
        view.runInBackground(done::countDown);
        // Waits up to 20 s in real time for the latch task, which runs only after the inference
        // work queued before it.
        assertTrue(done.await(20, TimeUnit.SECONDS));
        // Another 100 ms delivers the results the inference posts back to the main thread.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    @Test
    public void engineV2OnFrameEndsInAnExtraction() throws Exception {
        ColorEffectView color = new ColorEffectView(activity);
        // The test is both the engine's callback and its listener.
        FaceEngineV2 engine = new FaceEngineV2(activity, this, 0.5f);
        // A capture-mode CameraControl and the colour view are passed in for the flash; the model
        // argument before the liveness file is null.
        engine.init(null, LIVENESS, new CameraControl(activity, 0, 1, true), color);
        // A caller's camera thread: face detection must not run on the main thread.
        ExecutorService camera = Executors.newSingleThreadExecutor();
        Bitmap face = frame(true);
        for (int i = 0; i < 20 && !results.contains(DONE); i++) {
            // With a preview height of 1000 the face box must cover 45% to 78% of the frame.
            camera.submit(() -> engine.onFrame(face, 1000, null)).get();
            // 200 ms of clock lets posted results and the flash steps run between frames.
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        }
        assertExtracted();
    }

    @Test
    public void stopColorEffectDuringAFlashCancelsItsOnDone() {
        ColorEffectView color = new ColorEffectView(activity);
        boolean[] done = {false};
        // The completion action is a Kotlin function, so it must return Unit.INSTANCE.
        color.startColorEffect(() -> { done[0] = true; return kotlin.Unit.INSTANCE; });
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        // Stopping 100 ms in, during the flash, must cancel the completion: a further second
        // passes without it running.
        color.stopColorEffect();
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertFalse(done[0]);
    }
}
