/*
 * Overlay view for a camera scan screen that paints everything outside a centered rounded frame in
 * opaque white and draws four rounded corner brackets around that frame. onSizeChanged sizes and
 * centers the frame from the view's dimensions and maskType. onDraw then reads that same frame for
 * both the cut-out mask and the brackets. The mask bitmap is built on the first draw and reused
 * afterwards. Callers read the frame through getFrameRect or getFrameRectExtend, and the bracket
 * setters trigger a redraw.
 */
package com.example.ekycplugin.eykc.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import androidx.annotation.IntDef;

public class MaskView extends View {
    public static final int MASK_TYPE_NONE = 0;
    public static final int MASK_TYPE_ID_CARD_FRONT = 1;
    public static final int MASK_TYPE_ID_CARD_BACK = 2;
    public static final int MASK_TYPE_FACE = 3;
    public static final int MASK_TYPE_CMT_BEFORE = 4;
    public static final int MASK_TYPE_CMT_AFTER = 5;
    public static final int MASK_TYPE_PASSPORT = 21;
    /**
     * maskType is read only when the frame is sized in onSizeChanged, where passport makes the
     * frame height 4/5 of its width and every other value makes it 2/3.
     */
    private int maskType = MASK_TYPE_ID_CARD_FRONT;
    private final int mMaskColor = Color.parseColor("#FFFFFF");
    /**
     * Fully transparent by default, so the brackets stay invisible until setBorderColor supplies a
     * visible color.
     */
    private int borderColor = Color.parseColor("#00000000");
    /**
     * Corner arc radius in pixels; it is also added to borderLength to give the reach of each
     * bracket leg.
     */
    private final int borderRadius = 20;
    private final int stokeWidth = 8;
    /**
     * Built on the first draw from the frame at that moment and reused on every later draw without
     * being rebuilt.
     */
    private Bitmap cachedMask;
    private Rect maskView;
    /**
     * Shifts bracket endpoints by this many pixels relative to the frame edges; it is zero unless
     * passed to the last constructor.
     */
    private float paddingValidateAndRect = 0;
    private float borderLength = 120;
    private int orientation = 0;
    private int maskColor = Color.argb(50, 0, 0, 0);
    private final Paint eraser = new Paint(Paint.ANTI_ALIAS_FLAG);
    public Paint pen = new Paint(Paint.ANTI_ALIAS_FLAG);

    private final Rect frame;
    private final Path path;
    private int position;
    protected Paint mFinderMaskPaint;

    @IntDef({
            MaskView.MASK_TYPE_NONE, MaskView.MASK_TYPE_ID_CARD_FRONT, MaskView.MASK_TYPE_ID_CARD_BACK,
            MaskView.MASK_TYPE_FACE, MaskView.MASK_TYPE_CMT_BEFORE, MaskView.MASK_TYPE_CMT_AFTER,
    })
    public @interface MaskType {
    }

    public MaskView(Context context) {
        super(context);
        frame = new Rect();
        this.path = new Path();
        this.position = MASK_TYPE_CMT_BEFORE;
        init();
    }

    public MaskView(Context context, AttributeSet attrs) {
        super(context, attrs);
        frame = new Rect();
        this.path = new Path();
        this.position = MASK_TYPE_CMT_BEFORE;
        init();
    }

