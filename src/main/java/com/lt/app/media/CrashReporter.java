/*
 * Logs a crash report at error level and writes it to crash.log in the app's files directory,
 * replacing any earlier report; a failed write is only printed.
 */
package com.lt.app.media;

import android.util.Log;

import com.lt.app.App;

import java.io.File;
import java.io.FileOutputStream;

/**
 * 保存崩溃报告：写入应用文件目录下的 crash.log，并输出到日志
 */
public class CrashReporter {

    public static void report(String report) {
        Log.e("CrashReporter", report);
        try (FileOutputStream os = new FileOutputStream(new File(App.getInstance().getFilesDir(), "crash.log"))) {
            os.write(report.getBytes("UTF-8"));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
