/*
 * Bridges a native face-checking camera view into React Native. The manager builds the view on the
 * current activity, starts its camera and image stream, and registers itself as the view's
 * detection, liveness, validation and eKYC callback. Each callback result is copied into a
 * WritableMap and emitted as a global device event named after that callback, so JavaScript
 * listens by event name rather than through view props. The themed context captured at view
 * creation is shared state that every emitter reads, so events can only be sent after a view
 * exists, and a later view replaces that context. The maskView prop and commands carry data the
 * other way, from JavaScript to the view.
 */
package org.ai.interlinklabs.interlinkId;

import android.graphics.Bitmap;
import android.graphics.Rect;
import android.util.Log;
import android.view.ViewGroup;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.example.ekycplugin.callBack.FaceDetectCallBack;
import com.example.ekycplugin.callBack.FaceEKycCallBack;
import com.example.ekycplugin.callBack.FaceLivenessCallBack;
import com.example.ekycplugin.eykc.core.Detection;
import com.example.ekycplugin.eykc.utils.FaceValidateView;
import com.facebook.react.bridge.Arguments;
import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactContext;
import com.facebook.react.bridge.ReactContextBaseJavaModule;
import com.facebook.react.bridge.ReadableArray;
import com.facebook.react.bridge.ReadableMap;
import com.facebook.react.bridge.WritableMap;
import com.facebook.react.modules.core.DeviceEventManagerModule;
import com.facebook.react.uimanager.SimpleViewManager;
import com.facebook.react.uimanager.ThemedReactContext;
import com.facebook.react.uimanager.annotations.ReactProp;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.List;

public class FaceDetectView extends SimpleViewManager<FaceValidateView> implements FaceDetectCallBack, FaceLivenessCallBack, FaceValidateView.ItfRealTimeCallback, FaceEKycCallBack {
    public static final String TAG = ReactContextBaseJavaModule.class.getSimpleName();
    private static final String BCAST_CONFIGCHANGED = "android.intent.action.CONFIGURATION_CHANGED";
    public static final String REACT_CLASS = "FaceDetectView";

    /**
     * Set by createViewInstance and read by every callback to emit events; until the first view is
     * created it is null, and sendEvent would then throw NullPointerException.
     */
    ThemedReactContext reactContext;
    ReactApplicationContext applicationContext;
    WeakReference<ViewGroup> layoutRef;

    static final String COMMAND_START_CAMERA = "startCamera";
    static final  String COMMAND_STOP_CAMERA = "COMMAND_STOP_CAMERA";
    static final  String  COMMAND_START_DETECT = "COMMAND_START_DETECT";
    static final String COMMAND_REQUEST_PERMiSION = "COMMAND_REQUEST_PERMiSION";
    static final String COMMAND_RESET_RECORD = "COMMAND_RESET_RECORD";
    static final String COMMAND_START_RECORD = "COMMAND_START_RECORD";
    static final String COMMAND_REGISTER_EVENT_TAG = "COMMAND_REGISTER_EVENT_TAG";

    /**
     * The application context is kept because the view is constructed from its current activity,
     * not from the themed context passed to createViewInstance.
     */
    public FaceDetectView(ReactApplicationContext reactContext) {
        this.applicationContext = reactContext;
    }

    @Override
    public String getName() {
        return REACT_CLASS;
    }


    @Override
    protected FaceValidateView createViewInstance(@NonNull ThemedReactContext reactContext) {
        this.reactContext = reactContext;
        // getCurrentActivity can return null when no activity is in front; the view is constructed
        // with whatever it returns.
        FaceValidateView faceValidateView = new FaceValidateView(this.applicationContext.getCurrentActivity());

        faceValidateView.startCamera();

        faceValidateView.setFaceLivenessCallBack(this);
        faceValidateView.setFaceDetectCallBack(this);
        faceValidateView.setValidateCallback(this);
        faceValidateView.setFaceEKycCallBack(this);

        faceValidateView.setStartStreamImage(true);

        return faceValidateView;
    }

