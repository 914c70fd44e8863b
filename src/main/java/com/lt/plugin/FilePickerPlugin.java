/*
 * The contract for a picker: pick starts a pick, and parseResult turns its result Intent into
 * Uris.
 */
package com.lt.plugin;

import android.content.Intent;
import android.net.Uri;

/**
 * 选图插件；type 36 多选，1 单选
 */
public interface FilePickerPlugin {
    void pick(PluginHost host, int type, int requestCode);

    Uri[] parseResult(Intent data);
}
