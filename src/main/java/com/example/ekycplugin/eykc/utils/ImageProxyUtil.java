package com.example.ekycplugin.eykc.utils;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.ImageFormat;
import android.graphics.PixelFormat;
import android.renderscript.Allocation;
import android.renderscript.Element;
import android.renderscript.RenderScript;
import android.renderscript.ScriptIntrinsicYuvToRGB;
import android.renderscript.Type;

import androidx.camera.core.ImageProxy;

import java.nio.Buffer;
import java.nio.ByteBuffer;

/**
 * Turns CameraX frames into ARGB_8888 bitmaps. The RenderScript allocations are built once in the
 * constructor, so the YUV path only handles frames of the width and height given there; JPEG and
 * RGBA frames have no such limit.
 */
public class ImageProxyUtil {
  private final ScriptIntrinsicYuvToRGB script;

  private final Allocation out;

  private final Allocation in;

  /**
   * The input allocation holds one NV21 frame: a full-size Y plane plus V and U interleaved at
   * quarter resolution, width * height * 1.5 bytes. For 640x480 that is 460800 bytes.
   */
  public ImageProxyUtil(Context context, int width, int height) {
    final RenderScript rs = RenderScript.create(context);
    script = ScriptIntrinsicYuvToRGB.create(rs, Element.U8_4(rs));

    in = Allocation.createTyped(
            rs,
            new Type.Builder(rs, android.renderscript.Element.U8(rs))
                    .setX((int) (width * height * 1.5f))
                    .create(),
            Allocation.USAGE_SCRIPT
    );

    // One 4-byte RGBA pixel per frame pixel, so copyTo in convertYUVToBitmap needs a bitmap of
    // exactly this size.
    Type outType = new Type.Builder(rs, Element.RGBA_8888(rs)).setX(width).setY (height).create();
    out = Allocation.createTyped(rs, outType, Allocation.USAGE_SCRIPT);
  }

  static {
    // Load the native library.
    System.loadLibrary("native-lib");
  }

  /**
         * Copies data between bitmap and ByteBuffer.
         *
         * @param bitmap A bitmap object, on which to copy pixels.
         * @param buffer A ByteBuffer object, from which to copy pixels.
         */
  public static void copyByteBufferToBitmap(Bitmap bitmap, ByteBuffer buffer, int rowStride) {

    // The buffer row stride is passed apart from the bitmap's row bytes because plane rows may
    // carry padding past width * 4 bytes.
    nativeCopyBetweenByteBufferAndBitmap(
            bitmap,
            buffer,
            /*rowStrideFilledWithPixelData=*/ rowStride,
            bitmap.getRowBytes(),
            bitmap.getWidth(),
            bitmap.getHeight(),
            /*copyToBitmap=*/ true);
  }

  /**
         * Gets the {@link Bitmap} from {@link ImageProxy} whose format is {@link ImageFormat#JPEG}.
         */
  private Bitmap createBitmapFromJpegImage(ImageProxy image) {
    byte[] imageBytes = jpegImageToJpegByteArray(image);
    Bitmap bitmap = BitmapFactory.decodeByteArray(imageBytes, 0, imageBytes.length, null);
    if (bitmap == null) {
      throw new UnsupportedOperationException("Decode jpeg byte array failed");
    }
    return bitmap;
  }

  /**
         * Gets the {@link Bitmap} from {@link ImageProxy} whose format is {@link PixelFormat#RGBA_8888}.
         */
  private Bitmap createBitmapFromRgbaImage(ImageProxy image) {
    Bitmap bitmap =
            Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
    // Rewind the buffer before copying its pixel data into the bitmap.
    ((Buffer) image.getPlanes()[0].getBuffer()).rewind();
    copyByteBufferToBitmap(bitmap, image.getPlanes()[0].getBuffer(), image.getPlanes()[0].getRowStride());
    return bitmap;
  }

  /**
         * Gets the JPEG byte array from {@link ImageProxy} whose format is {@link ImageFormat#JPEG}.
         */
  private byte[] jpegImageToJpegByteArray(ImageProxy jpegImageProxy) {

    if (jpegImageProxy.getFormat() != ImageFormat.JPEG) {
      throw new IllegalArgumentException(
              "Incorrect image format of the input image proxy: " + jpegImageProxy.getFormat());
    }
    ByteBuffer buffer = jpegImageProxy.getPlanes()[0].getBuffer();
    // The array is sized by capacity and the buffer rewound, so the whole encoded frame is read
    // however far the buffer had been consumed.
    byte[] data = new byte[buffer.capacity()];
    ((Buffer) buffer).rewind();
    buffer.get(data);
    return data;
  }

