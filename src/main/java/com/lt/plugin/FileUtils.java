/*
 * Static helpers that plugins share with the app: saving a bitmap to the shared image collection,
 * cache-file and Uri helpers, and short toasts.
 */
package com.lt.plugin;

import android.content.ContentValues;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;
import android.provider.MediaStore;
import android.widget.Toast;

import java.io.File;
import java.io.OutputStream;

public class FileUtils {

    /**
     * 把图片以 JPEG 存入相册，回调新条目的 Uri，失败时回调 null
     */
    public static void saveImage(Context context, Bitmap bitmap, Callback<Uri> callback) {
        Uri uri = null;
        try {
            ContentValues values = new ContentValues(2);
            // The entry is named by the current time in milliseconds and saved at JPEG quality 90;
            // its new row's Uri is where the bytes are written.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            uri = context.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            try (OutputStream os = context.getContentResolver().openOutputStream(uri)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 90, os);
            }
        } catch (Exception e) {
            e.printStackTrace();
            uri = null;
        }
        // Called once, on the calling thread before saveImage returns. Any exception from
        // inserting, opening the stream or compressing leaves uri null.
        callback.onResult(uri);
    }

    /**
     * Only builds the path inside the cache directory; nothing is created.
     */
    public static File getCacheFile(Context context, String name) {
        return new File(context.getCacheDir(), name);
    }

    public static Uri getUriForFile(Context context, File file) {
        return Uri.fromFile(file);
    }

    public static void showMessage(Context context, String message) {
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    public static void notifyPluginMissing(Context context) {
        showMessage(context, "插件未安装");
    }
}
