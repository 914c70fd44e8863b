/*
 * Gathers files for a caller from a camera photo, a video recording, an audio recording or a file
 * picker, and hands them back as a Uri array through ResultCallback. show first asks for read
 * storage permission, then builds a FileChooser whose showChoices turns the mode bit flags into a
 * list of options. The chosen option asks for a permission, calls the recorder plugin, or starts
 * an activity for result with this object as the host's result listener. onActivityResult releases
 * that listener, post-processes images according to the request code, and reports through
 * deliverResult.
 */
package com.lt.app.media;

import android.Manifest;
import android.app.Activity;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Build;
import android.provider.MediaStore;
import android.text.TextUtils;
import android.webkit.WebChromeClient;
import android.widget.Toast;

import cn.huizukeji.juante.R;

import com.lt.app.App;
import com.lt.app.MediaUtils;
import com.lt.plugin.FileUtils;
import com.lt.plugin.FilePickerPlugin;
import com.lt.plugin.IAudioRecorder;
import com.lt.plugin.PluginHost;
import com.lt.plugin.PluginRegistry;
import com.lt.plugin.Callback;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class FileChooser implements com.a.a.a.Listener, PluginHost.ActivityResultListener {

    private final PluginHost host;
    /**
     * Bit flags from the caller: 1 pick a file, 2 take a photo, 4 record audio, 8 record video.
     * Several can be combined.
     */
    private final int mode;
    private final Intent baseIntent;
    private final String[] mimeTypes;
    private final ResultCallback callback;
    /**
     * Index i holds the flag for item i of the shown list, filled in the same order as the labels.
     */
    private final ArrayList<Integer> choices = new ArrayList<>(2); //保存每个选项对应的标记
    /**
     * MediaStore entry that captureImage creates before the camera starts. For request 5174,
     * onActivityResult reads and rewrites it, or deletes it on a non-OK result.
     */
    private Uri captureUri = null;

    private FileChooser(PluginHost host, int mode, Intent baseIntent, String[] mimeTypes, ResultCallback callback) {
        this.host = host;
        this.mode = mode;
        this.baseIntent = baseIntent;
        this.mimeTypes = mimeTypes;
        this.callback = callback;
    }

    /**
     * 展示选项
     */
    private void showChoices() {
        // Labels and flags are added in the fixed order photo, video, audio, pick, whatever the
        // bit order in mode.
        final ArrayList<Integer> items = new ArrayList<>(2);
        choices.clear();
        if ((mode & 2) == 2) {//拍照
            items.add(R.string.file_choose_capture);
            choices.add(2);
        }
        if ((mode & 8) == 8) {//拍摄
            items.add(R.string.file_choose_capture_video);
            choices.add(8);
        }
        if ((mode & 4) == 4) {//录音
            items.add(R.string.file_choose_capture_audio);
            choices.add(4);
        }
        // Pick is also added when no earlier flag matched, so mode 0 still shows one item. For
        // example, mode 6 gives photo then audio, and no pick.
        if ((mode & 1) == 1||items.size()==0) {//选择
            items.add(R.string.file_choose_choose);
            choices.add(1);
        }
        String[] array = new String[items.size()];
        for (int i = 0; i < array.length; i++) {
            array[i] = host.getString(items.get(i));
        }
        com.a.a.a.create(host, host.getDialogFragmentManager()).setCancelTitle(R.string.cancel)
                .setItems(array).setCancelableOnTouchOutside(true).setListener(this).show();
    }

    /**
     * A null callback drops the result.
     */
    private void deliverResult(Uri[] paths) {
        if (callback != null) {
            callback.onResult(paths);
        }
    }

    @Override
    public void onDismiss(com.a.a.a dlg, boolean cancelled) {
        // Only a cancel reports null here. A chosen item goes to onItemClick.
        if (cancelled) {
            deliverResult(null);
        }
    }

    @Override
    public void onItemClick(com.a.a.a dlg, int index) {
        // index is the position in the shown list, so choices maps it back to a flag. For example,
        // with mode 10, index 0 is photo and index 1 is video.
        final int type = choices.get(index);
        switch (type) {
            case 2://拍照
                requestCapturePermission();
                break;
            case 8://拍摄
                requestVideoPermission();
                break;
            case 4://录音
                recordAudio();
                break;
            case 1://选择文件
                pickFile();
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        host.setActivityResultListener(null);    // release the result listener.
        // paths stays null unless a branch below fills it. Request codes outside 5173 to 5176 fall
        // through the switch without calling deliverResult.
        Uri[] paths = null;
        switch (requestCode) {
            case 5173:// pick
            case 5174:// capture image
            case 5175:// pick via plugin
            case 5176:// capture video
                // Any non-OK result, including a user cancel, reports null. A cancelled photo's
                // empty gallery entry is removed.
                if (resultCode != Activity.RESULT_OK) {
                    if (requestCode == 5174 && captureUri != null) {
                        host.getContentResolver().delete(captureUri, null, null);
                    }
                    deliverResult(null);
                } else {
                    if (requestCode == 5174) {//拍照：大图按 EXIF 方向旋转后压缩写回
                        OutputStream imageTargetStream = null;
                        try {
                            // The first decode only reads the dimensions, because
                            // inJustDecodeBounds is set; the bitmap it returns is null.
                            BitmapFactory.Options options = new BitmapFactory.Options();
                            options.inJustDecodeBounds = true;
                            InputStream origin = host.getContentResolver().openInputStream(captureUri);
                            Bitmap originalImage = BitmapFactory.decodeStream(origin, null, options);
                            if (origin != null) {
                                origin.close();
                            }
                            int maxLength = 1280;
                            int max = Math.max(options.outWidth, options.outHeight);
                            // inSampleSize is the integer quotient of the longer side by 1280. A
                            // 4000×3000 photo gives 3, and BitmapFactory uses the power of two at
                            // or below it, 2, so the result is 2000×1500. A longer side under 2560
                            // gives 0 or 1, and the file is left as the camera wrote it,
                            // unrotated.
                            options.inSampleSize = max / maxLength;
                            if (options.inSampleSize > 1) {
                                int degree = 0;
                                // EXIF is read from a stream only on API 24 and up; on older
                                // versions degree stays 0. A failure here is printed and the image
                                // goes on unrotated.
                                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                    try {
                                        origin = host.getContentResolver().openInputStream(captureUri);
                                        ExifInterface exif = new ExifInterface(origin);
                                        if (origin != null) {
                                            origin.close();
                                            origin = null;
                                        }
                                        int orientation = exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);

                                        // Only the plain rotations turn the image. Mirrored
                                        // orientations keep degree 0.
                                        if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
                                            degree = 180;
                                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
                                            degree = 90;
                                        } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
                                            degree = 270;
                                        }
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                // The second decode reads the pixels at the sample size computed
                                // above.
                                options.inJustDecodeBounds = false;
                                origin = host.getContentResolver().openInputStream(captureUri);
                                originalImage = BitmapFactory.decodeStream(origin, null, options);
                                if (origin != null) {
                                    origin.close();
                                }
                                if (degree > 0) {
                                    Matrix matrix = new Matrix();
                                    matrix.postRotate(degree);
                                    // createBitmap with the rotation matrix and filtering returns
                                    // a new bitmap. For 90 or 270 degrees, width and height swap.
                                    originalImage = Bitmap.createBitmap(originalImage, 0, 0, originalImage.getWidth(), originalImage.getHeight(), matrix, true);
                                }

                                // The result overwrites captureUri itself as JPEG at quality 80,
                                // so the delivered Uri is the same one. The finally block flushes
                                // and closes the stream even when compress throws.
                                imageTargetStream = host.getContentResolver().openOutputStream(captureUri);
                                originalImage.compress(Bitmap.CompressFormat.JPEG, 80, imageTargetStream);
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        } finally {
                            if (imageTargetStream != null) {
                                try {
                                    imageTargetStream.flush();
                                    imageTargetStream.close();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                        // captureUri is delivered whether or not the resize and rotation
                        // succeeded.
                        paths = new Uri[]{captureUri};
                    } else if (requestCode == 5176) {//摄像机
                        // Without EXTRA_OUTPUT, the recorded video's Uri comes back in the result
                        // intent. A null Uri leaves paths null.
                        final Uri uri = data.getData();
                        if (uri != null) {
                            paths = new Uri[]{uri};
                        }
                    } else if (requestCode == 5175) {
                        // A missing picker plugin passes null to processImages, which returns it
                        // unchanged, so null is delivered.
                        final FilePickerPlugin picker = PluginRegistry.getFilePicker();
                        paths = processImages(picker != null ? picker.parseResult(data) : null);
                    } else {// 选择文件，可能多选
                        // On API 21 and up, several selections arrive as ClipData, one Uri per
                        // item. A single pick falls back to
                        // WebChromeClient.FileChooserParams.parseResult. Older versions take
                        // getData alone.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            final ClipData clip = data.getClipData();
                            if (clip != null && clip.getItemCount() > 0) {
                                paths = new Uri[clip.getItemCount()];
                                for (int i = 0; i < clip.getItemCount(); i++) {
                                    paths[i] = clip.getItemAt(i).getUri();
                                }
                            } else {
                                paths = WebChromeClient.FileChooserParams.parseResult(resultCode, data);
                            }
                        } else if (data != null) {
                            paths = new Uri[]{data.getData()};
                        }
                        // Only this branch and request 5175 go through processImages; photo and
                        // video results skip it.
                        paths = processImages(paths);
                    }
                    deliverResult(paths);
                }
                break;
        }
    }

    private Uri tempUri = null;

    /**
     * Replaces entries in place. A PNG or JPEG with either side over 1920 is fully decoded, passed
     * to MediaUtils.scaleBitmap with 1920 by 1920, and written to cache file imageN.png or
     * imageN.jpg, where N is its array index. A smaller image with no dot in its last path segment
     * is copied byte for byte to that cache name. Other entries, and those whose processing
     * throws, keep their original Uri. A null or empty array is returned as is.
     */
    private Uri[] processImages(Uri[] uris) {
        if (uris != null && uris.length != 0) {
            ContentResolver cr = host.getContentResolver();
            Bitmap.CompressFormat format;
            File temp;
            BitmapFactory.Options options;
            String last;
            InputStream is;
            FileOutputStream os;
            byte[] buffer;
            // index starts at -1 and is increased before any continue, so it matches the loop
            // position used for the cache name and the write-back.
            int index = -1;
            for (Uri uri : uris) {
                index++;
                // A null or empty MIME type, or a type outside image/, leaves the entry untouched.
                final String type = host.getContentResolver().getType(uri);
                if (!TextUtils.isEmpty(type) && type.startsWith("image/")) {
                    // These are substring checks: image/png selects PNG, and image/jpeg or
                    // image/jpg selects JPEG. Other image types, such as image/gif, are skipped.
                    if (type.contains("png")) {
                        format = Bitmap.CompressFormat.PNG;
                        temp = FileUtils.getCacheFile(host, "image" + index + ".png");
                    } else if (type.contains("jpeg") || type.contains("jpg")) {
                        format = Bitmap.CompressFormat.JPEG;
                        temp = FileUtils.getCacheFile(host, "image" + index + ".jpg");
                    } else {
                        continue;
                    }
                    if (temp != null) {
                        options = new BitmapFactory.Options();
                        options.inJustDecodeBounds = true;
                        try {
                            is = cr.openInputStream(uri);
                            BitmapFactory.decodeStream(is, null, options);
                            if (is != null) {
                                is.close();
                            }
                            // Either side over 1920 triggers scaling. For example, 2400×1000 is
                            // scaled and 1920×1920 is not.
                            if (options.outHeight > 1920 || options.outWidth > 1920) {
                                options.inJustDecodeBounds = false;
                                is = cr.openInputStream(uri);
                                final Bitmap bitmap = BitmapFactory.decodeStream(is, null, options);
                                if (is != null) {
                                    is.close();
                                }
                                Bitmap scaled = MediaUtils.scaleBitmap(bitmap, 1920, 1920);
                                os = new FileOutputStream(temp);
                                // For PNG, Bitmap.compress ignores the quality value of 85.
                                scaled.compress(format, 85, os);
                                os.close();
                                uris[index] = FileUtils.getUriForFile(host, temp);
                            } else {
                                // 没有扩展名时复制到带扩展名的临时文件
                                last = uri.getLastPathSegment();
                                // A last segment with a dot, such as photo.jpg, keeps the original
                                // Uri. A Uri ending in a bare id is copied, so the receiver gets a
                                // file name with an extension.
                                if (!TextUtils.isEmpty(last) && last.contains(".")) {
                                    continue;
                                }
                                is = cr.openInputStream(uri);
                                if (is != null) {
                                    os = new FileOutputStream(temp);
                                    // The copy uses a 64 KB buffer, and the loop stops on a read
                                    // of 0 or -1.
                                    buffer = new byte[64 * 1024];
                                    int len;
                                    while ((len = is.read(buffer)) > 0) {
                                        os.write(buffer, 0, len);
                                    }
                                    is.close();
                                    os.close();
                                    uris[index] = FileUtils.getUriForFile(host, temp);
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        }
        return uris;
    }

    private void pickFile() {
        startFilePicker();
    }

    //选取文件
    private void startFilePicker() {
        // The listener is set before either start, so the result for request 5173 or 5175 reaches
        // onActivityResult here.
        host.setActivityResultListener(this);
        try {
            Intent intent = MediaUtils.createPickIntent(baseIntent, mimeTypes);
            // If no activity matches the built intent, its type is reset to an empty string before
            // it is used.
            if(host.getPackageManager().queryIntentActivities(intent,  PackageManager.MATCH_DEFAULT_ONLY).size()==0){
                intent.setType("");
            }
            // When the picker plugin is present, EXTRA_ALLOW_MULTIPLE selects pick type 36 or 1.
            // The answer then comes back as request 5175 instead of 5173.
            if (MediaUtils.getFileType(intent.getType()) == 1) {// 图片优先交给选图插件
                final FilePickerPlugin picker = PluginRegistry.getFilePicker();
                if (picker != null) {
                    final boolean isMulti = intent.getBooleanExtra(Intent.EXTRA_ALLOW_MULTIPLE, false);
                    final int type = isMulti ? 36 : 1;
                    picker.pick(host, type, 5175);
                    return;
                }
            }
            host.startActivityForResult(intent, 5173);
        } catch (Exception e) {
            // Any exception, such as ActivityNotFoundException from startActivityForResult,
            // reports null and shows a failure toast.
            e.printStackTrace();
            deliverResult(null);
            Toast.makeText(host, R.string.file_choose_fail, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * 拍照权限
     */
    private void requestCapturePermission() {
        // A photo needs CAMERA and WRITE_EXTERNAL_STORAGE. A denial reports null and the camera is
        // not opened.
        host.requestPermission(new PluginHost.PermissionCallback() {
            @Override
            public void onPermissionResult(boolean granted) {
                if (!granted) {
                    deliverResult(null);
                } else {
                    captureImage();
                }
            }
        }, R.string.file_choose_perm_capture_f, Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    private void captureImage() {
        // capture via camera.
        host.setActivityResultListener(this);
        final Intent capture = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // A null from resolveActivity means no app handles image capture. Null is reported, and no
        // MediaStore entry is created.
        if (capture.resolveActivity(host.getPackageManager()) != null) {
            ContentValues values = new ContentValues(2);
            // The display name is the current time in milliseconds plus .jpg. insert creates a
            // MediaStore image entry whose Uri is passed as EXTRA_OUTPUT, so the camera writes the
            // full-size photo there instead of returning a thumbnail.
            values.put(MediaStore.Images.Media.DISPLAY_NAME, System.currentTimeMillis() + ".jpg");
            values.put(MediaStore.Images.Media.MIME_TYPE, "image/jpeg");
            captureUri = host.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
            capture.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
            host.startActivityForResult(capture, 5174);
        } else {
            deliverResult(null);
        }
    }

    /**
     * 录音
     */
    private void recordAudio() {
        // Without plugin 87, a message is shown and the callback is not called at all.
        if(!App.hasPlugin(87,true)){
            FileUtils.showMessage(host,"没有选购录音插件");
            return;
        }
        IAudioRecorder recorder = PluginRegistry.getAudioRecorder();

        if (recorder == null) {
            deliverResult(null);
            FileUtils.notifyPluginMissing(host);
            return;
        }
        // The recorder's File is converted to a Uri by FileUtils.getUriForFile. A null File
        // reports null.
        recorder.record(host, new Callback<File>() {
            @Override
            public void onResult(File result) {
                if (result != null) {
                    final Uri uri = FileUtils.getUriForFile(host, result);
                    deliverResult(new Uri[]{uri});
                } else {
                    deliverResult(null);
                }
            }
        });
    }

    /**
     * 拍摄权限
     */
    private void requestVideoPermission() {
        // A video needs only CAMERA. A denial reports null.
        host.requestPermission(new PluginHost.PermissionCallback() {
            @Override
            public void onPermissionResult(boolean granted) {
                if (!granted) {
                    deliverResult(null);
                } else {
                    captureVideo();
                }
            }
        }, R.string.file_choose_perm_capture_v_f, Manifest.permission.CAMERA);
    }

    /**
     * 拍摄
     */
    private void captureVideo() {
        host.setActivityResultListener(this);
        // No EXTRA_OUTPUT is given, unlike for a photo, so the video's Uri is read back from the
        // result intent under request 5176.
        final Intent video = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        host.startActivityForResult(video, 5176);
    }

    /**
     * paths is null on cancel or failure. Otherwise it holds the chosen or captured Uris, some
     * possibly replaced by cache-file Uris.
     */
    public interface ResultCallback {
        void onResult(Uri[] paths);
    }

    /**
     * READ_EXTERNAL_STORAGE is requested first. Without it, the callback gets null and no option
     * list is built. Each call makes a new FileChooser, so captureUri and choices are never shared
     * between calls.
     */
    public static void show(final PluginHost host, final int mode, final Intent intent,
                            final String[] mimeTypes, final ResultCallback callback) {

        host.requestPermission(new PluginHost.PermissionCallback() {

            @Override
            public void onPermissionResult(boolean granted) {
                if (granted) {
                    new FileChooser(host, mode, intent, mimeTypes, callback).showChoices();
                } else if (callback != null) {
                    callback.onResult(null);
                }
            }
        }, R.string.perm_no_rw, Manifest.permission.READ_EXTERNAL_STORAGE);
    }
}
