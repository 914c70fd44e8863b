/*
 * Drives the page's app.saveCapture bridge under Robolectric and checks both outcomes. Without
 * plugin 54 only a message appears. With it, the page is stored as a JPEG in the media store and
 * offered for sharing.
 */
package com.lt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.provider.MediaStore;

import cn.huizukeji.juante.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.lang.reflect.Method;

@RunWith(RobolectricTestRunner.class)
public class CaptureTest {
    private final MainActivity activity = StartTest.launch();
    /**
     * Registered under the MediaStore authority so that inserts into the image collection land
     * here; its types map records each insert.
     */
    private final FileStoreProvider media = Robolectric.setupContentProvider(FileStoreProvider.class, MediaStore.AUTHORITY);

    /** 页面脚本调用 app.saveCapture(watermark, share) */
    private void saveCapture(boolean watermark, boolean share) throws Exception {
        // Fetches the object MainActivity registered as "app" and calls its method by reflection,
        // as page script would. The test runs on the main thread, so runOnUiThread performs the
        // capture before invoke returns.
        Object bridge = shadowOf(StartTest.page(activity)).getJavascriptInterface("app");
        Method method = bridge.getClass().getMethod("saveCapture", boolean.class, boolean.class);
        method.setAccessible(true);
        method.invoke(bridge, watermark, share);
    }

    @Test
    public void notPurchasedShowsMessageAndSavesNothing() throws Exception {
        saveCapture(true, true);
        // No insert and no started activity show that nothing was saved or shared.
        assertEquals(activity.getString(R.string.m_n), ShadowToast.getTextOfLatestToast());
        assertTrue(media.types.isEmpty());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void purchasedSavesPageAsJpegAndShares() throws Exception {
        // Changes the shared cached config object, which hasPlugin reads.
        App.getInstance().getAppInfo().getJSONArray("plugins").put(54);
        saveCapture(true, true);
        assertEquals(activity.getString(R.string.capture_saved), ShadowToast.getTextOfLatestToast());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("image/jpg", send.getType());
        Uri saved = send.getParcelableExtra(Intent.EXTRA_STREAM);
        try (InputStream is = activity.getContentResolver().openInputStream(saved)) {
            // 0xFF 0xD8 is the JPEG start-of-image marker.
            assertEquals(0xFF, is.read());
            assertEquals(0xD8, is.read());
        }
        Bitmap picture;
        try (InputStream is = activity.getContentResolver().openInputStream(saved)) {
            picture = BitmapFactory.decodeStream(is);
        }
        assertTrue(picture.getWidth() > 0);
        // The picture has the same size as the measured page, so the capture is saved unscaled.
        assertEquals(StartTest.page(activity).getMeasuredWidth(), picture.getWidth());
        assertEquals(StartTest.page(activity).getMeasuredHeight(), picture.getHeight());
    }
}
