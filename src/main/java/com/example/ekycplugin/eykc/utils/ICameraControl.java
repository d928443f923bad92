package com.example.ekycplugin.eykc.utils;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.hardware.Camera;
import android.util.Size;
import android.view.View;

import androidx.annotation.IntDef;
import androidx.camera.video.VideoRecordEvent;

import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Camera operations the face view depends on. The hosting view drives start, pause, resume, stop
 * and close, and frames arrive through OnDetectPictureCallback.
 */
public interface ICameraControl {
    /**
     * [setFlashMode] Constants set value flash mode
     */
    @IntDef ({FLASH_MODE_OFF, FLASH_MODE_TORCH, FLASH_MODE_AUTO})
    @interface FlashMode {
    }

    /**
     * [setFlashMode] Constant close mode flash
     */
    int FLASH_MODE_OFF = 0;

    /**
     * [setFlashMode] Constant open mode flash
     */
    int FLASH_MODE_TORCH = 1;

    /**
     * [setFlashMode] Constant auto mode flash
     */
    int FLASH_MODE_AUTO = 2;

    /**
     * get display surface view to implement on ui layout
     */
    View getDisplayView();

    /**
     * call when destroy object
     */
    void close();

    /**
     * start the camera
     */
    void start();

    /**
     * call when put application background
     */
    void pause();

    /**
     * call when resume application
     */
    void resume();

    /**
     * call when activity has stop
     */
    void stop();


    /**
     * callback
     */
    void setOnCameraReady(OnCameraReadyCallback callback);

    /**
     * The face view's detect skips frames while the size it receives has a zero width or height.
     */
    Size getPreviewSize();
    /**
     * set flash mode:
     * FLASH_MODE_OFF : close light
     * FLASH_MODE_TORCH: open light
     * FLASH_MODE_AUTO: auto light
     */
    void setFlashMode(@FlashMode int flashMode);

    /**
     * @return current [FlashMode]
     */
    int getFlashMode();
    /**
     * Recording progress is reported as CameraX VideoRecordEvent objects; stopVideoRecording ends
     * the recording.
     */
    void startVideoRecording(OnStartRecordCallBack callBack);

    /**
     * set callback detect scan picture
     */
    void setDetectCallback(OnDetectPictureCallback callback);


    /**
     * Uses the same callback type as setDetectCallback, but for frames from takePicture.
     */
    void setDetectTakePictureCallback(OnDetectPictureCallback callback);

    /**
     * @param orientation display orientation with left, right, up, down.
     */
    void setDisplayOrientation(int orientation);

    /**
     * @return value of frame(left, top, right, bottom).
     */
    Rect getPreviewFrame();

    int getSCaleLeft();

    /**
     * @return {true} when start detect bitmap, other {false}.
     */
    boolean isStartStream();

    /**
     * @return true if camera has start (call from [#start()]).
     */
    boolean isCameraResume();

    /**
     * take one shot picture form orientation with callback picture when detected.
     */
    void takePicture();

    /**
     * refresh permission.
     */
    void refreshPermission();

    /**
     * Sets a callback of catch permission event.
     * @callback a catch event when need request permission camera.
     */
    void setPermissionCallback(PermissionCallback callback);

    /**
     * start stream frame to handle.
     */
    void setStartStreamImage(boolean isStartStream);



    void setViewPortCropRect(Size videoResolution);

    /**
     * return video state recording (true if is recording and false if not)
     */
    boolean isRecordingVideo();

    /**
     * switch to other camera if opening camera front and otherwise.
     */
    void switchCamera();

    int getCameraSelect();

    void stopVideoRecording();

    /**
     * switch the scale type of the camera preview.
     */
    void switchScaleType();

    void setIsStream(boolean isStream);


    /**
     * Check bitmap has finish handle.
     */
    AtomicBoolean getAbortingScan();


    /**
     * receive frames from the camera stream to be detected.
     */
    interface OnDetectPictureCallback {
        /**
         * In FaceAuthenticationView, the return value is 1 when the frame was taken or skipped
         * while busy, and 0 when camera2Size has a zero dimension.
         */
        int onDetect(List<byte[]> bytes, Bitmap bitmap, int rotation, Size camera2Size, int cameraSelect);
        void onError();
    }

    interface OnStartRecordCallBack {
        void callBack(VideoRecordEvent videoRecordEvent);
    }

    interface OnStreamImageCallback {
        void onImageStream(Bitmap original, Bitmap scaled, boolean isLivenessStream);
    }

    /**
     * receive picture bytes and take it be convert to bitmap with [OnTakePictureCallback]
     */
    interface OnTakePictureCallback {
        /**
         * Camera.Size comes from the legacy android.hardware.Camera API, unlike the
         * android.util.Size used elsewhere in this interface.
         */
        void onPictureTaken(byte[] bytes, boolean isLandscape, int orientation, Camera.Size size);
    }

    /**
     * FaceAuthenticationView requests the preview size from here.
     */
    interface OnCameraReadyCallback {
        void onReady();
    }

}
