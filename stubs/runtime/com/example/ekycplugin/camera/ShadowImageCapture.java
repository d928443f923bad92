package com.example.ekycplugin.camera;

import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.concurrent.Executor;

/**
 * Stands in for CameraX's still capture (Robolectric shadow): takePicture hands the camera's
 * latest frame to onCaptureSuccess on the executor, or calls onError when there is none.
 */
@Implements(value = ImageCapture.class, isInAndroidSdk = false)
public class ShadowImageCapture extends ShadowUseCase {

    @Implementation
    protected void takePicture(Executor executor, ImageCapture.OnImageCapturedCallback callback) {
        if (FrameSource.latest == null) {
            executor.execute(() -> callback.onError(new ImageCaptureException(ImageCapture.ERROR_CAPTURE_FAILED, "No camera frame", null)));
            return;
        }
        // The capture reuses the latest analysis frame and its size, rather than taking a new
        // still at its own resolution.
        FrameImage image = new FrameImage(FrameSource.latest, FrameSource.camera.getSensorRotationDegrees());
        executor.execute(() -> callback.onCaptureSuccess(image));
    }
}
