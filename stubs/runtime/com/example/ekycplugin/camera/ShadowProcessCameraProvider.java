package com.example.ekycplugin.camera;

import android.content.Context;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.UseCase;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

/**
 * Stands in for CameraX's device side of ProcessCameraProvider (Robolectric shadow): the provider
 * is ready at once, and binding puts the use cases on one stand-in camera, front or back as the
 * selector asks, which opens; unbindAll closes it.
 */
@Implements(value = ProcessCameraProvider.class, isInAndroidSdk = false)
public class ShadowProcessCameraProvider {

    @Implementation
    protected static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        FrameSource.sameApp();
        return Futures.immediateFuture(ReflectionHelpers.getStaticField(ProcessCameraProvider.class, "sAppInstance"));
    }

    @Implementation
    protected Camera bindToLifecycle(LifecycleOwner owner, CameraSelector selector, UseCase... useCases) {
        if (FrameSource.camera == null || FrameSource.camera.lensFacing != selector.getLensFacing()) {
            FrameSource.camera = new StandInCamera(selector.getLensFacing());
        }
        // Binding the same use case twice lists it twice, so feed hands it each frame twice;
        // CameraX skips a use case that is already bound.
        FrameSource.bound.addAll(Arrays.asList(useCases));
        FrameSource.camera.state.setValue(CameraState.create(CameraState.Type.OPEN));
        return FrameSource.camera;
    }

    @Implementation
    protected void unbindAll() {
        FrameSource.bound.clear();
        FrameSource.latest = null;
        if (FrameSource.camera != null) {
            FrameSource.camera.state.setValue(CameraState.create(CameraState.Type.CLOSED));
        }
    }
}
