/*
 * Runs a guided face-liveness capture inside a camera preview. Camera frames are cropped to the
 * mask area, checked by a face detector and a liveness classifier, and used to walk the user
 * through five head poses while video is recorded. Each frame enters through detect(), which posts
 * work to the "inference" handler thread. ImageTask then rotates, detects, crops and classifies in
 * the background, and onPostExecute hands the result to a single-thread executor that runs the
 * detect validator before the liveness validator. A passing liveness result while idle starts
 * recording, a one-second Timer counts _start down and announces each pose, and the detect
 * validator marks poses done and moves currentIndex and _start forward. currentIndex, _start,
 * isRecording and the pose flags are shared by the Timer, executor, handler and main threads.
 */
package com.example.ekycplugin.eykc.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Size;
import android.view.View;
import android.widget.FrameLayout;

import androidx.camera.video.VideoRecordEvent;
import androidx.core.util.Pair;

import com.example.ekycplugin.R;
import com.example.ekycplugin.callBack.FaceDetectCallBack;
import com.example.ekycplugin.callBack.FaceEKycCallBack;
import com.example.ekycplugin.callBack.FaceLivenessCallBack;
import com.example.ekycplugin.enums.FaceValidationClass;
import com.example.ekycplugin.enums.FaceValidationStatus;
import com.example.ekycplugin.eykc.core.Detection;
import com.example.ekycplugin.eykc.core.EkycSdkPlugin;
import com.example.ekycplugin.eykc.gaurd.SecurityGuard;
import com.example.ekycplugin.model.OutputTask;
import com.google.mlkit.vision.face.Face;

