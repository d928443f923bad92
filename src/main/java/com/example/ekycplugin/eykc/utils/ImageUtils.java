/*
 * Static helpers that turn camera frames and bitmaps into JPEG bytes, reshape bitmaps (scale,
 * crop, rotate, mirror), map face rectangles between preview and matrix coordinates, estimate face
 * distance, and save images to shared storage. JPEG extraction starts at imageToJpegByteArray:
 * JPEG frames are copied and, if needed, re-cropped through cropByteArray and cropBitmap;
 * YUV_420_888 frames are repacked by yuv_420_888toNv21 and encoded by nv21ToJpeg. Both paths use
 * shouldCropImage to decide whether the frame's crop rect applies. JPEG encoding failures surface
 * as the checked EncodeFailedException. The class keeps no mutable state, so its methods can be
 * called in any order.
 */
package com.example.ekycplugin.eykc.utils;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.ImageFormat;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.YuvImage;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.Log;
import android.util.Size;
import android.util.SizeF;

import androidx.camera.core.ImageProxy;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.Buffer;
import java.nio.ByteBuffer;

public class ImageUtils {

  /**
   * Used by imageToJpegByteArray; cropBitmap and cropByteArray log with the same string written
   * out, and the saving methods log under "ImageUtils".
   */
  private static final String TAG = "CameraExif";

  /**
   * Caps the longer side at 600 pixels, keeps the aspect ratio, and encodes JPEG at quality 100.
   * Example: 1200x800 takes the w > h branch, scaleH = 600 / 1200 * 800 = 400, giving 600x400. A
   * square image takes the else branch. A bitmap whose longer side is at most 600 is encoded at
   * its own size.
   */
  public static byte[] bitmapToBytes(Bitmap bitmap) {
    Bitmap bitmapTmp = bitmap;
    float w = bitmapTmp.getWidth() * 1.0F;
    float h = bitmapTmp.getHeight() * 1.0F;
    float scaleW = 600.0F;
    float scaleH = 600.0F;
    if (w > h) {
      if (w > 600.0F) {
        scaleH = scaleW / w * h;
        // The int cast truncates, so 1000x333 gives scaleH = 199.8 and a 600x199 bitmap.
        bitmapTmp = Bitmap.createScaledBitmap(bitmapTmp, (int)scaleW, (int)scaleH, false);
      }
    } else if (h > 600.0F) {
      scaleW = scaleW / h * w;
      bitmapTmp = Bitmap.createScaledBitmap(bitmapTmp, (int)scaleW, (int)scaleH, false);
    }

    ByteArrayOutputStream baos = new ByteArrayOutputStream();
    bitmapTmp.compress(Bitmap.CompressFormat.JPEG, 100, baos);
    return baos.toByteArray();
  }

  /**
   * Mean of each pixel's integer (r + g + b) / 3, ignoring alpha, on a 0 to 255 scale; a pixel
   * (30, 60, 90) adds 60. A zero-sized bitmap makes pixelCount zero and the final division throws
   * ArithmeticException. brightnessSum is an int, so the total stays exact only while width *
   * height * 255 fits in an int (about 8.4 million pixels).
   */
  public static int calculateBrightness(Bitmap bitmap) {
    int width = bitmap.getWidth();
    int height = bitmap.getHeight();
    int pixelCount = width * height;
    int brightnessSum = 0;

    for(int y = 0; y < height; ++y) {
      for(int x = 0; x < width; ++x) {
        int color = bitmap.getPixel(x, y);
        int red = Color.red(color);
        int green = Color.green(color);
        int blue = Color.blue(color);
        int avg = (red + green + blue) / 3;
        brightnessSum += avg;
      }
    }

    return brightnessSum / pixelCount;
  }

