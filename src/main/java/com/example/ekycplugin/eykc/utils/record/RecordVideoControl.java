/*
 * Wraps CameraX to show a camera preview in a PreviewView it creates itself and to record video
 * with audio into the app cache. The constructor only builds the view and an orientation listener.
 * The camera is first bound when refreshPermission passes its permission check, through
 * openCamera, which fetches the ProcessCameraProvider asynchronously and binds a Preview and a
 * VideoCapture to the Context, so that Context must also be a LifecycleOwner. pause, stop and
 * close unbind everything, resume rebinds only once a provider has been obtained, and switchCamera
 * flips the lens and rebinds, with binding callbacks running on the main executor.
 */
package com.example.ekycplugin.eykc.utils.record;

import android.Manifest;
import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.PackageManager;
import android.util.Size;
import android.view.MotionEvent;
import android.view.OrientationEventListener;
import android.view.Surface;
import android.view.View;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.Camera;
import androidx.camera.core.CameraInfo;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.CameraState;
import androidx.camera.core.FocusMeteringAction;
import androidx.camera.core.MeteringPoint;
import androidx.camera.core.MeteringPointFactory;
import androidx.camera.core.Preview;
import androidx.camera.core.SurfaceOrientedMeteringPointFactory;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.video.FileOutputOptions;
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
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class RecordVideoControl implements ICameraVideoControl {

    Size viewPortCropRect;

    private final Context context;

    private OrientationEventListener mOrientationListener;// 屏幕方向改变监听器

    // 缩放比例，默认{@link AspectRatio#RATIO_16_9}
    private int ratioScreen = AspectRatio.RATIO_16_9;

    // 显示的旋转角度
    private int displayOrientation = 0;

    public int r = 0;

    /**
     * Created once in setupDisplayView and handed out by getDisplayView; the host places it in its
     * layout, and its surface provider feeds every Preview bound here.
     */
    private PreviewView previewView;
    private int sensorOrientation;
    /**
     * Set during binding to 0 for the front lens and 1 for the back lens.
     */
    private int cameraId = 0;

    private final AtomicBoolean takingPicture = new AtomicBoolean(false);
    private final AtomicBoolean abortingScan = new AtomicBoolean(false);

    private ListenableFuture<ProcessCameraProvider> cameraProviderFuture;
    private ProcessCameraProvider cameraProvider;
    /**
     * Lens to bind, compared against LENS_FACING_FRONT; any other value binds the back lens.
     * switchCamera toggles it.
     */
    private int cameraSelect = CameraSelector.LENS_FACING_FRONT;
    /**
     * Target rotation passed to the Preview use case; nothing in this class changes it from
     * ROTATION_0.
     */
    private int rotation = Surface.ROTATION_0;
    private PreviewView.ScaleType scaleType = PreviewView.ScaleType.FILL_CENTER;
    private Preview preview;
    private int flashMode;
    private RecordPermissionCallback permissionCallback;
    /**
     * Set by each successful bind and not cleared by closeCamera, so a non-null value means a bind
     * has happened at some point, not that the camera is open now.
     */
    Camera camera;
    private Size optSize;

    /**
     * True from a successful bind until closeCamera; resumeCamera uses it to avoid rebinding a
     * camera that is already open.
     */
    boolean isCameraOpen = false;

    /**
     * Stores the lens choice and an AspectRatio constant, then builds the view and orientation
     * listener; the camera is not opened here.
     */
    public RecordVideoControl(Context context, int cameraSelect, int ratioScreen) {
        this.context = context;
        this.cameraSelect = cameraSelect;
        this.ratioScreen = ratioScreen;
        initCamera();
    }

    /**
     * Unbinds all use cases and detaches the previous camera's state observers before binding, so
     * a rebind from switchCamera or resume leaves one bound camera with one observer. A fresh
     * VideoCapture with a default Recorder is made on each bind, which is why recordVideo has to
     * follow a bind.
     */
    private void bindCameraUseCase(ProcessCameraProvider cameraProvider) {
        cameraProvider.unbindAll();
        if (camera != null) {
            camera.getCameraInfo().getCameraState().removeObservers((LifecycleOwner) context);
        }
        videoCapture = VideoCapture.withOutput(
                new Recorder.Builder().build()
        );
        CameraSelector.Builder builder = new CameraSelector.Builder();
        if (cameraSelect == CameraSelector.LENS_FACING_FRONT) {
            cameraId = 0;
            builder.requireLensFacing(CameraSelector.LENS_FACING_FRONT);
        } else {
            cameraId = 1;
            builder.requireLensFacing(CameraSelector.LENS_FACING_BACK);
        }

        CameraSelector cameraSelector = builder.build();
        preview = new Preview.Builder()
                .setTargetAspectRatio(ratioScreen)
                .setTargetRotation(rotation)
                .build();
        preview.setSurfaceProvider(previewView.getSurfaceProvider());
        // bindToLifecycle throws IllegalArgumentException when no camera has the requested lens;
        // openCamera catches it, and because unbindAll already ran, nothing stays bound.
        camera = cameraProvider.bindToLifecycle((LifecycleOwner) context, cameraSelector, preview, videoCapture);
        observeCameraSate(camera.getCameraInfo());
        startAutoFocus();
        isCameraOpen = true;
    }

    /**
     * Unbinding stops both the preview and video use cases, but camera and videoCapture keep their
     * old objects.
     */
    private void closeCamera() {
        if (cameraProvider != null) {
            cameraProvider.unbindAll();
        }
        isCameraOpen = false;
    }


    private Executor getExecutor() {
        return ContextCompat.getMainExecutor(context);
    }

    /**
     * The listener only records the latest device orientation in degrees into sensorOrientation.
     * It is enabled only when the device can detect orientation, and close disables it.
     */
    private void initCamera() {
        setupDisplayView();
        mOrientationListener = new OrientationEventListener(context) {
            public void onOrientationChanged(final int orientation) {
                // 监听系统方向改变
                sensorOrientation = orientation;
            }
        };
        // 开启监听
        if (mOrientationListener.canDetectOrientation()) {
            mOrientationListener.enable();
        }

    }

    /**
     * Only error states have an effect: the four state-type cases do nothing, each known error
     * code shows a short toast, and unknown codes are ignored. The observer is tied to the
     * Context's lifecycle and removed on the next bind.
     */
    private void observeCameraSate(CameraInfo cameraInfo) {
        // Observe the camera state and show a toast when the camera reports an error.
        cameraInfo.getCameraState().observe((LifecycleOwner) context, new Observer<CameraState>() {
            @Override
            public void onChanged(@NonNull CameraState cameraState) {
                switch (cameraState.getType()) {
                    case OPEN:

                        break;
                    case PENDING_OPEN:

                        break;
                    case CLOSING:

                        break;
                    case CLOSED:

                        break;
                }
                if (cameraState.getError() != null) {
                    switch (cameraState.getError().getCode()) {
                        case CameraState.ERROR_MAX_CAMERAS_IN_USE: {
                            Toast.makeText(context, "Max cameras in use", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        case CameraState.ERROR_CAMERA_IN_USE: {
                            Toast.makeText(context, "Camera in use", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        case CameraState.ERROR_CAMERA_FATAL_ERROR: {
                            Toast.makeText(context, "Fatal error", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        case CameraState.ERROR_STREAM_CONFIG: {
                            Toast.makeText(context, "Stream config error", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        case CameraState.ERROR_CAMERA_DISABLED: {
                            Toast.makeText(context, "Camera disabled", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        case CameraState.ERROR_DO_NOT_DISTURB_MODE_ENABLED: {
                            Toast.makeText(context, "Do not disturb mode enabled", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        case CameraState.ERROR_OTHER_RECOVERABLE_ERROR: {
                            Toast.makeText(context, "Other recoverable error", Toast.LENGTH_SHORT).show();
                            return;
                        }
                        default: {
                        }
                    }

                }
            }
        });
    }

    /**
     * Requests the provider future on every call and binds inside a listener on the main thread,
     * so binding completes after this method returns. Failures are only printed; the camera then
     * stays unbound while isCameraOpen keeps its previous value.
     */
    private void openCamera() {
        cameraProviderFuture = ProcessCameraProvider.getInstance(context);

        cameraProviderFuture.addListener(() -> {
            try {
                cameraProvider = cameraProviderFuture.get();
                bindCameraUseCase(cameraProvider);
            } catch (ExecutionException e) {
                e.printStackTrace();
            } catch (InterruptedException e) {
                e.printStackTrace();
            } catch (IllegalArgumentException e) {
                // No camera with the requested lens facing.
                e.printStackTrace();
            }
        }, getExecutor());
    }

    /**
     * Rebinds only when the camera is closed and an earlier openCamera has already obtained a
     * provider; before the first successful permission check this does nothing.
     */
    private void resumeCamera() {
        if (!isCameraOpen) {
            if (cameraProvider == null) {
                return;
            }
            openCamera();
        }
    }

    /**
     * COMPATIBLE mode makes the preview draw through a TextureView, and FILL_CENTER scales the
     * stream to fill the view and crops the overflow. The touch listener turns a tap into a focus
     * request.
     */
    private void setupDisplayView() {
        previewView = new PreviewView(context);
        previewView.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);
        previewView.setScaleType(scaleType);
        previewView.setOnTouchListener(new View.OnTouchListener() {
            @SuppressLint("ClickableViewAccessibility")
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                switch (event.getAction()) {
                    // Consuming ACTION_DOWN is what lets the view receive the matching ACTION_UP;
                    // every other action returns false.
                    case MotionEvent.ACTION_DOWN:
                        return true;
                    case MotionEvent.ACTION_UP: {
                        // The camera is not bound yet
                        if (camera == null) {
                            return true;
                        }

                        // Create a MeteringPointFactory sized to the PreviewView
                        MeteringPointFactory factory = new SurfaceOrientedMeteringPointFactory(previewView.getWidth(), previewView.getHeight());

                        // Create a MeteringPoint from the tap coordinates
                        MeteringPoint point = factory.createPoint(event.getX(), event.getY());

                        // Create a MeteringAction from the MeteringPoint you created
                        FocusMeteringAction action = new FocusMeteringAction.Builder(point, FocusMeteringAction.FLAG_AF)
                                .disableAutoCancel()
                                .build();

                        // Trigger the focus and metering.
                        camera.getCameraControl().startFocusAndMetering(action);

                        return true;
                    }
                }
                return false;
            }
        });
    }

    /**
     * A 1x1 factory makes the coordinates already normalized, so (0.5, 0.5) is the frame center;
     * the action is cancelled automatically after two seconds.
     */
    private void startAutoFocus() {
        if (camera == null) {
            return;
        }
        // Focus one time on the center of the screen.
        MeteringPoint autoFocusPoint = new SurfaceOrientedMeteringPointFactory(1F, 1F).createPoint(0.5F, 0.5F);
        FocusMeteringAction autoFocusAction = new FocusMeteringAction.Builder(autoFocusPoint, FocusMeteringAction.FLAG_AF)
                .setAutoCancelDuration(2, TimeUnit.SECONDS)
                .build();
        camera.getCameraControl().startFocusAndMetering(autoFocusAction);
    }

    /**
     * With checkPermission true, a missing permission ends the call after hasPermission has passed
     * the list to the callback. Because camera is never reset to null, this opens the camera only
     * on the first call that gets through; later reopening goes through resume.
     */
    private void startPreview(boolean checkPermission) {
        if (checkPermission) {
            if (!hasPermission()) {
                return;
            }
        }

        // Open the camera and begin the preview
        if (camera == null) {
            openCamera();
        }

    }

    /**
     * Unbinds the camera and stops orientation updates; resume does not re-enable the listener.
     */
    @Override
    public void close() {
        closeCamera();
        mOrientationListener.disable();
    }

    @Override
    public View getDisplayView() {
        return previewView;
    }

    /**
     * Collects whichever of CAMERA and RECORD_AUDIO is not granted. With no callback set it
     * returns true even when some are missing; otherwise any missing permissions go to the
     * callback and false is returned. For example, camera granted and audio denied with a callback
     * set gives the callback one entry, RECORD_AUDIO, and returns false.
     */
    @Override
    public boolean hasPermission() {
        List<String> permissions = new ArrayList<>();
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.CAMERA);
        }
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) {
            permissions.add(Manifest.permission.RECORD_AUDIO);
        }
        if (permissionCallback == null || permissions.isEmpty()) {
            return true;
        }
        permissionCallback.onRequestPermission(permissions.toArray(new String[permissions.size()]));
        return false;
    }

    /**
     * Same effect as stop: unbinds while leaving the orientation listener running, so resume can
     * rebind later.
     */
    @Override
    public void pause() {
        closeCamera();
    }

    /**
     * Replaced on each bind; recordVideo dereferences it, so it must be non-null by then.
     */
    private VideoCapture videoCapture;
    /**
     * The recording in progress or the last one started; recordVideo and stopRecord stop it.
     */
    private Recording recording;
    File file;
    String videoPath;

    /**
     * Returns silently if audio is not granted, then if hasPermission fails, which may call the
     * permission callback. A running recording is stopped before the new one starts.
     */
    @Override
    public void recordVideo() {
        if (ActivityCompat.checkSelfPermission(context, Manifest.permission.RECORD_AUDIO)
                != PackageManager.PERMISSION_GRANTED) {
            return;
        }
        if (!hasPermission()) {
            return;
        }
        // The Recorder takes one recording at a time, so a running one is stopped first.
        if (recording != null) {
            recording.stop();
        }
        // Every recording writes the same cache file name, so a new recording replaces the
        // previous video at videoPath.
        File file = new File(context.getCacheDir(), "TEMP_VIDEO_FILE.mp4");
        videoPath = file.getAbsolutePath();
        this.file = file.getAbsoluteFile();
        FileOutputOptions fileOutputOptions =
                new FileOutputOptions.Builder(file)
                        .build();

        // The event listener ignores all events, so callers are not told when the file is
        // finalized; videoPath is set at start, before any data is written.
        recording = ((Recorder) videoCapture.getOutput()).prepareRecording(context, fileOutputOptions)
                .withAudioEnabled()
                .start(ContextCompat.getMainExecutor(context), videoRecordEvent -> {
                });
    }

    /**
     * Opens the camera for the first time once the permission check passes; switchCamera is the
     * other path that reaches openCamera.
     */
    @Override
    public void refreshPermission() {
        startPreview(true);
    }

    @Override
    public void resume() {
        resumeCamera();
    }

    @Override
    public void setPermissionCallback(RecordPermissionCallback callback) {
        permissionCallback = callback;
    }

    @Override
    public void setViewPortCropRect(Size viewPortCropRect) {
        this.viewPortCropRect = viewPortCropRect;
    }

    @Override
    public void stop() {
        closeCamera();
    }

    /**
     * Does nothing if no recording was ever started.
     */
    @Override
    public void stopRecord() {
        if (recording != null) {
            recording.stop();
        }
    }

    /**
     * Path of the most recently started recording, or null before the first recordVideo.
     */
    @Override
    public String getVideoPath() {
        return videoPath;
    }

    /**
     * Toggles between front and back and rebinds asynchronously without a permission check; if the
     * device lacks the chosen lens, binding fails after unbindAll and no camera stays bound.
     */
    public void switchCamera() {
        if (cameraSelect == CameraSelector.LENS_FACING_FRONT) {
            cameraSelect = CameraSelector.LENS_FACING_BACK;
        } else {
            cameraSelect = CameraSelector.LENS_FACING_FRONT;
        }
        openCamera();
    }
}