    @Override
    public void onDropViewInstance(@NonNull FaceValidateView faceValidateView) {
        super.onDropViewInstance(faceValidateView);
        // Runs after the superclass has dropped the view, so the view's stop routine runs whenever
        // React unmounts the component.
        faceValidateView.stop();
    }


    @ReactProp(name = "maskView")
    public void setFrame(FaceValidateView faceValidateView, ReadableMap readableMap) {
        // Maps the JavaScript object straight onto Rect(left, top, right, bottom); for example
        // {left: 10, top: 20, right: 110, bottom: 220} gives a 100 by 200 mask. Each of the four
        // keys must be present as an int.
        faceValidateView.setMaskView(new Rect(readableMap.getInt("left"), readableMap.getInt("top"), readableMap.getInt("right"), readableMap.getInt("bottom")));
    }

    @Override
    public void receiveCommand(@NonNull FaceValidateView root, String commandId, @Nullable ReadableArray args) {
        super.receiveCommand(root, commandId, args);
        // Only the startCamera id is matched, and it only logs; any other id does nothing here
        // beyond the superclass handling.
        switch (commandId) {
            case COMMAND_START_CAMERA:
                Log.d(COMMAND_START_CAMERA,"calll hear");
        }
    }

    @Override
    public void processFinished(List<Detection> list, Bitmap currentFrame, boolean resultDetect, String result_name, String msg, double degreeLeftRight, double degreeUp) {
        // The detection list and the current frame bitmap are not forwarded; JavaScript receives
        // only the scalar result, the message and the two angle values.
        WritableMap event = Arguments.createMap();
        event.putBoolean("detectResult", resultDetect);
        event.putString("resultName", result_name);
        event.putString("message", msg);
        event.putDouble("leftAndRightPercent", degreeLeftRight);
        event.putDouble("upDown", degreeUp);

        sendEvent(reactContext,"RCTFaceDetectView_faceDetectCallBack", event);
    }

    @Override
    public void faceLivenessCallBack(Boolean livenessResult, String resultName, String message, Integer step) {
        // livenessResult and step are boxed types that are unboxed by putBoolean and putInt, so a
        // null value for either throws NullPointerException.
        WritableMap event = Arguments.createMap();
        event.putBoolean("livenessResult", livenessResult);
        event.putString("resultName", resultName);
        event.putString("message", message);
        event.putInt("step", step);

        sendEvent(reactContext, "RCTFaceDetectView_faceLivenessCallBack", event);
    }

    @Override
    public void onCheckHack(boolean resultHack, String errorMsg) {
        WritableMap event = Arguments.createMap();
        event.putBoolean("isHack", resultHack);
        event.putString("messageError", errorMsg);


        // This event uses the RCTFaceAuthenticationView prefix, unlike the other events, so
        // JavaScript must subscribe to that exact name.
        sendEvent(reactContext, "RCTFaceAuthenticationView_CallBackHack", event);
    }

    public static void sendEvent(ReactContext reactContext,  String eventName, WritableMap params) {
        // Emits through the global device event emitter, so every JavaScript listener for
        // eventName receives the event, whichever view produced it.
        reactContext.getJSModule(DeviceEventManagerModule.RCTDeviceEventEmitter.class).emit(eventName, params);
    }

    @Override
    public void onValidate(@NonNull String result, boolean isScanQr) {
        // Validation results are only logged and are not sent to JavaScript.
        Log.d("ON_VALIDATE",result);
        Log.d("ON_VALIDATE",String.valueOf(isScanQr));
    }


    @Override
    public void finishVideoRecorded(@NonNull File videoPath, String straightFacePath) {
        WritableMap event = Arguments.createMap();
        // The video File is converted to its path string, while the straight-face path is
        // forwarded unchanged, including when it is null.
        event.putString("pathVideoRecorded", videoPath.getPath());
        event.putString("pathStraightFace", straightFacePath);


        sendEvent(reactContext, "RCTFaceDetectView_faceEKycCallBack", event);
    }

}