  /**
   * Scales the rect, then moves it into matrix space according to the sensor-to-buffer rotation,
   * lensFacing and mirror flags; a null rect returns null.
   */
  public static Rect convertRectPreviewToRectInMatrix(Rect rect, Size previewSize, Size matrixSize, int sensorToBufferTransform, int lensFacing, boolean mirrorXAxis, boolean mirrorYAxis, boolean mirrorMatrix) {
    int previewWidth = previewSize.getWidth();
    int previewHeight = previewSize.getHeight();
    int matrixWidth = matrixSize.getWidth();
    int matrixHeight = matrixSize.getHeight();
    Rect faceRectPreview = null;
    if (rect == null) {
      return null;
    } else {
      faceRectPreview = new Rect(rect);
      // The axes are crossed: x is scaled by previewHeight / matrixWidth and y by previewWidth /
      // matrixHeight. Example: preview 1280x720 and matrix 480x640 give ratios 1.5 and 2, so left
      // 100 becomes 150 and top 100 becomes 200.
      float widthRatio = (float)previewHeight / matrixWidth;
      float heightRatio = (float)previewWidth / matrixHeight;
      faceRectPreview.left = (int)(faceRectPreview.left * widthRatio);
      faceRectPreview.right = (int)(faceRectPreview.right * widthRatio);
      faceRectPreview.top = (int)(faceRectPreview.top * heightRatio);
      faceRectPreview.bottom = (int)(faceRectPreview.bottom * heightRatio);
      Rect faceRectInMatrix = new Rect();
      // Only 0, 90, 180 and 270 are handled; any other value leaves faceRectInMatrix at (0, 0, 0,
      // 0) before the mirror steps below.
      switch(sensorToBufferTransform) {
        case 0:
          // With lensFacing 0 the x range is reflected across previewWidth: for previewWidth 720,
          // left 100 and right 300 become 420 and 620.
          if (lensFacing == 0) {
            faceRectInMatrix.left = previewWidth - faceRectPreview.right;
            faceRectInMatrix.right = previewWidth - faceRectPreview.left;
          } else {
            faceRectInMatrix.left = faceRectPreview.left;
            faceRectInMatrix.right = faceRectPreview.right;
          }

          faceRectInMatrix.top = faceRectPreview.top;
          faceRectInMatrix.bottom = faceRectPreview.bottom;
          break;
        // x comes from the preview y range reflected across previewWidth; y comes from the preview
        // x range, reflected across previewHeight only when lensFacing is 0.
        case 90:
          faceRectInMatrix.right = previewWidth - faceRectPreview.top;
          faceRectInMatrix.left = previewWidth - faceRectPreview.bottom;
          if (lensFacing == 0) {
            faceRectInMatrix.top = previewHeight - faceRectPreview.right;
            faceRectInMatrix.bottom = previewHeight - faceRectPreview.left;
          } else {
            faceRectInMatrix.top = faceRectPreview.left;
            faceRectInMatrix.bottom = faceRectPreview.right;
          }
          break;
        // y is reflected across previewHeight for either lens; x is reflected across previewWidth
        // only when lensFacing is not 0.
        case 180:
          faceRectInMatrix.top = previewHeight - faceRectPreview.bottom;
          faceRectInMatrix.bottom = previewHeight - faceRectPreview.top;
          if (lensFacing == 0) {
            faceRectInMatrix.left = faceRectPreview.left;
            faceRectInMatrix.right = faceRectPreview.right;
          } else {
            faceRectInMatrix.left = previewWidth - faceRectPreview.right;
            faceRectInMatrix.right = previewWidth - faceRectPreview.left;
          }
          break;
        // Transposes x and y; y is additionally reflected across previewHeight when lensFacing is
        // not 0.
        case 270:
          faceRectInMatrix.left = faceRectPreview.top;
          faceRectInMatrix.right = faceRectPreview.bottom;
          if (lensFacing == 0) {
            faceRectInMatrix.top = faceRectPreview.left;
            faceRectInMatrix.bottom = faceRectPreview.right;
          } else {
            faceRectInMatrix.top = previewHeight - faceRectPreview.right;
            faceRectInMatrix.bottom = previewHeight - faceRectPreview.left;
          }
      }

      // This block runs for every non-zero transform, including unrecognized values.
      if (sensorToBufferTransform != 0) {
        if (mirrorXAxis ^ mirrorYAxis) {
          int left = faceRectInMatrix.left;
          faceRectInMatrix.left = previewWidth - faceRectInMatrix.right;
          faceRectInMatrix.right = previewWidth - left;
        }

        if (mirrorMatrix) {
          int top = faceRectInMatrix.top;
          faceRectInMatrix.top = previewHeight - faceRectInMatrix.bottom;
          faceRectInMatrix.bottom = previewHeight - top;
        }

        // These branches assign all four edges straight from faceRectPreview: with mirrorYAxis a
        // plain x/y transpose, otherwise the transpose with its new x range reflected across
        // previewWidth.
        if (mirrorYAxis) {
          faceRectInMatrix.left = faceRectPreview.top;
          faceRectInMatrix.right = faceRectPreview.bottom;
          faceRectInMatrix.top = faceRectPreview.left;
          faceRectInMatrix.bottom = faceRectPreview.right;
        } else {
          faceRectInMatrix.right = previewWidth - faceRectPreview.top;
          faceRectInMatrix.left = previewWidth - faceRectPreview.bottom;
          faceRectInMatrix.top = faceRectPreview.left;
          faceRectInMatrix.bottom = faceRectPreview.right;
        }
      }

      return faceRectInMatrix;
    }
  }

