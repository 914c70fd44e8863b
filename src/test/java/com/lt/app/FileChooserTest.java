/*
 * Exercises the page's file chooser end to end under Robolectric. Each test fires
 * onShowFileChooser with hand-made parameters and clicks an item on the four-item sheet. It then
 * answers the started activity through ShadowActivity.receiveResult and checks what reached the
 * page's callback. FileStoreProvider instances serve the docs and media authorities, so returned
 * Uris can be read back and their files inspected.
 */
package com.lt.app;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.webkit.WebChromeClient;
import android.webkit.WebViewFactory;
import android.webkit.WebViewFactoryProvider;

import cn.huizukeji.juante.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.lang.reflect.Proxy;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class FileChooserTest {
    /**
     * JUnit makes a new instance for each test, so every test gets a freshly launched activity and
     * an empty results list.
     */
    private final MainActivity activity = StartTest.launch();
    private final ShadowActivity shadow = shadowOf(activity);
    private final FileStoreProvider docs = Robolectric.setupContentProvider(FileStoreProvider.class, "docs");
    /** 页面收到的结果 */
    private final List<Uri[]> results = new ArrayList<>();

    /** 页面的 <input type=file>；read 为 false 时拒绝读取权限 */
    private void chooseFile(boolean read, final boolean multiple, final String... accept) {
        // Without this grant the chooser must ask for READ_EXTERNAL_STORAGE, which
        // refusedReadPermissionGivesNull answers.
        if (read) {
            shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        }
        // Calls the client that MainActivity installed, passing results::add as the page callback;
        // with no accept arguments the array is empty.
        WebChromeClient client = shadowOf(StartTest.page(activity)).getWebChromeClient();
        client.onShowFileChooser(StartTest.page(activity), results::add, new WebChromeClient.FileChooserParams() {
            public int getMode() {
                return multiple ? MODE_OPEN_MULTIPLE : MODE_OPEN;
            }

            public String[] getAcceptTypes() {
                return accept;
            }

            public boolean isCaptureEnabled() {
                return false;
            }

            public CharSequence getTitle() {
                return null;
            }

            public String getFilenameHint() {
                return null;
            }

            // Carries EXTRA_ALLOW_MULTIPLE so the picked-image test can check that it reaches the
            // started picker.
            public Intent createIntent() {
                return new Intent(Intent.ACTION_GET_CONTENT).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, multiple);
            }
        });
        // Lets posted work, such as showing the sheet, run before the caller inspects it.
        idle();
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void clickItem(int index) {
        // Items are taken by index, in the order the sheet test lists: 0 photo, 1 video, 2 audio,
        // 3 choose file.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle();
    }

    /** 让 PackageManager 知道有应用能处理该 Intent */
    private void install(Intent intent) {
        // With no resolvable handler the chooser launches nothing, as
        // photoWithoutCameraAppGivesNull shows.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "com.example.handler";
        info.activityInfo.name = "Handler";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    private static byte[] jpeg(int width, int height) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // A blank RGB_565 bitmap compressed at quality 90 gives real JPEG bytes of the requested
        // size.
        Bitmap.createBitmap(width, height, Bitmap.Config.RGB_565).compress(Bitmap.CompressFormat.JPEG, 90, out);
        return out.toByteArray();
    }

    private BitmapFactory.Options bounds(Uri uri) throws Exception {
        BitmapFactory.Options options = new BitmapFactory.Options();
        // Reads only the header, filling outWidth and outHeight without decoding pixels.
        options.inJustDecodeBounds = true;
        try (InputStream is = activity.getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(is, null, options);
        }
        return options;
    }

    @Test
    public void refusedReadPermissionGivesNull() {
        chooseFile(false, false);
        // Only the missing permission is requested, so the array holds exactly
        // READ_EXTERNAL_STORAGE.
        ShadowActivity.PermissionsRequest request = shadow.getLastRequestedPermission();
        assertArrayEquals(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, request.requestedPermissions);
        // Feeding a denial back through the activity shows the perm_no_rw message and delivers a
        // single null.
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions,
                new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.perm_no_rw), ShadowToast.getTextOfLatestToast());
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void sheetListsChoicesAndCancelGivesNull() {
        chooseFile(true, false);
        AlertDialog sheet = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(Arrays.asList("拍照", "拍摄", "录音", "选择文件"), Arrays.asList(shadowOf(sheet).getItems()));
        // Cancelling the sheet must still answer the page once, with null.
        sheet.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        idle();
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void pickedImagesGoThroughPluginAndAreShrunkOrRenamed() throws Exception {
        byte[] small = jpeg(200, 100);
        // One image is large enough to be shrunk, and one small image has a Uri with no extension.
        Uri big = docs.put("content://docs/big.jpg", "image/jpeg", jpeg(2400, 1200));
        Uri noExtension = docs.put("content://docs/small", "image/jpeg", small);
        install(MediaUtils.createPickIntent(new Intent(Intent.ACTION_GET_CONTENT), new String[]{"image/*"}));
        chooseFile(true, true, "image/*");
        clickItem(3);
        ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
        // Image picks use this request code; other files use 5173, photos 5174 and video 5176.
        assertEquals(5175, pick.requestCode);
        assertTrue(pick.intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false));
        // Both Uris come back as ClipData items, the form a multiple pick returns.
        ClipData clip = ClipData.newRawUri(null, big);
        clip.addItem(new ClipData.Item(noExtension));
        Intent picked = new Intent();
        picked.setClipData(clip);
        shadow.receiveResult(pick.intent, Activity.RESULT_OK, picked);
        Uri[] paths = results.get(0);
        // Results are copied to files named image0.jpg and image1.jpg by position. The big image
        // is scaled by 0.8 to 1920x960, keeping its 2:1 ratio. The small one is unchanged byte for
        // byte but gets a .jpg name.
        assertTrue(paths[0].getPath().endsWith("/image0.jpg"));
        BitmapFactory.Options shrunk = bounds(paths[0]);
        assertEquals(1920, shrunk.outWidth);
        assertEquals(960, shrunk.outHeight);
        assertTrue(paths[1].getPath().endsWith("/image1.jpg"));
        assertArrayEquals(small, Files.readAllBytes(new File(paths[1].getPath()).toPath()));
    }

    @Test
    public void otherFilesGoThroughSystemPicker() throws Exception {
        Uri pdf = docs.put("content://docs/report.pdf", "application/pdf", new byte[]{1, 2, 3});
        // Robolectric 没有 WebView 实现：代替它解析选择结果
        final WebViewFactoryProvider.Statics statics = (WebViewFactoryProvider.Statics) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[]{WebViewFactoryProvider.Statics.class},
                (proxy, method, args) -> new Uri[]{((Intent) args[1]).getData()});
        // The provider proxy answers every method with statics. The statics proxy turns the result
        // Intent, its second argument, into a one-element array of that Intent's data.
        Object provider = Proxy.newProxyInstance(getClass().getClassLoader(),
                new Class<?>[]{WebViewFactoryProvider.class}, (proxy, method, args) -> statics);
        // Installs the proxy as WebViewFactory's provider; the finally block clears it so later
        // tests see no provider.
        ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", provider);
        try {
            chooseFile(true, false, "application/pdf");
            clickItem(3);
            ShadowActivity.IntentForResult pick = shadow.getNextStartedActivityForResult();
            // Non-image types take the system picker path, under their own request code.
            assertEquals(5173, pick.requestCode);
            shadow.receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(pdf));
        } finally {
            ReflectionHelpers.setStaticField(WebViewFactory.class, "sProviderInstance", null);
        }
        // The pdf Uri reaches the page unchanged.
        assertArrayEquals(new Uri[]{pdf}, results.get(0));
    }

    @Test
    public void photoIsTurnedAndShrunkInItsGalleryEntry() throws Exception {
        // Set up here so the capture target can be inserted into the image collection.
        FileStoreProvider media = Robolectric.setupContentProvider(FileStoreProvider.class, MediaStore.AUTHORITY);
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        install(new Intent(MediaStore.ACTION_IMAGE_CAPTURE));
        chooseFile(true, false);
        clickItem(0);
        ShadowActivity.IntentForResult capture = shadow.getNextStartedActivityForResult();
        assertEquals(5174, capture.requestCode);
        // The camera is told to write into a media entry created before launch; the test fills
        // that entry's backing file itself.
        Uri entry = capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // 相机写入一张横拍、EXIF 方向为 6 的照片
        File photo = media.file(entry);
        Files.write(photo.toPath(), jpeg(4000, 3000));
        ExifInterface exif = new ExifInterface(photo.getPath());
        exif.setAttribute(ExifInterface.TAG_ORIENTATION, "6");
        exif.saveAttributes();
        // The result carries no data, so the page's Uri can only come from the entry chosen before
        // launch.
        shadow.receiveResult(capture.intent, Activity.RESULT_OK, null);
        assertArrayEquals(new Uri[]{entry}, results.get(0));
        BitmapFactory.Options saved = bounds(entry);
        // Taller than wide means the orientation tag was applied to the 4000x3000 landscape photo.
        // Under 4000 means the photo was also shrunk, and the result was written back into the
        // same entry.
        assertTrue(saved.outHeight > saved.outWidth);
        assertTrue(saved.outHeight < 4000);
    }

    @Test
    public void photoWithoutCameraAppGivesNull() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        chooseFile(true, false);
        clickItem(0);
        // With no camera app resolvable, nothing is launched and the page gets one null.
        assertNull(shadow.getNextStartedActivityForResult());
        assertEquals(1, results.size());
        assertNull(results.get(0));
    }

    @Test
    public void videoGivesReturnedUri() {
        shadowOf(activity.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        chooseFile(true, false);
        clickItem(1);
        ShadowActivity.IntentForResult video = shadow.getNextStartedActivityForResult();
        assertEquals(5176, video.requestCode);
        // The Uri the recorder returns passes to the page untouched.
        Uri recorded = Uri.parse("content://media/external/video/media/7");
        shadow.receiveResult(video.intent, Activity.RESULT_OK, new Intent().setData(recorded));
        assertArrayEquals(new Uri[]{recorded}, results.get(0));
    }

    @Test
    public void audioNotPurchasedOnlyShowsMessage() {
        chooseFile(true, false);
        clickItem(2);
        // Without plugin 87 only this message appears: no recorder starts and the page callback is
        // never called.
        assertEquals("没有选购录音插件", ShadowToast.getTextOfLatestToast());
        assertNull(shadow.getNextStartedActivityForResult());
        assertTrue(results.isEmpty());
    }

    @Test
    public void purchasedAudioRecordingReachesPage() throws Exception {
        // Marks the recorder plugin as purchased in the shared config.
        App.getInstance().getAppInfo().getJSONArray("plugins").put(87);
        byte[] sound = {7, 8, 9};
        Uri recording = docs.put("content://docs/rec", "audio/amr", sound);
        chooseFile(true, false);
        clickItem(2);
        ShadowActivity.IntentForResult record = shadow.getNextStartedActivityForResult();
        assertEquals(MediaStore.Audio.Media.RECORD_SOUND_ACTION, record.intent.getAction());
        shadow.receiveResult(record.intent, Activity.RESULT_OK, new Intent().setData(recording));
        Uri[] paths = results.get(0);
        // The page gets a local file holding the recording's bytes, so the audio was copied out of
        // the provider.
        assertArrayEquals(sound, Files.readAllBytes(new File(paths[0].getPath()).toPath()));
    }
}
