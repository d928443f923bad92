package com.example.ekycplugin.camera;

import androidx.camera.core.Camera;
import androidx.camera.core.CameraControl;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.ExposureState;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.FocusMeteringResult;
import androidx.camera.core.TorchState;
import androidx.camera.core.ZoomState;
import androidx.camera.core.impl.CameraConfig;
import androidx.camera.core.impl.utils.futures.Futures;
import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;

import com.google.common.util.concurrent.ListenableFuture;

/**
 * Stands in for the phone camera that ProcessCameraProvider binds (CameraX's Camera, CameraInfo
 * and CameraControl): OPEN while bound and CLOSED when unbound, a phone's sensor rotation (270
 * for the front lens, 90 for the back), no flash unit, and focus and torch requests that complete
 * at once. What no caller asks for is unsupported.
 */
final class StandInCamera implements Camera, CameraInfo, CameraControl {
    final int lensFacing;
    final MutableLiveData<CameraState> state = new MutableLiveData<>(CameraState.create(CameraState.Type.CLOSED));

    StandInCamera(int lensFacing) {
        this.lensFacing = lensFacing;
    }

    @Override
    public CameraControl getCameraControl() {
        return this;
    }

    @Override
    public CameraInfo getCameraInfo() {
        return this;
    }

    @Override
    public int getSensorRotationDegrees() {
        return lensFacing == CameraSelector.LENS_FACING_FRONT ? 270 : 90;
    }

    @Override
    public boolean hasFlashUnit() {
        return false;
    }

    @Override
    public LiveData<Integer> getTorchState() {
        // Gives a fresh LiveData on each call, always OFF, because enableTorch never changes it.
        return new MutableLiveData<>(TorchState.OFF);
    }

    @Override
    public LiveData<CameraState> getCameraState() {
        return state;
    }

    @Override
    public String getImplementationType() {
        return IMPLEMENTATION_TYPE_FAKE;
    }

    @Override
    public ListenableFuture<Void> enableTorch(boolean torch) {
        // Succeeds even though hasFlashUnit is false, while CameraX fails the future when the
        // camera has no flash unit.
        return Futures.immediateFuture(null);
    }

    @Override
    public ListenableFuture<FocusMeteringResult> startFocusAndMetering(FocusMeteringAction action) {
        // Reports success at once for any action, without checking its metering points.
        return Futures.immediateFuture(FocusMeteringResult.create(true));
    }

    @Override
    public CameraConfig getExtendedConfig() {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getSensorRotationDegrees(int relativeRotation) {
        throw new UnsupportedOperationException();
    }

    @Override
    public LiveData<ZoomState> getZoomState() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ExposureState getExposureState() {
        throw new UnsupportedOperationException();
    }

    @Override
    public CameraSelector getCameraSelector() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListenableFuture<Void> cancelFocusAndMetering() {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListenableFuture<Void> setZoomRatio(float ratio) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListenableFuture<Void> setLinearZoom(float linearZoom) {
        throw new UnsupportedOperationException();
    }

    @Override
    public ListenableFuture<Integer> setExposureCompensationIndex(int value) {
        throw new UnsupportedOperationException();
    }
}
