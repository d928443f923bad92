/*
 * Gates each camera frame through a fixed chain of checks (throttle, sharpness, face detection,
 * head angle, face size, centring, brightness, liveness) and reports each outcome to the callback.
 * Any failed check sends its result and clears the capture state. Consecutive valid frames are
 * counted. At one count it saves a face crop, after that it starts the color overlay, and once the
 * overlay's completion callback has fired it saves a second crop on an exact later count. It then
 * reports both paths and DONE, closes the camera and resets. The class must be initialised before
 * frames arrive.
 */
package com.example.ekycplugin.eykc.utils.faceauth

import android.app.ActivityManager
import android.content.Context
import android.graphics.Bitmap
import android.graphics.Rect
import android.os.SystemClock
import android.util.Log

import com.example.ekycplugin.eykc.core.FaceDetectionMLKit
import com.example.ekycplugin.eykc.utils.ColorEffectView
import com.example.ekycplugin.eykc.utils.ICameraControl
import com.example.ekycplugin.eykc.utils.ImageUtils
import com.example.ekycplugin.eykc.utils.LivenessMaskView
import com.google.mlkit.vision.face.Face

import java.io.File

import kotlin.math.max
import kotlin.math.min

class FaceEngineV2(
    private val context: Context,
    private val callback: FaceEngineHelper.FaceCallback,
    private val detThresh: Float = 0.5f
) {

    private val TAG = "FaceEngineV2"
    private var faceDetector: FaceDetectionMLKit? = null
    private var liveness: FaceLiveness? = null

    private lateinit var cameraControl: ICameraControl
    private lateinit var colorOverlay: ColorEffectView

    private var lastFrameTs = 0L
    /**
     * Frames arriving under 55 ms after the last accepted one are dropped, which caps processing
     * at about 18 frames per second.
     */
    private val minFrameIntervalMs = 55L

    /**
     * Holds the box from the latest valid frame, so the color-step crop uses a box that already
     * passed every check.
     */
    private var lastGoodFaceBox: Rect? = null
    private var faceCount = 0

    // ====== Ngưỡng chất lượng ======
    private val minSharpness = 120.0
    private val glareHigh = 170
    private val darkLow = 25

    /**
     * After grayscale the red channel equals the gray level, so the score is the mean absolute
     * gray difference between sampled pixels a stride apart; anything at or below 18 is treated as
     * blurred.
     */
    private fun isSharpEnough(bitmap: Bitmap): Boolean {
        return try {
            bitmap.toGrayscaleFast().simpleGradientScore() > 18.0
        } catch (_: Throwable) {
            bitmap.toGrayscaleFast().simpleGradientScore() > 18.0
        }
    }

    /**
     * Must run before onFrame, because cameraControl and colorOverlay are lateinit and any reset
     * path touches colorOverlay. Liveness gets zero mean and unit std, and its model is loaded
     * only when a path is given.
     */
    fun init(
        detModelPath: String?,
        livenessModelPath: String?,
        cameraControl: ICameraControl,
        color: ColorEffectView
    ) {
        this.cameraControl = cameraControl
        this.colorOverlay = color
        faceDetector = FaceDetectionMLKit()

        val mean = listOf(0f, 0f, 0f)
        val std = listOf(1f, 1f, 1f)

        this.liveness = FaceLiveness(mean, std)
        if (livenessModelPath != null) {
            this.liveness?.create(context.assets, livenessModelPath)
        }
    }

    private val enableNewCamera = true

    /**
     * Reports closed when either component has been released by close().
     */
    fun isClosed(): Boolean {
        return faceDetector == null || this.liveness == null
    }

    fun close() {
        faceDetector?.close()
        liveness?.close()
        faceDetector = null
        liveness = null
    }

    /**
     * Compares the face box area with the frame area as a fraction, strictly greater than the
     * threshold.
     */
    private fun isAreaOk(
        face: Face,
        img: Bitmap,
        threshold: Float
    ): Boolean = ((face.boundingBox.width() * face.boundingBox.height()).toFloat() / (img.width * img.height) > threshold)

    /**
     * Example: for a 640x480 frame with roiSize 0.15, the centre X must fall within 272..368 and
     * the centre Y within 216..276. The vertical band reaches a third of the ROI height above
     * centre but half of it below.
     */
    private fun isInMiddle(
        face: Face,
        img: Bitmap,
        roiSize: Float
    ): Boolean {
        val centerX = img.width / 2f
        val centerY = img.height / 2f
        val width = img.width * roiSize
        val height = img.height * roiSize
        val roiX = width / 2f
        val roiY = height / 2f

        val faceCenterX = face.boundingBox.centerX().toFloat()
        val faceCenterY = face.boundingBox.centerY().toFloat()
        return (centerX - roiX <= faceCenterX && faceCenterX <= centerX + roiX) &&
                (centerY - (height / 3f) <= faceCenterY && faceCenterY <= centerY + roiY)
    }

    /**
     * Both yaw and pitch must lie within ±20 degrees, inclusive.
     */
    private fun isStraight(face: Face): Boolean {
        val yAngle = face.headEulerAngleY
        val xAngle = face.headEulerAngleX
        return (-20f <= yAngle && yAngle <= 20f) && (-20f <= xAngle && xAngle <= 20f)
    }

    /**
     * Passes through only VALID, NO_FACE, DARK and GLARE; every other liveness result is reported
     * as NO_FACE.
     */
    private fun mapLive(res: FaceLiveness.FaceLivenessResult): FaceLiveness.FaceLivenessResult = when (res) {
        FaceLiveness.FaceLivenessResult.VALID -> FaceLiveness.FaceLivenessResult.VALID
        FaceLiveness.FaceLivenessResult.NO_FACE -> FaceLiveness.FaceLivenessResult.NO_FACE
        FaceLiveness.FaceLivenessResult.DARK -> FaceLiveness.FaceLivenessResult.DARK
        FaceLiveness.FaceLivenessResult.GLARE -> FaceLiveness.FaceLivenessResult.GLARE
        else -> FaceLiveness.FaceLivenessResult.NO_FACE
    }

    /**
     * totalMem is in bytes and is converted to MB. A phone with 8 cores and 8192 MB gets 5 valid
     * frames before capture, 6 cores and 4096 MB gets 4, and anything else gets 3.
     */
    private fun getOptimalStepToExtract(): Int {
        val cores = Runtime.getRuntime().availableProcessors()
        val memInfo = ActivityManager.MemoryInfo()
        (context.getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager).getMemoryInfo(memInfo)
        val ramMb = (memInfo.totalMem / (1024 * 1024)).toInt()
        return when {
            cores >= 8 && ramMb >= 6144 -> 5
            cores >= 6 && ramMb >= 4096 -> 4
            else -> 3
        }
    }

    // ước lượng số bước trích xuất dựa trên cấu hình máy
    private var stepToExtract = getOptimalStepToExtract()

    /**
     * Emits the failure result with elapsed time, then drops saved paths, the frame count and the
     * flash flag, so the next good frame restarts the sequence from zero.
     */
    private fun resetState(
        result: FaceLiveness.FaceLivenessResult,
        start: Long
    ) {
        callback.onResults(
            FaceEngineHelper.ResultBundleLiveness(
                result,
                SystemClock.uptimeMillis() - start
            )
        )
        colorOverlay.stopColorEffect()
        images.clear()
        faceCount = 0
        isDoneFlash = false
        lastGoodFaceBox = null
    }

    /**
     * Clamps the rect to the bitmap and forces at least 1x1, so boxes partly outside the frame
     * still crop instead of throwing.
     */
    private fun Bitmap.safeCrop(rect: Rect): Bitmap {
        val left = max(0, rect.left)
        val top = max(0, rect.top)
        val width = min(this.width - left, rect.width())
        val height = min(this.height - top, rect.height())
        return Bitmap.createBitmap(this, left, top, max(1, width), max(1, height))
    }

    private var isDoneFlash = false

    private val afterFlashOffset = 3

    /**
     * Cache file paths in capture order: the original crop first, then the color crop.
     */
    private var images: MutableList<String> = mutableListOf()
    private var currentColor: String = ""

    private fun saveToCache(bitmap: Bitmap, name: String): String {
        val file = File(context.cacheDir, name)
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
        return file.absolutePath
    }

    private fun resetAll(isResetColorOverlay: Boolean) {
        if (!isResetColorOverlay) colorOverlay.stopColorEffect()

        images.clear()
        faceCount = 0
        isDoneFlash = false
        lastGoodFaceBox = null
    }

    /**
     * Example: a 100x200 box with percent 0.3 grows by 30 px horizontally and 60 px vertically on
     * each side before clamping to the bitmap.
     */
    private fun Bitmap.cropWithPadding(
        box: Rect,
        percent: Double
    ): Bitmap {
        val w = box.width()
        val h = box.height()
        val padX = (w * percent).toInt()
        val padY = (h * percent).toInt()
        val left = max(0, box.left - padX)
        val top = max(0, box.top - padY)
        val right = min(this.width, box.right + padX)
        val bottom = min(this.height, box.bottom + padY)

        return this.safeCrop(Rect(left, top, right, bottom))
    }

    /**
     * Sequence with step 3: frame 3 saves face_original.png, frames from 4 on request the color
     * effect, and frame 6 saves face_color.png if the effect's callback has already set
     * isDoneFlash.
     */
    fun onFrame(
        bitmap: Bitmap,
        previewHeight: Double,
        maskView: LivenessMaskView?
    ) {
        val start = SystemClock.uptimeMillis()
        if (start - lastFrameTs < minFrameIntervalMs) return
        lastFrameTs = start

        // 1) Gate độ nét
        if (!isSharpEnough(bitmap)) return

        // 2) Detect mặt (trên đúng bitmap)
        val faces = try {
            faceDetector?.detectFaceSorted(bitmap, 0) ?: emptyList()
        } catch (t: Throwable) {
            Log.e(TAG, "Face detect error: ${t.message}")
            emptyList()
        }

        if (faces.isEmpty()) {
            resetState(
                result = FaceLiveness.FaceLivenessResult.NO_FACE,
                start = start
            )

            return
        }

        val face = faces[0]

        // 3) Góc mặt
        if (!isStraight(face)) {
            resetState(
                result = FaceLiveness.FaceLivenessResult.SKEW_FACE,
                start = start
            )

            return
        }

        // 4) Kích thước so với frame
        val bigFaceThreshold = (0.00078 * previewHeight).toFloat()
        // Both limits scale with preview height. At 1000 they are 0.45 and 0.78, so the face must
        // cover more than 45% and at most 78% of the frame.
        val smallFaceThreshold = (0.00045 * previewHeight).toFloat()
        if (!isAreaOk(face, bitmap, smallFaceThreshold)) {
            resetState(FaceLiveness.FaceLivenessResult.SMALL_FACE, start)
            return
        }
        if (isAreaOk(face, bitmap, bigFaceThreshold)) {
            resetState(FaceLiveness.FaceLivenessResult.BIG_FACE, start)
            return
        }

        // 5) Ở giữa khung
        if (!isInMiddle(face, bitmap, (previewHeight * 0.00015).toFloat())) {
            resetState(FaceLiveness.FaceLivenessResult.NO_FACE, start)
            return
        }

        // 6) Sáng/tối/chói
        val faceCrop = bitmap.safeCrop(face.boundingBox)
        // Brightness is measured on the tight face crop only, so the background does not affect
        // glare or dark checks.
        val brightness = ImageUtils.calculateBrightness(faceCrop)
        if (brightness > glareHigh) {
            resetState(FaceLiveness.FaceLivenessResult.GLARE, start)
            return
        }

        if (brightness < darkLow) {
            resetState(FaceLiveness.FaceLivenessResult.DARK, start)
            return
        }

        // 7) Liveness
        val livenessResult = try {
            // Liveness sees a wider crop (30% padding) than the brightness check. Any exception,
            // or a missing liveness model object, counts as NO_FACE.
            val livenessCrop = bitmap.cropWithPadding(face.boundingBox, 0.3)
            liveness?.checkLiveness(livenessCrop) ?: FaceLiveness.FaceLivenessResult.NO_FACE
        } catch (_: Throwable) {
            FaceLiveness.FaceLivenessResult.NO_FACE
        }
        val mapped = mapLive(livenessResult)
        // This result is sent for every frame that reaches liveness, whether or not it is valid.
        callback.onResults(FaceEngineHelper.ResultBundleLiveness(mapped, SystemClock.uptimeMillis() - start))

        // 8) Đếm frame đạt
        if (livenessResult != FaceLiveness.FaceLivenessResult.VALID) {
            // A single non-valid frame restarts the count, so capture needs an unbroken run of
            // valid frames.
            faceCount = 0
            colorOverlay.stopColorEffect()
            isDoneFlash = false
            images.clear()
        } else {
            callback.onResults(
                FaceEngineHelper.ResultBundleLiveness(
                    FaceLiveness.FaceLivenessResult.HOLD_FACE,
                    SystemClock.uptimeMillis() - start
                )
            )

            // Counting here means faceCount reaches stepToExtract only after that many consecutive
            // valid frames.
            faceCount++
            lastGoodFaceBox = Rect(face.boundingBox) // lưu vùng tốt gần nhất để crop cho bước màu

            // Thu ảnh mặt gốc
            if (enableNewCamera && faceCount == stepToExtract) {
                // The file name is fixed, so each session overwrites the same cache file.
                images.add(saveToCache(bitmap.cropWithPadding(face.boundingBox, 0.5), "face_original.png"))
            }

            if (enableNewCamera && faceCount > stepToExtract) {
                callback.onResults(
                    FaceEngineHelper.ResultBundleLiveness(
                        FaceLiveness.FaceLivenessResult.HIDE_MARKVIEW,
                        SystemClock.uptimeMillis() - start
                    )
                )

                // This runs on every valid frame past the step; isDoneFlash and the overlay's
                // color string are set only inside the completion callback.
                colorOverlay.startColorEffect {
                    isDoneFlash = true
                    currentColor = colorOverlay.colorString ?: ""
                }
            }

            // The count must equal this value exactly, so the color capture happens only if the
            // flash has finished by that frame.
            if (enableNewCamera && isDoneFlash && faceCount == stepToExtract + afterFlashOffset) {
                // Dùng lastGoodFaceBox để cắt ổn định
                val crop = bitmap.cropWithPadding(lastGoodFaceBox ?: face.boundingBox, 0.5)

                images.add(saveToCache(crop, "face_color.png"))

                callback.onResults(
                    FaceEngineHelper.ResultBundleExtraction(
                        images.toList(),
                        currentColor,
                        SystemClock.uptimeMillis() - start
                    )
                )

                callback.onResults(
                    FaceEngineHelper.ResultBundleLiveness(
                        FaceLiveness.FaceLivenessResult.DONE,
                        SystemClock.uptimeMillis() - start
                    )
                )

                // The camera is closed after the extraction and DONE results have been delivered,
                // and the state is then cleared for a fresh run.
                cameraControl.close()
                resetAll(false)
            }
        }
    }
}
