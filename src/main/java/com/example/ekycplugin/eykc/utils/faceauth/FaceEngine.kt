package com.example.ekycplugin.eykc.utils.faceauth

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.PorterDuff
import android.graphics.PorterDuffXfermode
import android.graphics.RadialGradient
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.os.SystemClock
import android.util.Log
import android.util.Size
import android.view.View
import com.example.ekycplugin.eykc.core.FaceDetectionMLKit
import com.example.ekycplugin.eykc.utils.ColorEffectView
import com.example.ekycplugin.eykc.utils.ICameraControl
import com.example.ekycplugin.eykc.utils.ImageUtils
import com.example.ekycplugin.eykc.utils.LivenessMaskView
import com.example.ekycplugin.eykc.utils.faceauth.FaceEngineHelper.FaceCallback
import com.example.ekycplugin.eykc.utils.faceauth.FaceEngineHelper.ResultBundleExtraction
import com.example.ekycplugin.eykc.utils.faceauth.FaceEngineHelper.ResultBundleLiveness
import com.example.ekycplugin.eykc.utils.faceauth.FaceLiveness.FaceLivenessResult
import com.google.mlkit.vision.face.Face
import com.google.mlkit.vision.face.FaceLandmark
import java.io.File
import java.io.FileOutputStream

/**
 * Holds the models and capture state for one session in plain fields; only forceStop is volatile.
 */
