package org.tensorflow.lite;

/** Stands in for TensorFlow Lite's Tensor interface at test and example run time: only its shape. */
public interface Tensor {
    int[] shape();
}
