/*
 * Covers ImageUtils' static helpers one by one: downscaling and JPEG encoding, brightness, mapping
 * rects between preview and analysis sizes, cropping, rotation, conversion of camera frames, and
 * saving to the gallery. The frame conversion runs a real CameraX binding under Robolectric, with
 * frames fed through FrameSource.
 */
package com.example.ekycplugin.eykc.utils;

import static com.example.ekycplugin.eykc.utils.ImageUtils.*;
import static org.junit.Assert.*;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Rect;
import android.util.Size;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.ImageAnalysis;
import androidx.camera.core.ImageProxy;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.fragment.app.FragmentActivity;

import com.example.ekycplugin.camera.FrameSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilsTest {

    private static Bitmap decode(byte[] b) {
        return BitmapFactory.decodeByteArray(b, 0, b.length);
    }

    private static Bitmap pair(int a, int b) {
        return Bitmap.createBitmap(new int[]{a, b}, 2, 1, Bitmap.Config.ARGB_8888);
    }

    @Test
    public void bitmapToBytesScalesLongerSideTo600() {
        // The longer side becomes 600 and the ratio is kept (1200 × 800 to 600 × 400); a 300 × 200
        // bitmap stays 300 wide, so smaller images are not enlarged.
        Bitmap wide = decode(bitmapToBytes(Bitmap.createBitmap(1200, 800, Bitmap.Config.ARGB_8888)));
        assertEquals(600, wide.getWidth());
        assertEquals(400, wide.getHeight());
        Bitmap tall = decode(bitmapToBytes(Bitmap.createBitmap(800, 1200, Bitmap.Config.ARGB_8888)));
        assertEquals(400, tall.getWidth());
        assertEquals(600, tall.getHeight());
        assertEquals(300, decode(bitmapToBytes(Bitmap.createBitmap(300, 200, Bitmap.Config.ARGB_8888))).getWidth());
    }

    @Test
    public void calculateBrightnessAveragesChannels() {
        // This is the mean of all six channel values: (3 × 255 + 0) / 6 = 127.5 comes out as 127,
        // and (30 + 60 + 90 + 90 + 60 + 30) / 6 = 60.
        assertEquals(127, calculateBrightness(pair(Color.WHITE, Color.BLACK)));
        assertEquals(60, calculateBrightness(pair(Color.rgb(30, 60, 90), Color.rgb(90, 60, 30))));
    }

    @Test
    public void convertRectPreviewToRectInMatrixPerRotationAndLens() {
        Size preview = new Size(720, 1280), matrix = new Size(640, 360);
        Rect r = new Rect(10, 20, 30, 60);
        // The sizes differ by a factor of 2 (720 / 360 and 1280 / 640), and the expected rects are
        // the input doubled. With the first flag set, x is also reflected across 720, so left =
        // 720 − 2 × 30 = 660 and right = 720 − 2 × 10 = 700.
        assertEquals(new Rect(660, 40, 700, 120), convertRectPreviewToRectInMatrix(r, preview, matrix, 0, 0, true, false, true));
        assertEquals(new Rect(20, 40, 60, 120), convertRectPreviewToRectInMatrix(r, preview, matrix, 0, 1, false, false, false));
        // For 90, 180 and 270 degrees the axes swap. x comes from the doubled top and bottom (40,
        // 120), reflected to 600..680 in the mirrored case, and y comes from the doubled left and
        // right (20, 60); the lens index changes nothing.
        for (int rotation : new int[]{90, 180, 270}) {
            for (int lens = 0; lens < 2; lens++) {
                assertEquals(new Rect(600, 20, 680, 60), convertRectPreviewToRectInMatrix(r, preview, matrix, rotation, lens, true, false, true));
                assertEquals(new Rect(40, 20, 120, 60), convertRectPreviewToRectInMatrix(r, preview, matrix, rotation, lens, false, true, false));
            }
        }
        assertNull(convertRectPreviewToRectInMatrix(null, preview, matrix, 90, 0, false, false, false));
    }

    @Test
    public void convertRectPreviewToRectInMatrixFaceScalesEachAxis() {
        Size preview = new Size(720, 1280), matrix = new Size(480, 360);
        // x is scaled by 720 / 360 = 2 and y by 1280 / 480 ≈ 2.67, so top 30 becomes 80 and bottom
        // 60 becomes 160.
        assertEquals(new Rect(20, 80, 80, 160), convertRectPreviewToRectInMatrixFace(new Rect(10, 30, 40, 60), preview, matrix));
        assertNull(convertRectPreviewToRectInMatrixFace(null, preview, matrix));
    }

    @Test
    public void cropBitmapAndByteArray() throws Exception {
        Bitmap src = Bitmap.createBitmap(100, 80, Bitmap.Config.ARGB_8888);
        src.eraseColor(Color.BLUE);
        src.setPixel(10, 20, Color.RED);
        Bitmap crop = cropBitmap(src, new Rect(10, 20, 40, 60));
        assertEquals(30, crop.getWidth());
        assertEquals(40, crop.getHeight());
        assertEquals(Color.RED, crop.getPixel(0, 0));
        // A rect that reaches past the 100 px width gives back the source bitmap itself rather
        // than a crop.
        assertSame(src, cropBitmap(src, new Rect(0, 0, 101, 10)));

        ByteArrayOutputStream os = new ByteArrayOutputStream();
        src.compress(Bitmap.CompressFormat.JPEG, 100, os);
        byte[] jpeg = os.toByteArray();
        // A null rect returns the very same array, and a rect larger than the image still decodes
        // to the full 100 px width.
        assertSame(jpeg, cropByteArray(jpeg, null));
        assertEquals(30, decode(cropByteArray(jpeg, new Rect(10, 20, 40, 60))).getWidth());
        assertEquals(100, decode(cropByteArray(jpeg, new Rect(0, 0, 200, 200))).getWidth());
    }

    @Test
    public void rotateMirrorAndFlip() {
        Bitmap rotated = rotateToDegrees(pair(Color.RED, Color.BLUE), 90, false);
        assertEquals(1, rotated.getWidth());
        assertEquals(Color.RED, rotated.getPixel(0, 0));
        assertEquals(Color.BLUE, rotated.getPixel(0, 1));
        // Rotating by 180 swaps the two pixels and the mirror swaps them back, so red stays on the
        // left; flip alone reverses them.
        Bitmap mirrored = rotateToDegrees(pair(Color.RED, Color.BLUE), 180, true);
        assertEquals(Color.RED, mirrored.getPixel(0, 0));
        assertEquals(Color.BLUE, mirrored.getPixel(1, 0));
        Bitmap flipped = flip(pair(Color.RED, Color.BLUE));
        assertEquals(Color.BLUE, flipped.getPixel(0, 0));
        assertEquals(Color.RED, flipped.getPixel(1, 0));
    }

    @Test
    public void imageToJpegByteArrayByFormat() throws Exception {
        FragmentActivity activity = Robolectric.buildActivity(FragmentActivity.class).setup().get();
        ImageAnalysis analysis = new ImageAnalysis.Builder().build();
        List<byte[]> jpegs = new ArrayList<>();
        // Runnable::run runs the analyzer on the thread that delivers the frame, so jpegs already
        // holds the JPEG when get(0) is read right after FrameSource.feed.
        analysis.setAnalyzer(Runnable::run, image -> {
            try {
                jpegs.add(imageToJpegByteArray(image));
            } catch (EncodeFailedException e) {
                throw new AssertionError(e);
            }
        });
        ProcessCameraProvider.getInstance(activity).get().bindToLifecycle(activity, CameraSelector.DEFAULT_BACK_CAMERA, analysis);
        Bitmap upright = Bitmap.createBitmap(40, 64, Bitmap.Config.ARGB_8888);
        upright.eraseColor(Color.rgb(200, 40, 40));
        FrameSource.feed(upright);
        Bitmap frame = decode(jpegs.get(0));
        // The JPEG is 64 × 40, the fed 40 × 64 bitmap with its sides swapped. Its colour is
        // checked within ranges because JPEG is lossy.
        assertEquals(64, frame.getWidth());
        assertEquals(40, frame.getHeight());
        int pixel = frame.getPixel(32, 20);
        assertTrue(Integer.toHexString(pixel), Color.red(pixel) > 150 && Color.blue(pixel) < 90);

        // This dynamic proxy answers getFormat with PRIVATE and returns null for every other call;
        // imageToJpegByteArray gives null for this format.
        ImageProxy image = (ImageProxy) Proxy.newProxyInstance(ImageProxy.class.getClassLoader(),
                new Class<?>[]{ImageProxy.class}, (p, m, a) -> m.getName().equals("getFormat") ? ImageFormat.PRIVATE : null);
        assertNull(imageToJpegByteArray(image));
    }

    @Test
    public void saveImageToGalleryMediaStoreMissingSource() {
        assertNull(saveImageToGalleryMediaStore(RuntimeEnvironment.getApplication(), "/no/such/file.jpg", "x.jpg"));
    }
}
