/*
 * Hosts a front-camera preview in a FrameLayout and keeps face-recording state in string fields
 * drawn from the constants below. Each constructor calls init, which builds a CameraControl and
 * adds its preview as a child. start and stop drive the camera and keep the screen on only while
 * it runs. A separate "inference" HandlerThread takes work through runInBackground, but only
 * between initHandler and stopHandler; posts outside that window are dropped. onLayout and
 * setupLayoutHack keep the preview sized to this view.
 */
package com.example.ekycplugin.eykc.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.hardware.Camera;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;
import androidx.camera.view.PreviewView;

import com.example.ekycplugin.eykc.core.Classifier;
import com.example.ekycplugin.eykc.core.Detection;

import java.util.ArrayList;
import java.util.List;

public class CameraFaceView extends FrameLayout {


    private ICameraControl cameraControl;
    private String type;
    /**
     * Recording starts at START_FACE with an unknown result; reset and startRecordFace return
     * stepRecord to START_FACE.
     */
    private String stepRecord = START_FACE;
    private PreviewView displayView;

    private boolean progressDetect;
    private String result = UNKNOWN_FACE;
    private boolean isFinish = false;
    private HandlerThread handlerThread;
    private Handler handler;
    public boolean isStartRecord;

    /**
     * Stops any camera control that already exists before replacing it, so a repeated init does
     * not leave an earlier camera running.
     */
    private void init(Context context) {
        if (cameraControl != null) {
            cameraControl.stop();
        }
        // The context must be an Activity; inflating with any other Context, such as the
        // application context, throws ClassCastException here.
        activity = (Activity) context;

        cameraControl = new CameraControl(context, CameraSelector.LENS_FACING_FRONT, AspectRatio.RATIO_16_9, false);
        // The preview is kept in a field because onLayout sizes this view directly; the cast fails
        // if getDisplayView returns anything other than a PreviewView.
        displayView = (PreviewView) cameraControl.getDisplayView();
        addView(cameraControl.getDisplayView());

    }

    public CameraFaceView(Context context) {
        super(context);
        init(context);
    }

