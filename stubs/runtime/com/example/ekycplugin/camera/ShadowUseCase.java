package com.example.ekycplugin.camera;

import android.util.Size;

import androidx.camera.core.UseCase;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;

/**
 * Stands in for CameraX's attached stream of a use case (Robolectric shadow): a bound use case's
 * surface has the size of the camera's frames, and an unbound one has none.
 */
@Implements(value = UseCase.class, isInAndroidSdk = false)
public class ShadowUseCase {
    @RealObject
    UseCase realUseCase;

    @Implementation
    protected Size getAttachedSurfaceResolution() {
        // Also null for a bound use case before any frame is fed.
        if (!FrameSource.bound.contains(realUseCase) || FrameSource.latest == null) {
            return null;
        }
        return new Size(FrameSource.latest.getWidth(), FrameSource.latest.getHeight());
    }
}
