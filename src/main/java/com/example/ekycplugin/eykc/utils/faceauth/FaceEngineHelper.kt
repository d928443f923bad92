/*
 * Groups face-processing result types and callbacks: detection bundles carry ML Kit faces with the
 * input image size, extraction bundles carry image strings and a color string, and liveness
 * bundles wrap a FaceLiveness result, each with an inference time.
 */
package com.example.ekycplugin.eykc.utils.faceauth

import com.google.mlkit.vision.face.Face

class FaceEngineHelper {
  data class ResultBundleExtraction(
    val images: List<String>,
    val colorString: String,
    val inferenceTime: Long
  )
  data class ResultBundleDetection(
    val results: List<Face>,
    val inferenceTime: Long,
    val inputImageHeight: Int,
    val inputImageWidth: Int,
  )
  data class ResultBundleLiveness(
    val livenessResult: FaceLiveness.FaceLivenessResult,
    val inferenceTime: Long
  )
  interface FaceCallback {
    /**
     * Kotlin callers may omit errorCode, which then is 0.
     */
    fun onError(error: String, errorCode: Int = 0)
    fun onResults(resultBundle: ResultBundleExtraction)
    fun onResults(resultBundle: ResultBundleLiveness)
  }
  interface Callback {
    fun onStop()
  }
}
