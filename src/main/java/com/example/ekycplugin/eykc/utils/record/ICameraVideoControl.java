package com.example.ekycplugin.eykc.utils.record;

import android.util.Size;
import android.view.View;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Camera control for video capture. It supplies the preview view, handles permission and
 * pause/resume, records video and reports the video path.
 */
public interface ICameraVideoControl {

    /**
     * Camera flash mode: off.
     */
    int FLASH_MODE_OFF = 0;
    /**
     * Camera flash mode: on.
     */
    int FLASH_MODE_TORCH = 1;

    /**
     * Camera flash mode: auto on to off, based on lighting of the scene.
     */
    int FLASH_MODE_AUTO = 2;

    void close();

    View getDisplayView();

    void refreshPermission();

    boolean hasPermission();

    void resume();

    void pause();

    void setPermissionCallback(RecordPermissionCallback permissionCallback);

    void recordVideo();

    String getVideoPath();

    void stopRecord();

    void stop();

    void setViewPortCropRect(Size size);

    /**
     * Source-only annotation that limits flash mode values to the three constants above.
     */
    @IntDef({FLASH_MODE_OFF, FLASH_MODE_TORCH, FLASH_MODE_AUTO})
    @Retention(RetentionPolicy.SOURCE)
    @interface FlashMode {
    }
}
