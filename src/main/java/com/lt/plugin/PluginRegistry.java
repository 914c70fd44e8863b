/*
 * Looks up plugin implementations with ServiceLoader on this class's loader. The first provider
 * found wins, and each call loads a fresh instance.
 */
package com.lt.plugin;

import java.util.Iterator;
import java.util.ServiceLoader;

/**
 * 已安装的插件，通过 META-INF/services 查找；未安装时为 null
 */
public class PluginRegistry {

    public static FilePickerPlugin getFilePicker() {
        return find(FilePickerPlugin.class);
    }

    public static IAudioRecorder getAudioRecorder() {
        return find(IAudioRecorder.class);
    }

    private static <T> T find(Class<T> type) {
        Iterator<T> it = ServiceLoader.load(type, PluginRegistry.class.getClassLoader()).iterator();
        return it.hasNext() ? it.next() : null;
    }
}
