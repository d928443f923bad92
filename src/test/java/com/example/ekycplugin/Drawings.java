/*
 * Paints synthetic frames in pixels. frame gives a blank bitmap, face draws onto a bitmap and
 * returns the same one so calls can nest, and darkFace makes its own. face's eye offsets set the
 * angles that the detector's rule reports.
 */
package com.example.ekycplugin;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

/** Frames drawn for the ML Kit face detection stand-in's rule (stubs/compile/.../face/FaceDetector.java). */
public final class Drawings {
    /**
     * A warm skin tone, unlike the grey background.
     */
    private static final int SKIN = Color.rgb(224, 172, 140);

    /** A grey frame: neither skin nor dark. */
    public static Bitmap frame(int w, int h) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        b.eraseColor(Color.GRAY);
        return b;
    }

    /**
     * A skin ellipse centred at (cx, cy) with radii (rx, ry) and two dark eyes, shifted from their
     * straight place by dx, dy of the box's width and height: yaw = 90 dx, pitch = -90 dy.
     */
    public static Bitmap face(Bitmap b, float cx, float cy, float rx, float ry, float dx, float dy) {
        Canvas c = new Canvas(b);
        Paint p = new Paint();
        p.setColor(SKIN);
        c.drawOval(cx - rx, cy - ry, cx + rx, cy + ry, p);
        p.setColor(Color.BLACK);
        // For cx 200, rx 60 and dx 0.1, ex is 212, giving a yaw of 9; the eyes sit at 188 and 236.
        // With dy 0, ey is 0.2 ry above the centre.
        float ex = cx + 2 * rx * dx, ey = cy - 0.2f * ry + 2 * ry * dy;
        c.drawCircle(ex - 0.4f * rx, ey, 0.12f * rx, p);
        c.drawCircle(ex + 0.4f * rx, ey, 0.12f * rx, p);
        return b;
    }

    /**
     * A face in low light on a black frame: only a dim rim of skin shows around a dark face, so the
     * rule finds the same box (straight) while its mean brightness stays below 35.
     */
    public static Bitmap darkFace(int w, int h, float cx, float cy, float rx, float ry) {
        Bitmap b = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(b);
        c.drawColor(Color.BLACK);
        Paint p = new Paint();
        p.setColor(Color.rgb(120, 60, 40));
        c.drawOval(cx - rx, cy - ry, cx + rx, cy + ry, p);
        p.setColor(Color.BLACK);
        // The black inner ellipse at 0.75 of the radii leaves a ring a quarter of the radius
        // thick.
        c.drawOval(cx - 0.75f * rx, cy - 0.75f * ry, cx + 0.75f * rx, cy + 0.75f * ry, p);
        return b;
    }
}
