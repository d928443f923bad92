package org.tensorflow.lite;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

/**
 * Stands in for TensorFlow Lite's Interpreter at test and example run time (the real runtime runs
 * only on Android devices). It runs the placeholder models in src/main/assets.
 *
 * Format, one item a line, '#' lines are comments:
 *   input 1 H W 3          the input tensor's shape
 *   output 1 N             the output tensor's shape
 *   class i wR wG wB bias  the weights of class i
 * Rule: run takes the mean of each channel (mR, mG, mB) over the float input buffer, read as
 * interleaved R, G, B. Class i's logit is wR*mR + wG*mG + wB*mB + bias, a class with no line has
 * logit 0, and output[0] gets the softmax of the logits.
 */
public final class Interpreter {
    private int[] inputShape;
    private int[] outputShape;
    private final Map<Integer, float[]> weights = new HashMap<>();

    public Interpreter(ByteBuffer model, Options options) {
        byte[] bytes = new byte[model.remaining()];
        model.duplicate().get(bytes);
        for (String line : new String(bytes, StandardCharsets.UTF_8).split("\n")) {
            String[] t = line.trim().split("\\s+");
            if (t[0].equals("input")) inputShape = ints(t);
            if (t[0].equals("output")) outputShape = ints(t);
            if (t[0].equals("class")) {
                weights.put(Integer.parseInt(t[1]), new float[]{Float.parseFloat(t[2]),
                        Float.parseFloat(t[3]), Float.parseFloat(t[4]), Float.parseFloat(t[5])});
            }
        }
    }

    private static int[] ints(String[] t) {
        int[] shape = new int[t.length - 1];
        for (int i = 0; i < shape.length; i++) shape[i] = Integer.parseInt(t[i + 1]);
        return shape;
    }

    public Tensor getInputTensor(int index) {
        // Any index gives the one input shape, while TensorFlow Lite throws for an index past the
        // model's tensors.
        return () -> inputShape;
    }

    public Tensor getOutputTensor(int index) {
        return () -> outputShape;
    }

    public void run(Object input, Object output) {
        FloatBuffer in = ((ByteBuffer) input).duplicate().order(((ByteBuffer) input).order())
                .rewind().asFloatBuffer();
        double[] mean = new double[3];
        for (int i = 0; i < in.limit(); i++) mean[i % 3] += in.get(i);
        for (int c = 0; c < 3; c++) mean[c] /= in.limit() / 3;
        float[] out = ((float[][]) output)[0];
        float max = Float.NEGATIVE_INFINITY;
        for (int i = 0; i < out.length; i++) {
            float[] w = weights.getOrDefault(i, new float[4]);
            out[i] = (float) (w[0] * mean[0] + w[1] * mean[1] + w[2] * mean[2] + w[3]);
            max = Math.max(max, out[i]);
        }
        float sum = 0;
        for (int i = 0; i < out.length; i++) sum += out[i] = (float) Math.exp(out[i] - max);
        for (int i = 0; i < out.length; i++) out[i] /= sum;
    }

    public void close() {
    }

    public static class Options {
        /**
         * The thread count is ignored.
         */
        public Options setNumThreads(int numThreads) {
            return this;
        }
    }
}
