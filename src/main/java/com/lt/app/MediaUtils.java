/*
 * Stateless media helpers: aspect-preserving bitmap scaling, building the intent for a file
 * picker, and sorting a MIME type into a numeric category.
 */
package com.lt.app;

import android.content.Intent;
import android.graphics.Bitmap;

public class MediaUtils {

    /**
     * 等比缩放到 maxWidth×maxHeight 以内
     */
    public static Bitmap scaleBitmap(Bitmap bitmap, int maxWidth, int maxHeight) {
        // The smaller ratio wins: 4000x3000 into 1920x1080 gives min(0.48, 0.36) = 0.36, so
        // 1440x1080. When both ratios exceed 1 the image is enlarged.
        float scale = Math.min((float) maxWidth / bitmap.getWidth(), (float) maxHeight / bitmap.getHeight());
        return Bitmap.createScaledBitmap(bitmap, Math.round(bitmap.getWidth() * scale),
                Math.round(bitmap.getHeight() * scale), true);
    }

    /**
     * 按页面的文件类型生成选择文件的 Intent
     */
    public static Intent createPickIntent(Intent base, String[] mimeTypes) {
        // A base intent that is passed in is changed in place, not copied.
        Intent intent = base != null ? base : new Intent(Intent.ACTION_GET_CONTENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        if (mimeTypes != null && mimeTypes.length == 1 && mimeTypes[0] != null && !mimeTypes[0].isEmpty()) {
            intent.setType(mimeTypes[0]);
        } else {
            intent.setType("*/*");
            if (mimeTypes != null && mimeTypes.length > 1) {
                intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
            }
        }
        return intent;
    }

    /**
     * 1 图片，2 视频，3 音频，0 其他
     */
    public static int getFileType(String mime) {
        if (mime == null) {
            return 0;
        }
        if (mime.startsWith("image/")) {
            return 1;
        }
        if (mime.startsWith("video/")) {
            return 2;
        }
        // The prefix match is case-sensitive, so "IMAGE/PNG" gives 0.
        return mime.startsWith("audio/") ? 3 : 0;
    }
}