    public MaskView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        frame = new Rect();
        this.path = new Path();
        this.position = MASK_TYPE_CMT_BEFORE;
        init();
    }

    /**
     * Only constructor that sets type, color, position, bracket length and padding; the others
     * keep the field defaults.
     */
    public MaskView(Context context, int maskType, int maskColor, int position, int borderLength, int paddingValidate) {
        super(context);
        frame = new Rect();
        path = new Path();
        this.maskType = maskType;
        this.maskColor = maskColor;
        this.position = position;
        this.borderLength = borderLength;
        paddingValidateAndRect = paddingValidate;
        init();
    }

    /**
     * Builds an alpha-only mask: the whole bitmap is filled opaque, then CLEAR punches a
     * transparent rounded rectangle over clearArea, so only the area outside the frame keeps
     * coverage.
     */
    private Bitmap createMask(int width, int height, Rect clearArea) {
        float radius = 20;                       // Canh tròn cho khung scan
        Bitmap img = Bitmap.createBitmap(width, height, Bitmap.Config.ALPHA_8);
        Canvas canvas = new Canvas(img);

        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        paint.setColor(Color.WHITE);
        canvas.drawRect(0, 0, width, height, paint);

        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        canvas.drawRoundRect(new RectF(clearArea), radius, radius, paint);
        return img;
    }

    public int getBorderColor() {
        return borderColor;
    }

    public Rect getFrameRect() {
        // Returns a copy so callers cannot move the internal frame.
        return new Rect(frame);
    }

    /**
     * Grows the frame by 2% of its width on left and right and 2% of its height on top and bottom,
     * truncated to ints; a 918 by 612 frame at (81,654) grows by 18 and 12 pixels to
     * (63,642)-(1017,1278).
     */
    public Rect getFrameRectExtend() {
        Rect clearRect = new Rect(frame);
        int clearW = (int) ((frame.right - frame.left) * 0.02F);
        int clearH = (int) ((frame.bottom - frame.top) * 0.02F);
        clearRect.left -= clearW;
        clearRect.right += clearW;
        clearRect.top -= clearH;
        clearRect.bottom += clearH;
        return clearRect;
    }

    public int getMaskType() {
        return maskType;
    }

    public Rect getMaskView() {
        // Null until setMaskView is called; the stored rectangle itself is returned, not a copy.
        return maskView;
    }

    public void init() {
        setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        pen.setStyle(Paint.Style.STROKE);
        pen.setStrokeWidth(stokeWidth);
        pen.setStrokeCap(Paint.Cap.ROUND);
        eraser.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
        mFinderMaskPaint = new Paint();
        mFinderMaskPaint.setColor(mMaskColor);
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        pen.setColor(borderColor);
        Rect rect = this.frame;
        int left = rect.left;
        int top = rect.top;
        int right = rect.right;
        int bottom = rect.bottom;
        // The mask is drawn first so the brackets are stroked on top of it.
        drawViewFinderMask(canvas, rect);
        // Each bracket leg reaches baseLength from the corner; with the default 120 plus the 20
        // radius, a leg spans 140 pixels along each edge.
        float baseLength = this.borderLength + borderRadius;


        // ve vien khung
        Path path1 = new Path();
        // Top-left bracket: starts on the left edge, arcTo draws a line to the start of a quarter
        // arc from 180° inside the 40-pixel corner box, then the path runs along the top edge;
        // with zero padding and a frame at left 81 top 654 this goes (81,794), arc (81,674) to
        // (101,654), then (221,654).
        path1.moveTo(left - paddingValidateAndRect, top + baseLength - paddingValidateAndRect);
        path1.arcTo(new RectF(left, top, left + 2 * borderRadius, top + 2 * borderRadius), 180, 90);
        path1.lineTo(left + baseLength - paddingValidateAndRect, top - paddingValidateAndRect);

        Path path2 = new Path();
        path2.moveTo(right - baseLength + paddingValidateAndRect, top - paddingValidateAndRect);
        path2.arcTo(new RectF(right - 2 * borderRadius, top, right, top + 2 * borderRadius), -90, 90);
        path2.lineTo(right + paddingValidateAndRect, top + baseLength - paddingValidateAndRect);

        // moveTo starts a separate contour, so the bottom-left bracket shares path1 without being
        // joined to the top-left one.
        path1.moveTo(left + baseLength - paddingValidateAndRect, bottom + paddingValidateAndRect);
        path1.arcTo(new RectF(left, bottom - 2 * borderRadius, left + 2 * borderRadius, bottom), 90, 90);
        path1.lineTo(left - paddingValidateAndRect, bottom + paddingValidateAndRect - baseLength);

        // Bottom-right bracket, built the same way; path2 holds both right-side brackets.
        path2.moveTo(right + paddingValidateAndRect, bottom + paddingValidateAndRect - baseLength);
        path2.arcTo(new RectF(right - 2 * borderRadius, bottom - 2 * borderRadius, right, bottom), 0, 90);
        path2.lineTo(right - baseLength + paddingValidateAndRect, bottom + paddingValidateAndRect);


        canvas.drawPath(path1, pen);
        canvas.drawPath(path2, pen);
    }

    @Override
    public void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        Log.d("h----", String.valueOf(h));
        Log.d("w----", String.valueOf(w));
        // The frame spans 85% of the width when height exceeds width and 75% otherwise, then is
        // centered both ways; for 1080 by 1920 this gives width 918, height 612, left 81 and top
        // 960 - 306 = 654, so the frame is (81,654)-(999,1266).
        int frameWidth = (int) (w * (h > w ? 0.85f : 0.75f));
        int frameHeight = maskType == MASK_TYPE_PASSPORT ? (frameWidth * 4) / 5 : (frameWidth * 2) / 3;
        int frameLeft = (w - frameWidth) / 2;
        int frameTop = (h / 2) - (frameHeight / 2);

        // Writes into the existing frame object in place, because the field is final.
        Rect rect = this.frame;
        rect.left = frameLeft;
        rect.top = frameTop;
        rect.right = frameWidth + frameLeft;
        rect.bottom = frameTop + frameHeight;
    }

    public void setPositionScan(int position) {
        this.position = position;
        invalidate();
    }

    public void setBorderColor(int borderColor) {
        this.borderColor = borderColor;
        invalidate();
    }

    public void setBorderLength(int borderLength) {
        this.borderLength = borderLength;
        invalidate();
    }

    public void setMaskColor(int maskColor) {
        this.maskColor = maskColor;
    }

    /**
     * maskType changes the frame only at the next onSizeChanged, so this redraw keeps the current
     * frame size.
     */
    public void setMaskType(int maskType, int orientation) {
        this.maskType = maskType;
        this.orientation = orientation;
        invalidate();
    }

    public void setMaskView(Rect rect) {
        maskView = rect;
        invalidate();
    }

    public void setOrientation(int orientation) {

    }

    public void drawViewFinderMask(Canvas canvas, Rect rect) {
        // A new full-size ARGB buffer is allocated on every draw; the cached mask is drawn into it
        // and then onto the view's canvas.
        Bitmap aux = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas auxCanvas = new Canvas(aux);
        if (cachedMask == null) {
            cachedMask = createMask(canvas.getWidth(), canvas.getHeight(), rect);
        }
        // Drawing the alpha-only mask with mFinderMaskPaint fills its opaque part with that
        // paint's white and leaves the frame area uncovered.
        auxCanvas.drawBitmap(cachedMask, 0, 0, mFinderMaskPaint);
        canvas.drawBitmap(aux, 0, 0, mFinderMaskPaint);
    }
}