    public CameraFaceView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CameraFaceView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ICameraControl getCameraControl() {
        return cameraControl;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    private Activity activity;

    /**
     * Keeps the screen awake only while the camera runs; stop clears the flag again.
     */
    public void start() {
        cameraControl.start();
        setKeepScreenOn(true);
    }

    public void stop() {
        cameraControl.stop();
        setKeepScreenOn(false);
    }


    public interface OnTakePictureCallback {
        void onPictureTaken(Bitmap bitmap, boolean isSuccess);
    }


    public @interface Orientation {
    }

    public static final String SUCCESS = "SUCCESS";
    public static final String OUT_OF_MEMORY = "OUT_OF_MEMORY";
    public static final int NATIVE_AUTH_INIT_SUCCESS = 0;
    /**
     * Static, so all instances share it; startDetect() sets it and nothing in this class clears
     * it.
     */
    public static boolean startDetect = false;
    public static final String START = "START";
    public static final String PROCESS = "PROCESS";
    public static final String DONE = "DONE";
    public static final String FAIL = "FAIL";
    public static final int ORIENTATION_PORTRAIT = 0;
    public static final int ORIENTATION_HORIZONTAL = 90;
    public static final int ORIENTATION_INVERT = 270;

    public Bitmap bmStraightFace, bmLeftFace, bmRightFace;

    public void refreshPermission() {
        getCameraControl().refreshPermission();
    }

    public void setOrientation(int degrees) {
        cameraControl.setDisplayOrientation(degrees);
    }

    private final int numThreads = -1;

    /**
     * Unlike startRecordFace, this sets result to STRAIGHT_FACE and leaves isFinish unchanged.
     */
    public void reset() {
        stepRecord = START_FACE;
        result = STRAIGHT_FACE;
        isStartRecord = true;

    }

    public void setIconRecord(int detectPoint, int icon) {

    }

    private boolean faceDetectorLeftAndRightByBlazeFace(String stepRecord, Detection detected, int widthImage, int heightImage) {
        return true;
    }


    private final int SCAN_SUCCESS = 0;

    public static final String START_FACE = "START_FACE";
    public static final String STRAIGHT_FACE = "STRAIGHT_FACE";
    public static final String RIGHT_FACE = "RIGHT_FACE";
    public static final String LEFT_FACE = "LEFT_FACE";
    public static final String INVALID_FACE = "INVALID_FACE";
    public static final String UNKNOWN_FACE = "UNKNOWN_FACE";
    public static final String EXACTLY_FACE = "EXACTLY_FACE";
    public static final String UNREAL_FACE = "UNREAL_FACE";

    public void release() {

    }

    // Re-lays out the children on every frame while the view is attached, so the camera preview
    // keeps filling the view
    public void setupLayoutHack() {
        postOnAnimation(new Runnable() {
            @Override
            public void run() {
                manuallyLayoutChildren();
                getViewTreeObserver().dispatchOnGlobalLayout();
                // The callback posts itself again, so once started it runs on every frame. A
                // detached view holds it until it is attached again. Each call to setupLayoutHack
                // adds another such loop.
                postOnAnimation(this);
            }
        });
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // Only the preview is positioned, filling the view in its own coordinates; for example,
        // bounds of left 10 and right 370 give a width of 360.
        displayView.layout(0, 0, right - left, bottom - top);
    }

    /**
     * Forces each child to exactly the last measured size of this view, so the result depends on a
     * measure pass having run first.
     */
    public void manuallyLayoutChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            Log.d("VIEW_LOAD", "manuallyLayoutChildren");
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    private int detect(final byte[] bytes, final int rotations, final Camera.Size size) {
        return 1;
    }

    /**
     * Clears isFinish but leaves result unchanged, unlike reset.
     */
    public void startRecordFace() {
        isFinish = false;
        isStartRecord = true;
        stepRecord = START_FACE;
    }

    public static String ROUND = "ROUND";
    public static String ELLIPSE = "ELLIPSE";
    private int initNativeStatus = NATIVE_AUTH_INIT_SUCCESS;
    private ItfRealTimeCallback itfRealTimeCallback;

    /**
     * Stores one listener; a second call replaces the first.
     */
    public void setValidateCallback(ItfRealTimeCallback itfRealTimeCallback) {
        this.itfRealTimeCallback = itfRealTimeCallback;
    }

    public void setInitNativeStatus(int initNativeStatus) {
        this.initNativeStatus = initNativeStatus;
    }

    public List<Detection> faceDetectByBlazeFace(Bitmap bitmap) {


        return new ArrayList<>();
    }

    private void recreateClassifier(Activity activity, Classifier.Model model, Classifier.Device device, int numThreads) {

    }

    public void startDetect() {
        startDetect = true;
    }

    public interface ItfRealTimeCallback {
        void onValidate(String type, String process, String result, String message, boolean isStop);
    }

    /**
     * Work is dropped without notice when handler is null, which is the case before initHandler
     * and after a completed stopHandler.
     */
    public synchronized void runInBackground(final Runnable r) {
        if (handler != null) {
            handler.post(r);
        }
    }

    /**
     * Each call starts a new thread and overwrites the stored thread and handler, so stopHandler
     * reaches only the thread started last.
     */
    public void initHandler() {
        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    public void stopHandler() {
        if (handlerThread == null) {
            return;
        }
        // quitSafely lets messages that are already due run before the looper ends, and join then
        // waits for the thread to exit.
        handlerThread.quitSafely();
        try {
            handlerThread.join();
            handlerThread = null;
            handler = null;
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Bound to the main looper, so anything posted through it runs on the UI thread, whichever
     * thread posts it.
     */
    Handler uiHandler = new Handler(Looper.getMainLooper());

    public static int MY_PERMISSIONS_REQUEST = 100;

}
