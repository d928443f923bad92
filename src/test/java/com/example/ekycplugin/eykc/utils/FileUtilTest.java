/*
 * Checks FileUtil's helpers against Robolectric's application context and a shadowed content
 * resolver: URIs turned into files, a bitmap saved as PNG in the cache directory, and the
 * face-record file.
 */
package com.example.ekycplugin.eykc.utils;

import static com.example.ekycplugin.eykc.utils.FileUtil.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.OpenableColumns;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboCursor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.Collections;

@RunWith(RobolectricTestRunner.class)
public class FileUtilTest {

    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void getFileForFileAndContentUris() throws Exception {
        File local = new File(context.getFilesDir(), "id.jpg");
        // A file URI maps back to the same File path, even though that file was never created.
        assertEquals(local, getFile(context, Uri.fromFile(local)));

        Uri uri = Uri.parse("content://docs/item/7");
        RoboCursor cursor = new RoboCursor();
        cursor.setColumnNames(Collections.singletonList(OpenableColumns.DISPLAY_NAME));
        cursor.setResults(new Object[][]{{"scans/card.jpg"}});
        shadowOf(context.getContentResolver()).setCursor(uri, cursor);
        shadowOf(context.getContentResolver()).registerInputStream(uri, new ByteArrayInputStream("card".getBytes()));
        // A content URI is copied into the cache directory under the display name's last segment,
        // so scans/card.jpg becomes card.jpg, holding the registered stream's bytes.
        File copy = getFile(context, uri);
        assertEquals(new File(context.getCacheDir(), "card.jpg"), copy);
        assertEquals("card", new String(Files.readAllBytes(copy.toPath())));

        Uri unnamed = Uri.parse("content://docs/item/8");
        RoboCursor noName = new RoboCursor();
        noName.setColumnNames(Collections.singletonList(OpenableColumns.DISPLAY_NAME));
        noName.setResults(new Object[][]{{null}});
        shadowOf(context.getContentResolver()).setCursor(unnamed, noName);
        // A null display name makes getFile return null; no stream is registered for this URI.
        assertNull(getFile(context, unnamed));
    }

    @Test
    public void convertBitmapToCachePathWithEmptyName() throws Exception {
        String path = convertBitmapToCachePath(context, Bitmap.createBitmap(4, 3, Bitmap.Config.ARGB_8888), "");
        // An empty name falls back to temp_image.png in the cache directory, and the returned path
        // is absolute.
        assertEquals(new File(context.getCacheDir(), "temp_image.png").getAbsolutePath(), path);
        byte[] png = Files.readAllBytes(new File(path).toPath());
        assertEquals(4, BitmapFactory.decodeByteArray(png, 0, png.length).getWidth());
    }

    @Test
    public void getFileRecordFaceRecreatesEmptyFile() throws Exception {
        File old = getFileFaceRecord(context);
        Files.write(old.toPath(), new byte[]{1, 2, 3});
        // getFileRecordFace returns getFileFaceRecord's path, existing and empty, even when three
        // bytes were written there first.
        File file = getFileRecordFace(context);
        assertEquals(old, file);
        assertTrue(file.exists());
        assertEquals(0, file.length());
    }
}