  public Bitmap convertYUVToBitmap(ImageProxy image) {
    if (image.getFormat() != ImageFormat.YUV_420_888) {
      throw new IllegalArgumentException("Only supports YUV_420_888.");
    }

    byte[] nv21Data = toNv21(image);

    // toNv21 sizes its array with the same width * height * 1.5 formula as this allocation, so the
    // frame must match the constructor's dimensions.
    in.copyFrom(nv21Data);

    script.setInput(in);
    script.forEach(out);

    Bitmap rgbBitmap = Bitmap.createBitmap(image.getWidth(), image.getHeight(), Bitmap.Config.ARGB_8888);
    out.copyTo(rgbBitmap);
    return rgbBitmap;
  }

  /** Gets a {@link Bitmap} from {@link ImageProxy}. */
  public Bitmap toBitmap(ImageProxy image) {
    switch (image.getFormat()) {
      case ImageFormat.YUV_420_888:
        return convertYUVToBitmap(image);
      case PixelFormat.RGBA_8888:
        return createBitmapFromRgbaImage(image);
      case ImageFormat.JPEG:
        return createBitmapFromJpegImage(image);
      default:
        throw new IllegalArgumentException(
                "Incorrect image format of the input image proxy: "
                        + image.getFormat()
                        + ", only ImageFormat.YUV_420_888 and PixelFormat.RGBA_8888 are supported");
    }
  }

  public byte[] toNv21(ImageProxy image) {
    if (image.getFormat() != ImageFormat.YUV_420_888) {
      throw new IllegalArgumentException("Input image format must be YUV_420_888");
    }

    int width = image.getWidth();
    int height = image.getHeight();
    int rowStrideYuv = image.getPlanes()[0].getRowStride();
    int rowStrideUV = image.getPlanes()[1].getRowStride();
    int rowStrideV = image.getPlanes()[2].getRowStride();
    int pixelStrideY = image.getPlanes()[0].getPixelStride();
    int pixelStrideUV = image.getPlanes()[1].getPixelStride();

    byte[] nv21Bytes = new byte[(int) (width * height * 1.5f)];

    int status = nativeConvertAndroid420ToBitmap(
            width, height,
            image.getPlanes()[0].getBuffer(), image.getPlanes()[1].getBuffer(), image.getPlanes()[2].getBuffer(),
            pixelStrideY, pixelStrideUV,
            rowStrideYuv, rowStrideUV,
            nv21Bytes
    );

    // Any non-zero native result becomes an exception, so callers never receive a partly filled
    // array.
    if (status != 0) {
      throw new UnsupportedOperationException("YUV to RGB conversion failed");
    }
    return nv21Bytes;
  }


  /** Native conversion of YUV_420_888 planes into an NV21 byte array; a non-zero result means failure. */
  private static native int nativeConvertAndroid420ToBitmap(
          int width, int height, ByteBuffer buffer0, ByteBuffer buffer1, ByteBuffer buffer2,
          int pixelStrideY, int pixelStrideUV, int rowStrideYuv, int rowStrideUV, byte[] nv21Bytes
  );

  /**
         * Native method to copy data between a bitmap and a ByteBuffer.
         *
         * @param bitmap The Bitmap to copy pixels to or from.
         * @param buffer The ByteBuffer to copy pixels to or from.
         * @param rowStrideFilledWithPixelData The row stride of the buffer.
         * @param rowStrideReadFromPixels The row stride of the bitmap.
         * @param width The width of the image buffer, in number of pixels (columns).
         * @param height The height of the image buffer, in number of pixels (rows).
         * @param copyToBitmap If true, copy from ByteBuffer to Bitmap; otherwise, copy Bitmap to ByteBuffer.
         */
  private static native void nativeCopyBetweenByteBufferAndBitmap(
          Bitmap bitmap,
          ByteBuffer buffer,
          int rowStrideFilledWithPixelData,
          int rowStrideReadFromPixels,
          int width,
          int height,
          boolean copyToBitmap);
}
