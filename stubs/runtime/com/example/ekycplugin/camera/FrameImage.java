package com.example.ekycplugin.camera;

import android.graphics.Bitmap;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.media.Image;
import android.os.SystemClock;

import androidx.camera.core.ImageInfo;
import androidx.camera.core.ImageProxy;
import androidx.camera.core.ImmutableImageInfo;
import androidx.camera.core.impl.TagBundle;

import java.nio.ByteBuffer;

/**
 * Stands in for the ImageProxy of a camera frame: YUV_420_888 planes (Y full size, then U and V
 * at half size, one byte a pixel) computed from the frame's pixels, the crop rect the whole frame,
 * the sensor rotation, and toBitmap() giving the frame.
 */
final class FrameImage implements ImageProxy {
    private final Bitmap frame;
    private final ImageInfo info;
    private final PlaneProxy[] planes;
    private Rect cropRect;

    FrameImage(Bitmap frame, int rotationDegrees) {
        this.frame = frame;
        info = ImmutableImageInfo.create(TagBundle.emptyBundle(), SystemClock.elapsedRealtimeNanos(), rotationDegrees, new Matrix(), 0);
        int w = frame.getWidth(), h = frame.getHeight();
        cropRect = new Rect(0, 0, w, h);
        int[] pixels = new int[w * h];
        frame.getPixels(pixels, 0, w, 0, 0, w, h);
        ByteBuffer y = ByteBuffer.allocate(w * h), u = ByteBuffer.allocate(w / 2 * (h / 2)), v = ByteBuffer.allocate(w / 2 * (h / 2));
        for (int row = 0; row < h; row++) {
            for (int col = 0; col < w; col++) {
                int p = pixels[row * w + col], r = (p >> 16) & 0xff, g = (p >> 8) & 0xff, b = p & 0xff;
                y.put((byte) (0.299 * r + 0.587 * g + 0.114 * b));
                if (row % 2 == 0 && col % 2 == 0 && row < h - 1 && col < w - 1) {
                    u.put((byte) (128 - 0.168736 * r - 0.331264 * g + 0.5 * b));
                    v.put((byte) (128 + 0.5 * r - 0.418688 * g - 0.081312 * b));
                }
            }
        }
        planes = new PlaneProxy[]{new Plane(y, w), new Plane(u, w / 2), new Plane(v, w / 2)};
    }

    /**
     * Does nothing, so the frame stays usable after close, while a camera's ImageProxy releases
     * its image.
     */
    @Override
    public void close() {
    }

    @Override
    public Rect getCropRect() {
        return cropRect;
    }

    @Override
    public void setCropRect(Rect rect) {
        cropRect = rect;
    }

    @Override
    public int getFormat() {
        return ImageFormat.YUV_420_888;
    }

    @Override
    public int getHeight() {
        return frame.getHeight();
    }

    @Override
    public int getWidth() {
        return frame.getWidth();
    }

    @Override
    public PlaneProxy[] getPlanes() {
        return planes;
    }

    @Override
    public ImageInfo getImageInfo() {
        return info;
    }

    /**
     * Always null, unlike a camera's ImageProxy, which gives the Image behind it.
     */
    @Override
    public Image getImage() {
        return null;
    }

    @Override
    public Bitmap toBitmap() {
        // Copies the fed pixels instead of converting the YUV planes, so the result is exactly the
        // frame that was fed.
        return frame.copy(frame.getConfig(), false);
    }

    private static final class Plane implements PlaneProxy {
        private final ByteBuffer buffer;
        private final int rowStride;

        Plane(ByteBuffer buffer, int rowStride) {
            this.buffer = buffer.rewind();
            this.rowStride = rowStride;
        }

        @Override
        public int getRowStride() {
            return rowStride;
        }

        @Override
        public int getPixelStride() {
            return 1;
        }

        @Override
        public ByteBuffer getBuffer() {
            return buffer;
        }
    }
}
