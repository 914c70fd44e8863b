/*
 * Process-wide handler for uncaught exceptions: it reports a crash log, shows a toast, then ends
 * the process. install must run before any crash so the previous default handler is remembered and
 * the shared instance replaces it. For any non-null throwable, handleException builds the log in
 * saveCrashLog and hands it to CrashReporter.report. It then starts a toast thread and returns
 * true, and uncaughtException waits and ends the process. The remembered handler is used only when
 * the throwable is null.
 */
package com.lt.app.media;

import android.os.Build;
import android.os.Looper;
import android.os.Process;
import android.util.Log;
import android.widget.Toast;

import com.lt.app.App;

import java.io.StringWriter;
import java.io.Writer;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
    private static CrashHandler instance = new CrashHandler();//CrashHandler实例

    public static CrashHandler getInstance() {
        return instance;
    }

    /**
     * 异常的默认处理
     */
    private Thread.UncaughtExceptionHandler defaultHandler = null;

    public void install() {
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(instance);
    }

    @Override
    public void uncaughtException(Thread thread, Throwable ex) {
        if (handleException(ex)) {
            try {
                Thread.sleep(2500);//留出时间显示提示
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            // Killing by pid and then calling System.exit(1) ends the process with exit code 1 if
            // the kill has not yet taken effect.
            Process.killProcess(Process.myPid());
            System.exit(1);
        } else {
            if (defaultHandler != null) {//系统默认的处理方法
                defaultHandler.uncaughtException(thread, ex);
            }
        }
    }

    private boolean handleException(Throwable ex) {
        if (ex == null) {
            return false;
        }
        saveCrashLog(ex);
        // The toast runs on a fresh thread that prepares its own Looper, as Toast requires, so it
        // can show whichever thread crashed. Looper.loop keeps that thread alive until the process
        // is killed.
        new Thread() {
            public void run() {
                Looper.prepare();
                Toast.makeText(App.getInstance(), "APP异常退出，请联系技术员！", Toast.LENGTH_LONG).show();
                Looper.loop();
            }
        }.start();
        return true;
    }

    private void saveCrashLog(Throwable ex) {
        Writer info = new StringWriter();
        try {
            App app = App.getInstance();
            if (app != null) {
                info.write(app.getAppInfo().toString() + "\n\n");
            }
            //获取手机具体信息
            // Static public fields of Build are read with get(null), without an instance. An
            // instance field, such as one a test runtime adds to Build, is skipped.
            Field[] fieldArray = Build.class.getFields();
            if (fieldArray.length > 0) {
                try {
                    for (Field field : fieldArray) {
                        if (!Modifier.isStatic(field.getModifiers())) {
                            continue;
                        }
                        field.setAccessible(true);
                        info.write(field.getName() + ":" + field.get(null) + "\n");
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
            // A fixed build-date line is written after the device fields and before the stack
            // trace.
            info.write("BuildDate:18382\n");

            info.write(Log.getStackTraceString(ex));
            info.flush();
            // The report is sent with the full text before close. Any exception while building or
            // reporting is printed and swallowed, so the crash flow still goes on to kill the
            // process.
            CrashReporter.report(info.toString());
            info.close();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
