/*
 * The contract for a recorder that records on a host and returns the file.
 */
package com.lt.plugin;

import java.io.File;

/**
 * 录音插件
 */
public interface IAudioRecorder {
    void record(PluginHost host, Callback<File> callback);
}
