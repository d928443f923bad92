package com.example.ekycplugin.camera;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.Matrix;

import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.UseCase;
import androidx.camera.video.ShadowRecorder;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;

/**
 * Stands in for a phone's camera sensor: feed(upright) turns the upright image into the landscape
 * buffer that the bound camera's sensor gives (turning it by the sensor rotation gives it back),
 * hands it to each bound ImageAnalysis's analyzer on its executor, writes it to each running
 * recording and keeps it for ImageCapture. It also holds the device-side state that the CameraX
 * shadows share; a new test's application starts with none.
 */
public final class FrameSource {
    static final List<UseCase> bound = new ArrayList<>();
    public static final List<ShadowRecorder> recorders = new CopyOnWriteArrayList<>();
    static StandInCamera camera;
    static Bitmap latest;
    private static Application app;

    private FrameSource() {
    }

    /** Hands one camera frame, the upright image, to what is bound. Nothing is bound: it is dropped. */
    public static void feed(Bitmap upright) {
        sameApp();
        if (bound.isEmpty()) {
            return;
        }
        int rotation = camera.getSensorRotationDegrees();
        Matrix matrix = new Matrix();
        matrix.setRotate(-rotation);
        Bitmap frame = Bitmap.createBitmap(upright, 0, 0, upright.getWidth(), upright.getHeight(), matrix, false);
        latest = frame;
        for (UseCase useCase : bound) {
            if (useCase instanceof ImageAnalysis) {
                Executor executor = ReflectionHelpers.getField(useCase, "mSubscribedAnalyzerExecutor");
                ImageAnalysis.Analyzer analyzer = ReflectionHelpers.getField(useCase, "mSubscribedAnalyzer");
                if (analyzer != null) {
                    // Every frame is submitted, even while the analyzer is still busy, unlike
                    // ImageAnalysis's default keep-only-latest strategy, which drops frames until
                    // the previous image is closed.
                    executor.execute(() -> analyzer.analyze(new FrameImage(frame, rotation)));
                }
            }
        }
        for (ShadowRecorder recorder : recorders) {
            ByteArrayOutputStream jpeg = new ByteArrayOutputStream();
            frame.compress(Bitmap.CompressFormat.JPEG, 90, jpeg);
            recorder.write(jpeg.toByteArray());
        }
    }

    /** The state belongs to the process's camera provider: a new application gets it empty. */
    static void sameApp() {
        if (app != RuntimeEnvironment.getApplication()) {
            app = RuntimeEnvironment.getApplication();
            bound.clear();
            recorders.clear();
            camera = null;
            latest = null;
        }
    }
}
