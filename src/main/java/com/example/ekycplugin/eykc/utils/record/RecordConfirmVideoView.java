/*
 * Camera preview container for recording video with the front camera. It creates a
 * RecordVideoControl, adds that control's display view as the first child, and stretches it over
 * the whole area in onLayout. Both init and onSizeChanged classify the screen as tall
 * (height/width at least 16/9) or not, which picks both the camera aspect ratio and this view's
 * matching constraint ratio. Record, resume, stop, permission and path calls are forwarded to the
 * control.
 */
package com.example.ekycplugin.eykc.utils.record;

import android.content.Context;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Size;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.constraintlayout.widget.ConstraintLayout;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class RecordConfirmVideoView extends FrameLayout {
    private ICameraVideoControl cameraControl;
    private View displayView;
    private LinearLayout layoutButtonCrop;
    private AppCompatImageView btnTakePhoto;
    /**
     * Starting value only; init replaces it with the ratio chosen from the display size.
     */
    private int ratioScreen = AspectRatio.RATIO_16_9;


    public RecordConfirmVideoView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public RecordConfirmVideoView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public RecordConfirmVideoView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        // Uses the display's pixel size, not this view's; 1080 by 2400 gives about 2.22, so 16:9,
        // while 1536 by 2048 gives 1.33, so 4:3.
        float ratio = displayMetrics.heightPixels * 1.0F / displayMetrics.widthPixels;
        if (ratio >= 1.7777778F) {
            ratioScreen = AspectRatio.RATIO_16_9;
        } else {
            ratioScreen = AspectRatio.RATIO_4_3;
        }
        cameraControl = new RecordVideoControl(context, CameraSelector.LENS_FACING_FRONT, ratioScreen);
        // Called during construction before any measure pass, so the measured width and height
        // passed here are both zero.
        cameraControl.setViewPortCropRect(new Size(getMeasuredWidth(), getMeasuredHeight()));
        displayView = cameraControl.getDisplayView();
        // Added first, so the button layout added afterwards is drawn above the preview.
        addView(displayView);

        layoutButtonCrop = new LinearLayout(getContext());
        // Fixed 500 by 500 pixel slot for the image button.
        LinearLayout.LayoutParams layoutCrop = new LinearLayout.LayoutParams(500, 500);
        btnTakePhoto = new AppCompatImageView(context);
        btnTakePhoto.setScaleType(ImageView.ScaleType.FIT_CENTER);
        layoutButtonCrop.addView(btnTakePhoto, layoutCrop);
        addView(layoutButtonCrop);
        // Keeps the screen awake from creation until stop clears it.
        setKeepScreenOn(true);
    }


    private void saveFile(Bitmap bmp, String filepath) {
        File file = new File(filepath);
        FileOutputStream out = null;
        try {
            out = new FileOutputStream(file);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        bmp.compress(Bitmap.CompressFormat.JPEG, 100, out);
        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    public int getRatioScreen() {
        return ratioScreen;
    }

    public ICameraVideoControl getRecordCameraControl() {
        return cameraControl;
    }

    public String getVideoPath() {
        return cameraControl.getVideoPath();
    }

    public void onDestroy() {
        cameraControl.close();
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        // After the normal layout, the display view is forced to fill this view from its own
        // origin, sized by right - left and bottom - top.
        displayView.layout(0, 0, right - left, bottom - top);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The cast requires the parent to be a ConstraintLayout; layout params from any other
        // parent throw ClassCastException here.
        ConstraintLayout.LayoutParams params = (ConstraintLayout.LayoutParams) getLayoutParams();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        float ratio = displayMetrics.heightPixels * 1.0F / displayMetrics.widthPixels;
        if (ratio >= 1.7777778F) {
            // Same threshold as in init, so the view's shape follows the camera ratio chosen
            // there: 9:16 for tall screens and 3:4 otherwise.
            params.dimensionRatio = "9:16";
        } else {
            params.dimensionRatio = "3:4";
        }
        // Reassigning the params requests a new layout so that the ratio takes effect.
        setLayoutParams(params);
    }

    public void pause() {

    }

    public void recordVideo() {
        cameraControl.recordVideo();
    }

    public void refreshPermission() {
        getRecordCameraControl().refreshPermission();
    }

    public void resume() {
        cameraControl.resume();
    }

    public void setPermissionCallback(RecordPermissionCallback permissionCallback) {
        getRecordCameraControl().setPermissionCallback(permissionCallback);
    }

    public void stop() {
        cameraControl.stop();
        // Releases the keep-screen-on flag set in init after the control stops.
        setKeepScreenOn(false);
    }
}
