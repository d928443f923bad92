/*
 * Shows a camera preview with a card frame overlay and classifies the card inside that frame, both
 * on streamed frames and on a captured picture. Frames from the camera control enter detect(),
 * which maps the overlay frame into bitmap coordinates and posts work to a handler thread. There
 * an ImageTask crops, rotates and scores the region with the plugin's model, and onPostExecute
 * turns the highest score into a CardValidationClass, a validity flag and a message. Results go
 * out through the real-time callback, through the stream callback with a colored border, or
 * through a one-shot take-picture callback. The expected side is kept in type and set through
 * setTypeCard or setType; stop() ends the handler thread and resume() starts a new one.
 */
package com.example.ekycplugin.eykc.utils;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.AsyncTask;
import android.os.Handler;
import android.os.HandlerThread;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.util.Size;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.widget.AppCompatImageView;
import androidx.camera.core.AspectRatio;
import androidx.camera.core.CameraSelector;

import com.example.ekycplugin.eykc.core.EkycSdkPlugin;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

public class CardValidateView extends FrameLayout {
    public static final String PASSPORT = "PASSPORT";

    /**
     * Side constants compared with equals against type; CARD_FONT is the value paired with the
     * front classes throughout.
     */
    public static final String CARD_FONT = "CARD_FONT";
    public static final String CARD_BACK = "CARD_BACK";
    /**
     * CARD_VALID and CARD_INVALID are the status strings ImageTask reports through the real-time
     * callback.
     */
    public static final String CARD_VALID = "CARD_VALID";
    public static final String CARD_INVALID = "CARD_INVALID";
    public static final String CARD_FRONT_INVALID = "CARD_FRONT_INVALID";
    public static final String CARD_BACK_INVALID = "CARD_BACK_INVALID";

    private AppCompatImageView btnTakePhoto;
    /**
     * Validity flag of the latest finished classification, reported together with result when a
     * streamed frame is dropped.
     */
    private boolean isScan;
    private MaskView maskViewNative;
    private LinearLayout layoutButtonCrop;
    ImageView imageView;

    private AppCompatImageView icTopLeft;
    private AppCompatImageView icTopRight;
    private AppCompatImageView icBottomLeft;
    private AppCompatImageView icBottomRight;
    private LinearLayout layoutIcTopLeft;
    private LinearLayout layoutIcTopRight;
    private LinearLayout layoutIcBottomLeft;
    private LinearLayout layoutIcBottomRight;

    private View displayView;
    private int maskType;
    private int position;
    private Rect maskView;

    private final float scale = 0;

    private Activity activity;

    /**
     * Latest status string; it starts as CARD_INVALID, so a frame dropped before any
     * classification finishes reports invalid.
     */
    private String result = CARD_INVALID;

    private ICameraControl cameraControl;
    private ItfRealTimeCallback itfRealTimeCallback;

    /**
     * Chosen in init from the screen's height-to-width ratio and passed to the camera control.
     */
    private int ratioScreen = AspectRatio.RATIO_16_9;
    private Handler handler;
    private HandlerThread handlerThread;
    /**
     * True while a classification is pending; it is set on the handler thread and cleared in
     * onPostExecute.
     */
    private boolean progressDetect;
    /**
     * Expected side (PASSPORT, CARD_FONT or CARD_BACK). onPostExecute compares it with the
     * predicted class, and getTypeIdentity returns it for classes it does not map.
     */
    private String type;

    public CardValidateView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public CardValidateView(Context context) {
        super(context);
        init(context);
    }

    public CardValidateView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    /**
     * Set while takePicture waits for its capture; cleared in resume and once the one-shot
     * callback fires.
     */
    private boolean isTakePicture = false;

