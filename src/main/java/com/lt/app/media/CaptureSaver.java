/*
 * Saves a capture of a page as an image and can then offer it through a share chooser. saveCapture
 * checks the page and the plugin, then saveAndNotify passes page.capture(watermark) to
 * FileUtils.saveImage. When that callback returns a Uri, a toast is shown and, if asked,
 * shareImage opens the chooser.
 */
package com.lt.app.media;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.widget.Toast;

import cn.huizukeji.juante.R;

import com.lt.app.App;
import com.lt.app.AppUtils;
import com.lt.app.BaseActivity;
import com.lt.plugin.Callback;
import com.lt.plugin.FileUtils;

public class CaptureSaver {

    /**
     * 保存截屏
     *
     * @param share 保存后是否分享
     */
    public static void saveCapture(final com.c.e page, boolean watermark, final boolean share) {
        // A null page, a missing context, or a context that is not a BaseActivity ends the call
        // silently, with no message.
        if (page == null || page.getContext() == null || !(page.getContext() instanceof BaseActivity)) {
            return;
        }
        // Without plugin 54 the user gets a message and nothing is captured.
        if (!App.hasPlugin(54, true)) {
            AppUtils.showMessage(page.getContext(), R.string.m_n);
            return;
        }
        saveAndNotify(page, watermark, share);
    }

    /**
     * 保存文件并通知
     */
    private static void saveAndNotify(final com.c.e page, boolean watermark, final boolean share) {
        try {
            final Context context = page.getContext();
            FileUtils.saveImage(context, page.capture(watermark), new Callback<Uri>() {
                @Override
                public void onResult(final Uri result) {
                    // On a null Uri neither the toast nor the share happens.
                    if (result == null) {
                        return;
                    }
                    Toast.makeText(context, R.string.capture_saved, Toast.LENGTH_SHORT).show();
                    if (share) {
                        shareImage(context, result);
                    }
                }
            });
        } catch (Exception e) {
            // Any exception from capturing or starting the save is printed and dropped, so the
            // caller gets no signal.
            e.printStackTrace();
        }
    }

    private static void shareImage(Context context, Uri uri) {
        Intent intent = new Intent();
        intent.setAction(Intent.ACTION_SEND);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.setType("image/jpg");
        try {
            // Any failure to start the chooser is printed and ignored.
            context.startActivity(Intent.createChooser(intent, context.getResources().getText(R.string.share_to)));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
