/*
 * Draws MaskView and LivenessMaskView on a 1080 × 1920 canvas and checks the hole and oval
 * geometry, the mask colour around them, and the instruction label. draw measures and lays the
 * view out exactly, idles the main looper so posted work runs, and only then paints into a bitmap.
 */
package com.example.ekycplugin.eykc.utils;

import static android.os.Looper.getMainLooper;
import static android.view.View.MeasureSpec.EXACTLY;
import static android.view.View.MeasureSpec.makeMeasureSpec;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.RectF;
import android.view.View;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MaskViewTest {

    private final Context context = RuntimeEnvironment.getApplication();

    private static Bitmap draw(View view) {
        view.measure(makeMeasureSpec(1080, EXACTLY), makeMeasureSpec(1920, EXACTLY));
        view.layout(0, 0, 1080, 1920);
        shadowOf(getMainLooper()).idle();
        Bitmap bitmap = Bitmap.createBitmap(1080, 1920, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    @Test
    public void maskViewHoleAtFrame() {
        MaskView view = new MaskView(context);
        Bitmap bitmap = draw(view);
        // The frame is 0.85 of the width (918 px, inset 81) and two thirds as tall (612), centred
        // vertically at (1920 − 612) / 2 = 654. The extended rect adds 18 px on each side and 12
        // px above and below.
        assertEquals(new Rect(81, 654, 999, 1266), view.getFrameRect());
        assertEquals(new Rect(63, 642, 1017, 1278), view.getFrameRectExtend());
        assertEquals(Color.WHITE, bitmap.getPixel(540, 640));
        // (70, 960) lies inside the extended rect yet still shows the mask colour, so the hole
        // follows getFrameRect.
        assertEquals(Color.WHITE, bitmap.getPixel(70, 960));
        assertEquals(0, bitmap.getPixel(540, 660));
        assertEquals(0, bitmap.getPixel(90, 960));
        assertEquals(0, bitmap.getPixel(540, 1260));
        // The constructor with the mask's settings paints the same mask colour.
        MaskView set = new MaskView(context, MaskView.MASK_TYPE_ID_CARD_FRONT, Color.WHITE, MaskView.MASK_TYPE_CMT_BEFORE, 40, 0);
        assertEquals(Color.WHITE, draw(set).getPixel(5, 5));
    }

    @Test
    public void livenessMaskOvalForLoginAndRegistration() {
        LivenessMaskView login = new LivenessMaskView(context, true);
        draw(login);
        RectF oval = login.getOvalBounds();
        // Both ovals are centred across the width, since 81 + 918 + 81 and 145.8 + 788.4 + 145.8
        // both make 1080. The login oval is 0.85 of the width and 1.4 times as tall as it is wide.
        assertEquals(81f, oval.left, 0.01f);
        assertEquals(221.4f, oval.top, 0.01f);
        assertEquals(918f, oval.width(), 0.01f);
        assertEquals(1285.2f, oval.height(), 0.01f);
        LivenessMaskView registration = new LivenessMaskView(context, false);
        draw(registration);
        oval = registration.getOvalBounds();
        assertEquals(145.8f, oval.left, 0.01f);
        assertEquals(312.12f, oval.top, 0.01f);
        assertEquals(788.4f, oval.width(), 0.01f);
    }

    @Test
    public void livenessMaskLabelHiddenForEmptyText() {
        LivenessMaskView view = new LivenessMaskView(context, true);
        View label = view.getChildAt(0);
        view.setInstructionText("Nhìn thẳng");
        draw(view);
        assertEquals(View.VISIBLE, label.getVisibility());
        // The label ends 10 px above the oval's top, 221.4.
        assertEquals(211, label.getBottom());
        view.setInstructionText("");
        assertEquals(View.GONE, label.getVisibility());
        view.setInstructionText(null);
        assertEquals(View.GONE, label.getVisibility());
    }
}
