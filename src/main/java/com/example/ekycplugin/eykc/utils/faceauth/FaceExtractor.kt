/*
 * Turns a bitmap into an embedding vector: the bitmap passes through unchanged, is normalised into
 * a buffer with the inherited mean/std, and the model fills one output row.
 */
package com.example.ekycplugin.eykc.utils.faceauth

import android.graphics.Bitmap

class FaceExtractor(
        mean: List<Float>,
        std: List<Float>,
) : BaseModel(mean, std) {

    fun extract(input: Bitmap): List<Float> {
        return forward(preprocess(input))[0].toList()
    }

    override fun preprocess(input: Bitmap): Bitmap {
        return input
    }

    /**
     * The row length comes from outputShape[1]. A null interpreter throws at the !! call.
     */
    override fun forward(input: Bitmap): Array<FloatArray> {
        val byteBuffer = convertBitmapToByteBuffer(input, mean, std)

        val outputSize = outputShape[1]

        val outputEmbedding = Array(1) { FloatArray(outputSize) }

        interpreter!!.run(byteBuffer, outputEmbedding)

        return outputEmbedding
    }
}
