/*
 * Classifies a face bitmap into one liveness outcome. The bitmap is stretched to the model's input
 * size and normalized with mean and std, then run through the interpreter; the highest-scoring
 * output index maps to an enum value. BaseModel must have a loaded interpreter before
 * checkLiveness runs.
 */
package com.example.ekycplugin.eykc.utils.faceauth

import android.graphics.Bitmap
import android.graphics.Matrix

class FaceLiveness(mean: List<Float>, std: List<Float>) :
  BaseModel(mean, std) {

  fun checkLiveness(input: Bitmap): FaceLivenessResult {
    val output = forward(preprocess(input))
    // indexOf returns the first maximum, so a tie goes to the lower index; scores [0.1, 0.7, 0.7]
    // give 1 (HAND).
    val maxIndex = output[0].toList().indexOf(output[0].max())
    return FaceLivenessResult.fromInt(maxIndex)
  }

  enum class FaceLivenessResult(val value: Int) {
    VALID(0),
    HAND(1),
    MASK(2),
    SUNGLASSES(3),
    COVER(4),
    SKEW_FACE(5),
    SMALL_FACE(6),
    NO_FACE(7),
    GLARE(8),
    DARK(9),
    HOLD_FACE(10),
    DONE(11),
    BIG_FACE(12),
    HIDE_MARKVIEW(13),
    TWO_FACE(14);

    companion object {
      private val map = values().associateBy(FaceLivenessResult::value)

      /**
       * An index with no matching class, such as 15, throws rather than falling back to a default.
       */
      fun fromInt(value: Int): FaceLivenessResult =
          map[value] ?: throw IllegalArgumentException("Invalid liveness class: $value")
    }
  }

  override fun preprocess(input: Bitmap): Bitmap {
    return resizeBitmap(input, inputWidth, inputHeight)
  }

  fun resizeBitmap(bitmap: Bitmap, newWidth: Int, newHeight: Int): Bitmap {
    // Calculate scaling factors for x and y dimensions
    val scaleX = newWidth.toFloat() / bitmap.width
    // Aspect ratio is not kept: 200x100 scaled to 112x112 gives scaleX 0.56 and scaleY 1.12.
    val scaleY = newHeight.toFloat() / bitmap.height

    // Create a new matrix for transformation
    val matrix = Matrix()

    // Apply scaling using postScale
    matrix.postScale(scaleX, scaleY)

    // Create a new bitmap with the transformed content
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.width, bitmap.height, matrix, true)
  }

  override fun forward(input: Bitmap): Array<FloatArray> {
    val inputBuffer = convertBitmapToByteBuffer(input, mean, std)
    val output = Array(1) { FloatArray(outputShape[1]) }
    interpreter!!.run(inputBuffer, output)
    return output
  }
}