  /**
   * Scaling only, with the ratios paired the other way from convertRectPreviewToRectInMatrix: x by
   * previewWidth / matrixHeight, y by previewHeight / matrixWidth. Example: preview 720x1280 and
   * matrix 640x480 give 1.5 and 2. A null rect is returned as null.
   */
  public static Rect convertRectPreviewToRectInMatrixFace(Rect rect, Size previewSize, Size matrixSize) {
    int previewWidth = previewSize.getWidth();
    int previewHeight = previewSize.getHeight();
    int matrixWidth = matrixSize.getWidth();
    int matrixHeight = matrixSize.getHeight();
    Rect faceRectPreview;
    if (rect == null) {
      faceRectPreview = rect;
    } else {
      Rect faceRectInMatrix = new Rect(rect);
      float widthRatio = (float)previewWidth / matrixHeight;
      float heightRatio = (float)previewHeight / matrixWidth;
      faceRectInMatrix.left = (int)(faceRectInMatrix.left * widthRatio);
      faceRectInMatrix.right = (int)(faceRectInMatrix.right * widthRatio);
      faceRectInMatrix.top = (int)(faceRectInMatrix.top * heightRatio);
      faceRectInMatrix.bottom = (int)(faceRectInMatrix.bottom * heightRatio);
      faceRectPreview = faceRectInMatrix;
    }

    return faceRectPreview;
  }

  /**
   * Only the rect's size is compared with the bitmap's; a rect that fits in size but is offset
   * past an edge still reaches createBitmap, which throws IllegalArgumentException. A larger rect
   * logs a warning and returns the same bitmap uncropped.
   */
  public static Bitmap cropBitmap(Bitmap bitmap, Rect rect) {
    Bitmap ret = bitmap;
    if (rect.width() <= bitmap.getWidth() && rect.height() <= bitmap.getHeight()) {
      ret = Bitmap.createBitmap(bitmap, rect.left, rect.top, rect.width(), rect.height());
    } else {
      Log.w("CameraExif", "Crop rect size exceeds the source image.");
    }

    return ret;
  }

  /**
   * Returns the input bytes unchanged when the rect is null or the bytes cannot be decoded;
   * otherwise decodes, crops and re-encodes at JPEG quality 100.
   */
  public static byte[] cropByteArray(byte[] bytes, Rect rect) throws EncodeFailedException {
    if (rect == null) {
      return bytes;
    } else {
      Bitmap bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
      if (bitmap == null) {
        Log.w("CameraExif", "Source image for cropping can't be decoded.");
        return bytes;
      } else {
        Bitmap croppedBitmap = cropBitmap(bitmap, rect);
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // Both bitmaps are recycled only after a successful encode; on failure the exception
        // leaves them to the garbage collector.
        if (!croppedBitmap.compress(Bitmap.CompressFormat.JPEG, 100, os)) {
          throw new EncodeFailedException("cropImage failed to encode jpeg.");
        } else {
          bitmap.recycle();
          croppedBitmap.recycle();
          return os.toByteArray();
        }
      }
    }
  }

