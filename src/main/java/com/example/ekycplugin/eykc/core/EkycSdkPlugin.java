/*
 * Views share one plugin. loadModel fills the map by type, and recognizeImage or
 * runCardValidateOnImage then look up "faceLiveness" or "cardLiveness" in it, so the matching
 * loadModel must run first. Face finding goes straight to the single FaceDetectionMLKit and needs
 * no model load.
 */
package com.example.ekycplugin.eykc.core;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;

import com.example.ekycplugin.eykc.utils.faceauth.FaceLiveness;

import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

/**
 * The core that the views call: one instance for the process, holding the loaded TFLite models by
 * model type ("faceDetection", "faceLiveness", "cardLiveness") and one ML Kit face detector.
 */
public class EkycSdkPlugin {
    /**
     * Created lazily, under the class lock, by getInstance.
     */
    private static EkycSdkPlugin instance;

    private final HashMap<String, FaceLiveness> models = new HashMap<>();
    private final FaceDetectionMLKit faceDetectionMLKit = new FaceDetectionMLKit();
    private AssetManager assets;

    /**
     * A model that one view loads serves the others. The assets are taken from the latest caller.
     */
    public static synchronized EkycSdkPlugin getInstance(Activity activity) {
        if (instance == null) instance = new EkycSdkPlugin();
        instance.assets = activity.getAssets();
        return instance;
    }

    /**
     * Loads args' "model" from the assets and keeps it under its "modelType", replacing the one
     * before. Throws FileNotFoundException when the asset is missing. The other keys the views
     * pass (labels, numThreads, isAsset) are not used: every model is an asset, run with
     * BaseModel's thread count.
     */
    public void loadModel(HashMap<String, Object> args) throws IOException {
        // Raw 0..255 channel values, as FaceEngine feeds its liveness model.
        FaceLiveness model = new FaceLiveness(Arrays.asList(0f, 0f, 0f), Arrays.asList(1f, 1f, 1f));
        // create throws before put, so a failed load leaves any earlier model of that type in
        // place.
        model.create(assets, (String) args.get("model"));
        models.put((String) args.get("modelType"), model);
    }

    public List<Detection> detectFaceFront(Bitmap bitmap, int rotDegree, boolean isCropped, boolean isEnlargeRec, float enlageScale) {
        // Passed through unchanged. FaceDetectionMLKitTest makes these calls from a worker thread,
        // not the main one.
        return faceDetectionMLKit.detectFaceFront(bitmap, rotDegree, isCropped, isEnlargeRec, enlageScale);
    }

    /**
     * The faceLiveness model's class scores for the bitmap, resized to the model's input.
     */
    public List<Float> recognizeImage(Bitmap bitmap) {
        return scores("faceLiveness", bitmap);
    }

    /**
     * The cardLiveness model's class scores for the bitmap, resized to the model's input.
     */
    public List<Float> runCardValidateOnImage(Bitmap bitmap) throws IOException {
        return scores("cardLiveness", bitmap);
    }

    private List<Float> scores(String modelType, Bitmap bitmap) {
        FaceLiveness model = models.get(modelType);
        // The output has one row per input image. A single bitmap goes in, so row 0 holds all the
        // class scores, for example 15 for the liveness model.
        float[] output = model.forward(model.preprocess(bitmap))[0];
        Float[] result = new Float[output.length];
        // Boxes each score. Arrays.asList then wraps the array as a fixed-size list.
        for (int i = 0; i < output.length; i++) result[i] = output[i];
        return Arrays.asList(result);
    }
}
