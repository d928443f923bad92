package com.example.ekycplugin.eykc.utils.faceauth

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrix
import android.graphics.ColorMatrixColorFilter
import android.graphics.Paint

import kotlin.math.abs
import kotlin.math.max

// =================== Helper mở rộng ===================

/** Nhanh & rẻ: Laplacian-lite quanh cạnh bằng 1 chiều (độ lệch đạo hàm theo cột) */
internal fun Bitmap.simpleGradientScore(): Double {
    // Nhảy bước theo cột để tăng tốc (không cần toàn bộ pixel)
    val stepX = max(1, width / 80)       // ~80 mẫu ngang
    // Sampling about 80 points per axis bounds the cost no matter the resolution.
    val stepY = max(1, height / 80)      // ~80 mẫu dọc

    val row = IntArray(width)
    var sum = 0.0
    var cnt = 0
    var y = stepY
    // Border rows and columns are skipped so that x ± stepX stays in range.
    while (y < height - stepY) {
        getPixels(row, 0, width, 0, y, width, 1)
        var x = stepX
        while (x < width - stepX) {
            // The input is grayscale, so the red channel stands in for luminance.
            val left  = Color.red(row[x - stepX])
            val right = Color.red(row[x + stepX])
            sum += abs(right - left).toDouble()
            cnt++
            x += stepX
        }
        y += stepY
    }
    // Returns 0 when nothing could be sampled, for example on a bitmap 2 px wide.
    return if (cnt == 0) 0.0 else (sum / cnt)
}

/** Chuyển ảnh sang grayscale bằng ColorMatrix (đủ dùng cho kiểm tra độ nét) */
internal fun Bitmap.toGrayscaleFast(): Bitmap {
    // A new bitmap is allocated on every call, and the source is left unchanged.
    val out = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888)
    val canvas = Canvas(out)
    val paint = Paint()
    val cm = ColorMatrix().apply { setSaturation(0f) }
    paint.colorFilter = ColorMatrixColorFilter(cm)
    canvas.drawBitmap(this, 0f, 0f, paint)
    return out
}
