/*
 * Checks that copyByteBufferToBitmap steps through rows by the given stride, not by the packed
 * width.
 */
package com.example.ekycplugin.eykc.utils;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import android.graphics.Color;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.ByteBuffer;

@RunWith(RobolectricTestRunner.class)
public class ImageProxyUtilTest {

    @Test
    public void copyByteBufferToBitmapSkipsRowPadding() {
        // 3x2 RGBA pixels, each row padded from 12 to 16 bytes with bytes that must not show.
        ByteBuffer buffer = ByteBuffer.allocateDirect(32);
        for (int i = 0; i < 32; i++) buffer.put(i, (byte) (i % 16 < 12 ? (i % 4 == 3 ? 255 : i * 7) : 99));
        Bitmap bitmap = Bitmap.createBitmap(3, 2, Bitmap.Config.ARGB_8888);

        ImageProxyUtil.copyByteBufferToBitmap(bitmap, buffer, 16);

        for (int y = 0; y < 2; y++) {
            for (int x = 0; x < 3; x++) {
                int i = y * 16 + x * 4;
                // Byte i holds i × 7, so pixel (1, 1) at i = 20 must read rgb(140, 147, 154); a
                // padding byte that leaked in would show as 99.
                assertEquals(Color.rgb(i * 7, i * 7 + 7, i * 7 + 14), bitmap.getPixel(x, y));
            }
        }
    }
}
