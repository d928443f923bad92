/*
 * Loads the liveness and card models from the test assets through EkycSdkPlugin, as the views do,
 * and checks which class each picks for drawn frames. It also checks FaceLiveness built as
 * FaceEngine builds it, its input packing for both tensor layouts, and that a missing asset
 * surfaces from CardValidateView's constructor.
 */
package com.example.ekycplugin.eykc.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.Color;

import com.example.ekycplugin.Drawings;
import com.example.ekycplugin.eykc.utils.CardValidateView;
import com.example.ekycplugin.eykc.utils.faceauth.FaceLiveness;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.FileNotFoundException;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;

/** The placeholder models run by the TFLite stand-in, through EkycSdkPlugin and FaceLiveness. */
@RunWith(RobolectricTestRunner.class)
public class EkycSdkPluginTest {
    /**
     * Asset file names, opened through the activity's AssetManager.
     */
    static final String LIVENESS = "Faceliveness_mobilenetv2_0.25_mymodel_3_train_01042022_export_01042022.tflite";
    static final String CARD = "cardliveness_mymodel_12_mobilenetv2_26classes_finger_spotlight_04042022_1553.tflite";

    /**
     * Created but not set up; getAssets needs nothing more.
     */
    final Activity activity = Robolectric.buildActivity(Activity.class).get();

    EkycSdkPlugin load(String model, String modelType) throws Exception {
        EkycSdkPlugin plugin = EkycSdkPlugin.getInstance(activity);
        // The map the views' recreateClassifier passes.
        plugin.loadModel(new HashMap<String, Object>() {{
            put("model", model);
            put("modelType", modelType);
            put("labels", "");
            put("numThreads", 1);
            put("isAsset", true);
        }});
        return plugin;
    }

    /**
     * Index of the first largest score, so a tie gives the lower index.
     */
    static int maxIndex(List<Float> scores) {
        return scores.indexOf(Collections.max(scores));
    }

    @Test
    public void recognizeImageGivesValidForAWarmFaceFrameAndCoverForAGreyOne() throws Exception {
        EkycSdkPlugin plugin = load(LIVENESS, "faceLiveness");
        // A face about a third of the frame's width, as FaceValidateView's straight step takes it.
        Bitmap face = Drawings.face(Drawings.frame(360, 640), 180, 320, 60, 80, 0, 0);
        List<Float> scores = plugin.recognizeImage(face);
        // The face must pick class 0 and the plain grey frame class 4, so the drawing alone
        // changes the pick.
        assertEquals(15, scores.size());
        assertEquals(0, maxIndex(scores));
        assertEquals(4, maxIndex(plugin.recognizeImage(Drawings.frame(360, 640))));
    }

    @Test
    public void runCardValidateOnImageGivesFrontForAGreenCrop() throws Exception {
        Bitmap card = Bitmap.createBitmap(428, 270, Bitmap.Config.ARGB_8888);
        // A 428 x 270 crop, close to a card's width-to-height ratio.
        card.eraseColor(Color.rgb(40, 160, 70));
        List<Float> scores = load(CARD, "cardLiveness").runCardValidateOnImage(card);
        assertEquals(1, maxIndex(scores));
        float sum = 0;
        for (float s : scores) sum += s;
        // Class 1 must hold more than 83% of the summed scores, not merely be the largest.
        assertTrue(scores.get(1) / sum > 0.83);
    }

    @Test
    public void checkLivenessAsFaceEngineCreatesItGivesValidForAWarmFaceCrop() {
        // FaceEngine.setupFaceLiveness with its livenessMean and livenessStd.
        FaceLiveness liveness = new FaceLiveness(Arrays.asList(0f, 0f, 0f), Arrays.asList(1f, 1f, 1f));
        liveness.create(activity.getAssets(), LIVENESS);
        Bitmap crop = Drawings.face(Drawings.frame(156, 208), 78, 104, 60, 80, 0, 0);
        assertEquals(FaceLiveness.FaceLivenessResult.VALID, liveness.checkLiveness(crop));
    }

    @Test
    public void convertBitmapToByteBufferNormalisesEachChannelInTheModelsLayout() {
        // Each channel becomes (value - mean) / std. Pixel (110,120,130) becomes (100,100,100) /
        // (1,2,5) = (100,50,20), and pixel (10,20,30) becomes zeros.
        FaceLiveness model = new FaceLiveness(Arrays.asList(10f, 20f, 30f), Arrays.asList(1f, 2f, 5f));
        model.setInputHeight(1);
        model.setInputWidth(2);
        Bitmap pixels = Bitmap.createBitmap(2, 1, Bitmap.Config.ARGB_8888);
        pixels.setPixel(0, 0, Color.rgb(110, 120, 130));
        pixels.setPixel(1, 0, Color.rgb(10, 20, 30));
        // Layout [1,1,2,3] interleaves the channels per pixel: 100,50,20,0,0,0. Layout [1,3,1,2]
        // groups them per channel: 100,0,50,0,20,0.
        float[][] expected = {{100, 50, 20, 0, 0, 0}, {100, 0, 50, 0, 20, 0}};
        List<List<Integer>> shapes = Arrays.asList(Arrays.asList(1, 1, 2, 3), Arrays.asList(1, 3, 1, 2));
        for (int s = 0; s < 2; s++) {
            model.setInputShape(shapes.get(s));
            ByteBuffer buffer = model.convertBitmapToByteBuffer(pixels, model.getMean(), model.getStd());
            // Absolute reads at 4 bytes per float, so the buffer's position doesn't matter.
            for (int k = 0; k < 6; k++) assertEquals(expected[s][k], buffer.getFloat(4 * k), 0);
        }
    }

    /** An app whose assets lack the models. */
    public static class NoModels extends androidx.fragment.app.FragmentActivity {
        @Override
        public AssetManager getAssets() {
            // An asset manager with no files, so every model open fails.
            return new AssetManager();
        }
    }

    @Test
    public void aMissingModelAssetReachesTheViewAsRuntimeException() {
        Activity noModels = Robolectric.buildActivity(NoModels.class).setup().get();
        // The constructor's model load throws; the view wraps the FileNotFoundException as the
        // cause of a RuntimeException.
        RuntimeException e = assertThrows(RuntimeException.class, () -> new CardValidateView(noModels));
        assertTrue(e.getCause() instanceof FileNotFoundException);
    }
}