  /**
   * Pinhole model: distance = focal length * assumed face width / face width on the sensor.
   * Example: focal 3.5 mm, sensor width 4.8 mm, preview width 480 and a 240 pixel face give 2.4 mm
   * on the sensor, 3.5 * 160 / 2.4 = 233.3 mm, returned as 23.3 cm. The result stays -1 when no
   * front camera lists focal lengths or when anything throws, for example a null sensor size. A
   * zero-width face makes the float division give Infinity, not an exception.
   */
  public static float estimateFaceDistanceCm(Context context, Size previewSize, Rect faceRectPreview) {
    float distanceCm = -1f; // Default value for failure

    try {
      CameraManager cameraManager = (CameraManager) context.getSystemService(Context.CAMERA_SERVICE);
      String[] cameraIds = cameraManager.getCameraIdList();

      for (String cameraId : cameraIds) {
        CameraCharacteristics characteristics = cameraManager.getCameraCharacteristics(cameraId);

        // Only use a front-facing camera
        Integer lensFacing = characteristics.get(CameraCharacteristics.LENS_FACING);
        if (lensFacing != null && lensFacing == CameraCharacteristics.LENS_FACING_FRONT) {
          float[] focalLengths = characteristics.get(CameraCharacteristics.LENS_INFO_AVAILABLE_FOCAL_LENGTHS);
          SizeF sensorSize = characteristics.get(CameraCharacteristics.SENSOR_INFO_PHYSICAL_SIZE);

          if (focalLengths != null && focalLengths.length > 0) {
            float focalLength = focalLengths[0]; // Get the first available focal length

            // Define an assumed real-world face width (in millimeters)
            final float ASSUMED_FACE_REAL_WIDTH_MM = 160f; // Typical human face width

            // Calculate the face's width in pixels on the preview
            int facePixelWidth = faceRectPreview.width();

            // Calculate the equivalent face width on the camera sensor (in millimeters)
            float facePixelWidthOnSensor = (float) facePixelWidth / previewSize.getWidth() * sensorSize.getWidth();

            // Apply the similar triangles formula to estimate distance
            distanceCm = (focalLength * ASSUMED_FACE_REAL_WIDTH_MM) / facePixelWidthOnSensor;
            // Millimetres to centimetres.
            distanceCm = distanceCm / 10;
            // Only the first front camera that reports focal lengths is used; front cameras
            // without them are skipped.
            break; // Exit loop after finding the first front camera
          }
        }
      }
    } catch (Exception e) {
      e.printStackTrace();
    }

    return distanceCm;
  }


  /**
   * Scales x by -1 about the bitmap's centre, giving a left-to-right mirror at the same size.
   */
  public static Bitmap flip(Bitmap bitmap) {
    Matrix matrix = new Matrix();
    matrix.reset();
    matrix.postScale(-1.0F, 1.0F, bitmap.getWidth() / 2.0F, bitmap.getHeight() / 2.0F);
    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
  }
  /**
         * Gets JPEG from {@link ImageProxy} in {@link ImageFormat#JPEG} or {@link ImageFormat#YUV_420_888}.
         */
  public static byte[] imageToJpegByteArray(ImageProxy image) throws EncodeFailedException {
    // Any other format is only logged, and the method returns null.
    byte[] data = null;
    if (image.getFormat() == ImageFormat.JPEG) {
      data = jpegImageToJpegByteArray(image);
    } else if (image.getFormat() == ImageFormat.YUV_420_888) {
      data = yuvImageToJpegByteArray(image);
    } else {
      Log.w(TAG, "Unrecognized image format: " + image.getFormat());
    }
    return data;
  }


  /**
   * buffer.get reads capacity bytes from the current position without rewinding, so the buffer
   * must start at position 0; otherwise it throws BufferUnderflowException.
   */
  private static byte[] jpegImageToJpegByteArray(ImageProxy image) throws EncodeFailedException {
    ImageProxy.PlaneProxy[] planes = image.getPlanes();
    ByteBuffer buffer = planes[0].getBuffer();
    byte[] data = new byte[buffer.capacity()];
    buffer.get(data);

    return shouldCropImage(image) ? cropByteArray(data, image.getCropRect()) : data;
  }

  /** Converts NV21 format byte buffer to jpeg. */
  private static byte[] nv21ToJpeg(byte[] nv21, int width, int height, Rect cropRect)
          throws EncodeFailedException {
    ByteArrayOutputStream out = new ByteArrayOutputStream();
    YuvImage yuv = new YuvImage(nv21, ImageFormat.NV21, width, height, null);

    // A null crop means the full frame is encoded.
    if(cropRect == null) {
      cropRect = new Rect(0, 0, width, height);
    }
    boolean success = yuv.compressToJpeg(cropRect, 100, out);
    if (!success) {
      throw new EncodeFailedException("YuvImage failed to encode jpeg.");
    }
    return out.toByteArray();
  }

