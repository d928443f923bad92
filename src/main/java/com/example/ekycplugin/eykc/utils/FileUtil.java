package com.example.ekycplugin.eykc.utils;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.OpenableColumns;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class FileUtil {

    /**
     * new File(name).getName() strips directory parts, e.g. "a/b/photo.jpg" becomes "photo.jpg",
     * so a copy with the same name replaces the earlier one. Returns null if an error occurs
     * before the file is assigned.
     */
    public static File getFile(Context context, Uri uri) {
        File file = null;
        try {
            if(ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
                file = new File(uri.getPath());
            } else {
                String filename = new File(queryName(context, uri)).getName();
                file = new File(context.getCacheDir(), filename);

                try(InputStream inputStream = context.getContentResolver().openInputStream(uri)) {
                    createFileFromStream(inputStream, file);
                }
            }
        } catch (Exception e) {
            Log.e("Save File", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }

        return file;
    }
    private static String queryName(Context context, Uri uri) {
        // Reads DISPLAY_NAME from the first row; try-with-resources closes the cursor.
        try (Cursor returnCursor = context.getContentResolver().query(uri, null, null, null, null)) {

            int nameIndex = returnCursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);

            returnCursor.moveToFirst();

            return returnCursor.getString(nameIndex);
        }

    }

    /**
     * Copies in 4096-byte chunks until read reports end of stream; the input stream is left open
     * for the caller to close.
     */
    public static void createFileFromStream(InputStream ins, File destination) {
        try (OutputStream os = new FileOutputStream(destination)){
            byte[] buffer = new byte[4096];
            int length;
            while ((length = ins.read(buffer)) > 0) {
                os.write(buffer, 0, length);
            }
            os.flush();
        } catch (Exception e) {
            Log.e("Save File", String.valueOf(e.getMessage()));
            e.printStackTrace();
        }
    }

    public static String convertBitmapToCachePath(Context context, Bitmap bitmap, String fileName) {
        // A null or empty name falls back to a fixed default, so such calls overwrite each other.
        if (fileName == null || fileName.isEmpty()) { // Check if the fileName parameter is null or empty
            fileName = "temp_image.png"; // Provide a default filename
        }
        FileOutputStream out = null;
        File cacheDir = context.getCacheDir();
        File tempFile = new File(cacheDir, fileName);
        try {
            out = new FileOutputStream(tempFile);
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            out.flush();
            out.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
        // The path is returned even if writing failed.
        return tempFile.getAbsolutePath();
    }

    /**
     * Only builds the path; the file is not created or checked.
     */
    public static File getFileFaceRecord(Context context) {
        return new File(context.getFilesDir(),"face_record.m4a");
    }

    public static File getFileRecordFace(Context context) {
        // Deletes any earlier recording and creates an empty file in its place; an IOException is
        // rethrown unchecked.
        File file = new File(context.getFilesDir(),"face_record.m4a");
        if(file.exists()){
            file.delete();
        }
        File audioFile = new File(context.getFilesDir(),"face_record.m4a");
        try {
            audioFile.createNewFile();
        } catch (IOException e) {
            throw new RuntimeException(e);
        }
        return audioFile;
    }

}