    /**
     * Entry point for every frame from either camera callback. It returns 0 without doing any work
     * when the overlay or the frame has no size yet. Otherwise it returns 1 as soon as the
     * classification has been posted, before that work runs. The bytes list is not read.
     */
    private int detect(List<byte[]> bytes,
                       Bitmap bitmap,
                       int rotation,
                       Size size,
                       int cameraSelect,
                       boolean isTakePic) {
        if (maskViewNative.getWidth() == 0 ||
                maskViewNative.getHeight() == 0
                || size.getWidth() == 0 ||
                size.getHeight() == 0) {
            return 0;
        }

        // The frame is shifted by half of getSCaleLeft on both edges while the view width grows by
        // the whole value, which keeps the frame at the same offset from the widened view's
        // center. Example: getSCaleLeft 100 on a 1000-wide overlay gives an 1100-wide view and
        // moves a frame at 100..900 to 150..950.
        Rect rectNative = maskViewNative.getFrameRect();
        rectNative.left += cameraControl.getSCaleLeft() / 2;
        rectNative.right += cameraControl.getSCaleLeft() / 2;
        Size sizeCameraView = new Size(maskViewNative.getWidth() + cameraControl.getSCaleLeft(), maskViewNative.getHeight());
        // The mapped rectangle becomes the crop region in the frame bitmap; one of the flags
        // passed is true only for the back lens.
        Rect rectInMatrix = ImageUtils.convertRectPreviewToRectInMatrix(rectNative, size, sizeCameraView, rotation, cameraSelect, false, CameraSelector.LENS_FACING_BACK == cameraSelect, false);
        Log.d("rectInMatrix", rectInMatrix.toString());
        // The enlarged rectangle travels with the task as rectCropExtend; cropping itself uses
        // rectInMatrix.
        Rect rectInMatrixExtend = getFrameRectExtend(rectInMatrix);

        // This runs on the handler thread, so streamed frames that arrive while a classification
        // is busy are dropped, not queued. progressDetect is cleared in onPostExecute after the
        // catch, so an exception does not leave it stuck. A captured frame is always classified.
        runInBackground(() -> {
            // Only one streamed classification runs at a time; otherwise report the last result
            if (progressDetect && !isTakePic) {
                itfRealTimeCallback.onValidate(result, isScan);
                return;
            } else {
                progressDetect = true;
            }
            // The response runs from onPostExecute and stores the status and flag that later
            // dropped frames will report.
            ImageTask imageTask = new ImageTask((status, isValid) -> {
                isScan = isValid;
                result = status;
                itfRealTimeCallback.onValidate(result, isScan);
            });
            // AsyncTask.execute uses the serial executor by default, so queued tasks run one at a
            // time in submission order.
            imageTask.execute(new InputTask(bitmap, rectInMatrix, rectInMatrixExtend, rotation, type, cameraSelect, isTakePic));
        });
        return 1;
    }

    /**
     * Order matters here. The handler thread must exist before any frame arrives, and the camera
     * control must be created before setTypeCard, which registers callbacks on it. The context
     * must be an Activity, or the cast throws ClassCastException.
     */
    private void init(Context context) {
        initHandler();
        DisplayMetrics metrics = getResources().getDisplayMetrics();
        // Example: 1080x2400 pixels gives 2.22, which is at least 1.78, so 16:9 is used; 1200x1920
        // gives 1.6, so 4:3 is used.
        float ratio = 1.0f * metrics.heightPixels / metrics.widthPixels;
        if (ratio >= 16.0f / 9.0f) {
            ratioScreen = AspectRatio.RATIO_16_9;
        } else {
            ratioScreen = AspectRatio.RATIO_4_3;
        }
        activity = (Activity) context;
        maskViewNative = new MaskView(getContext());
        cameraControl = new CameraControl(context, CameraSelector.LENS_FACING_BACK, ratioScreen, true);
        cameraControl.setViewPortCropRect(new Size(getMeasuredWidth(), getMeasuredHeight()));
        displayView = cameraControl.getDisplayView();
        setTypeCard(CARD_FONT);
        recreateClassifier(activity, "cardliveness_mymodel_12_mobilenetv2_26classes_finger_spotlight_04042022_1553.tflite", "cardLiveness", 1, true);
        // The preview is added before the overlay, so the overlay draws on top of it.
        addView(displayView);
        addView(maskViewNative);
        // Started after both children are added, because the repeating callback reads displayView.
        setupLayoutHack();
        this.setKeepScreenOn(true);
    }

    /**
     * Receives CARD_VALID or CARD_INVALID and the matching flag after each classification.
     */
    public interface ImageResponse {
        void processFinished(String valid, boolean valid_scan);
    }

    /**
     * Static check on raw scores. It takes the first index holding the largest value strictly
     * above zero. It then requires the side to match that index's group and the max/sum ratio to
     * exceed 0.975. Index 25 passes with no side or ratio check. Example: scores summing to 1.0
     * with 0.98 at index 17 give true for CARD_FONT and false for CARD_BACK. If no score exceeds
     * zero, index 0 is kept and the result is false.
     */
    public static boolean isCardValid(List<Float> result, String side) {
        boolean isCardValid = false;
        float maxf = 0;
        int maxIndex = 0;
        for (int i = 0; i < result.size(); i++) {
            if (result.get(i) > maxf) {
                maxf = result.get(i);
                maxIndex = i;
            }
        }

        float sumn = 0.0f;
        for (int i = 0; i < result.size(); i++) {
            sumn += result.get(i);
        }

        if (maxIndex == 17) {
            isCardValid = side.equals(CARD_FONT) && result.get(maxIndex) / sumn > 0.975;
        }

        if (maxIndex == 18) {
            isCardValid = side.equals(CARD_BACK) && result.get(maxIndex) / sumn > 0.975;
        }

        if (maxIndex == 1 || maxIndex == 3) {
            isCardValid = side.equals(CARD_FONT) && result.get(maxIndex) / sumn > 0.975;
        }
        if (maxIndex == 2 || maxIndex == 4) {
            isCardValid = side.equals(CARD_BACK) && result.get(maxIndex) / sumn > 0.975;
        }

        if (maxIndex == 25) {
            isCardValid = true;
        }
        return isCardValid;
    }