  /**
   * Rotates about the origin; createBitmap fits the output to the transformed bounds, so 90 or 270
   * degrees swap width and height. For front cameras the rotated result is also mirrored left to
   * right.
   */
  public static Bitmap rotateToDegrees(Bitmap bitmap, float targetDegrees, boolean isFrontCam) {
    Matrix matrix = new Matrix();
    matrix.reset();
    matrix.setRotate(targetDegrees);
    if(isFrontCam) {
      matrix.postScale(-1.0F, 1.0F, bitmap.getWidth() / 2.0F, bitmap.getHeight() / 2.0F);
    }

    return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, false);
  }

  /**
   * Writes a quality-100 JPEG named fileName into the public Pictures directory and returns its
   * absolute path, or an empty string if the write fails. The media scan runs asynchronously, and
   * its callback only logs.
   */
  public static String saveImageToGallery(Context context, Bitmap bitmap, String fileName) {
    String path = "";
    try {
      File picturesDir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
      File myImage = new File(picturesDir, fileName);
      FileOutputStream outputStream = new FileOutputStream(myImage);
      bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream);
      outputStream.close();
      path = myImage.getAbsolutePath();
      MediaScannerConnection.scanFile(context,
          new String[]{path}, null,
          new MediaScannerConnection.OnScanCompletedListener() {
            @Override
            public void onScanCompleted(String path, Uri uri) {
              Log.i("ExternalStorage", "Scanned " + path + ":");
              Log.i("ExternalStorage", "-> uri=" + uri);
            }
          });
    } catch (Exception e) {
      Log.e("ImageUtils", "Error saving image to gallery", e);
    }
    return path;
  }

  /**
         * Saves a file to the public gallery using MediaStore
         *
         * @param context Application context
         * @param sourceFilePath Full path of the file to save
         * @param displayName Display name for the file (with extension)
         * @return URI of the saved file, or null if failed
         */
  public static Uri saveImageToGalleryMediaStore(Context context, String sourceFilePath, String displayName) {
    File sourceFile = new File(sourceFilePath);

    // A missing source file returns null before any MediaStore row is inserted.
    if (!sourceFile.exists()) {
      Log.e("ImageUtils", "Source file not found: " + sourceFilePath);
      return null;
    }

    // Prepare content values with file metadata
    ContentValues contentValues = new ContentValues();
    contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, displayName);
    // The MIME type is always image/jpeg, whatever the source file holds.
    contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");

    // For Android 10+ (API 29+), use relative path
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
      // Below API 29, RELATIVE_PATH is not set and MediaStore chooses the location.
      contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, Environment.DIRECTORY_PICTURES);
    }

    Uri imageCollection = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
    Uri imageUri = null;

    try {
      // Insert the file into MediaStore
      imageUri = context.getContentResolver().insert(imageCollection, contentValues);

      if (imageUri == null) {
        throw new Exception("Failed to create new MediaStore record.");
      }

      // Copy the file content
      try (OutputStream os = context.getContentResolver().openOutputStream(imageUri);
           InputStream fis = new FileInputStream(sourceFile)) {

        if (os == null) {
          throw new Exception("Failed to get output stream.");
        }

        // Buffer for better performance
        byte[] buffer = new byte[1024];
        int len;

        // read returns -1 at end of file; the bytes are copied in 1 KB chunks.
        while ((len = fis.read(buffer)) > 0) {
          os.write(buffer, 0, len);
        }
      }

      Log.i("ImageUtils", "Image saved to MediaStore: " + imageUri.toString());
      return imageUri;

    } catch (Exception e) {
      Log.e("ImageUtils", "Error saving image via MediaStore", e);

      // Clean up partial record if there was an error
      if (imageUri != null) {
        // Deletes the row inserted above, so a failed copy leaves no empty gallery entry; the
        // source file is left in place.
        context.getContentResolver().delete(imageUri, null, null);
      }
      return null;
    }
  }

  /**
   * Compares only sizes: a 640x480 frame with crop (0, 0, 640, 480) is not cropped, while (80, 0,
   * 560, 480) is. A full-size crop rect with an offset is therefore treated as no crop.
   */
  private static boolean shouldCropImage(ImageProxy image) {
    Size sourceSize = new Size(image.getWidth(), image.getHeight());
    Size targetSize = new Size(image.getCropRect().width(), image.getCropRect().height());
    return !targetSize.equals(sourceSize);
  }

  /** Converts YUV_420_888 format {@link ImageProxy} to jpeg. */
  private static byte[] yuvImageToJpegByteArray(ImageProxy image) throws EncodeFailedException {
    byte[] nv21 = yuv_420_888toNv21(image);

    return nv21ToJpeg(
            nv21,
            image.getWidth(),
            image.getHeight(),
            shouldCropImage(image) ? image.getCropRect() : null);
  }

  /**
   * Builds NV21: width * height luma bytes, then interleaved V,U pairs for each 2x2 block. Odd
   * dimensions lose the last chroma row or column through integer division.
   */
  private static byte[] yuv_420_888toNv21(ImageProxy image) {
    ImageProxy.PlaneProxy yPlane = image.getPlanes()[0];
    ImageProxy.PlaneProxy uPlane = image.getPlanes()[1];
    ImageProxy.PlaneProxy vPlane = image.getPlanes()[2];

    ByteBuffer yBuffer = yPlane.getBuffer();
    ByteBuffer uBuffer = uPlane.getBuffer();
    ByteBuffer vBuffer = vPlane.getBuffer();

    // Rewind buffers before copying to NV21
    ((Buffer) yBuffer).rewind();
    ((Buffer) uBuffer).rewind();
    ((Buffer) vBuffer).rewind();

    int ySize = yBuffer.remaining();

    // Allocate a buffer large enough for the nv21 data.
    int position = 0;
    // ySize counts the padded luma buffer, so with row padding the array can be longer than the
    // width * height * 1.5 bytes written; the unused tail stays zero.
    byte[] nv21 = new byte[ySize + (image.getWidth() * image.getHeight() / 2)];

    // Copy the y buffer.
    for (int row = 0; row < image.getHeight(); row++) {
      // Reads one row of width pixels, then steps ahead by rowStride - width to the next row. The
      // clamp to ySize stops the last row's step from moving past the buffer's limit, which would
      // throw.
      yBuffer.get(nv21, position, image.getWidth());
      position += image.getWidth();
      ((Buffer) yBuffer).position(
              Math.min(ySize, yBuffer.position() - image.getWidth() + yPlane.getRowStride()));
    }

    int chromaHeight = image.getHeight() / 2;
    int chromaWidth = image.getWidth() / 2;
    int vRowStride = vPlane.getRowStride();
    int uRowStride = uPlane.getRowStride();
    int vPixelStride = vPlane.getPixelStride();
    int uPixelStride = uPlane.getPixelStride();

    // Intermediate buffers for V and U channel before copying to the NV21 buffer is needed
    byte[] vBytes = new byte[vRowStride];
    byte[] uBytes = new byte[uRowStride];

    for (int row = 0; row < chromaHeight; row++) {
      vBuffer.get(vBytes, 0, Math.min(vRowStride, vBuffer.remaining()));
      uBuffer.get(uBytes, 0, Math.min(uRowStride, uBuffer.remaining()));

      int vPos = 0;
      int uPos = 0;
      for (int col = 0; col < chromaWidth; col++) {
        nv21[position++] = vBytes[vPos];
        nv21[position++] = uBytes[uPos];

        // With pixelStride 2 the U and V bytes are interleaved in each plane, so stepping by 2
        // picks every other byte; with 1 the plane is packed.
        vPos += vPixelStride;
        uPos += uPixelStride;
      }
    }

    return nv21;
  }


  /**
   * getAllocationByteCount reports the bitmap's whole allocated memory, which can exceed the bytes
   * its current dimensions need when the allocation is reused.
   */
  public static int byteSizeOf(Bitmap bitmap) {
    return bitmap.getAllocationByteCount();
  }

  /** Exception for a failure while encoding an image to JPEG. */
  public static final class EncodeFailedException extends Exception {
    public EncodeFailedException(String message) {
      super(message);
    }
  }

}
