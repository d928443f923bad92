package com.example.ekycplugin.eykc.utils.faceauth

import android.content.res.AssetManager
import android.graphics.Bitmap

import java.io.FileInputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.channels.FileChannel

import org.tensorflow.lite.Interpreter

/**
 * Wraps a TensorFlow Lite interpreter. Subclasses supply preprocess and forward, and mean and std
 * feed the per-channel normalisation.
 */
abstract class BaseModel(val mean: List<Float>, val std:List<Float>) {
  var interpreter : Interpreter? = null
  var inputHeight: Int = 0
  var inputWidth: Int = 0
  lateinit var inputShape: List<Int>
  lateinit var outputShape: List<Int>
  abstract fun preprocess(input: Bitmap): Bitmap
  abstract fun forward(input: Bitmap): Array<FloatArray>
  private fun loadModelFile(assetManager: AssetManager, modelPath: String): ByteBuffer {
    // The mapping stays valid after the descriptor, stream and channel are closed.
    assetManager.openFd(modelPath).use { fileDescriptor ->
      FileInputStream(fileDescriptor.fileDescriptor).use { inputStream ->
        val fileChannel = inputStream.channel
        val startOffset = fileDescriptor.startOffset
        val declaredLength = fileDescriptor.declaredLength
        // openFd needs the asset stored uncompressed in the APK.
        return fileChannel.map(FileChannel.MapMode.READ_ONLY, startOffset, declaredLength)
      }
    }
  }
  fun create(assetManager: AssetManager, modelPath: String) {
    val options = Interpreter.Options().apply {
      numThreads = 4
    }
    interpreter = Interpreter(loadModelFile(assetManager, modelPath), options)
    inputShape = interpreter!!.getInputTensor(0).shape().toList()
    outputShape = interpreter!!.getOutputTensor(0).shape().toList()
    // A dimension of 3 at index 1 means channels-first [1,3,H,W]; otherwise [1,H,W,3] is assumed.
    // For example, [1,3,112,112] gives 112x112.
    if (inputShape[1] == 3){
      inputHeight = inputShape[2]
      inputWidth = inputShape[3]
    }
    else {
      inputHeight = inputShape[1]
      inputWidth = inputShape[2]
    }
    // Print the input and output shapes
    println("Input shape: $inputShape")
    println("Output shape: $outputShape")
  }
  fun close() {
    // Valid only after create; otherwise the !! throws.
    interpreter!!.close()
    interpreter = null
  }
  fun convertBitmapToByteBuffer(bitmap: Bitmap, mean:List<Float>, std: List<Float>): ByteBuffer {
    // 4 bytes per float and 3 values per pixel: one plane per channel for a channels-first model,
    // else interleaved per pixel. At 112x112 this is 150528 bytes.
    val byteBuffer = ByteBuffer.allocateDirect(4* inputHeight * inputWidth* 3)
    byteBuffer.order(ByteOrder.nativeOrder())
    val intValues = IntArray(inputHeight * inputWidth)
    // The bitmap must already be inputWidth x inputHeight. A larger one overflows intValues.
    bitmap.getPixels(intValues, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height)

    // The distance from a pixel's red to its green and from green to blue.
    val planar = inputShape[1] == 3
    val step = if (planar) inputHeight * inputWidth else 1
    // Loop over the image and normalize each channel with (value - mean) / std
    for (i in 0 until inputHeight) {
      for (j in 0 until inputWidth) {
        val pixel = intValues[i * inputWidth + j]
        // The float index of red.
        val at = if (planar) i * inputWidth + j else (i * inputWidth + j) * 3
        // Bits 16-23 hold red, 8-15 green and 0-7 blue.
        byteBuffer.putFloat(4 * at, (((pixel shr 16 and 0xFF) - mean[0]) / std[0]))
        byteBuffer.putFloat(4 * (at + step), (((pixel shr 8 and 0xFF) - mean[1]) / std[1]))
        byteBuffer.putFloat(4 * (at + 2 * step), (((pixel and 0xFF) - mean[2]) / std[2]))
      }
    }
    return byteBuffer
  }
}
