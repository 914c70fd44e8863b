/*
 * 替身（stand-in）：选图插件的替代实现，用系统的 ACTION_GET_CONTENT 选取图片。
 */
package com.lt.plugin.picker;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;

import com.lt.plugin.FilePickerPlugin;
import com.lt.plugin.PluginHost;

public class ImagePickerPlugin implements FilePickerPlugin {

    @Override
    public void pick(PluginHost host, int type, int requestCode) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        intent.putExtra(Intent.EXTRA_ALLOW_MULTIPLE, type == 36);
        host.startActivityForResult(intent, requestCode);
    }

    @Override
    public Uri[] parseResult(Intent data) {
        if (data == null) {
            return null;
        }
        ClipData clip = data.getClipData();
        if (clip != null && clip.getItemCount() > 0) {
            Uri[] uris = new Uri[clip.getItemCount()];
            for (int i = 0; i < uris.length; i++) {
                uris[i] = clip.getItemAt(i).getUri();
            }
            return uris;
        }
        return data.getData() != null ? new Uri[]{data.getData()} : null;
    }
}
