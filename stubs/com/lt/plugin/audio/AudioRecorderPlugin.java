/*
 * 替身（stand-in）：录音插件的替代实现，交给系统录音应用录音，再把录音复制到缓存文件。
 */
package com.lt.plugin.audio;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;

import com.lt.plugin.Callback;
import com.lt.plugin.FileUtils;
import com.lt.plugin.IAudioRecorder;
import com.lt.plugin.PluginHost;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

public class AudioRecorderPlugin implements IAudioRecorder {
    private static final int REQUEST_RECORD = 5177;

    @Override
    public void record(final PluginHost host, final Callback<File> callback) {
        host.setActivityResultListener((requestCode, resultCode, data) -> {
            host.setActivityResultListener(null);
            File file = null;
            if (resultCode == Activity.RESULT_OK && data != null && data.getData() != null) {
                file = FileUtils.getCacheFile(host, "record" + System.currentTimeMillis() + ".amr");
                try (InputStream is = host.getContentResolver().openInputStream(data.getData());
                     OutputStream os = new FileOutputStream(file)) {
                    byte[] buffer = new byte[8192];
                    int len;
                    while ((len = is.read(buffer)) > 0) {
                        os.write(buffer, 0, len);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                    file = null;
                }
            }
            callback.onResult(file);
        });
        host.startActivityForResult(new Intent(MediaStore.Audio.Media.RECORD_SOUND_ACTION), REQUEST_RECORD);
    }
}
