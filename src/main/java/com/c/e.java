/*
 * Renders the WebView's current content into a new ARGB_8888 bitmap the size of the measured view.
 * When asked, it also draws the app name over the image as a half-transparent grey label centred
 * on it.
 */
package com.c;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.webkit.WebView;

import cn.huizukeji.juante.R;

/**
 * 显示网页的 WebView
 */
public class e extends WebView {

    public e(Context context) {
        super(context);
    }

    /**
     * 截取当前页面；watermark 时在上面写应用名
     */
    public Bitmap capture(boolean watermark) {
        // Uses the measured size, so the view must already be laid out; a zero width or height
        // makes Bitmap.createBitmap throw.
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        draw(canvas);
        if (watermark) {
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.argb(128, 128, 128, 128));
            paint.setTextSize(height / 20f);
            paint.setTextAlign(Paint.Align.CENTER);
            canvas.drawText(getContext().getString(R.string.app_name), width / 2f, height / 2f, paint);
        }
        return bitmap;
    }
}