import io.reactivex.subjects.PublishSubject;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FaceValidateView extends FrameLayout {
    private static final String TAG = "FaceDetection";
    public static final int ORIENTATION_PORTRAIT = 0;
    public static final int ORIENTATION_HORIZONTAL = 90;
    public static final int ORIENTATION_INVERT = 270;
    /**
     * Cache path of the straight-face image saved during step 0. It is passed with the video to
     * finishVideoRecorded on success and reset to an empty string on failure.
     */
    private String pathFileStraightFace;
    private ICameraControl cameraControl;
    private View displayView;
    private FaceEKycCallBack faceEKycCallBack;

    private FaceDetectCallBack faceDetectCallBack;

    private FaceLivenessCallBack faceLivenessCallBack;
    private ItfRealTimeCallback itfRealTimeCallback;
    /**
     * True while a frame is inside ImageTask. It is set on the inference thread in detect() and
     * cleared on the main thread after both validators ran, so frames arriving meanwhile only
     * re-send the last result.
     */
    private boolean progressDetect;
    private boolean isScan;
    private Handler handler;
    private Rect maskView;
    private Handler handlerCheck;
    private int position;
    private HandlerThread handlerThread;
    private HandlerThread handlerCheckThread;
    /**
     * Marks that no step is active. Detection results are still forwarded, but faceDetectCallBack
     * advances nothing, and faceLivenessCallBack reports step number 0.
     */
    private final int INVALID_POSITION = -1;
    private boolean isStartingRecording = false;

    FaceValidationStatus faceValidateCurrentStatus;
    private double heightScreen = 0;

    /**
     * Index into stepValidation of the step being checked (0 to 4), 5 after the last pose passed,
     * or INVALID_POSITION. It is written by the Timer thread through
     * updateFaceValidateCurrentStatus and by the executor thread in faceDetectCallBack.
     */
    Integer currentIndex;

    /***
     * Mặc định sẽ là 3 step
     */
    private int STEP_TO_EXTRACT = 3;

    /**
     * Consecutive straight frames seen at step 0. Any frame that is not straight resets it, so
     * with STEP_TO_EXTRACT 3 the frames straight, straight, tilted, straight count 1, 2, 0, 1.
     */
    private int faceCount = 0;

    /**
     * The shown code only emits (-1, null) here, from resetStatus(status, position).
     */
    private final PublishSubject<Pair<Integer, Bitmap>> onImageStepChange = PublishSubject.create();

    private final PublishSubject<String> stepResult = PublishSubject.create();

    /**
     * Emits stepValidation itself each time randomListStep refills it, so subscribers hold the
     * live list rather than a snapshot.
     */
    private final PublishSubject<List<StepValidation>> stepList = PublishSubject.create();

    private static final long STATUS_UPDATE_DELAY = 50;

    /**
     * User-facing messages: liveness failures while idle, the WAITING message on failure, the
     * put-face-in-box text for other statuses, and an empty message when a pose step starts.
     */
    private final PublishSubject<String> validateResult = PublishSubject.create();

    /**
     * Emits the output URI only for a recording that ended as a success; failed recordings are
     * deleted instead.
     */
    private final PublishSubject<Uri> onRecordDone = PublishSubject.create();
    /**
     * Posted with a 1000 ms delay by resetStatus() and _stopVideoAndResetTime. It rebuilds the
     * step list first and only then sets isPrepareRestart, so a liveness result cannot start a new
     * recording against a half-reset state.
     */
    Runnable runnablePrepareRestart = new Runnable() {
        @Override
        public void run() {
            _resetStatus(true);
            isPrepareRestart = true;
        }
    };

    /**
     * While false, faceLivenessCallBack still reports every result to the liveness callback but
     * neither starts recording nor publishes idle messages.
     */
    private boolean isPrepareRestart = true;
    boolean isRecording = false;
    /**
     * Set when a valid liveness result starts recording while idle. It is cleared by an invalid
     * idle result and whenever recording stops.
     */
    boolean canStart = false;
    boolean isActiveTimer = false;
    /**
     * Read by the Finalize handler registered in _startRecordVideo to choose between publishing
     * the video and deleting it; _stopRecordVideo sets it before stopping.
     */
    boolean isRecordSuccess = false;

    /**
     * Runs both validators for a frame in order; being single-threaded, consecutive frames are
     * validated one after another.
     */
    ExecutorService executor = Executors.newSingleThreadExecutor();

    Handler mainHandler = new Handler(Looper.getMainLooper());

    double currentSmallFaceThreshold = 0.4;

    /**
     * Last liveness verdict stored by _nativeFaceLivenessValidation. _nativeFaceDetectValidation
     * forwards nothing to step checking while it is false, and it starts false, so the first
     * frames only feed the liveness check.
     */
    boolean isValid = false;

    /**
     * Pose results of the latest frame checked against each step. faceLivenessCallBack uses the
     * one matching currentIndex to turn a valid classifier result into a pose prompt.
     */
    boolean isStraight = false;
    boolean isLeft = false;
    boolean isRight = false;
    boolean isDown = false;
    boolean isUp = false;

    private Activity activity;

    public static final String CARD_FRONT_INVALID = "CARD_FRONT_INVALID";
    public static final String CARD_BACK_INVALID = "CARD_BACK_INVALID";
    public static final String CARD_VALID = "CARD_VALID";
    public static final String CARD_INVALID = "CARD_INVALID";
    public static final String CARD_FONT = "CARD_FONT";
    public static final String CARD_BACK = "CARD_BACK";
    private String result = CARD_INVALID;


    /**
     * Passed to CameraControl in init; 0 for screens shorter than 16:9, 1 otherwise.
     */
    private int ratioScreen = 1;


    /***
     * Điều chỉnh max step ở view này
     */
    private final List<StepValidation> stepValidation = new ArrayList<>();

    /**
     * Values of _start at which the timer announces steps 0 to 4. They are 12 apart and the timer
     * subtracts 0.5 per tick, so each step's window lasts 24 ticks, 24 seconds at TIMER_INTERVAL
     * 1000 ms. CHECK_DONE is where an unfinished step fails the run.
     */
    private final double CHECK_STEP_1 = 60.0, CHECK_STEP_2 = 48.0, CHECK_STEP_3 = 36.0, CHECK_STEP_4 = 24.0,
            CHECK_STEP_5 = 12.0, CHECK_DONE = 0.0;

    /**
     * Fixed-size list of the five steps in prompt order. randomListStep copies these same objects
     * into stepValidation, so isValid changes made through either list are seen by both.
     */
    List<StepValidation> stepValidationDefault= Arrays.asList(
            new StepValidation(FaceValidationStatus.CHECKING_STRAIGHT, false),
            new StepValidation(FaceValidationStatus.CHECKING_RIGHT, false),
            new StepValidation(FaceValidationStatus.CHECKING_LEFT, false),
            new StepValidation(FaceValidationStatus.CHECKING_UP, false),
            new StepValidation(FaceValidationStatus.CHECKING_DOWN, false));
    /**
     * Passport classes pass for any type. Otherwise the class must be one of the three front
     * classes for CARD_FONT, or one of the three back classes for CARD_BACK. Any other type, null
     * included, returns false; for example, valid_back_CMND checked as CARD_FONT gives false.
     */
    public static boolean _validation(CardValidationClass classCard, String type) {
        if (classCard == CardValidationClass.valid_PASSPORT) return true;

        if (Objects.equals(type, CARD_FONT)) {
            return classCard == CardValidationClass.valid_front_CCCD ||
                    classCard == CardValidationClass.valid_front_CMND ||
                    classCard == CardValidationClass.valid_front_chip;
        } else if (Objects.equals(type, CARD_BACK)) {
            return classCard == CardValidationClass.valid_back_CCCD ||
                    classCard == CardValidationClass.valid_back_CMND ||
                    classCard == CardValidationClass.valid_back_chip;
        }
        return false;
    }

    /**
     * Countdown the timer lowers by 0.5 per tick from CHECK_STEP_1. faceDetectCallBack jumps it to
     * the next step's value when a pose passes, and -1 marks a finished run.
     */
    double _start = CHECK_STEP_1;
    Timer _timer;

    MediaPlayer selectedAudioPlayer;


    /**
     * Runs the security check on every attach. The listener reads faceLivenessCallBack when the
     * result arrives, so a result that arrives while no liveness callback is set is not reported.
     */
    @Override
    public void onAttachedToWindow() {
        super.onAttachedToWindow();
        SecurityGuard.killAppIfCompromised(getContext(), new SecurityGuard.SecurityThreatListener() {
            @Override
            public void onDetectionResult(boolean isCompromised, String action) {
                if (faceLivenessCallBack != null) {
                    faceLivenessCallBack.onCheckHack(isCompromised, action);
                }
            }
        });
    }

    /**
     * Per-frame background job. doInBackground does the model work off the main thread, and
     * onPostExecute, which AsyncTask runs on the main thread, moves validation onto the executor.
     */
    public class ImageTask extends AsyncTask<InputTask, Void, OutputTask> {

        ImageResponse imageResponse = null;

        public ImageTask(ImageResponse imageResponse) {
            this.imageResponse = imageResponse;
        }

        /**
         * Rotates the frame, detects faces on the whole rotated bitmap, crops it to the
         * image-space mask, and computes liveness scores and the face-to-mask width ratio only
         * when exactly one face is found.
         */
        @Override
        public OutputTask doInBackground(InputTask... inputTasks) {
            try {
                InputTask inputTask = inputTasks[0];

                List<Float> livenessList = new ArrayList<>();

                List<Detection> detectionList = new ArrayList<Detection>();

                Bitmap cropBitmap = null;

                double widthMask = inputTask.getRectCropToMatrix().width();

                Log.d("maskWidth", String.valueOf(widthMask));

                // The face detector and the liveness classifier both run on this full rotated
                // bitmap, not on the crop.
                Bitmap rawBitmap = ImageUtils.rotateToDegrees(inputTask.getSrcBitmap(), inputTask.getRotation(), false);

                detectionList = EkycSdkPlugin.getInstance(activity).detectFaceFront(rawBitmap, 0, true, false, 1);

                Log.d("rawBitmap", String.valueOf(rawBitmap.getWidth()));

                Log.d("detections", String.valueOf(detectionList.size()));


                Log.d("RectCropToMatrix left", String.valueOf(inputTask.getRectCropToMatrix().left));
                Log.d("RectCropToMatrix right", String.valueOf(inputTask.getRectCropToMatrix().right));
                Log.d("RectCropToMatrix bottom", String.valueOf(inputTask.getRectCropToMatrix().bottom));
                Log.d("RectCropToMatrix top", String.valueOf(inputTask.getRectCropToMatrix().top));

                // Only the bottom edge is clamped to the bitmap height. A crop that still falls
                // outside the bitmap makes createBitmap throw IllegalArgumentException, handled by
                // the first catch below.
                int bottom = Math.min(inputTask.getRectCropToMatrix().bottom, rawBitmap.getHeight());
                cropBitmap = Bitmap.createBitmap(
                        rawBitmap,
                        inputTask.getRectCropToMatrix().left,
                        inputTask.getRectCropToMatrix().top,
                        inputTask.getRectCropToMatrix().right - inputTask.getRectCropToMatrix().left,
                        bottom - inputTask.getRectCropToMatrix().top
                );

                Log.d("cropBitmap", String.valueOf(cropBitmap.getWidth()));

                // Zero or several faces yield empty scores and ratio 0. The liveness validator
                // ignores such results, while the detect validator still acts on them by detection
                // count.
                if (detectionList.size() == 1) {

                    // The detector width is a fraction of the bitmap width. For example, 0.25 on a
                    // 720-wide bitmap is 180 px, and with a 480-wide mask the ratio below is
                    // 0.375.
                    int faceWidthPx = (int) (detectionList.get(0).width * rawBitmap.getWidth());

                    Log.d("test", "hello");

                    livenessList = EkycSdkPlugin.getInstance(activity).recognizeImage(rawBitmap);

                    float ratioFace = faceWidthPx * 1.0f / inputTask.getRectCropToMatrix().width();

                    // For camera 0 the whole rotated frame is returned as the result bitmap, for
                    // other cameras the crop. The later face position and size checks divide by
                    // this bitmap's size.
                    return new OutputTask(livenessList, detectionList, ratioFace, inputTask.imageWidth,
                            widthMask, inputTask.getCameraSelect() == 0 ? rawBitmap : cropBitmap, inputTask.getSrcBitmap(),
                            null, null);
                }

                return new OutputTask(livenessList, detectionList, 0.0f, inputTask.imageWidth,
                        widthMask, cropBitmap, inputTask.getSrcBitmap(),
                        null, null);

            } catch (IllegalArgumentException e) {
                Log.e("CropBitmap", "Vùng cắt không hợp lệ", e);
            } catch (NullPointerException e) {
                Log.e("CropBitmap", "Bitmap gốc hoặc Rect là null", e);
            } catch (Exception e) {
                Log.e("ERROR", "Exception", e);
            }

            // Any caught failure yields an empty result with null bitmaps. The detect validator
            // then reports NO_FACE, the liveness validator does nothing, and progressDetect is
            // still cleared.
            return new OutputTask(new ArrayList<>(), new ArrayList<>(), 0.0f, 0, 0.0, null, null,
                    null, null);

        }

        @Override
        public void onPostExecute(OutputTask results) {
            executor.execute(() -> {

                List<Detection> detections = results.getDetections();
                Bitmap cropBitmap = results.getCropBitmap();
                List<Float> livenessList = results.getLiveness();
                float ratioFaceWidthInRec = results.getRatioFaceWidth();

                // Detect validation must run first: it updates the pose flags and currentIndex
                // that the liveness validation reads for the same frame.
                _nativeFaceDetectValidation(detections, cropBitmap, livenessList, ratioFaceWidthInRec);
                Log.d("results.getDetections()", String.valueOf(detections));
                _nativeFaceLivenessValidation(detections, cropBitmap, livenessList, ratioFaceWidthInRec);
                Log.d("results.getLiveness()", String.valueOf(livenessList));
                // Cleared only after both validators returned, which lets detect() start the next
                // ImageTask.
                mainHandler.post(() -> progressDetect = false);
            });
        }
    }

    public interface ImageResponse {
        void processFinished(String result, boolean isScan);
    }

    public @interface Orientation {
    }

    public interface OnTakePictureCallback {
        void onPictureTaken(boolean success, String path);
    }

    public interface OnDetectPictureCallback {
        void onDetect(OutputTask outputTask);
    }

    /**
     * Called by the camera control for each frame. It returns 0 without work when the frame size
     * has a zero side. Otherwise it maps the mask to image coordinates, posts the job and returns
     * 1, even if no handler exists to run it.
     */
    private int detect(List<byte[]> bytes, Bitmap srcBitmap, int rotation, Size size, int cameraSelect) {
        if (size.getWidth() != 0 && size.getHeight() != 0) {

            // A copy of maskView, so the half-scale offset below is applied once per frame.
            Rect rectCropView = new Rect(maskView);
            // Both edges shift right by half of getSCaleLeft(), and the preview width below adds
            // the full value. For example, a mask spanning 0..1080 with getSCaleLeft() 120 becomes
            // 60..1140 inside a 1200-wide preview.
            rectCropView.left = rectCropView.left + cameraControl.getSCaleLeft() / 2;
            rectCropView.right = rectCropView.right + cameraControl.getSCaleLeft() / 2;

            int previewWidth = rectCropView.width() + cameraControl.getSCaleLeft();
            int previewHeight = rectCropView.height();

            // The converted rectangle is what ImageTask crops with and divides the face width by.
            Rect rectCropToMatrix = ImageUtils.convertRectPreviewToRectInMatrixFace(rectCropView, size, new Size(previewWidth, previewHeight));

            Log.d("rectInMatrix", String.valueOf(rectCropToMatrix));


            runInBackground(() -> {

                        // This runs on the inference thread, which sets the flag, while the main
                        // thread clears it. A frame arriving in between is not processed and only
                        // re-sends the previous result through itfRealTimeCallback, starting from
                        // CARD_INVALID.
                        if (progressDetect) {
                            itfRealTimeCallback.onValidate(result, isScan);
                        } else {
                            progressDetect = true;

                            new ImageTask(new ImageResponse() {
                                @Override
                                public void processFinished(String result, boolean isScanQr) {
                                    FaceValidateView.this.isScan = isScanQr;
                                    FaceValidateView.this.result = result;
                                    itfRealTimeCallback.onValidate(result, isScanQr);
                                    Log.d("result", String.valueOf(FaceValidateView.this.result));
                                }
                            }).execute(new InputTask(bytes, size.getWidth(), size.getHeight(), rectCropView.height(),
                                    rectCropView.width(), rotation, srcBitmap, rectCropView, rectCropToMatrix, rotation, cameraSelect));
                        }
                    }

            );
            return 1;
        }
        return 0;


    }


    /**
     * The three constructors differ only in what they pass to FrameLayout; each then runs init.
     */
    public FaceValidateView(Context context) {
        super(context);
        init(context);
    }

    /**
     * Refills stepValidation with the five default steps in their default order and publishes the
     * list. The step objects are shared with stepValidationDefault, not copied.
     */
    private void randomListStep() {
        stepValidation.clear();

        for(Integer index: Arrays.asList(0, 1, 2, 3, 4)) {
            stepValidation.add(stepValidationDefault.get(index));
        }
        stepList.onNext(stepValidation);
    }

    public FaceValidateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public FaceValidateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    public ICameraControl getCameraControl() {
        return cameraControl;
    }

    /**
     * Order matters here. The camera control must exist before its display view is added, and the
     * models are loaded before any frame can reach ImageTask. maskView is set so detect() has a
     * crop, and _resetStatus fills stepValidation before the camera-ready callback can call
     * _startRecordVideo, which reads its first entry.
     */
    private void init(Context context) {
        Log.d("test", "Test");

        // Handler on the calling thread's looper; initHandler later replaces it with one on the
        // inference thread.
        handler = new Handler();

        /**
         * Khoi tao am thanh
         */
        _initAudioPlay();

        DisplayMetrics displayMetrics = getResources().getDisplayMetrics();

        // A height-to-width ratio below 16:9 selects ratioScreen 0, otherwise 1. For example,
        // 1200x1920 gives 1.6, so 0, and 1080x2340 gives about 2.17, so 1.
        float aspectRatio = 1.0f * displayMetrics.heightPixels / displayMetrics.widthPixels;

        if (aspectRatio < 1.7777777777777777f) {
            ratioScreen = 0;

        } else {
            ratioScreen = 1;

        }

        // The context must be an Activity; any other Context makes this cast throw
        // ClassCastException.
        activity = (Activity) context;

        cameraControl = new CameraControl(context, 0, ratioScreen, false);
        SecurityGuard.killAppIfCompromised(getContext(), new SecurityGuard.SecurityThreatListener() {
            @Override
            public void onDetectionResult(boolean isCompromised, String action) {
                if (faceLivenessCallBack != null) {
                    faceLivenessCallBack.onCheckHack(isCompromised, action);
                }
            }
        });
        displayView = cameraControl.getDisplayView();

        brightnessHelper = new BrightnessHelper(context);

        increaseBrightness();
        // Registers the detection model under modelType faceDetection and the liveness model under
        // faceLiveness, both loaded from assets with one thread each.
        recreateClassifier(activity, "face_detection_front.tflite", "faceDetection", 1, true);
        recreateClassifier(activity, "Faceliveness_mobilenetv2_0.25_mymodel_3_train_01042022_export_01042022.tflite", "faceLiveness", 1, true);
        addView(displayView);
        initHandler();
        // The default mask covers the whole display until a caller sets another one.
        setMaskView(new Rect(0, 0, displayMetrics.widthPixels, displayMetrics.heightPixels));
        setKeepScreenOn(true);
        _resetStatus(true);
        SecurityGuard.killAppIfCompromised(getContext(), new SecurityGuard.SecurityThreatListener() {
            @Override
            public void onDetectionResult(boolean isCompromised, String action) {
                if (faceLivenessCallBack != null) {
                    faceLivenessCallBack.onCheckHack(isCompromised, action);
                }
            }
        });

        // Recording is also started as soon as the camera reports ready, not only after a valid
        // liveness result.
        cameraControl.setOnCameraReady(this::_startRecordVideo);
        // Every preview frame goes through detect(), and its 0 or 1 result is returned to the
        // camera control.
        cameraControl.setDetectCallback(new ICameraControl.OnDetectPictureCallback() {
            @Override
            public int onDetect(List<byte[]> bytes, Bitmap srcBitmap, int rotation, Size size, int facing) {
                return detect(bytes, srcBitmap, rotation, size, facing);
            }

            @Override
            public void onError() {

            }
        });
        setupLayoutHack();
    }

    public void _initAudioPlay(){
        selectedAudioPlayer = new MediaPlayer();
        selectedAudioPlayer.setVolume(0f, 5f);
    }

    /**
     * Loads one model through EkycSdkPlugin using a map with the keys model, modelType, labels,
     * numThreads and isAsset. An IOException is rethrown unchecked, so a model that fails to load
     * aborts view construction.
     */
    private void recreateClassifier(Activity activity, String model, String modelType, int numThreads, boolean isAsset) {
        try {
            EkycSdkPlugin.getInstance(activity).loadModel(new HashMap<String, Object>() {{
                put("model", model);
                put("modelType", modelType);
                put("labels", "");
                put("numThreads", numThreads);
                put("isAsset", isAsset);
            }});
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * The timer is cancelled first, so no tick can post to handlerCheck or change steps while the
     * camera and handler threads shut down. The Finalize handler also calls this after a
     * successful recording.
     */
    public void stop() {
        stopTime();
        if (selectedAudioPlayer != null)  selectedAudioPlayer.stop();
        if (cameraControl != null) cameraControl.stop();
        stopHandler();
        setKeepScreenOn(false);
    }

    /**
     * Cancelling leaves _timer set. A cancelled Timer cannot be scheduled again, so startTimer
     * creates a new one.
     */
    public void stopTime() {
        if (_timer != null) {
            Log.d(FaceValidateView.class.getName(), "$TAG TIME stopTime");
            _timer.cancel();
        }
    }

    /**
     * The media player and camera are released only after stop() has stopped both.
     */
    public void onDestroy() {
        stop();
        if (selectedAudioPlayer != null) selectedAudioPlayer.release();
        if (cameraControl != null) cameraControl.close();
    }

    public void pause() {
        cameraControl.pause();
    }

    public void resume() {
        cameraControl.resume();
    }

    /**
     * Restores the brightness that increaseBrightness raised during init.
     */
    @Override
    public void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        Log.d("FrameLayout", "onDetachedFromWindow: FrameLayout đã bị hủy");
        brightnessHelper.restoreBrightness();
    }


    /**
     * Only stores the value and redraws. The CameraControl built in init keeps the int it received
     * then.
     */
    public void setRatioScreen(int ratioScreen) {
        this.ratioScreen = ratioScreen;
        postInvalidate();
    }


    public void refreshPermission() {
        getCameraControl().refreshPermission();
    }

    public void setPermissionCallback(PermissionCallback permissionCallback) {
        getCameraControl().setPermissionCallback(permissionCallback);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        postInvalidate();
    }


    /**
     * Holder passed from detect() to ImageTask. It carries the frame bitmap and bytes, the frame
     * size, rotation, the crop in both view and image coordinates, and which camera produced the
     * frame.
     */
    public class InputTask {

        public InputTask(List<byte[]> bytes, int imageHeight, int imageWidth, int screenHeight,
                         int screenWidth, int sensorOrientation, Bitmap srcBitmap,
                         Rect rectCrop, Rect rectCropToMatrix, int rotation, int cameraSelect) {
            this.bytesList = bytes;
            this.imageHeight = imageHeight;
            this.imageWidth = imageWidth;
            this.screenHeight = screenHeight;
            this.screenWidth = screenWidth;
            this.sensorOrientation = sensorOrientation;
            this.srcBitmap = srcBitmap;
            this.rectCrop = rectCrop;
            this.rectCropToMatrix = rectCropToMatrix;
            this.rotation = rotation;
            this.cameraSelect = cameraSelect;
        }

        private List<byte[]> bytesList;

        public List<byte[]> getBytesList() {
            return bytesList;
        }

        public void setBytesList(List<byte[]> bytesList) {
            this.bytesList = bytesList;
        }

        public int getImageHeight() {
            return imageHeight;
        }

        public void setImageHeight(int imageHeight) {
            this.imageHeight = imageHeight;
        }

        public int getImageWidth() {
            return imageWidth;
        }

        public void setImageWidth(int imageWidth) {
            this.imageWidth = imageWidth;
        }

        public int getScreenHeight() {
            return screenHeight;
        }

        public void setScreenHeight(int screenHeight) {
            this.screenHeight = screenHeight;
        }

        public int getScreenWidth() {
            return screenWidth;
        }

        public void setScreenWidth(int screenWidth) {
            this.screenWidth = screenWidth;
        }

        public int getSensorOrientation() {
            return sensorOrientation;
        }

        public void setSensorOrientation(int sensorOrientation) {
            this.sensorOrientation = sensorOrientation;
        }

        public Bitmap getSrcBitmap() {
            return srcBitmap;
        }

        public void setSrcBitmap(Bitmap srcBitmap) {
            this.srcBitmap = srcBitmap;
        }

        public Rect getRectCrop() {
            return rectCrop;
        }

        public void setRectCrop(Rect rectCrop) {
            this.rectCrop = rectCrop;
        }

        public Rect getRectCropToMatrix() {
            return rectCropToMatrix;
        }

        public void setRectCropToMatrix(Rect rectCropToMatrix) {
            this.rectCropToMatrix = rectCropToMatrix;
        }

        public int getRotation() {
            return rotation;
        }

        public void setRotation(int rotation) {
            this.rotation = rotation;
        }


        public int getCameraSelect() {
            return cameraSelect;
        }

        public void setCameraSelect(int cameraSelect) {
            this.cameraSelect = cameraSelect;
        }

        private int imageHeight;
        private int imageWidth;
        private int screenHeight;
        private int screenWidth;
        private int sensorOrientation;
        private Bitmap srcBitmap;
        private Rect rectCrop;
        private Rect rectCropToMatrix;
        private int rotation;
        private int cameraSelect;


    }

    // Calulating the area of
    // a triangle formed by
    // (x1, y1), (x2, y2)
    // and (x3, y3) vertices
    public double _triangle_area(double x1, double y1, double x2, double y2, double x3, double y3) {
        double minx = _minIn3Number(x1, x2, x3);
        double maxx = _maxIn3Number(x1, x2, x3);
        double miny = _minIn3Number(y1, y2, y3);
        double maxy = _maxIn3Number(y1, y2, y3);
        // Calculating the area of
        // rectangle which bounds
        // the triangle
        double rectArea = (maxx - minx) * (maxy - miny);
        // Each ai is twice the area of the right triangle between one edge and the box sides. For
        // example, (0,0), (4,0), (0,3) gives a 4x3 box of 12, with a1 = 12 and a2 = a3 = 0, so the
        // result is 12 - 6 = 6.
        double a1 = Math.abs((y2 - y3) * (x2 - x3));
        double a2 = Math.abs((y2 - y1) * (x2 - x1));
        double a3 = Math.abs((y3 - y1) * (x3 - x1));
        // Finding the area of three
        // triangles inside the
        // rectangle & also finding
        // coordinates of rectangle
        // using maximum and minimum
        // coordinates of
        // respective axes
        return rectArea - a1 * 0.5 - a2 * 0.5 - a3 * 0.5;
    }

    /**
     * Argmax of the scores. Ties keep the lower index because only a strictly greater score
     * replaces the best; for example, [0.2, 0.5, 0.5] gives 1. An empty list throws on get(0).
     */
    public int _getMaxIndexInNative(List<Float> scores) {
        double maxScore = scores.get(0);
        int maxIndex = 0;
        for (int i = 0; i < scores.size(); i++) {
            if (scores.get(i) > maxScore) {
                maxScore = scores.get(i);
                maxIndex = i;
            }
        }
        return maxIndex;
    }

    /**
     * Same argmax, but it logs entries 2 and 3 first, so the list needs at least four scores or
     * get throws IndexOutOfBoundsException.
     */
    public int _getMaxIndex(List<Float> scores) {
        Log.d("MAX Index: MASK", String.valueOf(scores.get(2)));
        Log.d("MAX Index: SUNGLASSES", String.valueOf(scores.get(3)));
        double maxScore = scores.get(0);
        int maxIndex = 0;
        for (int i = 0; i < scores.size(); i++) {
            if (scores.get(i) > maxScore) {
                maxScore = scores.get(i);
                maxIndex = i;
            }
        }
        return maxIndex;
    }

    /**
     * Ties return the earlier argument; the value is the same either way.
     */
    public double _minIn3Number(double a, double b, double c) {
        if ((a <= b) && (a <= c)) {
            return a;
        } else if ((b <= a) && (b <= c)) {
            return b;
        } else {
            return c;
        }
    }

    public double _maxIn3Number(double a, double b, double c) {
        if ((a >= b) && (a >= c)) {
            return a;
        } else if ((b >= a) && (b >= c)) {
            return b;
        } else {
            return c;
        }
    }

    /**
     * Maps the right share of left + right onto -100..100. For example, left 30 and right 70 give
     * (0.7 - 0.5) / 0.3 ≈ 0.667, so about -66.7, and equal sides give 0. A right share above 0.8
     * clamps to -100 and below 0.2 clamps to 100. When both inputs are 0, p is NaN, neither clamp
     * matches, and NaN is returned.
     */
    public double _computePercent(double left, double right) {
        double p = (right / (left + right) - 0.5) / 0.3;
        if (p > 1) return -100;
        if (p < -1) return 100;
        return -p * 100;
    }

    /**
     * The inference thread runs frame jobs from runInBackground. The second thread runs the
     * delayed restarts and the success stop posted from the timer. Each thread is started before
     * its looper is read, as getLooper() requires.
     */
    public void initHandler() {
        handlerThread = new HandlerThread("inference");
        handlerCheckThread = new HandlerThread("newinference");
        handlerThread.start();
        handlerCheckThread.start();

        handler = new Handler(handlerThread.getLooper());
        handlerCheck = new Handler(handlerCheckThread.getLooper());
    }


    /**
     * Records the view height in pixels, which scales the face position and size thresholds in
     * _nativeFaceLivenessValidation; it stays 0 until the first layout.
     */
    @Override
    public void onLayout(boolean changed, int l, int t, int r, int b) {
        displayView.layout(0, 0, r - l, b - t);
        heightScreen = b - t;
    }

    /**
     * The rect is stored as given; detect() copies it per frame before shifting it.
     */
    public void setMaskView(Rect maskView) {
        this.maskView = maskView;
    }

    public void setValidateCallback(ItfRealTimeCallback itfRealTimeCallback) {
        this.itfRealTimeCallback = itfRealTimeCallback;
    }

    public PublishSubject<Pair<Integer, Bitmap>> getOnImageStepChange(){
        return onImageStepChange;
    }

    public PublishSubject<String> getStepResult() {
        return stepResult;
    }

    public PublishSubject<List<StepValidation>> getStepListSubject() {
        return stepList;
    }

    public PublishSubject<String> getValidateResult() {
        return validateResult;
    }

    public PublishSubject<Uri> getOnRecordDone() {
        return onRecordDone;
    }

    /**
     * Returns the live list that randomListStep refills, not a copy.
     */
    public List<StepValidation> getStepList() {
        return stepValidation;
    }

    public interface ItfRealTimeCallback {
        public void onValidate(String result, boolean isScanQr);
    }

    public void startCamera() {
        cameraControl.start();
    }

    public void setStartStreamImage(boolean setStartStreamImage){
        cameraControl.setStartStreamImage(setStartStreamImage);
    }

    /**
     * Writes the bitmap as a JPEG at quality 100 to path, replacing any existing file.
     */
    private void saveFile(Bitmap bitmap, String path) {

        File file = new File(path);

        FileOutputStream fOut = null;

        try {

            fOut = new FileOutputStream(file);

        } catch (FileNotFoundException e) {

            e.printStackTrace();

        }

        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, fOut);
        try {

            fOut.close();

        } catch (IOException e) {

            e.printStackTrace();

        }

    }


    /**
     * Set for the duration of one timer tick; a tick that finds it set returns at once.
     */
    private boolean isProcessingStep = false;

    /**
     * Because the steps are shared objects, this also changes the entries of
     * stepValidationDefault.
     */
    private void resetAllStatusStep(boolean status) {
        for (StepValidation step : stepValidation) {
            step.isValid = status;
        }
    }

    /**
     * Clears the visible state for a new recording: status DEFAULT, a (-1, null) image event, the
     * prompt for status, and currentIndex set to position. _startRecordVideo passes
     * INVALID_POSITION, so no step counts until the timer's first tick selects step 0.
     */
    public void resetStatus(FaceValidationStatus status, int position) {
        faceValidateCurrentStatus = FaceValidationStatus.DEFAULT;
        onImageStepChange.onNext(new Pair<>(-1, null));
        stepResult.onNext(CommonUtils.getStep(status));
        currentIndex = position;
    }

    /**
     * True when any step has the given isValid. The timer calls it with false to ask whether a
     * step is still unfinished; an empty list gives false.
     */
    private boolean findItemStepByIsValid(boolean isValid){
        boolean found = false;
        for(StepValidation validation : stepValidation){
            if(validation.isValid == isValid){
                found = true;
                break;
            }
        }
        return found;
    }

    /**
     * Cancels any previous timer and ticks every TIMER_INTERVAL, starting now. With no pose
     * passed, step 0 is announced at once (_start 60), step 1 after 24 ticks (48), and so on up to
     * step 4 at 12. The tick that finds 0 with a step unfinished fails the run, 120 seconds after
     * the start.
     */
    public void startTimer() {

        if (_timer != null)_timer.cancel();
        _timer = new Timer();


        _timer.schedule(new TimerTask() {
            @Override
            public void run() {
                // Ticks do nothing before recording begins or after it ends.
                if (!isRecording || currentIndex == null) return;

                if(isProcessingStep) return;

                isProcessingStep = true;

                try {
                    // Final window below CHECK_STEP_5: keep counting while a step is unfinished,
                    // fail at exactly 0, and finish once every step is valid. faceDetectCallBack
                    // sets _start to 0 after the last pose, so the next tick lands here with all
                    // steps valid and takes the success branch.
                    if(_start < CHECK_STEP_5 && _start >= CHECK_DONE) {
                        if(_start == CHECK_DONE && findItemStepByIsValid(false)){
                            _stopVideoAndResetTime("step5Fail", "Lỗi xảy ra khi thực hiện bước 5");
                            return;
                        }
                        else if(findItemStepByIsValid(false) || _start >= CHECK_STEP_1) _start -= 0.5;
                        else{
                            updateFaceValidateCurrentStatus(FaceValidationStatus.DONE, stepValidationDefault.size() - 1, "");
                            // -1 keeps later ticks out of this window, so DONE is announced once.
                            _start = -1;
                            // The stop runs on handlerCheck rather than on the Timer thread, and
                            // _stopRecordVideo cancels this timer.
                            handlerCheck.post(() -> _stopRecordVideo(true, "", "Xin hãy thực hiện theo hướng dẫn"));
                            return;
                        }
                    }
                    else {
                        // Exact comparison works because _start only moves in steps of 0.5 or is
                        // set to one of these constants, all exactly representable as doubles.
                        if (_start == CHECK_STEP_1) {
                            updateFaceValidateCurrentStatus(stepValidation.get(0).faceValidationStatus, 0, "");
                        } else if (_start == CHECK_STEP_2) {
                            updateFaceValidateCurrentStatus(stepValidation.get(1).faceValidationStatus, 1, "");
                        } else if (_start == CHECK_STEP_3) {
                            updateFaceValidateCurrentStatus(stepValidation.get(2).faceValidationStatus, 2, "");
                        } else if (_start == CHECK_STEP_4) {
                            updateFaceValidateCurrentStatus(stepValidation.get(3).faceValidationStatus, 3, "");
                        } else if (_start == CHECK_STEP_5) {
                            updateFaceValidateCurrentStatus(stepValidation.get(4).faceValidationStatus, 4, "");
                        }
                        _start -= 0.5;
                    }
                } finally {
                    isProcessingStep = false;
                }
            }
        }, 0, TIMER_INTERVAL);
    }

    /**
     * Full reset for a new attempt. It optionally refills the step list, restarts the countdown at
     * CHECK_STEP_1, clears every step, the straight-frame count and currentIndex, and publishes
     * the first step's prompt. stepValidation must not be empty here, or get(0) throws.
     */
    public void _resetStatus(boolean autoResetStep) {

        if(autoResetStep) randomListStep();

        _start = CHECK_STEP_1;

        resetAllStatusStep(false);
        faceCount = 0;

        currentIndex = INVALID_POSITION;

        stepResult.onNext(CommonUtils.getStep(stepValidation.get(0).faceValidationStatus));

    }

    /**
     * Blocks auto-start, clears the steps and the countdown now, and schedules
     * runnablePrepareRestart 1000 ms later on handlerCheck. After stopHandler there is no handler,
     * so auto-start stays blocked.
     */
    public void resetStatus(){
        isPrepareRestart = false;
        resetAllStatusStep(false);
        _start = CHECK_STEP_1;
        if(handlerCheck != null) {
            handlerCheck.postDelayed(runnablePrepareRestart, 1000);
        }
    }


    private static final long TIMER_INTERVAL = 1000L;


    public void setFaceDetectCallBack(FaceDetectCallBack faceDetectCallBack){
        this.faceDetectCallBack = faceDetectCallBack;
    }



    public void setFaceLivenessCallBack(FaceLivenessCallBack faceLivenessCallBack){
        this.faceLivenessCallBack = faceLivenessCallBack;
    }


    int sourceOld;

    private BrightnessHelper brightnessHelper;

    /**
     * Reads the current brightness before setting it to 1.0.
     */
    public void increaseBrightness() {
        brightnessHelper.getBrightness();
        brightnessHelper.setBrightness(1.0f);
    }

    /**
     * One step of the sequence: the pose to check and whether it passed. As an inner class, every
     * instance belongs to a FaceValidateView. clone() is shallow and returns null only if cloning
     * is refused.
     */
    public class StepValidation implements Cloneable{
        boolean isValid;
        public FaceValidationStatus faceValidationStatus;
        public String pathDefault;

        public StepValidation(FaceValidationStatus faceValidationStatus, boolean isValid, String pathDefault) {
            this.faceValidationStatus = faceValidationStatus;
            this.isValid = isValid;
            this.pathDefault = pathDefault;
        }

        @Override
        public StepValidation clone()
        {
            try
            {
                return (StepValidation) super.clone();
            }
            catch (CloneNotSupportedException e)
            {
            }
            return null;
        }

        public StepValidation(FaceValidationStatus faceValidationStatus, boolean isValid){
            this.faceValidationStatus = faceValidationStatus;
            this.isValid = isValid;
        }
    }

    /**
     * Starts a recording unless one is already running. The Finalize handler publishes the video
     * and calls finishVideoRecorded when the stop was a success, and deletes the file otherwise.
     * On success, stop() then shuts the view down.
     */
    public void _startRecordVideo() {
        if (cameraControl == null) return;
        if (cameraControl.isRecordingVideo() || isRecording) return;
        isStartingRecording = true;
        resetStatus(stepValidation.get(0).faceValidationStatus, INVALID_POSITION);

            cameraControl.startVideoRecording((videoRecordEvent) -> {
                Log.d("camera start recording", "");
                if(videoRecordEvent instanceof VideoRecordEvent.Finalize){
                if(isRecordSuccess){
                        Log.d(FaceValidateView.class.getName(), "videoRecordEvent -------------- " + ((VideoRecordEvent.Finalize) videoRecordEvent).getOutputResults().getOutputUri());
                        Uri videoUri =((VideoRecordEvent.Finalize) videoRecordEvent).getOutputResults().getOutputUri();
                        onRecordDone.onNext(videoUri);
                        // Without an eKYC callback the URI is still published, but stop() is not
                        // reached from here.
                        if(faceEKycCallBack == null) return;
                        File videoFile = FileUtil.getFile(getContext(), videoUri);
                        faceEKycCallBack.finishVideoRecorded(videoFile, pathFileStraightFace);
                        stop();
                    }
                    else{
                            Uri videoUri =((VideoRecordEvent.Finalize) videoRecordEvent).getOutputResults().getOutputUri();
                            File videoFile = FileUtil.getFile(getContext(), videoUri);
                            // Failed attempts keep no video; the outcome of the delete is only
                            // logged.
                            boolean isDelete = videoFile.delete();
                            if(isDelete){
                                Log.d("DELETE", "SUCCESS");
                            }else{
                                Log.d("DELETE", "FAILED");
                            }
                    }
                }
            });
            isStartingRecording = false;

        // Set only after startVideoRecording returns, so detection results arriving before then do
        // not count toward steps.
        isRecording = true;

        Log.d(FaceValidateView.class.getName(), "Notify --------------  _startRecordVideo");

        // startTimer cancels any earlier timer, so the countdown restarts from the current _start,
        // which _resetStatus left at CHECK_STEP_1.
        if (!isActiveTimer) startTimer();
    }

    /**
     * Failure path used by the timer. It blocks auto-start, drops the straight-face path, clears
     * the steps, reports WAITING with the invalid-face text, stops the recording as not done so
     * its file is deleted, and re-arms after 1000 ms.
     */
    public void _stopVideoAndResetTime(String path, String description) {
        isPrepareRestart = false;
        pathFileStraightFace = "";
        resetAllStatusStep(false);
        updateFaceValidateCurrentStatus(FaceValidationStatus.WAITING, INVALID_POSITION, activity.getString(R.string.ekyc_plugin_lb_face_invalid));
        _stopRecordVideo(false, path, description);
        if(handlerCheck!=null) {
            handlerCheck.postDelayed(runnablePrepareRestart, 1000);
        }
    }

    /**
     * Sets the status and step index, then publishes texts. PublishSubject delivers on the calling
     * thread, which for step announcements is the Timer thread. WAITING publishes the given
     * message. Each pose and DONE publish an empty validate message plus a prompt, and any other
     * status publishes the put-face-in-box text.
     */
    public void updateFaceValidateCurrentStatus(FaceValidationStatus status, int index, String message){
        faceValidateCurrentStatus = status;
        currentIndex = index;
        switch (faceValidateCurrentStatus){
            case WAITING:
                validateResult.onNext(message);
                break;
            case CHECKING_STRAIGHT:
                validateResult.onNext("");
                stepResult.onNext(activity.getString(R.string.ekyc_plugin_lb_face_straight));
                break;
            case CHECKING_RIGHT:
                validateResult.onNext("");
                stepResult.onNext(activity.getString(R.string.ekyc_plugin_lb_face_right));
                break;
            case CHECKING_LEFT:
                validateResult.onNext("");
                stepResult.onNext(activity.getString(R.string.ekyc_plugin_lb_face_left));
                break;
            case CHECKING_DOWN:
                validateResult.onNext("");
                stepResult.onNext(activity.getString(R.string.ekyc_plugin_lb_face_down));
                break;
            case CHECKING_UP:
                validateResult.onNext("");
                stepResult.onNext(activity.getString(R.string.ekyc_plugin_lb_face_up));
                break;
            case DONE:
                validateResult.onNext("");
                stepResult.onNext(activity.getString(R.string.ekyc_plugin_lb_succces)
                );
                break;
            default:
                validateResult.onNext(activity.getString(R.string.ekyc_plugin_lb_put_face_into_box));
                break;
        }
    }

    /**
     * Does nothing unless this view and the camera both consider a recording running. done selects
     * success or failure through isRecordSuccess, which the Finalize handler reads.
     */
    public void _stopRecordVideo(boolean done, String path, String description) {
        Log.d(FaceValidateView.class.getName(), "$TAG Stop video" );
        if (!isRecording) return;
        Log.d(FaceValidateView.class.getName(), "$TAG isRecording" );
        if (cameraControl == null) return;
        if (!cameraControl.isRecordingVideo()) return;
            Log.d("isRecordDone", done + "");
            if (done) {
                stopTime();
                cameraControl.setIsStream(false);
                try {
                    // Read later by the Finalize handler in _startRecordVideo, so it is set before
                    // the stop.
                    isRecordSuccess = true;
                    cameraControl.stopVideoRecording();
                    Log.d(FaceValidateView.class.getName(), "$TAG _pauseCamera");
                    Log.d(FaceValidateView.class.getName(), "$TAG  stopVideoRecord Success");
                    isRecording = false;
                    canStart = false;
                    isPrepareRestart = false;
                } catch (Exception e) {
                    isRecording = false;
                    canStart = false;
                    Log.d(FaceValidateView.class.getName(), "$TAG  stopVideoRecord Error");
                }
            } else {
                stopTime();
                cameraControl.setIsStream(false);
                isRecordSuccess = false;
                cameraControl.stopVideoRecording();
                // Streaming resumes after a failed recording, so liveness checks continue and can
                // start the next attempt; after a success it stays off.
                cameraControl.setIsStream(true);
                Log.d(FaceValidateView.class.getName(), "$TAG  stopVideoRecording success not done");
                isRecording = false;
                canStart = false;
            }
    }

    /**
     * Changes only the flag; the camera recording itself is not started or stopped.
     */
    public void setRecording(boolean recording) {
        isRecording = recording;
    }

    /**
     * Turns the first detection's angles into step progress, reading the y angle as left/right and
     * the x angle as up/down. With no face it reports NO_FACE through faceLivenessCallBack.
     * Results reach faceDetectCallBack only after a passing liveness verdict stored in
     * this.isValid.
     */
    public void _nativeFaceDetectValidation(List<Detection> detections, Bitmap cropBitmap, List<Float> liveness, float ratioFaceWidth) {
        if(faceDetectCallBack == null) return;

        FaceValidationClass faceValidationClass = FaceValidationClass.VALID;

        double degreeLeftRight = 0;
        double degreeUpDown = 0;

        boolean isValid = true;

        if (detections.isEmpty()) {
            isValid = false;
            faceValidationClass = FaceValidationClass.NO_FACE;
            faceLivenessCallBack(false, CommonUtils.getName(faceValidationClass), CommonUtils.getVnMessage(faceValidationClass));
        } else {
            degreeLeftRight = detections.get(0).getyAngle();
            degreeUpDown = detections.get(0).getxAngle();
        }

        // A no-face frame after a passing verdict still goes on with isValid false, which resets
        // faceCount at step 0.
        if(!this.isValid) return;

        faceDetectCallBack(detections, cropBitmap, isValid, CommonUtils.getName(faceValidationClass), CommonUtils.getVnMessage(faceValidationClass), degreeLeftRight, degreeUpDown);
    }

    /**
     * Runs only for exactly one face with scores. The highest-scoring class decides the verdict,
     * with extra position and size checks at step 0. The verdict is reported and stored in
     * this.isValid, where it gates detect validation of later frames.
     */
    public void _nativeFaceLivenessValidation(List<Detection> detections, Bitmap cropBitmap, List<Float> liveness, float ratioFaceWidth) {
        if (faceLivenessCallBack == null) return;

        FaceValidationClass faceValidationClass;
        boolean isValid = true;

        if (detections.size() == 1 && !liveness.isEmpty()) {
                int classIndexOfList = _getMaxIndex(liveness);
                faceValidationClass = convertFaceLivenessClass(classIndexOfList);

                if (currentIndex == 0) {
                    Detection detection = detections.get(0);

                    // The thresholds scale with the view height. With heightScreen 1000, the
                    // middle box uses a ratio of 0.083, a face covering 0.14 or less of the bitmap
                    // area is SMALL_FACE, and more than 0.7 is BIG_FACE.
                    if(!checkFaceIsInMiddle(detection.getFace(), cropBitmap,   (float) (heightScreen * 8.3e-5))){
                        faceValidationClass = FaceValidationClass.NO_FACE;
                    }

                    // The size checks run after the position check, so SMALL_FACE or BIG_FACE
                    // replaces NO_FACE when both apply.
                    if(!checkGoodFaceByArea(detection.getFace(), cropBitmap, (float) (heightScreen * 1.4e-4))){
                        faceValidationClass = FaceValidationClass.SMALL_FACE;
                    }else if(checkGoodFaceByArea(detection.getFace(), cropBitmap, (float) (heightScreen * 7e-4))){
                        faceValidationClass = FaceValidationClass.BIG_FACE;
                    }
                }

                if (faceValidationClass != FaceValidationClass.VALID) {
                    isValid = false;
                }

                Log.d("FaceValidateView", "detections: " + faceValidationClass);
                faceLivenessCallBack(isValid, CommonUtils.getName(faceValidationClass), CommonUtils.getVnMessage(faceValidationClass));
                this.isValid = isValid;
        }
    }

    /**
     * @param face      Hình chứa faceDetection
     * @param roiRatio  Chiều cao cho phép dịch 2 cạnh trên dưới
     */

    public boolean checkFaceIsInMiddle(Face face, Bitmap bitmap, float roiRatio) {

        int faceCenterX = face.getBoundingBox().centerX();
        int faceCenterY = face.getBoundingBox().centerY();

        float roiHeight = bitmap.getHeight() * roiRatio;
        float roiWidth = bitmap.getWidth() * roiRatio;


        int centerX = bitmap.getWidth() / 2;
        int centerY = bitmap.getHeight() / 2;

        float roiLeft = centerX - roiWidth / 2;
        float roiRight = centerX + roiWidth / 2;

        // The box reaches a third of its height above the center and half of it below. For
        // example, a 480x640 bitmap with roiRatio 0.083 accepts face centers with x in
        // 220.1..259.9 and y in 302.3..346.6, bounds included.
        float roiTop = (centerY - (roiHeight / 3));
        float roiBottom = (centerY + roiHeight / 2);

        if (roiLeft <= faceCenterX &&
                faceCenterX <= roiRight
                && roiTop <= faceCenterY &&
                faceCenterY <= roiBottom) {
            return true;
        }

        return false;
    }

    /**
     * True when the face box covers strictly more than ratio of the bitmap area. For example, a
     * 200x200 box in a 480x640 bitmap covers 40000 / 307200 ≈ 0.130, which fails a 0.14 threshold.
     */
    private boolean checkGoodFaceByArea(Face face, Bitmap bitmap, float ratio){

        int boxArea = face.getBoundingBox().width() * face.getBoundingBox().height();

        int bitmapArea = bitmap.getWidth() * bitmap.getHeight();

        float areaRatio = (float) boxArea / bitmapArea;

        if(areaRatio > ratio) return true;

        return false;
    }

    /**
     * Maps the classifier's output index to a verdict. Indices 0, 8 and 9 count as VALID, and 6 or
     * any index not listed falls to NO_FACE.
     */
    public FaceValidationClass convertFaceLivenessClass(int classIndexOfList) {
        switch (classIndexOfList) {
            case 0:
            case 8:
            case 9:
                return FaceValidationClass.VALID;
            case 1:
                return FaceValidationClass.HAND;
            case 2:
                return FaceValidationClass.MASK;
            case 3:
                return FaceValidationClass.SUNGLASSES;
            case 4:
                return FaceValidationClass.COVER;
            case 5:
                return FaceValidationClass.LOW_QUALITY;
            case 7:
                return FaceValidationClass.SMALL_FACE;
            case 10:
                return FaceValidationClass.NO_FACE_FRONT;
            case 11:
                return FaceValidationClass.NO_FACE_RIGHT;
            case 12:
                return FaceValidationClass.NO_FACE_LEFT;
            case 13:
                return FaceValidationClass.MISS_TRACKING_FACE;
            case 14:
                return FaceValidationClass.DEEPFAKE;
            case 15:
                return FaceValidationClass.CLOSE_EYES;
            default:
                return FaceValidationClass.NO_FACE;

        }
    }

    /**
     * Forwards every result to the detect callback while recording, then checks the frame against
     * the step at currentIndex. Passing a step marks it valid, moves currentIndex on and jumps
     * _start to the next step's announcement value, so the next tick prompts that step.
     */
    public void faceDetectCallBack(List<Detection> detections, Bitmap cropBitmap, boolean isValid, String status, String msg, double degreeLeftRight , double degreeUpDown) {
        if(isRecording){
            faceDetectCallBack.processFinished(detections, cropBitmap, isValid, status, msg, degreeLeftRight, degreeUpDown);
            // With currentIndex INVALID_POSITION, the raw result still reaches the caller, but no step can
            // advance. Nothing is forwarded at all while not recording.
            if(currentIndex == INVALID_POSITION) return;
        }
        else return;

        int index = currentIndex;
        Log.d("leftAndRigtPercent", String.valueOf(degreeLeftRight));
        Log.d("trenDuoi", String.valueOf(degreeUpDown));

        switch (currentIndex) {
            case 0:
                // Both angles must lie strictly inside ±15 degrees on STEP_TO_EXTRACT consecutive
                // frames. Only the third such frame saves the image and advances.
                isStraight = isValid && -15 < degreeLeftRight &&  degreeLeftRight < 15 && -15 < degreeUpDown && degreeUpDown < 15 && cropBitmap != null;
                if(isStraight){
                    faceCount++;
                    if(faceCount == STEP_TO_EXTRACT){
                        try{
                            // The saved path is later handed to finishVideoRecorded. A failed save
                            // is only logged, and the step still advances.
                            pathFileStraightFace = FileUtil.convertBitmapToCachePath(getContext(), cropBitmap, "face_straight_register.png");
                        }catch(Exception ex){
                            Log.e("OnError", "ERROR Get file straight face");
                        }

                        stepValidation.get(index).isValid = true;
                        currentIndex = 1;
                        _start= CHECK_STEP_2;
                    }
                }
                else faceCount = 0;
                break;
            case 1:
                // Steps 1 to 4 need a single passing frame: y angle below -4 for right, above 3
                // for left, x angle above 17 for up, and below -5 for down.
                isRight = isValid && degreeLeftRight < -4  && cropBitmap != null;
                if(isRight){
                    stepValidation.get(index).isValid = true;
                    currentIndex = 2;
                    _start = CHECK_STEP_3;
                }
                break;
            case 2:
                isLeft = isValid && degreeLeftRight > 3 && cropBitmap != null;
                if(isLeft){
                    stepValidation.get(index).isValid = true;
                    currentIndex = 3;
                    _start = CHECK_STEP_4;
                }
                break;
            case 3:
                isUp = isValid && degreeUpDown > 17 && cropBitmap != null;
                if(isUp) {
                    stepValidation.get(index).isValid = true;
                    currentIndex = 4;
                    _start = CHECK_STEP_5;
                }

                break;
            case 4:
                isDown = isValid && degreeUpDown < -5 &&  cropBitmap != null;
                if(isDown){
                    stepValidation.get(index).isValid = true;
                    currentIndex = 5;
                    // No case matches currentIndex 5, so later frames change nothing. _start 0
                    // makes the next tick finish the run.
                    _start = CHECK_DONE;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Turns a valid classifier result into a pose prompt when the current step's pose flag is
     * false. It then reports through the liveness callback and, while idle and re-armed, either
     * publishes the failure message or starts recording.
     */
    public void faceLivenessCallBack(boolean isValid, String status, String msg) {
        if(isValid){
            // A pose flag turns true in the same pass that moves currentIndex to the next step, so
            // right after an advance the next step's prompt is reported.
            if(currentIndex == 0 && !isStraight){
                status = "NO_FACE_STRAIGHT";
                msg = "Vui lòng nhìn thẳng";
                isValid = false;
            }
            else if(currentIndex == 1 && !isRight){
                status = "NO_FACE_Right";
                msg = "Vui lòng quay sang phải";
                isValid = false;
            }
            else if(currentIndex == 2 && !isLeft){
                status = "NO_FACE_LEFT";
                msg = "Vui lòng quay sang trái";
                isValid = false;
            }
            else if(currentIndex == 3 && !isUp){
                status = "NO_FACE_UP";
                msg = "Vui lòng nhìn lên";
                isValid = false;
            }
            else if(currentIndex == 4 && !isDown){
                status = "NO_FACE_DOWN";
                msg = "Vui lòng nhìn xuống";
                isValid = false;
            }
        }
        // Step numbers are reported 1-based: INVALID_POSITION becomes 0 and steps 0 to 4 become 1
        // to 5.
        faceLivenessCallBack.faceLivenessCallBack(isValid, status, msg, currentIndex + 1);
        // Before runnablePrepareRestart has run, results are reported but cannot start recording.
        if (!isPrepareRestart) return;

        if (!isRecording) {
            if (!isValid) {
                validateResult.onNext(msg);
                if (canStart) canStart = false;
            } else {
                // Recording starts only while the camera is resumed.
                if (cameraControl.isCameraResume()) {
                    canStart = true;
                    _startRecordVideo();
                }
            }
        }
        else {
            if (isValid && "SMALL_FACE".equals(status)) {
                validateResult.onNext(msg);
            }
        }
    }


    /**
     * Posts to the inference thread. After stopHandler the handler is null and the runnable is
     * dropped.
     */
    public synchronized void runInBackground(final Runnable r) {
        if (handler != null) {
            handler.post(r);
        }
    }

    public void setupLayoutHack() {
        // Re-posts itself every frame while the view is attached (a detached view holds it until
        // it is attached again). The children are measured and laid out to exactly fill this
        // view on every frame, not only when layout is requested.
        postOnAnimation(new Runnable() {
            @Override
            public void run() {
                // Lays out the children, then fires the display view's global layout listeners,
                // once per animation frame.
                manuallyLayoutChildren();
                // You need to repeat the posting to keep this hack alive
                displayView.getViewTreeObserver().dispatchOnGlobalLayout();
                postOnAnimation(this);
            }
        });
    }


    /**
     * Uses this view's measured size, so until it has been measured the children are laid out at
     * 0x0.
     */
    public void manuallyLayoutChildren() {
        for (int i = 0; i < getChildCount(); i++) {
            View child = getChildAt(i);
            child.measure(MeasureSpec.makeMeasureSpec(getMeasuredWidth(), MeasureSpec.EXACTLY),
                    MeasureSpec.makeMeasureSpec(getMeasuredHeight(), MeasureSpec.EXACTLY));
            child.layout(0, 0, child.getMeasuredWidth(), child.getMeasuredHeight());
        }
    }

    public void setFaceEKycCallBack(FaceEKycCallBack faceEKycCallBack) {
        this.faceEKycCallBack = faceEKycCallBack;
    }

    /**
     * quitSafely lets messages that are already due run but drops delayed ones, such as a pending
     * runnablePrepareRestart. join waits for each thread to end before its handler is cleared. If
     * the join is interrupted, the fields stay set.
     */
    public void stopHandler() {
        if (handlerThread != null) {
            handlerThread.quitSafely();
            try {
                handlerThread.join();
                handlerThread = null;
                handler = null;
            } catch (final InterruptedException e) {
                e.printStackTrace();
            }
        }
        if(handlerCheckThread != null){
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
}
