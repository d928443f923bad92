// native-lib: the native half of ImageProxyUtil (YUV_420_888 planes to NV21, and RGBA buffer rows
// to and from a Bitmap).
#include <jni.h>

#include <cstdint>
#include <vector>

extern "C" JNIEXPORT jint JNICALL
Java_com_example_ekycplugin_eykc_utils_ImageProxyUtil_nativeConvertAndroid420ToBitmap(
        JNIEnv *env, jclass, jint width, jint height, jobject buffer0, jobject buffer1,
        jobject buffer2, jint pixelStrideY, jint pixelStrideUV, jint rowStrideYuv,
        jint rowStrideUV, jbyteArray nv21Bytes) {
  auto *y = static_cast<const uint8_t *>(env->GetDirectBufferAddress(buffer0));
  auto *u = static_cast<const uint8_t *>(env->GetDirectBufferAddress(buffer1));
  auto *v = static_cast<const uint8_t *>(env->GetDirectBufferAddress(buffer2));
  const jlong ySize = width * height, uvWidth = width / 2, uvHeight = height / 2;
  // The last byte each plane is read at must lie inside that plane's buffer.
  const jlong yLast = (height - 1) * (jlong) rowStrideYuv + (width - 1) * (jlong) pixelStrideY;
  const jlong uvLast = (uvHeight - 1) * (jlong) rowStrideUV + (uvWidth - 1) * (jlong) pixelStrideUV;
  if (width < 2 || height < 2 || !y || !u || !v || !nv21Bytes ||
      env->GetArrayLength(nv21Bytes) < ySize + 2 * uvWidth * uvHeight ||
      yLast >= env->GetDirectBufferCapacity(buffer0) ||
      uvLast >= env->GetDirectBufferCapacity(buffer1) ||
      uvLast >= env->GetDirectBufferCapacity(buffer2)) {
    return -1;
  }

  std::vector<jbyte> nv21(ySize + 2 * uvWidth * uvHeight);
  for (jint row = 0; row < height; row++) {
    for (jint col = 0; col < width; col++) {
      nv21[row * width + col] = y[row * rowStrideYuv + col * pixelStrideY];
    }
  }
  // NV21 follows the Y plane with V and U interleaved, one pair per 2x2 block of pixels.
  jbyte *vu = nv21.data() + ySize;
  for (jint row = 0; row < uvHeight; row++) {
    for (jint col = 0; col < uvWidth; col++) {
      const jint from = row * rowStrideUV + col * pixelStrideUV;
      *vu++ = v[from];
      *vu++ = u[from];
    }
  }
  env->SetByteArrayRegion(nv21Bytes, 0, nv21.size(), nv21.data());
  return 0;
}

extern "C" JNIEXPORT void JNICALL
Java_com_example_ekycplugin_eykc_utils_ImageProxyUtil_nativeCopyBetweenByteBufferAndBitmap(
        JNIEnv *env, jclass, jobject bitmap, jobject buffer, jint rowStrideFilledWithPixelData,
        jint rowStrideReadFromPixels, jint width, jint height, jboolean copyToBitmap) {
  auto *data = static_cast<uint8_t *>(env->GetDirectBufferAddress(buffer));
  // The pixels go through the Bitmap's own getPixels and setPixels, laid out with the bitmap's
  // row stride (4 bytes a pixel).
  const jint stride = rowStrideReadFromPixels / 4;
  jclass bitmapClass = env->GetObjectClass(bitmap);
  jintArray pixels = env->NewIntArray(stride * height);
  std::vector<jint> argb(stride * height);
  if (copyToBitmap) {
    // The buffer holds R, G, B, A bytes; a Bitmap's colour int is 0xAARRGGBB.
    for (jint row = 0; row < height; row++) {
      const uint8_t *p = data + row * (jlong) rowStrideFilledWithPixelData;
      for (jint col = 0; col < width; col++, p += 4) {
        argb[row * stride + col] = (jint) ((uint32_t) p[3] << 24 | p[0] << 16 | p[1] << 8 | p[2]);
      }
    }
    env->SetIntArrayRegion(pixels, 0, argb.size(), argb.data());
    env->CallVoidMethod(bitmap, env->GetMethodID(bitmapClass, "setPixels", "([IIIIIII)V"),
                        pixels, 0, stride, 0, 0, width, height);
  } else {
    env->CallVoidMethod(bitmap, env->GetMethodID(bitmapClass, "getPixels", "([IIIIIII)V"),
                        pixels, 0, stride, 0, 0, width, height);
    env->GetIntArrayRegion(pixels, 0, argb.size(), argb.data());
    for (jint row = 0; row < height; row++) {
      uint8_t *p = data + row * (jlong) rowStrideFilledWithPixelData;
      for (jint col = 0; col < width; col++, p += 4) {
        const auto c = (uint32_t) argb[row * stride + col];
        p[0] = c >> 16;
        p[1] = c >> 8;
        p[2] = c;
        p[3] = c >> 24;
      }
    }
  }
  env->DeleteLocalRef(pixels);
}