class FaceEngine(
    private val context: Context,
    private val faceCallback: FaceCallback,
    private val detThresh: Float = 0.5f,
) {

    private val TAG = "FaceEngine"
    /**
     * The default is 2; init replaces it with 2, 3 or 4.
     */
    private var stepToExtract = 2

    private var faceDetector: FaceDetectionMLKit? = null
    private var faceLiveness: FaceLiveness? = null
    private var livenessMean: List<Float> = listOf(0f, 0f, 0f)
    private var livenessStd: List<Float> = listOf(1f, 1f, 1f)
    private lateinit var cameraControl: ICameraControl
    /**
     * Checked first on every frame. Nothing in this class sets it back to false.
     */
    @Volatile
    var forceStop: Boolean = false
    private lateinit var color: ColorEffectView
    private var face: Face? = null
    private var faceCount: Int = 0
    var delayFlashOvalEnlarge: Int = 0
    private var showMaskView: Boolean = false
    private var enableNewCamera=true;
    init {
        // Must load before alignFaceFromJNI can be called; it runs for every instance.
        System.loadLibrary("native-lib")
    }

    private fun setupFaceDetector() {
        faceDetector = FaceDetectionMLKit()
    }

    private fun setupFaceLiveness(ckptPath: String, context: Context) {
        faceLiveness = FaceLiveness(livenessMean, livenessStd)
        faceLiveness?.create(context.assets, ckptPath)
    }

    private external fun alignFaceFromJNI(matAddr: Long, kps: FloatArray): Long
    fun close() {
        faceDetector?.close()
        faceDetector = null
        faceLiveness?.close()
        faceLiveness = null
    }

    fun isClosed(): Boolean {
        // True if either model is released, so a half-initialised engine also counts as closed.
        return faceDetector == null || faceLiveness == null
    }

    fun detect(inputImage: Bitmap): List<Face> {
        // Throws NullPointerException before init or after close, since faceDetector is null then.
        return faceDetector!!.detectFaceSorted(inputImage, 0)
    }


    /**
     * Three outcomes. An empty or inverted rect gives a 1x1 bitmap at the clamped corner. A rect
     * reaching outside is clipped: (-10, 20, 100, 120) on 80x80 becomes 80x60 from (0, 20). Any
     * exception returns originalBitmap itself, uncropped.
     */
    fun cropBitmap(originalBitmap: Bitmap, rect: Rect): Bitmap {
        return try {
            // Validate rect dimensions
            val width = rect.width()
            val height = rect.height()

            if (width <= 0 || height <= 0) {
                Log.e(TAG, "Invalid crop dimensions: width=$width, height=$height, rect=$rect, bitmap=${originalBitmap.width}x${originalBitmap.height}")
                // Return a minimal valid bitmap or crop to a safe size
                val safeLeft = rect.left.coerceIn(0, originalBitmap.width - 1)
                val safeTop = rect.top.coerceIn(0, originalBitmap.height - 1)
                val safeWidth = 1.coerceAtMost(originalBitmap.width - safeLeft)
                val safeHeight = 1.coerceAtMost(originalBitmap.height - safeTop)
                return Bitmap.createBitmap(originalBitmap, safeLeft, safeTop, safeWidth, safeHeight)
            }

            // Validate rect is within bitmap bounds
            if (rect.left < 0 || rect.top < 0 || rect.right > originalBitmap.width || rect.bottom > originalBitmap.height) {
                Log.w(TAG, "Rect out of bounds, adjusting: rect=$rect, bitmap=${originalBitmap.width}x${originalBitmap.height}")
                val safeLeft = rect.left.coerceIn(0, originalBitmap.width - 1)
                val safeTop = rect.top.coerceIn(0, originalBitmap.height - 1)
                val safeRight = rect.right.coerceIn(safeLeft + 1, originalBitmap.width)
                val safeBottom = rect.bottom.coerceIn(safeTop + 1, originalBitmap.height)
                return Bitmap.createBitmap(originalBitmap, safeLeft, safeTop, safeRight - safeLeft, safeBottom - safeTop)
            }

            // A null config falls back to ARGB_8888.
            val croppedBitmap = originalBitmap.config?.let { Bitmap.createBitmap(width, height, it) }
                ?: Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)

            val left = rect.left
            val top = rect.top
            val right = left + width
            val bottom = top + height

            val canvas = Canvas(croppedBitmap)
            val srcRect = Rect(left, top, right, bottom)
            val dstRect = RectF(0f, 0f, width.toFloat(), height.toFloat())

            val paint = Paint(Paint.FILTER_BITMAP_FLAG)
            canvas.drawBitmap(originalBitmap, srcRect, dstRect, paint)

            croppedBitmap
        } catch (e: Exception) {
            Log.e(TAG, "Error cropping bitmap: ${e.message}", e)
            originalBitmap // Return original bitmap on error
        }
    }

    /**
     * Assumes a fit-centre display. Example: 480x640 in a 1080x1920 view gives scale 2.25,
     * displayed 1080x1440 and topCrop -240, so a face top of 100 maps to 465.
     */
    private fun mapFaceRectToView(
        faceRect: Rect,
        bitmap: Bitmap,
        view: View
    ): RectF {
        val bmpW = bitmap.width.toFloat()
        val bmpH = bitmap.height.toFloat()
        val viewW = view.width.toFloat()
        val viewH = view.height.toFloat()

        if (bmpW == 0f || bmpH == 0f || viewW == 0f || viewH == 0f) {
            // If view hasn't measured yet, fall back to returning face rectangle in bitmap coords
            return RectF(faceRect)
        }

        // Uniform scale that fits the whole bitmap inside the view
        val scale = minOf(viewW / bmpW, viewH / bmpH)

        // Size of displayed (scaled) bitmap
        val displayedW = bmpW * scale
        val displayedH = bmpH * scale

        // Centering offset of the scaled bitmap (negative of the margin around it)
        val leftCrop = (displayedW - viewW) / 2f
        val topCrop = (displayedH - viewH) / 2f

        // Map the face rect (bitmap px) -> view px
        val scaledLeft = faceRect.left * scale
        val scaledTop = faceRect.top * scale
        val scaledRight = faceRect.right * scale
        val scaledBottom = faceRect.bottom * scale

        val left = scaledLeft - leftCrop
        val top = scaledTop - topCrop
        val right = scaledRight - leftCrop
        val bottom = scaledBottom - topCrop

        return RectF(left, top, right, bottom)
    }

    /**
     * Lightweight candidate frame holder
     */
    data class CandidateFrame(
        val image: Bitmap,
        val sharpness: Double,
        val ts: Double,
    )

    // state buffers
    private val normalFramesBuffer = mutableListOf<CandidateFrame>()
    private val flashFramesBuffer = mutableListOf<CandidateFrame>()
    /**
     * When full, the oldest frames drop and the newest 8 remain.
     */
    private val maxBuffer = 8                // keep ~8 frames (tune if needed)

    // tuning params
    private val sharpnessThreshold: Double = 350.0   // raise threshold to prefer sharper frames (adjust if needed)
    private val minCaptureInterval = 0.05            // seconds: avoid capturing too frequently (50ms)
    private val flashMinDelay = 0.08                 // small delay after flash start before allowing capture (s)
    private var flashStartAt: Double? = null
    private var lastCaptureAt: Double = 0.0
    private var isDoneFlash: Boolean = false // set once the color flash effect has started




    /**
     * Compute variance of Laplacian on a (preferably cropped) bitmap.
     * Simplified implementation on grayscale using 3x3 Laplacian kernel.
     */

    private fun calculateSharpness(bitmap: Bitmap): Double {
        val width = bitmap.width
        val height = bitmap.height
        // convert to grayscale (0..255)
        val gray = Array(height) { DoubleArray(width) }
        val pixels = IntArray(width * height)
        bitmap.getPixels(pixels, 0, width, 0, 0, width, height)

        for (y in 0 until height) {
            for (x in 0 until width) {
                val c = pixels[y * width + x]
                val r = (c shr 16) and 0xFF
                val g = (c shr 8) and 0xFF
                val b = c and 0xFF
                // grayscale value
                gray[y][x] = (0.299 * r + 0.587 * g + 0.114 * b)
            }
        }

        // 3x3 Laplacian kernel
        val kernel = arrayOf(
            intArrayOf(0, 1, 0),
            intArrayOf(1, -4, 1),
            intArrayOf(0, 1, 0)
        )

        val values = mutableListOf<Double>()
        for (y in 1 until height - 1) {
            for (x in 1 until width - 1) {
                var sum = 0.0
                for (ky in -1..1) for (kx in -1..1) {
                    sum += gray[y + ky][x + kx] * kernel[ky + 1][kx + 1]
                }
                values.add(sum)
            }
        }
        if (values.isEmpty()) return 0.0
        val mean = values.average()
        var varSum = 0.0
        for (v in values) varSum += (v - mean) * (v - mean)
        return varSum / values.size
    }

