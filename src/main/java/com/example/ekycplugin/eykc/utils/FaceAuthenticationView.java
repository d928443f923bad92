/*
 * Shows a front-camera preview with a colour-effect layer and a liveness mask stacked over it,
 * sends each camera frame to a FaceEngine for liveness detection, and passes the engine's results
 * to an OnFaceListener. Frames arrive through the camera's detect callback. They are rotated
 * upright and then processed one at a time on the "inference" handler thread. Engine init, close
 * and re-init run on a single-thread executor, so they take effect in the order they were
 * submitted. A per-frame animation callback keeps laying out every child at full size. Callers
 * drive the lifecycle through pause, resume, stop and onDestroy.
 */
package com.example.ekycplugin.eykc.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.Toast;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;

import com.example.ekycplugin.callBack.FaceDetectCallBack;
import com.example.ekycplugin.callBack.FaceLivenessCallBack;
import com.example.ekycplugin.eykc.core.EkycSdkPlugin;
import com.example.ekycplugin.eykc.utils.faceauth.FaceEngine;
import com.example.ekycplugin.eykc.utils.faceauth.FaceEngineHelper;
import com.example.ekycplugin.eykc.utils.faceauth.FaceLiveness;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class FaceAuthenticationView extends FrameLayout implements FaceEngineHelper.FaceCallback {

    private static final String TAG = "FaceAuthenticationsDetection";
    private ICameraControl cameraControl;
    private Activity activity;
    private View displayView;
    private Handler handler;
    public static final int ORIENTATION_PORTRAIT = 0;
    public static final int ORIENTATION_HORIZONTAL = 90;
    public static final int ORIENTATION_INVERT = 270;
    private FaceLivenessCallBack faceLivenessCallBack;
    private FaceDetectCallBack faceDetectCallBack;
    private boolean progressDetect;
    private boolean isScan;
    private int position;
    private Rect maskView;
    private ColorEffectView colorEffectView;
    private LivenessMaskView maskViewLiveness;
    /**
     * Built during field initialization, before init runs, with this view as its FaceCallback; the
     * engine is only initialized later, on the background executor.
     */
    private FaceEngine faceEngine = new FaceEngine(getContext(), this, 0.5f);
    private OnFaceListener listener;

    /**
     * Asset name passed to every faceEngine.init call, in init, resume and setIsLogin.
     */
    private final String livenessModelPath = "Faceliveness_mobilenetv2_0.25_mymodel_3_train_01042022_export_01042022.tflite";
    private BrightnessHelper brightnessHelper;
    private ExecutorService backgroundExecutor;
    /**
     * Default only; init overwrites it from the display's height-to-width ratio before the camera
     * is created.
     */
    private int ratioScreen = AspectRatio.RATIO_16_9;
    /**
     * Both stay 0 until the first onLayout, and heightScreen is handed to detectLivestreamFrame
     * for every frame.
     */
    private double widthScreen= 0;
    private double heightScreen = 0;
    /**
     * Being final and false, onResults always takes its else branch, and init always clears the
     * instruction text and makes the overlay transparent.
     */
    private final Boolean showMaskView = false;
    private HandlerThread handlerThread;
    private Handler handlerCheck;
    private HandlerThread handlerCheckThread;
    /**
     * Passed to faceEngine.init; setIsLogin changes it and re-initializes the engine.
     */
    private Boolean isLogin = true;

    public interface OnFaceListener {
        void onResultsExtracted(List<String> images, String colorString);

        void onResultsLiveness(FaceLiveness.FaceLivenessResult result);

        void onCheckHack(boolean isHack, String path);
    }

    public void setMaskView(Rect maskView) {
        this.maskView = maskView;
    }

    public FaceAuthenticationView(@NonNull Context context) {
        super(context);
        init(context);
    }

    public FaceAuthenticationView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public FaceAuthenticationView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Static, so one flag is shared by every instance; it is set and cleared on the inference
     * thread, and detect drops frames while it is true.
     */
    private static boolean isProcessing = false;

    /**
     * Packs the arguments into the key map expected by EkycSdkPlugin.loadModel; an IOException is
     * rethrown unchecked.
     */
    private void recreateClassifier(
            final Activity activity,
            final String model,
            final String modelType,
            final int numThreads,
            boolean isAssets) {

        try {
            EkycSdkPlugin.getInstance(activity).loadModel(new HashMap<String, Object>() {{
                put("model", model);
                put("modelType", modelType);
                put("labels", "");
                put("numThreads", numThreads);
                put("isAsset", isAssets);
            }});
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Returns 1 when a frame is queued or skipped because one is still processing, and returns 0
     * when either preview dimension is zero, e.g. a 0x480 preview gives 0. The result is handed
     * back to the camera through onDetect.
     */
    private int detect(List<byte[]> data, Bitmap bitmap, int rotation, Size previewSize, int cameraSelect
    ) {
        int res;

        if (isProcessing) {
            return 1;
        }
        if (previewSize.getWidth() != 0 && previewSize.getHeight() != 0) {
            // Rotation happens on the calling camera thread, so the queued task always receives an
            // upright bitmap.
            Bitmap uprightImage = ImageUtils.rotateToDegrees(bitmap, rotation, false);
            // After stopHandler the handler is null and nothing is posted, yet this branch still
            // returns 1.
            runInBackground(() -> {
                isProcessing = true;
                faceEngine.detectLivestreamFrame(uprightImage,
                        heightScreen, previewSize, maskViewLiveness);
                isProcessing = false;
            });
            res = 1;
        } else {
            res = 0;
        }

        return res;
    }

    private void saveFile(Bitmap bitmap, String strFilePath) {
        File fileCacheItem = new File(strFilePath);
        OutputStream out = null;

        try {

            out = new FileOutputStream(fileCacheItem);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        // Quality 100 is the highest JPEG quality setting.
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, out);

        try {
            out.close();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Sets up in this order: pick the aspect ratio, build the camera, raise brightness, stack the
     * child views, start the handler threads, wire the frame callback, queue engine init, and
     * start the layout loop.
     */
    private void init(Context context) {
        Log.d("test","Test");
        handler = new Handler();
        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
        int displayHeight = displayMetrics.heightPixels;
        int displayWidth = displayMetrics.widthPixels;
        // Example: a 1080x2340 portrait display gives 2340/1080 ≈ 2.17, which is at least 16/9 ≈
        // 1.78, so 16:9 is used; 768x1024 gives ≈ 1.33, so 4:3 is used.
        float ratio = displayHeight * 1f / displayWidth;
        if (ratio >= (16f / 9f)) {
            ratioScreen = AspectRatio.RATIO_16_9;
        } else {
            ratioScreen = AspectRatio.RATIO_4_3;

        }
        // The context must be an Activity, or this cast throws ClassCastException.
        activity = (Activity) context;
        cameraControl = new CameraControl(context, CameraSelector.LENS_FACING_FRONT, ratioScreen, true);

        displayView = cameraControl.getDisplayView();
        brightnessHelper = new BrightnessHelper(context);
        increaseBrightness();
        // A single thread runs the engine tasks in the order they were submitted, so a close
        // queued by pause cannot overtake an earlier init.
        backgroundExecutor = Executors.newSingleThreadExecutor();

        // Children are added in z-order: the preview at the bottom, then the colour effect, then
        // the mask on top.
        addView(displayView);
        colorEffectView = new ColorEffectView(getContext());
        addView(colorEffectView);

        maskViewLiveness = new LivenessMaskView(getContext());
        maskViewLiveness.setLayoutParams(new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        if (showMaskView) {
            maskViewLiveness.setInstructionText("Đưa khuôn mặt nằm trọn trong khung hình");
        } else {
            maskViewLiveness.setInstructionText("");
            maskViewLiveness.setOverlayColor(Color.TRANSPARENT);
        }
        addView(maskViewLiveness);

        // Replaces the main-looper handler created above with one bound to the inference thread.
        initHandler();
        setKeepScreenOn(true);
        cameraControl.setOnCameraReady(() -> {
            cameraControl.getPreviewSize();
        });
        cameraControl.setDetectCallback(new ICameraControl.OnDetectPictureCallback() {
            @Override
            public int onDetect(List<byte[]> bytes, Bitmap bitmap, int rotation, Size camera2Size, int cameraSelect) {
                return detect(bytes, bitmap, rotation, camera2Size, cameraSelect);
            }

            @Override
            public void onError() {

            }

        });

        // Engine init is kept off the UI thread; frames that reach the engine earlier are handled
        // by the engine itself.
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                faceEngine.init(livenessModelPath, cameraControl, colorEffectView, isLogin, showMaskView);
            }
        });

        setupLayoutHack();

    }

    /**
     * Maps a liveness result to a user instruction. HIDE_MARKVIEW returns a marker string that
     * onResults checks to hide the overlay instead of showing it as text. Results not listed fall
     * through to the default "hold still" message.
     */
    private String getResultMessage(FaceLiveness.FaceLivenessResult result) {
        switch (result) {
            case SKEW_FACE:
                return "Bạn vui lòng nhìn thẳng";
            case DARK:
                return "Môi trường thiếu ánh sáng";
            case GLARE:
                return "Môi trường ánh sáng quá mạnh";
            case MASK:
            case SUNGLASSES:
                return "Không đeo kính râm, không đeo khẩu trang";
            case HAND:
                return "Bạn vui lòng không dùng tay che mặt";
            // This marker must stay equal to the literal compared in onResults, or the overlay
            // would show it as text.
            case HIDE_MARKVIEW:
                return "Hide mark view.";
            case TWO_FACE:
                return "Chỉ đưa một khuôn mặt vào khung hình";
            case BIG_FACE:
                return "Bạn vui lòng đưa khuôn mặt xa hơn";
            case SMALL_FACE:
                return "Bạn vui lòng tiến lại gần hơn";
            case COVER:
            case NO_FACE:
                return "Đưa khuôn mặt nằm trọn trong khung hình";
            case DONE:
                return "Bạn vui lòng chờ trong giây lát";
            default:
                return "Bạn vui lòng giữ yên";
        }
    }

    public ICameraControl getCameraControl() {
        return cameraControl;
    }

    public void increaseBrightness() {
        brightnessHelper.getBrightness();
        // Sets brightness to 1, the top of the 0–1 range; onDetachedFromWindow later calls
        // restoreBrightness.
        brightnessHelper.setBrightness(1);
    }

    /**
     * The handler field is bound to the "inference" thread, which runs every task posted through
     * runInBackground.
     */
    public void initHandler() {
        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handlerCheckThread = new HandlerThread("newinference");
        handlerCheckThread.start();
        handler = new Handler(handlerThread.getLooper());
        handlerCheck = new Handler(handlerCheckThread.getLooper());
    }

    /**
     * Posts r to the inference thread, or drops it when handler is null.
     */
    public synchronized void runInBackground(final Runnable r) {
        if (handler != null) {
            handler.post(r);
        }
    }

    /**
     * stop first quits the handler threads; then the camera is closed, and the calling thread
     * blocks until every queued engine task, such as a close from pause, has finished.
     */
    public void onDestroy() {
        stop();

        if (cameraControl != null) {
            cameraControl.close();
        }
        backgroundExecutor.shutdown();
        try {
            // Long.MAX_VALUE nanoseconds is about 292 years, so in practice there is no timeout.
            backgroundExecutor.awaitTermination(Long.MAX_VALUE, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Measures each child to exactly this view's size and places it at 0,0, so every layer covers
     * the whole view.
     */
    public void manuallyLayoutChildren() {
        for (int i = 0; i < getChildCount(); ++i) {
            View child = getChildAt(i);
            child.measure(
                    MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }

    }

    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();

    }

    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d("FrameLayout", "onDetachedFromWindow: FrameLayout đã bị hủy");
        brightnessHelper.restoreBrightness();
    }

    @Override
    public void onError(String error, int errorCode) {
        // Engine errors can arrive off the UI thread, so the Toast is posted to the main looper.
        Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable() {
            @Override
            public void run() {
                Toast.makeText(getContext(), error, Toast.LENGTH_SHORT).show();
            }
        });
    }

    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        // super.onLayout is not called; only displayView is laid out here, and the other children
        // are sized by manuallyLayoutChildren. The size is kept for detect.
        displayView.layout(0, 0, right - left, bottom - top);
        widthScreen = right - left;
        heightScreen = bottom - top;
    }

    @Override
    public void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
        postInvalidate();
    }

    @Override
    public void onResults(FaceEngineHelper.ResultBundleLiveness results) {
        Log.d("ResultBundleLiveness", "ResultBundleLiveness");
        // With no listener set, results are dropped and the mask is not touched.
        if (listener != null) {
            // The listener gets the raw result right away, on the thread that delivered it; the
            // mask update follows asynchronously.
            listener.onResultsLiveness(results.getLivenessResult());
            runInBackground(() -> {

                if (showMaskView) {
                    // Lấy kết quả và cập nhật `maskViewLiveness` trên UI Thread
                    String message = getResultMessage(results.getLivenessResult());
                    // The message is worked out on the inference thread, and the view is changed
                    // through post on its UI thread.
                    maskViewLiveness.post(() -> {
                        if (!"Hide mark view.".equals(message)) {
                            maskViewLiveness.setInstructionText(message);
                            maskViewLiveness.setOverlayColor(Color.WHITE); // Thay đổi màu sắc khi cập nhật
                        } else {
                            maskViewLiveness.setOverlayColor(Color.TRANSPARENT); // Khôi phục mặc định
                        }
                    });
                } else {
                    maskViewLiveness.post(() -> maskViewLiveness.setInstructionText(""));
                    maskViewLiveness.setOverlayColor(Color.TRANSPARENT);
                }
            });

        }
    }

    @Override
    public void onResults(FaceEngineHelper.ResultBundleExtraction results) {
        Log.d("ResultBundleExtraction", "ResultBundleExtraction");
        if (listener != null) {
            // Forwarded as is, on whatever thread the engine calls back on.
            listener.onResultsExtracted(results.getImages(), results.getColorString());
        }
    }

    public void pause() {
        // The camera pauses at once, while the engine close waits behind any pending init on the
        // executor.
        cameraControl.pause();
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                faceEngine.close();
            }
        });

    }

    public void refreshPermission() {
         getCameraControl().refreshPermission();
    }

    public void resume() {
        cameraControl.resume();
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                // Re-initializes only when the engine was closed, so resume without an earlier
                // pause does not re-init.
                if (faceEngine.isClosed()) {
                    faceEngine.init(livenessModelPath, cameraControl, colorEffectView, isLogin, showMaskView);
                }
            }
        });
    }

    public void setFaceAuthenticationCallback(OnFaceListener listener) {
        this.listener = listener;
    }

    public void setFaceLivenessCallBack(FaceLivenessCallBack faceLivenessCallBack) {
        this.faceLivenessCallBack = faceLivenessCallBack;
    }

    public void setFaceDetectCallBack(FaceDetectCallBack faceDetectCallBack) {
        this.faceDetectCallBack = faceDetectCallBack;
    }

    public void setIsLogin(boolean isLogin) {
        // The engine is always re-initialized, even when the value has not changed; the mask gets
        // the flag on its UI thread.
        this.isLogin = isLogin;
        backgroundExecutor.execute(new Runnable() {
            @Override
            public void run() {
                faceEngine.init(livenessModelPath, cameraControl, colorEffectView, isLogin, showMaskView);
            }
        });
        maskViewLiveness.post(() -> {
            maskViewLiveness.setLogin(isLogin);
        });

    }

    public void setPermissionCallback(PermissionCallback callback) {
        getCameraControl().setPermissionCallback(callback);
    }

    public void setRatioScreen(int ratioScreen) {
        // Only stores the value and invalidates; the camera created in init keeps the ratio it was
        // built with.
        this.ratioScreen = ratioScreen;
        postInvalidate();

    }

    public void setStartStreamImage(boolean isStartStream) {
        cameraControl.setStartStreamImage(isStartStream);
    }

    /**
     * The callback re-posts itself on every frame while the view is attached. A detached view
     * holds it until it is attached again.
     */
    public void setupLayoutHack() {
        postOnAnimation(
                        new Runnable() {
                            @Override
                            public void run() {
                                manuallyLayoutChildren();
                                // Surface Views don't update until "requestLayout" is called on themselves.
                                // We update them, which forces them to change size, which triggers a requestLayout and display their new size.
                                displayView.getViewTreeObserver().dispatchOnGlobalLayout();
                                // Re-posting schedules the next run for the following animation
                                // frame, so the loop never ends by itself.
                                postOnAnimation(this);
                            }
                        });

    }

    public void startCamera() {
        cameraControl.start();
    }

    /**
     * Stops the camera and the handler threads but does not close the engine; onDestroy calls this
     * first.
     */
    public void stop() {
        if (cameraControl != null) {
            cameraControl.stop();
        }
        stopHandler();
        setKeepScreenOn(false);
    }

    public void stopHandler() {
        if (handlerThread != null) {
            // quitSafely lets messages that are already due finish; join then waits for the thread
            // to end. The fields are nulled only if join returns, so an interrupt leaves them set.
            handlerThread.quitSafely();
            try {
                handlerThread.join();
                handlerThread = null;
                handler = null;
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }
        if (handlerCheckThread != null) {
            handlerCheckThread.quitSafely();
            try {
                handlerCheckThread.join();
                handlerCheckThread = null;
                handlerCheck = null;
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Allowed orientation values in degrees: 0, 90 and 270.
     */
    @IntDef({ORIENTATION_PORTRAIT, ORIENTATION_HORIZONTAL, ORIENTATION_INVERT})
    public @interface Orientation {
    }

    public interface OnTakePictureCallback {
        void onPictureTaken(boolean isSuccess, String pathImage);
    }

    Runnable runnablePrepareRestart = new Runnable() {
        @Override
        public void run() {
            isPrepareRestart = true;
        }
    };

    private boolean isPrepareRestart = true;

}
