/*
 * Draws a face-guide oval over a camera preview and places an instruction label just above it. The
 * oval's size comes from the view size, the login flag, a tablet factor and an animated scale.
 * updateOval turns these into areaViewFrame and an even-odd overlay path with an oval hole, while
 * onLayout recomputes the same frame to position the label. Size changes, setLogin and the enlarge
 * and shrink animations rebuild the path through updateOval on the UI thread, and onDraw paints
 * the path and ring with the two paints.
 */
package com.example.ekycplugin.eykc.utils

import android.animation.ValueAnimator
import android.content.Context
import android.content.res.Configuration
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.graphics.RectF
import android.graphics.Typeface
import android.graphics.drawable.GradientDrawable
import android.util.AttributeSet
import android.util.TypedValue
import android.view.Gravity
import android.view.animation.DecelerateInterpolator
import android.widget.FrameLayout
import android.widget.TextView

class LivenessMaskView @JvmOverloads constructor(
        context: Context,
        private var _isLogin: Boolean = true,
        attrs: AttributeSet? = null
) : FrameLayout(context, attrs) {

        var initMarkView = false

        private var hideOverlay = true
        private val overlayPaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.FILL
                color = Color.TRANSPARENT
        }
        private val strokePaint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                color = Color.TRANSPARENT
                // Ring width of 6dp converted to pixels, for example 18px at density 3.
                strokeWidth = 6f * resources.displayMetrics.density
        }
        private val overlayPath = Path()
        private val areaViewFrame = RectF()
        private val instructionLabel = TextView(context).apply {
                setTextColor(Color.BLACK)
                gravity = Gravity.CENTER
                textAlignment = TEXT_ALIGNMENT_CENTER
                setTypeface(typeface, Typeface.BOLD)
                isSingleLine = false
                // Capped at 90% of the display's width, not this view's width.
                maxWidth = (resources.displayMetrics.widthPixels * 0.9).toInt()
                val paddingDp = 12
                val verticalPaddingDp = 15
                val horizontalPadding = (paddingDp * resources.displayMetrics.density).toInt()
                val verticalPadding = (verticalPaddingDp * resources.displayMetrics.density).toInt()
                setPadding(horizontalPadding, verticalPadding, horizontalPadding, verticalPadding)
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f)
                // Given in pixels, not dp, so the rounding looks smaller on denser screens.
                val cornerRadiusPx = 20f
                background = GradientDrawable().apply {
                        shape = GradientDrawable.RECTANGLE
                        setColor(Color.TRANSPARENT)
                        cornerRadius = cornerRadiusPx
                }
        }
        var overlayColor: Int = Color.TRANSPARENT
                set(value) {
                        field = value
                        // post defers the paint and background changes and the redraw to the
                        // view's UI thread queue, so the setter can be called from another thread.
                        post {
                                // Always use transparency for overlay and ring
                                overlayPaint.color = Color.TRANSPARENT
                                strokePaint.color = Color.TRANSPARENT
                                instructionLabel.background = GradientDrawable().apply {
                                        shape = GradientDrawable.RECTANGLE
                                        setColor(Color.TRANSPARENT)
                                        cornerRadius = 20f
                                }
                                invalidate()
                        }
                }
        /**
         * Multiplier on the computed oval size: 1.0 at rest and 1.12 when enlarged; the animator
         * writes it on each frame.
         */
        private var ovalScale: Float = 1f
        /**
         * Kept so that a new animation can cancel the one still running.
         */
        private var ovalAnimator: ValueAnimator? = null

        init {
                hideOverlay = true
                // ViewGroups skip onDraw by default, so without this the overlay and ring would
                // not be drawn.
                setWillNotDraw(false)
                addView(instructionLabel)
                ovalScale = 1f
        }

        fun animateOvalEnlarge() {
                animateOvalToScale(1.12f)
        }

        fun animateOvalShrink() {
                animateOvalToScale(1.0f)
        }

        private fun animateOvalToScale(targetScale: Float) {
                post {
                        // Cancelling first stops the old animator from writing ovalScale, and the
                        // new one starts from the current value, even mid-animation, so a shrink
                        // during an enlarge reverses smoothly.
                        ovalAnimator?.cancel()
                        ovalAnimator = ValueAnimator.ofFloat(ovalScale, targetScale).apply {
                                duration = 400
                                interpolator = DecelerateInterpolator()
                                addUpdateListener {
                                        // Each frame rebuilds the path and redraws but requests no
                                        // layout, so the label keeps the position from the last
                                        // layout pass.
                                        ovalScale = it.animatedValue as Float
                                        updateOval()
                                }
                                start()
                        }
                }
        }

        private fun getTabletScaleFactor(): Float {
                // The large or xlarge screen-size buckets, or a smallest width of 600dp or more,
                // count as a tablet; the 0.52 factor then roughly halves the oval.
                val isTablet = (resources.configuration.screenLayout and Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_LARGE ||
                                resources.configuration.smallestScreenWidthDp >= 600
                return if (isTablet) 0.52f else 1.0f
        }

        private fun updateOval() {
                val w = width
                val h = height
                // Before the first layout the size is zero; the frame stays empty, so onDraw skips
                // drawing.
                if (w == 0 || h == 0) return
                val fw = w.toFloat()
                val fh = h.toFloat()
                val baseWidth = if (isLogin()) fw * 0.85f else fw * 0.73f
                val baseHeight = baseWidth * 1.4f
                val scaleFactor = getTabletScaleFactor()
                val scaledWidth = baseWidth * scaleFactor * ovalScale
                val scaledHeight = baseHeight * scaleFactor * ovalScale
                val ovalLeft = (fw - scaledWidth) / 2f
                // Centers the oval, then lifts it by 5% of the height. Example: a 1000x2000 phone
                // with login and scale 1 gives 850x1190, left 75, top (2000-1190)/2-100 = 305; at
                // 1.12 it is 952x1332.8, left 24, top 233.6.
                val ovalTop = (fh - scaledHeight) / 2f - fh * 0.05f
                areaViewFrame.set(ovalLeft, ovalTop, ovalLeft + scaledWidth, ovalTop + scaledHeight)
                // Update overlay path
                overlayPath.reset()
                // Even-odd fill leaves unfilled the area covered by both the rect and the oval,
                // which makes the hole; the fill rule creates it, not the opposite directions.
                overlayPath.fillType = Path.FillType.EVEN_ODD
                overlayPath.addRect(0f, 0f, fw, fh, Path.Direction.CW)
                overlayPath.addOval(areaViewFrame, Path.Direction.CCW)
                invalidate()
        }

        // Makes the ring transparent regardless of the argument
        public fun debugShowPreviewBounds(show: Boolean) {
                strokePaint.color = Color.TRANSPARENT
                invalidate()
        }

        /**
         * Returns the live areaViewFrame, not a copy: callers see later updates, and any change
         * they make alters what is drawn.
         */
        val ovalBounds: RectF get() = areaViewFrame

        fun isLogin(): Boolean = _isLogin

        // View's setter for login state
        fun setLogin(value: Boolean) {
                // Posting runs updateOval after any pending layout; the label only moves on the
                // next layout pass.
                _isLogin = value
                // Rebuilds the oval and its hole with the 0.85 or 0.73 width factor.
                post { updateOval() }
        }

        override fun onDraw(canvas: Canvas) {
                super.onDraw(canvas)
                // Draw the overlay with an oval hole (for camera preview) and the oval ring
                if (areaViewFrame.width() > 0 && areaViewFrame.height() > 0) {
                        canvas.drawPath(overlayPath, overlayPaint)
                        canvas.drawOval(areaViewFrame, strokePaint)
                }
        }

        override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
                super.onLayout(changed, l, t, r, b)
                val w = width
                val h = height
                if (w == 0 || h == 0) return
                val fw = w.toFloat()
                val fh = h.toFloat()
                val baseWidth = if (isLogin()) fw * 0.85f else fw * 0.73f
                val baseHeight = baseWidth * 1.4f
                val scaleFactor = getTabletScaleFactor()
                val scaledWidth = baseWidth * scaleFactor * ovalScale
                val scaledHeight = baseHeight * scaleFactor * ovalScale
                val ovalLeft = (fw - scaledWidth) / 2f
                val ovalTop = (fh - scaledHeight) / 2f - fh * 0.05f
                // Repeats updateOval's frame math so the label can be placed in this pass, but
                // leaves overlayPath untouched; the path is rebuilt by the posted updateOval from
                // onSizeChanged, setLogin or the animator.
                areaViewFrame.set(ovalLeft, ovalTop, ovalLeft + scaledWidth, ovalTop + scaledHeight)

                // Measure instructionLabel and place it centered, just above the oval's top edge
                measureChildWithMargins(
                        instructionLabel,
                        MeasureSpec.makeMeasureSpec(width, MeasureSpec.AT_MOST),
                        0,
                        MeasureSpec.makeMeasureSpec(height, MeasureSpec.AT_MOST),
                        0
                )
                // Measured with AT_MOST the view's size, so the label wraps to the smaller of the
                // view width and its 90% display cap.
                val labelWidth = instructionLabel.measuredWidth
                val labelHeight = instructionLabel.measuredHeight
                val labelLeft = ((width - labelWidth) / 2f).toInt()
                val bottomMarginDp = 10
                // At density 3 the margin is 30px; with an oval top of 305 and a 150px label,
                // labelTop = 305-30-150 = 125. Nothing clamps it, so a tall label over a high oval
                // can start above the view.
                val bottomMarginPx = bottomMarginDp * resources.displayMetrics.density
                // The label's bottom edge sits 10dp above the oval top.
                val labelTop = (areaViewFrame.top - bottomMarginPx - labelHeight).toInt()
                instructionLabel.layout(
                        labelLeft,
                        labelTop,
                        labelLeft + labelWidth,
                        labelTop + labelHeight
                )
        }

        override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
                super.onSizeChanged(w, h, oldw, oldh)
                // onSizeChanged runs during layout; posting lets updateOval read the final width
                // and height and rebuild the path afterwards.
                post { updateOval() }
        }

        fun setInstructionText(text: String?) {
                instructionLabel.text = text
                // Null or empty text hides the label; requestLayout makes onLayout measure it
                // again and place it above the oval.
                instructionLabel.visibility = if (text.isNullOrEmpty()) GONE else VISIBLE
                instructionLabel.requestLayout()
        }

}