    /**
     * Same side rule as onPostExecute, but with a caller-supplied threshold. valid_PASSPORT passes
     * whatever currentType is. Front classes pass only for CARD_FONT and back classes only for
     * CARD_BACK, each only when max_value/sum > threshold. Example: max 0.9, sum 1.0 and threshold
     * 0.83 on a front class with CARD_FONT gives true. Any other type or class gives false.
     */
    public static boolean _validation(CardValidationClass cardValidationClass, String currentType, Double max_value, List<Float> list, Double threshold) {
        float sum = 0;
        boolean isCardValid = false;
        for (int i = 0; i < list.size(); i++) {
            sum += list.get(i);
        }

        if (cardValidationClass == CardValidationClass.valid_PASSPORT) {
            return true;
        }

        if (Objects.equals(currentType, CARD_FONT)) {
            if (cardValidationClass == CardValidationClass.valid_front_CCCD ||
                    cardValidationClass == CardValidationClass.valid_front_CMND ||
                    cardValidationClass == CardValidationClass.valid_front_chip) {
                Log.d(CardValidateView.class.getName(), String.valueOf(max_value / sum));
                isCardValid = (max_value / sum) > threshold;
            }
        } else if (Objects.equals(currentType, CARD_BACK)) {
            if (cardValidationClass == CardValidationClass.valid_back_CCCD ||
                    cardValidationClass == CardValidationClass.valid_back_CMND ||
                    cardValidationClass == CardValidationClass.valid_back_chip) {
                isCardValid = (max_value / sum) > threshold;
            }
        }

        return isCardValid;
    }

    /**
     * Asks the plugin singleton to load the model from an options map. An IOException is rethrown
     * unchecked, so a load failure surfaces from the constructor through init.
     */
    private void recreateClassifier(Activity activity, String path, String modelType, int numThread, boolean isAsset) {
        try {
            EkycSdkPlugin.getInstance(activity).loadModel(new HashMap<String, Object>() {{
                put("model", path);
                put("modelType", modelType);
                put("labels", "");
                put("numThreads", numThread);
                put("isAsset", isAsset);
            }});
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Needs a non-empty list, because the search is seeded with element 0; ties keep the earlier
     * index. Example: [0.1, 0.7, 0.7] gives (0.7, 1). The result is built as a raw Pair, with the
     * float widened to Double.
     */
    public Pair<Double, Integer> _getMaxIndexInNative(List<Float> list) {
        float max_value = list.get(0);
        int index = 0;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i) > max_value) {
                max_value = list.get(i);
                index = i;
            }
        }

