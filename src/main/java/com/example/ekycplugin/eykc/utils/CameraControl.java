/*
 * Runs a CameraX camera for an activity that serves as the lifecycle owner. It shows frames in its
 * own PreviewView and binds preview, frame analysis, and either still capture or video recording
 * to the front or back lens. start checks the camera permission and fetches the camera provider,
 * whose main-thread listener binds the use cases; pause, stop and close unbind them. Streamed
 * frames reach the detect callback only while isStream is set, and takePicture sends one frame to
 * the separate take-picture callback, both with plane bytes, a bitmap, a corrected rotation and
 * the shared optSize.
 */
package com.example.ekycplugin.eykc.utils;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageCapture;
import androidx.camera.core.ImageCaptureException;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FallbackStrategy;
import androidx.camera.video.FileOutputOptions;
import androidx.camera.video.Quality;
import androidx.camera.video.QualitySelector;
import androidx.camera.video.Recorder;
import androidx.camera.video.Recording;
import androidx.camera.video.VideoCapture;
import androidx.camera.view.PreviewView;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.Observer;

import com.google.common.util.concurrent.ListenableFuture;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Locale;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class CameraControl implements ICameraControl {
    private final String LOG_TAG = "Camera1Control";

    private final Context context;

    private final int MODEL_NOSCAN = 0;
    private final int MODEL_SCAN = 1;
    /**
     * An AspectRatio constant used as the target ratio for capture, analysis and preview alike.
     */
    private int ratioScreen = AspectRatio.RATIO_16_9;


    private int displayOrientation = 0;

    /**
     * Set during binding: 0 for the front lens, 1 for the back lens, and passed to
     * getRotationCamera as its camera index.
     */
    private int cameraId = 0;

    private final AtomicBoolean takingPicture = new AtomicBoolean(false);
    private final AtomicBoolean abortingScan = new AtomicBoolean(false);

    /**
     * 0 selects the front lens and any other value the back lens; switchCamera flips it between 0
     * and 1.
     */
    private int cameraSelect = 0;


    private PreviewView.ScaleType scaleType = PreviewView.ScaleType.FIT_CENTER;

    private final Rect previewFrame = new Rect();
    /**
     * Target rotation derived from the display orientation.
     */
    private int rotation = 0;


    public int scaleLeft = 0;


    /**
     * Gates the analyzer. setIsStream and setStartStreamImage both write this flag.
     */
    private boolean isStream = false;
    private OnDetectPictureCallback detectCallback;
    private OnDetectPictureCallback detectTakePictureCallback;
    private OnTakePictureCallback callback;
    private ProcessCameraProvider cameraProvider;
    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;

    private Recorder recorder = null;
    private PreviewView previewView;
    private Preview preview;
    private ImageAnalysis imageAnalysis;
    private Recording recording;
    private boolean isRecordingVideo = false;
    private ImageCapture imageCapture;

    private VideoCapture videoCapture;
    private OnCameraReadyCallback onCameraReadyCallback;
    Camera camera;

    private int flashMode;
    boolean isCameraOpen = false;

    private int sensorOrientation;
    Size viewPortCropRect;

    boolean isCameraResume = false;

    private PermissionCallback permissionCallback;
    private final boolean isSupportAutoFocus = false;

    /**
     * Written by both the analyzer and the takePicture callback, so it holds whichever resolution
     * was read last.
     */
    private android.util.Size optSize;
    private OrientationEventListener mOrientationListener;

    private boolean isCapture = true;

    /**
     * The context is cast to LifecycleOwner for binding and observing, and to Activity for
     * UI-thread work, so it must be an activity. The preview view and orientation listener exist
     * once the constructor returns, but the camera opens only after start.
     */
    public CameraControl(@NonNull Context context, int cameraSelect, int ratioScreen, boolean isCapture) {
        this.isCapture = isCapture;
        this.context = context;
        this.cameraSelect = cameraSelect;
        this.ratioScreen = ratioScreen;
        initCamera();
    }

    private void bindCameraUseCase(@NonNull ProcessCameraProvider cameraProvider) {
        // Unbinding everything first lets this method run again for switchCamera or resume without
        // the old use cases staying attached.
        cameraProvider.unbindAll();
        if (camera != null) {
            // Observers of the previous camera are dropped so that repeated binds do not stack
            // state callbacks.
            camera.getCameraInfo().getCameraState().removeObservers((LifecycleOwner) context);
        }
        imageCapture = new ImageCapture.Builder().setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).setTargetAspectRatio(ratioScreen).build();

        Quality targetQuality = Quality.UHD;

        // UHD is tried first, then FHD; the fallback still allows a lower or higher quality when
        // neither is supported.
        QualitySelector qualitySelector = QualitySelector.fromOrderedList(Arrays.asList(Quality.UHD, Quality.FHD), FallbackStrategy.lowerQualityOrHigherThan(targetQuality));

        // Targets an encoding bit rate of 1,000,000 bits per second, with recording events
        // delivered on the main executor.
        recorder = new Recorder.Builder().setTargetVideoEncodingBitRate(1000000).setExecutor(getExecutor()).setQualitySelector(qualitySelector).build();

        videoCapture = VideoCapture.withOutput(recorder);

        imageAnalysis = new ImageAnalysis.Builder().setOutputImageFormat(ImageAnalysis.OUTPUT_IMAGE_FORMAT_YUV_420_888).setTargetAspectRatio(ratioScreen).setBackpressureStrategy(ImageAnalysis.STRATEGY_KEEP_ONLY_LATEST).build();
        // The analyzer runs on the main executor. Under keep-only-latest backpressure, frames that
        // arrive while one is being handled are dropped rather than queued.
        imageAnalysis.setAnalyzer(getExecutor(), (image -> {

            // Every frame must be closed, including skipped ones; otherwise no further frames are
            // delivered.
            if (!isStream) {
                image.close();
                return;
            }

            optSize = imageAnalysis.getAttachedSurfaceResolution();

            ArrayList<byte[]> planes = new ArrayList<>();
            android.graphics.Bitmap bitmap = image.toBitmap();

            // Rewinding and copying each plane yields arrays that stay valid after the image is
            // closed. With YUV_420_888 there are three planes, in Y, U, V order.
            for (ImageProxy.PlaneProxy plane : image.getPlanes()) {
                plane.getBuffer().rewind();
                byte[] bytes = new byte[plane.getBuffer().remaining()];
                plane.getBuffer().get(bytes);
                planes.add(bytes);
            }

            int rotationDegrees = image.getImageInfo().getRotationDegrees();
            // The image is closed before the null check, so an early return below does not leak
            // the frame.
            image.close();

            if (optSize == null) {
                return;
            }

            // detectCallback must be set before streaming is enabled, since it is called here
            // without a null check.
            detectCallback.onDetect(planes, bitmap, getRotationCamera(camera, cameraId, rotationDegrees), optSize, cameraSelect);

        }));

        CameraSelector.Builder cameraSelectorBuilder = new CameraSelector.Builder();

        // Only the lens is chosen here. The camera index recorded alongside it later drives the
        // rotation mirroring in getRotationCamera.
        if (cameraSelect == 0) {
            cameraId = 0;
            cameraSelectorBuilder.requireLensFacing(CameraSelector.LENS_FACING_FRONT);
        } else {
            cameraId = 1;
            cameraSelectorBuilder.requireLensFacing(CameraSelector.LENS_FACING_BACK);
        }


        CameraSelector cameraSelector = cameraSelectorBuilder.build();

        // Uses the rotation value current at bind time; later setDisplayOrientation calls affect
        // it only when the use cases are bound again.
        Preview.Builder previewBuilder = new Preview.Builder().setTargetAspectRatio(ratioScreen).setTargetRotation(rotation);
        preview = previewBuilder.build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());

        // Capture mode binds imageCapture, and otherwise videoCapture is bound in its place.
        // Preview and analysis are bound in both modes.
        if (isCapture) {
            camera = cameraProvider.bindToLifecycle((LifecycleOwner) context, cameraSelector, preview, imageCapture, imageAnalysis);

        } else {
            camera = cameraProvider.bindToLifecycle((LifecycleOwner) context, cameraSelector, preview, imageAnalysis, videoCapture);
        }


        // Registered after each bind so that autofocus and the ready callback fire when the newly
        // bound camera reports OPEN.
        observeCameraSate(camera.getCameraInfo());

        isCameraOpen = true;
        isCameraResume = true;
    }

    /**
     * Unbinding is posted to the UI thread, but the analyzer is cleared and both flags drop to
     * false at once. Callers therefore see a closed state before the unbind has actually run.
     */
    private void closeCamera() {
        ((Activity) context).runOnUiThread(() -> {
            if (cameraProvider != null) {
                cameraProvider.unbindAll();
            }
        });
        if (imageAnalysis != null) {
            imageAnalysis.clearAnalyzer();
        }
        isCameraOpen = false;
        isCameraResume = false;
    }

    /**
     * Deletes one MediaStore video row by its ID and logs the outcome. The path is used only for
     * the log message.
     */
    private void deleteFile(long id, String filePath) {
        Uri contentUri = ContentUris.withAppendedId(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, id);

        ContentResolver resolver = context.getContentResolver();
        int deletedRows = resolver.delete(contentUri, null, null);
        if (deletedRows > 0) {
            Log.d("ContentValues", "Deleted file: " + filePath);
        } else {
            Log.d("ContentValues", "Failed to delete file: " + filePath);
        }
    }

    /**
     * Lists external videos newest first by modification time and keeps the first row. Every later
     * row whose path differs from that newest path is deleted, so rows sharing its path survive. A
     * null or empty cursor deletes nothing, and the cursor is closed in every case.
     */
    private void deleteOldRecordings() {
        String[] projection = {MediaStore.Video.Media._ID, MediaStore.Video.Media.DATA};
        String sortOrder = MediaStore.Video.Media.DATE_MODIFIED + " DESC";

        ContentResolver resolver = context.getContentResolver();
        Cursor cursor = resolver.query(MediaStore.Video.Media.EXTERNAL_CONTENT_URI, projection, null, null, sortOrder);

        if (cursor != null) {
            try {
                if (cursor.moveToNext()) {
                    long latestVideoId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                    String latestVideoPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));

                    while (cursor.moveToNext()) {
                        long videoId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Video.Media._ID));
                        String videoPath = cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.Video.Media.DATA));
                        if (!videoPath.equals(latestVideoPath)) {
                            deleteFile(videoId, videoPath);
                        }
                    }
                }
            } finally {
                cursor.close();
            }
        }
    }

    private int getCameraRotation() {
        return rotation;
    }

    private Executor getExecutor() {
        return ContextCompat.getMainExecutor(context);
    }

    /**
     * Maps 0 to 90, 90 to 0 and 270 to 180 degrees; 180 and any other value fall to the default of
     * 90.
     */
    private int getSurfaceOrientation() {
        switch (displayOrientation) {
            case 0:
                return 90;
            case 90:
                return 0;
            case 270:
                return 180;
            default:
                return 90;
        }
    }

    private void initCamera() {
        setupDisplayView();
        // The listener only records the latest device angle in sensorOrientation; nothing here
        // acts on it. close disables it again.
        mOrientationListener = new OrientationEventListener(context) {
            @Override
            public void onOrientationChanged(int orientation) {
                sensorOrientation = orientation;
            }
        };
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        }
    }

    private void observeCameraSate(CameraInfo cameraInfo) {
        cameraInfo.getCameraState().observe((LifecycleOwner) context, new Observer<CameraState>() {
            @Override
            public void onChanged(CameraState cameraState) {
                switch (cameraState.getType()) {
                    // On OPEN, a centre autofocus is started before onReady, so the ready callback
                    // sees a camera that is already focusing.
                    case OPEN:
                        startAutoFocus();
                        if (onCameraReadyCallback != null) {
                            onCameraReadyCallback.onReady();
                        }
                        break;
                    case CLOSED:
                    case CLOSING:
                        break;
                }
                // Only ERROR_STREAM_CONFIG produces a message; other camera errors pass silently.
                if (cameraState.getError() != null) {
                    if (cameraState.getError().getCode() == CameraState.ERROR_STREAM_CONFIG) {
                        Toast.makeText(context, "Stream config error", Toast.LENGTH_SHORT).show();

                    }

                }
            }
        });
    }


    /**
     * Every call fetches the provider future again and rebinds in its listener, so switchCamera
     * and resume go through the same path. Failures are only printed and leave the camera unbound.
     */
    private void openCamera() {
        cameraProviderFuture = ProcessCameraProvider.getInstance(context);


        cameraProviderFuture.addListener((() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                bindCameraUseCase(cameraProvider);
            } catch (ExecutionException | InterruptedException | IllegalArgumentException e) {
                e.printStackTrace();
            }
        }), getExecutor());
    }

    /**
     * Does nothing until a provider has been obtained by an earlier open, so the first start must
     * come from start rather than resume.
     */
    private void resumeCamera() {
        if (isCameraOpen) {
            return;
        }

        if (cameraProvider == null) {
            return;
        }

        openCamera();
        isCameraResume = true;
    }


    /**
     * Switches the audio mode to MODE_IN_COMMUNICATION while changing the mute state, then puts
     * the previous mode back. Mute is written only when it differs from the current state.
     */
    private void setMicMuted(Boolean mute) {
        AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        int currMode = audioManager.getMode();
        audioManager.setMode(AudioManager.MODE_IN_COMMUNICATION);
        if (audioManager.isMicrophoneMute() != mute) {
            audioManager.setMicrophoneMute(mute);
        }
        audioManager.setMode(currMode);
    }

    private void setupDisplayView() {
        previewView = new PreviewView(context);
        // COMPATIBLE mode renders the preview through a TextureView.
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        previewView.setScaleType(scaleType);
        previewView.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                // Down and up events are consumed; moves and every other action return false and
                // pass on.
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                    case MotionEvent.ACTION_UP:
                        return true;
                }
                return false;
            }
        });

    }

    private void startAutoFocus() {
        if (camera == null) {
            return;
        }
        // A 1 by 1 surface size makes point coordinates normalized, so (.5, .5) is the frame
        // centre.
        MeteringPointFactory factory = new SurfaceOrientedMeteringPointFactory(1f, 1f);

        MeteringPoint center = factory.createPoint(.5f, .5f);
        // Runs autofocus only, without exposure or white-balance metering, and cancels it after 2
        // seconds.
        FocusMeteringAction action = new FocusMeteringAction.Builder(center, FocusMeteringAction.FLAG_AF).setAutoCancelDuration(2, TimeUnit.SECONDS).build();
        camera.getCameraControl().startFocusAndMetering(action);

    }

    /**
     * Without the camera permission, only a refresh asks the permission callback; a plain start
     * returns silently. Opening happens only while no camera is bound.
     */
    private void startPreview(boolean isRefresh) {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            if (isRefresh) {
                if (permissionCallback != null) {
                    permissionCallback.onRequestPermission();
                }
            }
            return;
        }

        if (camera == null) {
            openCamera();
        }
    }

    /**
     * Only TORCH and OFF are handled, and only on a camera with a flash unit. Any other mode is
     * stored by setFlashMode but changes nothing here.
     */
    private void updateFlashMode(int flashMode) {
        if (camera == null && !isCameraOpen) {
            return;
        }
        switch (flashMode) {
            case FLASH_MODE_TORCH:
                if (camera.getCameraInfo().hasFlashUnit()) {
                    camera.getCameraControl().enableTorch(true);
                }
                break;
            case FLASH_MODE_OFF:
                if (camera.getCameraInfo().hasFlashUnit()) {
                    camera.getCameraControl().enableTorch(false);
                }
                break;
        }
    }

    @Override
    public void close() {
        closeCamera();
        // Unlike pause and stop, close also stops orientation updates.
        mOrientationListener.disable();
    }

    @Override
    public AtomicBoolean getAbortingScan() {
        return abortingScan;
    }

    @Override
    public int getCameraSelect() {
        return cameraSelect;
    }

    @Override
    public View getDisplayView() {
        return previewView;
    }

    @Override
    public int getFlashMode() {
        return this.flashMode;
    }

    @Override
    public Rect getPreviewFrame() {
        return previewFrame;
    }

    /**
     * Returns null before the first bind or while preview has no attached surface.
     */
    @Override
    public Size getPreviewSize() {
        if (preview != null) {
            return preview.getAttachedSurfaceResolution();
        }
        return null;
    }

    /**
     * For a camera index of 1 this returns the orientation unchanged. For index 0 the offset is
     * mirrored: an orientation of 90 with sensor rotation 270 gives (90 - 270) * -1 + 270 = 450.
     * The result is not wrapped into 0 to 359.
     */
    public int getRotationCamera(@NonNull Camera camera, int cameraIndex, int orientation) {
        // The offset from the sensor rotation is mirrored unless the camera index is 1
        int direction = cameraIndex != 1 ? -1 : 1;
        int sensorRotation = camera.getCameraInfo().getSensorRotationDegrees();
        return (orientation - sensorRotation) * direction + sensorRotation;
    }

    @Override
    public int getSCaleLeft() {
        return this.scaleLeft;
    }

    @Override
    public boolean isCameraResume() {
        return isCameraOpen;
    }

    @Override
    public boolean isRecordingVideo() {
        return isRecordingVideo;
    }

    @Override
    public boolean isStartStream() {
        return isStream;
    }

    /**
     * While true, takePicture discards its captured image without calling any callback.
     */
    boolean scannerBusy = false;

    @Override
    public void pause() {
        closeCamera();
    }

    @Override
    public void refreshPermission() {
        startPreview(true);
    }

    @Override
    public void resume() {
        resumeCamera();
    }

    @Override
    public void setDetectCallback(final OnDetectPictureCallback callback) {
        this.detectCallback = callback;
    }

    @Override
    public void setDetectTakePictureCallback(final OnDetectPictureCallback callback) {
        this.detectTakePictureCallback = callback;
    }

    @Override
    public void setDisplayOrientation(int displayOrientation) {
        this.displayOrientation = displayOrientation;
        // Stores degrees in rotation using the same table as getSurfaceOrientation, except that
        // unlisted orientations become 0 instead of 90.
        switch (displayOrientation) {
            case 0:
                rotation = 90;
                break;
            case 90:
                rotation = 0;
                break;
            case 270:
                rotation = 180;
                break;
            default:
                rotation = 0;
        }
        previewView.requestLayout();
    }

    @Override
    public void setFlashMode(int flashMode) {
        // An unchanged mode returns early, so the torch is not reapplied for a repeated value.
        if (this.flashMode == flashMode) {
            return;
        }
        this.flashMode = flashMode;
        updateFlashMode(flashMode);
    }

    @Override
    public void setIsStream(boolean isStream) {
        this.isStream = isStream;
    }

    @Override
    public void setOnCameraReady(OnCameraReadyCallback callback) {
        this.onCameraReadyCallback = callback;
    }

    @Override
    public void setPermissionCallback(PermissionCallback callback) {
        this.permissionCallback = callback;
    }

    @Override
    public void setStartStreamImage(boolean enable) {
        this.isStream = enable;
    }

    @Override
    public void setViewPortCropRect(Size size) {
        this.viewPortCropRect = size;
    }

    @Override
    public void start() {
        startPreview(false);
    }

    @Override
    public void startVideoRecording(final OnStartRecordCallBack callBack) {
        // The name holds a millisecond timestamp, so recordings started in different milliseconds
        // get distinct files in the app cache directory.
        String name = "CameraX-recording-" + new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss-SSS", Locale.US)
                .format(System.currentTimeMillis()) + ".mp4";

        File dir = context.getCacheDir();
        File file = new File(dir, name);

        FileOutputOptions fileOutputOptions = new FileOutputOptions.Builder(file).build();

        // recorder exists only after a bind, so recording requires the camera to have been opened.
        // Every recording event is forwarded on the main executor.
        recording = recorder.prepareRecording(context, fileOutputOptions).start(getExecutor(), (videoRecordEvent -> {
            if (callBack != null) {
                callBack.callBack(videoRecordEvent);
            }

        }));

        // The microphone is muted after the recording starts; stopVideoRecording unmutes it.
        setMicMuted(true);
        isRecordingVideo = true;
        Log.d("RECTRACE", "RECTRACE RECORD DONE");


    }

    @Override
    public void stop() {
        closeCamera();
    }

    @Override
    public void stopVideoRecording() {
        // Stops and unmutes only when a recording was started; the recording flag is cleared in
        // either case.
        if (recording != null) {
            recording.stop();
            setMicMuted(false);
        }
        isRecordingVideo = false;
    }

    @Override
    public void switchCamera() {

        if (cameraSelect == 0) {
            cameraSelect = 1;
        } else {
            cameraSelect = 0;
        }

        // openCamera rebinds from scratch, and bindCameraUseCase derives the new lens and camera
        // index from the flipped cameraSelect.
        openCamera();

    }

    @Override
    public void switchScaleType() {
        // Toggles between FILL_CENTER and FIT_CENTER; any other scale type becomes FILL_CENTER.
        if (this.scaleType == PreviewView.ScaleType.FILL_CENTER) {
            this.scaleType = PreviewView.ScaleType.FIT_CENTER;
        } else {
            this.scaleType = PreviewView.ScaleType.FILL_CENTER;
        }

        previewView.setScaleType(scaleType);
    }

    @Override
    public void takePicture() {
        // The capture callback runs on the main executor. Its result goes only to
        // detectTakePictureCallback, never to the streaming detect callback.
        imageCapture.takePicture(getExecutor(), new ImageCapture.OnImageCapturedCallback() {
            @Override
            public void onCaptureSuccess(@NonNull ImageProxy image) {
                super.onCaptureSuccess(image);

                if (scannerBusy) {
                    image.close();
                    return;
                }

                Log.d(CameraControl.class.getName(), "streamImage");

                ArrayList<byte[]> bytesList = new ArrayList<>();
                // Planes are copied before the image is closed so the arrays outlive the buffer,
                // as in the analyzer.
                if (!scannerBusy) {
                    for (ImageProxy.PlaneProxy plane : image.getPlanes()) {
                        plane.getBuffer().rewind();
                        byte[] data = new byte[plane.getBuffer().remaining()];
                        plane.getBuffer().get(data);

                        bytesList.add(data);
                    }
                }
                Bitmap bitmap = image.toBitmap();
                int rotationDegrees = image.getImageInfo().getRotationDegrees();
                // Reads the capture resolution into the shared optSize, replacing any value stored
                // by the analyzer.
                optSize = imageCapture.getAttachedSurfaceResolution();
                image.close();
                Log.d(CameraControl.class.getName(), "takePicture callback" + optSize);

                if (detectTakePictureCallback != null) {
                    // Without an attached resolution, the captured frame is dropped and no
                    // callback is made.
                    if (optSize == null) {
                        return;
                    }
                    detectTakePictureCallback.onDetect(bytesList, bitmap, getRotationCamera(camera, cameraId, rotationDegrees), optSize, cameraSelect);
                }
            }

            @Override
            public void onError(@NonNull ImageCaptureException exception) {
                super.onError(exception);
                // Capture failures reach the take-picture callback as onError without the
                // exception itself.
                if (detectTakePictureCallback != null) {
                    detectTakePictureCallback.onError();
                }
            }
        });


    }
}