// -------------------- Simple frame pre-check helpers --------------------


    private fun checkFaceIsInMiddle(face: Face, inputImage: Bitmap, roiRatio: Float): Boolean {
        val center = face.boundingBox.centerX().toFloat() to face.boundingBox.centerY().toFloat()

        val roiWidth = (inputImage.width * roiRatio)
        val roiHeight = (inputImage.height * roiRatio)

        val roiLeft = ((inputImage.width / 2) - (roiWidth / 2f))
        val roiRight = ((inputImage.width / 2) + (roiWidth / 2f))

        val roiTop = ((inputImage.height / 2) - (roiHeight/3 ))
        val roiBottom = ((inputImage.height / 2) + (roiHeight / 2f))

        return center.first in roiLeft..roiRight &&
                center.second in roiTop..roiBottom
    }


    /**
     * A missing model and an exception both yield NO_FACE, the same as a frame without a face.
     */
    private fun checkFaceliveness(
        inputImage: Bitmap,
        face: Face,
    ): FaceLivenessResult {

        var faceLivenessResult: FaceLivenessResult
        try {
            val liveBitmap = cropFacePadding(inputImage, face, 0.3)

            faceLivenessResult = faceLiveness?.checkLiveness(liveBitmap)
                ?: FaceLivenessResult.NO_FACE  // fallback
        } catch (e: Exception) {
            Log.e(TAG, "Error in checkFaceliveness: ${e.message}", e)
            faceLivenessResult = FaceLivenessResult.NO_FACE
        }
        return faceLivenessResult
    }


    private fun checkGoodFaceByArea(
        face: Face,
        inputImage: Bitmap,
        threshold: Float
    ): Boolean {
        // Strict comparison. A 200x250 box in 480x640 covers 50000/307200 ≈ 0.163.
        val faceArea = face.boundingBox.width() * face.boundingBox.height()
        val photoArea = inputImage.width * inputImage.height
        val percent = faceArea.toFloat() / photoArea

        return percent > threshold
    }

    private fun checkStraightFace(face: Face): Boolean {
        // Yaw and pitch must be strictly inside ±15 degrees; roll is not checked.
        val ycheck = face.headEulerAngleY < 15 && face.headEulerAngleY > -15
        val xcheck = face.headEulerAngleX < 15 && face.headEulerAngleX > -15

        return ycheck && xcheck
    }


    /**
     * Each call site uses a fixed name, so a new capture overwrites the previous file of that
     * name. Errors are only printed, and the path is returned either way.
     */
    private fun convertBitmapToCachePath(
        context: Context,
        bitmap: Bitmap,
        fileName: String = "temp_image.png",
    ): String {
        val file = File(context.cacheDir, fileName)
        try {
            FileOutputStream(file).use { out ->
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                out.flush()
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        return file.absolutePath
    }

    /**
     * paddingRate is added on every side: 0.3 on a 100x120 box adds 30 and 36 px, up to 160x192
     * before clipping. A failure returns inputImage uncropped.
     */
    private fun cropFacePadding(
        inputImage: Bitmap,
        face: Face,
        paddingRate: Double = 0.3,
    ): Bitmap {
        var croppedBitmap: Bitmap
        try {
            // padding
            val faceBox = face.boundingBox
            val paddedBox = padAndClipBox(
                faceBox,
                inputImage.width,
                inputImage.height,
                paddingRate,
                paddingRate
            )
            croppedBitmap = cropBitmap(inputImage, paddedBox)
        } catch (e: Exception) {
            Log.e(TAG, "Error in cropFacePadding: ${e.message}", e)
            croppedBitmap = inputImage // Fallback to original image
        }
        return croppedBitmap
    }

    /**
     * Padding truncates toward zero. The result is clipped to the image and is at least 1x1.
     * Example: box (10,10,110,110) with 30% on 120x120 pads to (-20,-20,140,140) and is clipped to
     * (0,0,120,120).
     */
    private fun padAndClipBox(
        box: Rect,
        imageWidth: Int,
        imageHeight: Int,
        widthPaddingPercent: Double,
        heightPaddingPercent: Double,
    ): Rect {

        val boxWidth = box.width()
        val boxHeight = box.height()
        val widthPadding = (boxWidth * widthPaddingPercent).toInt()
        val heightPadding = (boxHeight * heightPaddingPercent).toInt()

        val left = box.left - widthPadding
        val top = box.top - heightPadding
        val right = box.right + widthPadding
        val bottom = box.bottom + heightPadding

        val safeLeft = left.coerceIn(0, imageWidth - 1)
        val safeTop = top.coerceIn(0, imageHeight - 1)
        val safeRight = right.coerceIn(0, imageWidth)
        val safeBottom = bottom.coerceIn(0, imageHeight)

        // Ensure proper ordering: left < right and top < bottom
        val finalLeft = safeLeft.coerceAtMost(imageWidth - 1)
        val finalTop = safeTop.coerceAtMost(imageHeight - 1)
        val finalRight = safeRight.coerceAtLeast(finalLeft + 1)
        val finalBottom = safeBottom.coerceAtLeast(finalTop + 1)

        return Rect(
            finalLeft,
            finalTop,
            finalRight,
            finalBottom
        )
    }

    /**
     * Returns -1 for too small, 1 for too large, and 0 otherwise. An empty oval or an exception
     * also returns 0, which lets the frame pass.
     */
    private fun getFacePositionRelativeToOval(
        faceRect: RectF,
        oval: RectF,
        tolerancePercent: Float = 0.05f,
        smallThreshold: Float = 0.7f,
        largeThreshold: Float = 1.15f,
    ): Int {
        try {
            // Validate input dimensions
            val faceWidth = faceRect.width()
            val faceHeight = faceRect.height()
            val ovalWidth = oval.width()
            val ovalHeight = oval.height()

            // Check for invalid oval dimensions
            if (ovalWidth <= 0 || ovalHeight <= 0) {
                Log.w(
                    TAG,
                    "Invalid oval dimensions: width=$ovalWidth, height=$ovalHeight"
                )
                return 0 // Return "vừa" as fallback
            }

            // Tính tỉ lệ trung bình giữa chiều rộng và chiều cao
            val widthRatio = faceWidth / ovalWidth
            val heightRatio = faceHeight / ovalHeight
            val avgRatio = (widthRatio + heightRatio) / 2f

            return when {
                avgRatio < smallThreshold -> -1 // Mặt quá  nhỏ
                avgRatio > largeThreshold -> 1  // Mặt quá lớn
                else -> 0                       // Mặt vừa
            }
        } catch (e: Exception) {
            Log.e(TAG, "Error in getFacePositionRelativeToOval: ${e.message}", e)
            return 0 // Return "vừa" as safe fallback
        }
    }

    /**
     * Only three points are tested (centre, top middle, bottom middle) against the oval shrunk by
     * tolerancePercent, so the face's sides may extend past it. Example: a 400x500 oval centred at
     * (200,250) with 0.02 gives semi-axes 196 and 245. A face top at y = 10 gives (240/245)² ≈
     * 0.96, which is inside.
     */
    private fun isFaceInsideOval(
        faceRect: RectF,
        oval: RectF,
        tolerancePercent: Float = 0.05f,
    ): Boolean {
        val cx = oval.centerX()
        val cy = oval.centerY()
        val a = oval.width() / 2f
        val b = oval.height() / 2f
        val adjustedA = a * (1 - tolerancePercent)
        val adjustedB = b * (1 - tolerancePercent)

        // Các điểm cần kiểm tra
        val points = listOf(
            Pair(faceRect.centerX(), faceRect.centerY()), // trung tâm
            Pair(faceRect.centerX(), faceRect.top),       // trán
            Pair(faceRect.centerX(), faceRect.bottom)     // cằm
        )

        for (p in points) {
            val x = p.first
            val y = p.second
            val nx = (x - cx) / adjustedA
            val ny = (y - cy) / adjustedB
            val value = nx * nx + ny * ny
            if (value > 1f) {   // nếu bất kỳ điểm nào nằm ngoài oval → false
                return false
            }
        }
        return true
    }
    /**
     * Cache paths of saved captures; its size decides when detectLivestreamFrame stops. This list
     * is what ResultBundleExtraction receives, and resetState replaces it with a new list rather
     * than clearing it.
     */
    var images = mutableListOf<String>()
    private var isLogin = true
    private var isSmallOval = true

    /**
     * Always reports the result and stops the colour effect. Login discards saved images on every
     * rejection; registration discards them only once there are more than two. faceCount and
     * isDoneFlash restart, and the frame buffers drop the rejected frame with those before it.
     * flashStartAt and lastCaptureAt are kept.
     */
    private fun resetState(result: FaceLivenessResult, startTime: Long) {
        // Send current result
        faceCallback.onResults(
            ResultBundleLiveness(
                result,
                SystemClock.uptimeMillis() - startTime
            )
        )
        color.stopColorEffect()
        // Reset state cho lần chụp tiếp theo
        if (isLogin) {
            images = mutableListOf()//clear image array (khong can chuc nang extract)
            isSmallOval = true//chuyen ve FACE IN CHECK
        } else {
            if (images.size > 2) {
                images = mutableListOf()//clear image array (khong can chuc nang extract)
                delayFlashOvalEnlarge = 0
                isSmallOval = true//chuyen ve FACE IN CHECK
            }
        }
        faceCount = 0
        isDoneFlash = false
        normalFramesBuffer.clear()
        flashFramesBuffer.clear()
    }

    // Nhận frame mỗi khi có ảnh từ camera
    fun detectLivestreamFrame(
        bitmap: Bitmap,
        height: Double,
        imageSize: Size,
        markView: LivenessMaskView
    ) {
        try {
            if (forceStop) return
            // With enableNewCamera the flow ends once two images are saved (plain, then tinted);
            // otherwise it ends after one. Once forceStop is set, every later frame returns here.
            if(enableNewCamera) {
                if (images.size >= 2) {
                    forceStop = true
                    cameraControl.close()
                    return
                }
            }else{
                if (images.isNotEmpty()) {
                    forceStop = true
                    cameraControl.close()
                    return
                }
            }

            val startTime = SystemClock.uptimeMillis()
            Log.d("processing", "detect")
            val results = detect(bitmap)
            if (results.isEmpty() ) {
                resetState(FaceLivenessResult.NO_FACE,startTime)
                Log.d("processing", "detect"+startTime)
                return
            }
            if (results.size > 1) {
                resetState(FaceLivenessResult.TWO_FACE,startTime)
                Log.d("processing", "detect"+startTime)
                return
            }
            val face = results.first()
            Log.d("Height", height.toString())


            // --- 1) Current timestamp (seconds) ---
            val now = SystemClock.elapsedRealtime() / 1000.0

            // --- 2) Crop face early for sharpness checks ---
            val croppedForSharpness = cropFacePadding(bitmap, face, 0.5)
            // store this frame into appropriate buffer (flash or normal) - do before resetting etc.
            pushFrame(croppedForSharpness, null, isDoneFlash)

            // --- 3) Periodic capture guard (avoid capturing same frame too frequently) ---
            val canCaptureNow = (now - lastCaptureAt) >= minCaptureInterval

            // --- Oval animations ---
            if (!isLogin) {
                // In registration the oval stays small until the first image is saved, then grows.
                // After two enlarged frames isSmallOval turns false, which shifts the size
                // thresholds up and shrinks the oval tolerance from 0.02 to 0.005. In login the
                // oval always stays small.
                if (images.isEmpty()) {
                    markView.animateOvalShrink()
                } else {
                    markView.animateOvalEnlarge()
                    delayFlashOvalEnlarge++
                    if (delayFlashOvalEnlarge >= 2) isSmallOval = false
                }
            } else {
                markView.animateOvalShrink()
            }

            // --- 4) Face-distance & geometry checks ---

            // Map bitmap coordinates to view coordinates:
            val faceRectOnView =
                mapFaceRectToView(face.boundingBox, bitmap, markView)

            Log.d(TAG, "faceRect (bitmap)=${face.boundingBox} mappedToView=$faceRectOnView oval=${markView.ovalBounds}")

            // Use mapped rect for checks:
            val position = getFacePositionRelativeToOval(
                faceRect = faceRectOnView,
                oval = markView.ovalBounds,
                smallThreshold = if (!isLogin && !isSmallOval) 0.78f else 0.7f,
                largeThreshold = if (!isLogin && !isSmallOval) 1.22f else 1.15f
            )

            // -1 and 1 end the frame, and 0 falls through. Example: a 300x400 face over a 400x500
            // oval gives (0.75 + 0.8) / 2 = 0.775, which passes with 0.7 but is too small with
            // 0.78.
            when (position) {
                -1 -> {
                    Log.d("DistanceCheck", "Mặt quá xa")
                    resetState(FaceLivenessResult.SMALL_FACE,startTime)
                    return
                }
                1 -> {
                    Log.d("DistanceCheck", "Mặt quá gần")
                    resetState(FaceLivenessResult.BIG_FACE,startTime)
                    return
                }
            }

            // --- 5) Fast checks: oval, pose, lighting ---
            if (!isFaceInsideOval(
                    faceRect = faceRectOnView,
                    oval = markView.ovalBounds,
                    tolerancePercent = if (!isLogin && !isSmallOval) 0.005f else 0.02f
                )
            ) {

                resetState(FaceLivenessResult.NO_FACE,startTime)
                return
            }
            if (!checkStraightFace(face)) {
                resetState(FaceLivenessResult.SKEW_FACE,startTime)
                return
            }
            // Brightness is measured on the unpadded face box. Only values from 35 to 170
            // inclusive pass.
            val lighting = ImageUtils.calculateBrightness(cropBitmap(bitmap, face.boundingBox))

            if (lighting > 170) {
                resetState(FaceLivenessResult.GLARE,startTime)
                return
            }
            if (lighting < 35) {
                resetState(FaceLivenessResult.DARK,startTime)
                return
            }

            // --- 6) Face-count thresholds for the flash capture ---
            val flashCaptureReadyMin3 = if (!isSmallOval) {
                // With the large oval, the flash capture needs 3 counted frames plus the delay and
                // interval, or 5 frames with no other condition. With the small oval,
                // stepToExtract is added to both.
                faceCount >= 3
            } else {
                faceCount >= stepToExtract + 3
            }
            val flashCaptureReadymin5 = if (!isSmallOval) {
                faceCount >= 5
            } else {
                faceCount >= stepToExtract + 5
            }

            // --- 7) If we are in "flash done" mode and allow a capture, pick best flash frame and finish ---
            if (isDoneFlash) {
                // After flash started, wait a short delay so camera has adapted
                val afterFlashReady = flashStartAt?.let { (now - it) >= flashMinDelay } ?: false
                // The min5 branch captures even if flashStartAt is unset or the 80 ms delay or 50
                // ms interval hasn't passed.
                if ((afterFlashReady && canCaptureNow && flashCaptureReadyMin3) || flashCaptureReadymin5) {
                    // pick the sharpest flash frame (if any)
                    val best = bestFrameAndClear(flashFramesBuffer, sharpnessThreshold)
                    // Stopping before the file write makes any frame still arriving return at the
                    // top.
                    forceStop = true
                    cameraControl.close()
                    // Falls back to the current crop when no buffered flash frame reaches
                    // sharpnessThreshold. The buffer is emptied either way.
                    val chosen = best ?: croppedForSharpness
                    val saveBitmap = applyRealisticColorTint(
                        chosen,
                        face,
                        color.colorString!!,
                        50,
                        padAndClipBox(face.boundingBox, bitmap.width, bitmap.height, 0.5, 0.5)
                    )

                    lastCaptureAt = now
                    images.add(convertBitmapToCachePath(context, saveBitmap,"faceauthentication.png"))
                    // Send extraction result
                    faceCallback.onResults(
                        ResultBundleExtraction(
                            images,
                            color.colorString ?: "",
                            SystemClock.uptimeMillis() - startTime
                        )
                    )

                    // Finished flow: report done
                    faceCallback.onResults(
                        ResultBundleLiveness(
                            FaceLivenessResult.DONE,
                            SystemClock.uptimeMillis() - startTime
                        )
                    )

                    if (showMaskView) color.stopColorEffect()
                    faceCount = 0
                    isDoneFlash = false
                    return
                }
            }

            // --- 8) Now run Liveness pipeline ---
            val liveResult: FaceLivenessResult = checkFaceliveness(bitmap, face)

            // Report result
            faceCallback.onResults(
                ResultBundleLiveness(
                    liveResult,
                    SystemClock.uptimeMillis() - startTime
                )
            )

            // If not valid: handle reset & short-circuit
            if (liveResult != FaceLivenessResult.VALID) {
                // The result was already reported above, and resetState reports it again.
                resetState(liveResult,startTime)
                return
            }

            // Face is valid (HOLD_FACE)
            faceCallback.onResults(
                ResultBundleLiveness(
                    FaceLivenessResult.HOLD_FACE,
                    SystemClock.uptimeMillis() - startTime
                )
            )

            // Counts only frames that passed every check, including liveness.
            faceCount++
            println("face count: $faceCount")

            // --- 9) Candidate selection & flash trigger logic ---
            if(enableNewCamera) {
                // First capture happens on the stepToExtract-th consecutive valid frame while
                // the oval is small. In login the flash phase starts right after. In registration
                // it waits for the oval to grow over later frames.
                if (faceCount == stepToExtract && canCaptureNow && isSmallOval) {
                    // If not flash mode and candidate chosen, we capture immediately.
                    val best = bestFrameAndClear(normalFramesBuffer, sharpnessThreshold)
                    val chosen = best ?: croppedForSharpness
                    lastCaptureAt = now
                    images.add(
                        convertBitmapToCachePath(
                            context,
                            chosen,
                            "faceauthentication_origninal.png"
                        )
                    )
                    if(isLogin)
                        isSmallOval = false
                }

                // Runs on every valid frame while the oval is large. The callback sets isDoneFlash
                // and stamps flashStartAt, which the afterFlashReady check on later frames relies
                // on.
                if (!isSmallOval) {

                    faceCallback.onResults(
                        ResultBundleLiveness(
                            FaceLivenessResult.HIDE_MARKVIEW,
                            SystemClock.uptimeMillis() - startTime
                        )
                    )
                    color.startColorEffect {
                        // record the flash start in the same time base as `now`
                        val nowMs = SystemClock.elapsedRealtime()
                        flashStartAt = nowMs / 1000.0
                        // reset lastCaptureAt so capture-interval uses this event (prevents premature capture)
                        lastCaptureAt = now
                        isDoneFlash = true
                    }
                }
                // Wraps the count so that after each increment it stays between stepToExtract
                // and stepToExtract + 3. With 2, the counts run 3, 4, 5, and a sixth valid frame
                // drops back to 2.
                if (faceCount > stepToExtract + 3) {
                    faceCount = stepToExtract
                }
            }else{
                // Single-image flow: one plain capture, reported with colour code "r", then the
                // camera closes.
                if(faceCount==stepToExtract&&canCaptureNow){
                    val best = bestFrameAndClear(normalFramesBuffer, sharpnessThreshold)
                    val chosen = best ?: croppedForSharpness
                    lastCaptureAt = now
                    images.add(
                        convertBitmapToCachePath(
                            context,
                            chosen,
                            "faceauthentication_origninal.png"
                        )
                    )
                    faceCallback.onResults(
                        ResultBundleExtraction(
                            images,
                            "r",
                            SystemClock.uptimeMillis() - startTime
                        )
                    )
                    forceStop = true
                    cameraControl.close()
                    faceCount = 0

                }
            }

        } catch (e: Exception) {
            // Any exception ends the session. The camera is closed and NO_FACE is sent with 0 ms.
            Log.e(TAG, "Critical error in detectLivestreamFrame: ${e.message}", e)
            try {
                forceStop = true
                cameraControl.close()
                // Send a safe fallback result
                faceCallback.onResults(
                    ResultBundleLiveness(
                        FaceLivenessResult.NO_FACE,
                        0L
                    )
                )
            } catch (cleanupException: Exception) {
                Log.e(TAG, "Error during cleanup: ${cleanupException.message}", cleanupException)
            }
        }
    }

    private fun rotateBitmap(bitmap: Bitmap, rotationDegrees: Int): Bitmap {
        // Returns the same instance when there is no rotation.
        if (rotationDegrees == 0) return bitmap  // Không cần xoay
        val matrix = Matrix().apply { postRotate(rotationDegrees.toFloat()) }
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
    }

    /**
     * Draws on a mutable ARGB_8888 copy, so src is unchanged. The tint centre is the eye/nose
     * centroid when all three landmarks exist, otherwise the box centre. The radius is half the
     * larger box side, and drawing is clipped to the bounding box. src is the frame's cropBox part.
     * Unknown codes give magenta.
     */
    private fun applyRealisticColorTint(
        src: Bitmap,
        face: Face,
        colorCode: String,               // "R", "G", "B", hoặc "Y"
        alpha: Int = 120,                 // độ mạnh màu (0-255)
        cropBox: Rect = Rect()            // where src lies in the frame that face was found on
    ): Bitmap {

        // --- 1. Tạo bitmap kết quả ---
        val bmp = src.copy(Bitmap.Config.ARGB_8888, true)
        val canvas = Canvas(bmp)
        // The face's box and landmarks are in frame pixels.
        canvas.translate(-cropBox.left.toFloat(), -cropBox.top.toFloat())

        // --- 2. Ánh xạ mã màu ---
        val tintColor = when (colorCode.lowercase()) {
            "r" -> Color.RED
            "g" -> Color.GREEN
            "b" -> Color.BLUE
            "y" -> Color.YELLOW
            else -> Color.MAGENTA
        }

        // --- 3. Lấy landmarks (nếu có) ---
        val leftEye  = face.getLandmark(FaceLandmark.LEFT_EYE)?.position
        val rightEye = face.getLandmark(FaceLandmark.RIGHT_EYE)?.position
        val nose     = face.getLandmark(FaceLandmark.NOSE_BASE)?.position
        val box      = face.boundingBox

        // --- 4. Tính trung tâm nhuộm màu ---
        val cx: Float = if (leftEye != null && rightEye != null && nose != null) {
            (leftEye.x + rightEye.x + nose.x) / 3f
        } else box.exactCenterX()

        val cy: Float = if (leftEye != null && rightEye != null && nose != null) {
            (leftEye.y + rightEye.y + nose.y) / 3f
        } else box.exactCenterY()

        // Bán kính loang màu
        val radius = face.boundingBox.width().coerceAtLeast(face.boundingBox.height()) / 2f
        val radialGradient = RadialGradient(
            cx, cy, radius,
            tintColor,   // màu trung tâm
            Color.TRANSPARENT, // ngoài trong suốt
            Shader.TileMode.CLAMP
        )

        // --- 5. Tô màu pha ---
        val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
            // Scales the whole gradient, 0 to 255.
            this.alpha = alpha
            shader = radialGradient
            xfermode = PorterDuffXfermode(PorterDuff.Mode.SCREEN)  // pha màu mềm
        }

        // --- 6. Clip theo khuôn mặt — chỉ tô trong khuôn mặt ---
        val clipPath = Path().apply {
            addRect(RectF(face.boundingBox), Path.Direction.CW)
        }

        canvas.save()
        canvas.clipPath(clipPath)                // chỉ vẽ trong khuôn mặt
        canvas.drawPaint(paint)
        canvas.restore()

        return bmp
    }
    /**
     * The buffer is emptied even when null is returned. The threshold is inclusive.
     */
    private fun bestFrameAndClear(
        buffer: MutableList<CandidateFrame>,
        sharpnessThreshold: Double,
    ): Bitmap? {
        val best = buffer.maxByOrNull { it.sharpness }
        buffer.clear()
        return if (best != null && best.sharpness >= sharpnessThreshold) best.image else null
    }

    /**
     * Sharpness is measured on the roi crop when one is given, but the stored image is always the
     * full img. roi must lie inside img or createBitmap throws. Beyond maxBuffer the oldest
     * entries drop.
     */
    fun pushFrame(img: Bitmap, roi: Rect?, isFlash: Boolean = true) {
        // `roi` optional; if provided compute sharpness on cropped image
        val croppedForSharp = if (roi != null) {
            // crop region from img (assume roi in img coords)
            Bitmap.createBitmap(img, roi.left, roi.top, roi.width(), roi.height())
        } else img

        val sharpness = calculateSharpness(croppedForSharp)
        val candidate = CandidateFrame(image = img, sharpness = sharpness, ts = SystemClock.elapsedRealtime()/1000.0)

        if (isFlash) {
            flashFramesBuffer.add(candidate)
            // keep buffer bounded
            if (flashFramesBuffer.size > maxBuffer) flashFramesBuffer.subList(0, flashFramesBuffer.size - maxBuffer).clear()
        } else {
            normalFramesBuffer.add(candidate)
            if (normalFramesBuffer.size > maxBuffer) normalFramesBuffer.subList(0, normalFramesBuffer.size - maxBuffer).clear()
        }
    }
    /**
     * Must run before detectLivestreamFrame, because cameraControl and color are lateinit.
     */
    fun init(
        livenessModelPath: String,
        cameraControl: ICameraControl,
        color: ColorEffectView,
        isLogin: Boolean,
        showMaskView: Boolean
    ) {
        this.cameraControl = cameraControl
        this.isLogin = isLogin
        this.color = color
        this.showMaskView = showMaskView
        setupFaceDetector()
        setupFaceLiveness(livenessModelPath, context)
        stepToExtract = getOptimalStepToExtract()
        println("IsLogin: $isLogin")
    }

    /**
     * Example: 8 cores with 8 GB gives 4; 8 cores with 5 GB gives 3; 6 cores with 3 GB gives 2.
     * RAM is counted in MiB from totalMem.
     */
    private fun getOptimalStepToExtract(): Int {
        val cores = Runtime.getRuntime().availableProcessors()
        val activityManager = context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val memoryInfo = ActivityManager.MemoryInfo()
        activityManager.getMemoryInfo(memoryInfo)
        val ramMB = memoryInfo.totalMem / (1024 * 1024)

        Log.d("FaceDetect", "CPU cores: $cores, RAM: $ramMB MB")

        return when {
            // --- Cao cấp: 8 nhân, RAM 6GB trở lên ---
            cores >= 8 && ramMB >= 6 * 1024 -> 4


            // --- Tầm trung: 6 nhân, RAM 4GB trở lên ---
            cores >= 6 && ramMB >= 4096 -> 3


            // --- Máy cũ, yếu ---
            else -> 2
        }
    }
}