        return new Pair(Double.valueOf(max_value), index);
    }

    public ICameraControl getCameraControl() {
        return cameraControl;
    }

    /**
     * Grows each side by 3% of the width or height, truncated to int. Example: 1000x600 gives
     * insets of 30 and 18, so the result is 1060x636 around the same center.
     */
    public Rect getFrameRectExtend(Rect rectInMatrix) {
        Rect rect = new Rect(rectInMatrix);
        int insetX = (int) ((rectInMatrix.right - rectInMatrix.left) * 0.03F);
        int insetY = (int) ((rectInMatrix.bottom - rectInMatrix.top) * 0.03F);
        rect.left -= insetX;
        rect.right += insetX;
        rect.top -= insetY;
        rect.bottom += insetY;

        return rect;
    }

    public Rect getMaskView() {
        return maskView;
    }

    /**
     * Maps each class to one of a few fixed user-facing texts; classes not listed fall through to
     * the text after the switch. onPostExecute uses it unless it has already set a frame message.
     */
    public String getMessage(CardValidationClass cardValidationClass) {
        switch (cardValidationClass) {
            case valid_front_CCCD:
                return "S\u1eb5n s\u00e0ng ch\u1ee5p";
            case valid_front_CMND:
                return "S\u1eb5n s\u00e0ng ch\u1ee5p";
            case valid_front_chip:
                return "S\u1eb5n s\u00e0ng ch\u1ee5p";
            case valid_back_CCCD:
                return "S\u1eb5n s\u00e0ng ch\u1ee5p";
            case valid_back_chip:
                return "S\u1eb5n s\u00e0ng ch\u1ee5p";
            case valid_back_CMND:
                return "S\u1eb5n s\u00e0ng ch\u1ee5p";
            case valid_PASSPORT:
                return "S\u1eb5n s\u00e0ng ch\u1ee5p";
            case invalid_hand_cover_CCCD_front:
                return "\u1ea2nh b\u1ecb lo\u00e1";
            case invalid_hand_cover_CCCD_back:
                return "\u1ea2nh b\u1ecb lo\u00e1";
            case invalid_spotlight_CCCD_front:
                return "\u1ea2nh b\u1ecb lo\u00e1";
            case invalid_spotlight_CCCD_back:
                return "\u1ea2nh b\u1ecb lo\u00e1";
            case invalid_spotlight_CMND_front:
                return "\u1ea2nh b\u1ecb lo\u00e1";
            case invalid_spotlight_CMND_back:
                return "\u1ea2nh b\u1ecb lo\u00e1";
            case invalid_hand_cover_CMND_front:
                return "\u1ea2nh b\u1ecb lo\u00e1";
            case invalid_hand_cover_CMND_back:
                return "\u1ea2nh b\u1ecb lo\u00e1";
            case invalid_spotlight_CHIP_front:
                return "\u1ea2nh b\u1ecb lo\u00e1";
            case invalid_spotlight_CHIP_back:
                return "\u1ea2nh b\u1ecb lo\u00e1";
            case invalid_hand_cover_CHIP_front:
                return "\u1ea2nh b\u1ecb lo\u00e1";
            case invalid_hand_cover_CHIP_back:
                return "\u1ea2nh b\u1ecb lo\u00e1";

            case invalid_SIDE:
                return "H\u00e3y s\u1eed d\u1ee5ng \u0111\u00fang m\u1eb7t th\u1ebb";

            case invalid_background:
                return "Vui l\u00f2ng \u0111\u1eb7t CCCD/CMND n\u1eb1m trong khung h\u00ecnh";
            case invalid_cut_edge_CMND_front:
                return "Vui l\u00f2ng \u0111\u1eb7t CCCD/CMND n\u1eb1m trong khung h\u00ecnh";
            case invalid_cut_edge_CMND_back:
                return "Vui l\u00f2ng \u0111\u1eb7t CCCD/CMND n\u1eb1m trong khung h\u00ecnh";
            case invalid_cut_edge_CCCD_front:
                return "Vui l\u00f2ng \u0111\u1eb7t CCCD/CMND n\u1eb1m trong khung h\u00ecnh";
            case invalid_cut_edge_CCCD_back:
                return "Vui l\u00f2ng \u0111\u1eb7t CCCD/CMND n\u1eb1m trong khung h\u00ecnh";
            case invalid_cut_edge_CHIP_front:
                return "Vui l\u00f2ng \u0111\u1eb7t CCCD/CMND n\u1eb1m trong khung h\u00ecnh";
            case invalid_cut_edge_CHIP_back:
                return "Vui l\u00f2ng \u0111\u1eb7t CCCD/CMND n\u1eb1m trong khung h\u00ecnh";
        }
        return "Kh\u00f4ng t\u1ed3n t\u1ea1i";
    }

    public String getType() {
        return type;
    }

    /**
     * Tells which side a predicted class belongs to. Front classes give CARD_FONT, back classes
     * give CARD_BACK, and valid_PASSPORT gives PASSPORT. Anything else, such as invalid_SIDE or
     * invalid_background, gives the current expected type.
     */
    public String getTypeIdentity(CardValidationClass cardValidationClass) {
        switch (cardValidationClass) {
            case valid_front_CCCD:
                return CARD_FONT;
            case valid_front_CMND:
                return CARD_FONT;
            case valid_front_chip:
                return CARD_FONT;

            case invalid_hand_cover_CCCD_front:
                return CARD_FONT;
            case invalid_spotlight_CCCD_front:
                return CARD_FONT;
            case invalid_spotlight_CMND_front:
                return CARD_FONT;
            case invalid_hand_cover_CMND_front:
                return CARD_FONT;
            case invalid_spotlight_CHIP_front:
                return CARD_FONT;
            case invalid_hand_cover_CHIP_front:
                return CARD_FONT;
            case invalid_cut_edge_CMND_front:
                return CARD_FONT;
            case invalid_cut_edge_CCCD_front:
                return CARD_FONT;
            case invalid_cut_edge_CHIP_front:
                return CARD_FONT;

            case valid_back_CCCD:
                return CARD_BACK;
            case valid_back_chip:
                return CARD_BACK;
            case valid_back_CMND:
                return CARD_BACK;

            case invalid_hand_cover_CCCD_back:
                return CARD_BACK;
            case invalid_spotlight_CCCD_back:
                return CARD_BACK;
            case invalid_spotlight_CMND_back:
                return CARD_BACK;
            case invalid_hand_cover_CMND_back:
                return CARD_BACK;
            case invalid_spotlight_CHIP_back:
                return CARD_BACK;
            case invalid_hand_cover_CHIP_back:
                return CARD_BACK;
            case invalid_cut_edge_CMND_back:
                return CARD_BACK;
            case invalid_cut_edge_CCCD_back:
                return CARD_BACK;
            case invalid_cut_edge_CHIP_back:
                return CARD_BACK;

            case valid_PASSPORT:
                return PASSPORT;

            default:
                return type;
        }
    }

    /**
     * Creates a fresh thread and handler, replacing the fields; this is how resume() restores them
     * after stopHandler() has nulled them.
     */
    public void initHandler() {
        handlerThread = new HandlerThread("inference");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());
    }

    /**
     * Forces every child to exactly this view's measured size and places it at the origin, so the
     * children follow size changes without a layout request.
     */
    public void manuallyLayoutChildren() {
        for (int i = 0; i < getChildCount(); i++) {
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

    /**
     * Take-picture results go to the one-shot callback, which is then cleared so a later streamed
     * result cannot reach it. All other results go to the stream callback and color the overlay
     * border green or red. With neither callback set, the result is dropped.
     */
    public void onCardValidationCallback(OutputTask task) {
        if (task.getTakePicture() && onTakePictureCallback != null) {
            isTakePicture = false;
            onTakePictureCallback.onDetect(task);
            onTakePictureCallback = null;
        } else if (onDetectPictureCallback != null) {
            onDetectPictureCallback.onDetect(task);
            maskViewNative.setBorderColor(task.isValidationResult() ? Color.GREEN : Color.RED);
        }
    }

    public void onDestroy() {
        cameraControl.close();
    }

    /**
     * Both children fill the view; positions are relative to this view, hence the right - left and
     * bottom - top sizes.
     */
    @Override
    public void onLayout(boolean changed, int left, int top, int right, int bottom) {
        displayView.layout(0, 0, right - left, bottom - top);
        maskViewNative.layout(0, 0, right - left, bottom - top);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        postInvalidate();
    }

    public void pause() {
        cameraControl.pause();
    }

    public void refreshPermission() {
        getCameraControl().refreshPermission();
    }

    public void restartStream() {
        cameraControl.setIsStream(true);
    }

    /**
     * Rebuilds the handler thread that stop() tore down and clears any pending capture flag. It
     * then resumes the camera and turns streaming back on.
     */
    public void resume() {
        initHandler();
        isTakePicture = false;
        cameraControl.resume();
        restartStream();
    }

    /**
     * Posts work to the inference thread. After stopHandler() the handler is null, and the
     * runnable is silently dropped.
     */
    public synchronized void runInBackground(final Runnable r) {
        if (handler != null) {
            handler.post(r);
        }
    }

    public void setBorderLength(int length) {
        this.maskViewNative.setBorderLength(length);
    }

    public void setIconTakePhoto(int res) {
        btnTakePhoto.setImageResource(res);
    }

    /**
     * Shows the overlay for the six known mask types and hides it for any other value. It then
     * registers two camera callbacks: streamed frames go to detect with isTakePic false, and
     * captured pictures go to detect with true.
     */
    public void setMaskType(int type, int gravity) {
        maskViewNative.setMaskType(type, gravity);
        maskViewNative.setVisibility(VISIBLE);
        maskType = type;
        if (type != MaskView.MASK_TYPE_PASSPORT &&
                type != MaskView.MASK_TYPE_ID_CARD_FRONT &&
                type != MaskView.MASK_TYPE_ID_CARD_BACK &&
                type != MaskView.MASK_TYPE_FACE &&
                type != MaskView.MASK_TYPE_CMT_BEFORE &&
                type != MaskView.MASK_TYPE_CMT_AFTER
        ) {
            maskViewNative.setVisibility(INVISIBLE);
        }

        cameraControl.setDetectCallback(new ICameraControl.OnDetectPictureCallback() {
            @Override
            public void onError() {

            }

            @Override
            public int onDetect(List<byte[]> bytes, Bitmap bitmap, int rotation, Size size, int cameraSelect) {
                return detect(bytes, bitmap, rotation, size, cameraSelect, false);
            }
        });

        cameraControl.setDetectTakePictureCallback(new ICameraControl.OnDetectPictureCallback() {
            @Override
            public void onError() {
                // Capture errors are forwarded only while a take-picture callback is waiting.
                if (onTakePictureCallback != null) {
                    onTakePictureCallback.onError();
                }
            }

            @Override
            public int onDetect(List<byte[]> bytes, Bitmap bitmap, int rotation, Size size, int cameraSelect) {
                return detect(bytes, bitmap, rotation, size, cameraSelect, true);
            }
        });
    }

    public void setMaskView(Rect maskView) {
        this.maskView = maskView;
    }

    public void setOnFrameChangeListener(OnFrameChangeListener onFrameChangeListener) {
        this.onFrameChangeListener = onFrameChangeListener;
    }

    public void setPermissionCallback(PermissionCallback permissionCallback) {
        getCameraControl().setPermissionCallback(permissionCallback);
    }

    public void setPositionOfMaskView(int position) {
        this.position = position;
        this.maskViewNative.setPositionScan(position);
    }

    public void setRatioScreen(int ratioScreen) {
        this.ratioScreen = ratioScreen;
        postInvalidate();
    }

    public void setStartStreamImage(boolean allow) {
        cameraControl.setStartStreamImage(allow);
    }

    /**
     * Stores the expected side and picks a mask: PASSPORT and CARD_BACK have their own masks, and
     * every other string falls to the front one. A null type throws on equals.
     */
    public void setType(String type) {
        this.type = type;
        if (type.equals(PASSPORT)) {
            maskType = MaskView.MASK_TYPE_PASSPORT;
        } else if (type.equals(CARD_BACK)) {
            maskType = MaskView.MASK_TYPE_CMT_AFTER;
        } else {
            maskType = MaskView.MASK_TYPE_CMT_BEFORE;
        }
        setMaskType(maskType, 0);
    }

    /**
     * setType stores the side; the second setMaskType then replaces its mask with the ID card
     * front or back mask. Any cardType other than CARD_FONT, PASSPORT included, gets the back
     * mask. The border length 35 and scan position 4 are passed through to MaskView.
     */
    public void setTypeCard(String cardType) {
        setType(cardType);
        setBorderLength(35);
        setMaskType(CARD_FONT.equals(cardType) ? MaskView.MASK_TYPE_ID_CARD_FRONT : MaskView.MASK_TYPE_ID_CARD_BACK, 0);
        setPositionOfMaskView(4);
    }

    public void setValidateCallback(ItfRealTimeCallback itfRealTimeCallback) {
        this.itfRealTimeCallback = itfRealTimeCallback;
    }

    public void setupLayoutHack() {
        // Measures and lays out the children on every frame while the view is attached, whether
        // or not a layout was requested. A detached view holds the callback until it is attached
        // again.
        postOnAnimation(new Runnable() {
            @Override
            public void run() {
                manuallyLayoutChildren();
                // You need to re-post each callback
                displayView.getViewTreeObserver().dispatchOnGlobalLayout();
                postOnAnimation(this);
            }
        });
    }

    /**
     * Called with a status string and flag: from onPostExecute on the main thread for finished
     * work, and from the handler thread when a streamed frame is dropped.
     */
    public interface ItfRealTimeCallback {
        void onValidate(String valid, boolean valid_scan);
    }

    public void startCamera() {
        cameraControl.start();
    }

    public interface OnFrameChangeListener {
        void onChange(Rect rect);
    }

    /**
     * Registers the stream callback before enabling streaming, so the first result has somewhere
     * to go.
     */
    public void startStreamImage(OnDetectPictureCallback onDetectPictureCallback) {
        this.onDetectPictureCallback = onDetectPictureCallback;
        cameraControl.setStartStreamImage(true);
    }

    /**
     * Stops the camera before joining the handler thread; keep-screen-on is released last.
     */
    public void stop() {
        cameraControl.stop();
        stopHandler();
        this.setKeepScreenOn(false);
    }

    public void stopHandler() {
        if (handlerThread == null)
            return;

        // quitSafely lets messages already due run before the looper ends, and join blocks the
        // caller until the thread exits. If the join is interrupted, the fields stay set.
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
     * Set by takePicture and cleared after its single use in onCardValidationCallback.
     */
    OnTakePictureCallback onTakePictureCallback;
    OnDetectPictureCallback onDetectPictureCallback;

    /**
     * Streaming is turned off before the capture. The callback is stored before takePicture is
     * called, so it is in place when the result comes back. restartStream or resume turns
     * streaming on again.
     */
    public void takePicture(OnTakePictureCallback onTakePictureCallback) {
        cameraControl.setIsStream(false);
        isTakePicture = true;
        this.onTakePictureCallback = onTakePictureCallback;
        cameraControl.takePicture();
    }

    OnFrameChangeListener onFrameChangeListener;

    /*! Landscape mode in which the camera image is being captured */
    public static final int ORIENTATION_HORIZONTAL = 90;
    /*! Inverted landscape mode in which the camera image is being captured */
    public static final int ORIENTATION_INVERT = 270;
    /*! Portrait mode in which the camera image is being captured */
    public static final int ORIENTATION_PORTRAIT = 0;

    public @interface Orientation {
    }

    /**
     * Carries one classification from doInBackground to the callbacks. message and
     * validationResult stay null until onPostExecute sets them, and isValidationResult unboxes, so
     * read it only after that point.
     */
    public class OutputTask {
        private List<Float> list;
        private Bitmap cropBitmap;
        private Bitmap srcBitmap;
        private String message;
        private String type;
        private Boolean validationResult;
        private Boolean isTakePicture;

        public OutputTask(List<Float> list, Bitmap cropBitmap, Bitmap srcBitmap, String message, String type, Boolean validationResult, Boolean isTakePicture) {
            this.list = list;
            this.cropBitmap = cropBitmap;
            this.srcBitmap = srcBitmap;
            this.message = message;
            this.type = type;
            this.validationResult = validationResult;
            this.isTakePicture = isTakePicture;
        }

        public Bitmap getCropBitmap() {
            return cropBitmap;
        }

        public void setCropBitmap(Bitmap cropBitmap) {
            this.cropBitmap = cropBitmap;
        }

        public List<Float> getList() {
            return list;
        }

        public void setList(List<Float> list) {
            this.list = list;
        }

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }

        public Bitmap getSrcBitmap() {
            return srcBitmap;
        }

        public void setSrcBitmap(Bitmap srcBitmap) {
            this.srcBitmap = srcBitmap;
        }

        public Boolean getTakePicture() {
            return isTakePicture;
        }

        public void setTakePicture(Boolean takePicture) {
            isTakePicture = takePicture;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public boolean isValidationResult() {
            return validationResult;
        }

        public void setValidationResult(boolean validationResult) {
            this.validationResult = validationResult;
        }
    }

    /**
     * Runs cropping and model inference in doInBackground, off the main thread, and the decision
     * logic in onPostExecute, on the main thread.
     */
    public class ImageTask extends AsyncTask<InputTask, Void, OutputTask> {
        ImageResponse imageResponse;

        public ImageTask(ImageResponse imageResponse) {
            this.imageResponse = imageResponse;
        }

        @Override
        public OutputTask doInBackground(InputTask... params) {
            InputTask param = params[0];
            int left = param.getRectCrop().left;
            int top = param.getRectCrop().top;
            int width = param.getRectCrop().width();
            int height = param.getRectCrop().height();

            // Each of the four crop values is clamped at zero before the region is cut from the
            // source frame.
            Bitmap bitmap = Bitmap.createBitmap(param.srcBitmap,
                    Math.max(left, 0),
                    Math.max(top, 0),
                    Math.max(width, 0),
                    Math.max(height, 0)
            );

            // The crop is rotated by the frame rotation; the flag passed is true when cameraSelect
            // is 0.
            bitmap = ImageUtils.rotateToDegrees(bitmap, param.getRotation(), param.getCameraSelect() == 0);

            List<Float> detections = null;
            try {
                detections = EkycSdkPlugin.getInstance(activity).runCardValidateOnImage(bitmap);
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
            Log.d("_detections", String.valueOf(detections));
            // The type passed here is replaced in onPostExecute by the side derived from the
            // predicted class.
            return new OutputTask(detections, bitmap, param.getSrcBitmap(), null, param.getType(), null, param.isTakePicture());
        }

        @Override
        public void onPostExecute(OutputTask result) {
            try {
                Pair<Double, Integer> mapIndex = _getMaxIndexInNative(result.getList());
                // The score position is read as an enum ordinal, so the model's output order must
                // match CardValidationClass's declaration order. An index past the last constant
                // throws and lands in the catch, so no callback fires for that frame.
                CardValidationClass cardValidationClass = CardValidationClass.values()[(mapIndex.second)];
                Log.d("Max index", String.valueOf(mapIndex.second));
                // The ratio must beat 0.83 for streamed frames but only 0.75 for a captured
                // picture. Example: a max of 0.8 over a sum of 1.0 fails a streamed frame and
                // passes a capture.
                double threshold = 0.83;
                if (result.getTakePicture()) {
                    threshold = 0.75;
                }

                Double max_value = mapIndex.first;
                float sum = 0;
                for (int i = 0; i < result.getList().size(); i++) {
                    sum += result.getList().get(i);
                }

                boolean isCardValid = false;
                String message = null;
                // From here on, the task's type reports the side the model saw, which can differ
                // from the expected type.
                result.setType(getTypeIdentity(cardValidationClass));

                // A passport needs only the class match, with no score ratio check.
                if (Objects.equals(type, PASSPORT) && cardValidationClass == CardValidationClass.valid_PASSPORT) {
                    isCardValid = true;
                } else if (Objects.equals(type, CARD_FONT)) {
                    if (cardValidationClass == CardValidationClass.valid_front_CCCD ||
                            cardValidationClass == CardValidationClass.valid_front_CMND ||
                            cardValidationClass == CardValidationClass.valid_front_chip) {
                        Log.d(CardValidateView.class.getName(), String.valueOf(max_value / sum));
                        isCardValid = (max_value / sum) > threshold;
                        // The frame text is set only when the ratio falls below the threshold.
                        if ((max_value / sum) < threshold) {
                            message = "Vui l\u00f2ng \u0111\u1eb7t CCCD/CMND n\u1eb1m trong khung h\u00ecnh";
                        }
                    }
                } else if (Objects.equals(type, CARD_BACK)) {
                    if (cardValidationClass == CardValidationClass.valid_back_CCCD ||
                            cardValidationClass == CardValidationClass.valid_back_CMND ||
                            cardValidationClass == CardValidationClass.valid_back_chip) {
                        isCardValid = (max_value / sum) > threshold;
                        if ((max_value / sum) < threshold) {
                            message = "Vui l\u00f2ng \u0111\u1eb7t CCCD/CMND n\u1eb1m trong khung h\u00ecnh";
                        }
                    }
                }
                // Failed results are remapped before a message is picked. A valid class of the
                // opposite side becomes invalid_SIDE, and any other valid card class becomes
                // invalid_background; with an expected PASSPORT, that covers every valid card
                // class. Invalid classes keep their own message.
                if (isCardValid == false) {
                    if (Objects.equals(type, CARD_BACK) &&
                            (cardValidationClass == CardValidationClass.valid_front_CCCD ||
                                    cardValidationClass == CardValidationClass.valid_front_CMND ||
                                    cardValidationClass == CardValidationClass.valid_front_chip)

                            || Objects.equals(type, CARD_FONT) &&
                            (cardValidationClass == CardValidationClass.valid_back_CCCD ||
                                    cardValidationClass == CardValidationClass.valid_back_CMND ||
                                    cardValidationClass == CardValidationClass.valid_back_chip))
                    {
                        cardValidationClass = CardValidationClass.invalid_SIDE;
                    } else if (cardValidationClass == CardValidationClass.valid_front_CCCD ||
                            cardValidationClass == CardValidationClass.valid_front_CMND ||
                            cardValidationClass == CardValidationClass.valid_front_chip ||
                            cardValidationClass == CardValidationClass.valid_back_CCCD ||
                            cardValidationClass == CardValidationClass.valid_back_CMND ||
                            cardValidationClass == CardValidationClass.valid_back_chip
                    ) {
                        cardValidationClass = CardValidationClass.invalid_background;
                    }
                }
                // A frame message set above takes precedence over the class message.
                result.setMessage(message == null ? getMessage(cardValidationClass) : message);
                result.setValidationResult(isCardValid);
                // The callbacks see the finished task before the status response updates result
                // and isScan.
                onCardValidationCallback(result);
                imageResponse.processFinished(isCardValid ? CARD_VALID : CARD_INVALID, isCardValid);
            } catch (Exception e) {
                e.printStackTrace();
            }
            progressDetect = false;
        }
    }

    /**
     * Writes the bitmap to the given path as JPEG at quality 100.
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
     * Bundles the frame with the values read when the posted work runs, so a later setType does
     * not change the type stored for that task.
     */
    public class InputTask {
        private Bitmap srcBitmap;
        private Rect rectCrop;
        private boolean isTakePicture;
        private Rect rectCropExtend;
        private int rotation;
        private String type;
        private int cameraSelect;

        public InputTask(Bitmap srcBitmap, Rect rectCrop, Rect rectCropExtend, int rotation, String type, int cameraSelect, boolean isTakePicture) {
            this.srcBitmap = srcBitmap;
            this.rectCrop = rectCrop;
            this.isTakePicture = isTakePicture;
            this.rectCropExtend = rectCropExtend;
            this.rotation = rotation;
            this.type = type;
            this.cameraSelect = cameraSelect;
        }

        public int getCameraSelect() {
            return cameraSelect;
        }

        public Rect getRectCrop() {
            return rectCrop;
        }

        public Rect getRectCropExtend() {
            return rectCropExtend;
        }

        public int getRotation() {
            return rotation;
        }

        public Bitmap getSrcBitmap() {
            return srcBitmap;
        }

        public String getType() {
            return type;
        }

        public boolean isTakePicture() {
            return isTakePicture;
        }

        public void setCameraSelect(int cameraSelect) {
            this.cameraSelect = cameraSelect;
        }

        public void setRectCrop(Rect rectCrop) {
            this.rectCrop = rectCrop;
        }

        public void setRectCropExtend(Rect rectCropExtend) {
            this.rectCropExtend = rectCropExtend;
        }

        public void setRotation(int rotation) {
            this.rotation = rotation;
        }

        public void setSrcBitmap(Bitmap srcBitmap) {
            this.srcBitmap = srcBitmap;
        }

        public void setTakePicture(boolean takePicture) {
            isTakePicture = takePicture;
        }

        public void setType(String type) {
            this.type = type;
        }
    }

    /**
     * One-shot: fired once for a capture and then cleared; onError comes from the camera's capture
     * error callback.
     */
    public interface OnTakePictureCallback {
        void onError();

        void onDetect(OutputTask result);
    }

    /**
     * Stays registered and fires for each classified frame that a take-picture callback does not
     * consume.
     */
    public interface OnDetectPictureCallback {
        void onDetect(OutputTask result);
    }
}
