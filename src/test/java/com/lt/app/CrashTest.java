/*
 * Checks the installed CrashHandler. An uncaught exception on a new thread must produce a
 * crash.log report, a toast and a killed process. A null throwable must instead go to the handler
 * that was in place before install.
 */
package com.lt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.Process;

import com.lt.app.media.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;
import java.security.Permission;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class CrashTest {

    @Test
    public void uncaughtExceptionIsReportedAndEndsProcess() throws Exception {
        SecurityManager previous = System.getSecurityManager();
        // Permits everything except exit, so a System.exit call throws SecurityException instead
        // of stopping the test JVM; the previous manager is restored in finally.
        System.setSecurityManager(new SecurityManager() {
            @Override
            public void checkPermission(Permission perm) {
            }

            @Override
            public void checkExit(int status) {
                throw new SecurityException("exit " + status);
            }
        });
        try {
            Thread thread = new Thread(() -> {
                throw new IllegalStateException("页面出错");
            });
            thread.start();
            // join waits until the default handler has finished with the thread's exception.
            thread.join();
        } finally {
            System.setSecurityManager(previous);
        }
        String report = new String(Files.readAllBytes(new File(App.getInstance().getFilesDir(), "crash.log").toPath()), "UTF-8");
        // The report must begin with the config JSON and must carry the device model, the fixed
        // BuildDate line and the exception text.
        assertTrue(report.startsWith(App.getInstance().getAppInfo().toString()));
        assertTrue(report.contains("\nMODEL:"));
        assertTrue(report.contains("\nBuildDate:18382\n"));
        assertTrue(report.contains("IllegalStateException: 页面出错"));
        assertEquals("APP异常退出，请联系技术员！", ShadowToast.getTextOfLatestToast());
        assertTrue(ShadowProcess.wasKilled(Process.myPid()));
    }

    @Test
    public void nullThrowableGoesToPreviousHandler() {
        Thread.UncaughtExceptionHandler previous = Thread.getDefaultUncaughtExceptionHandler();
        List<Thread> seen = new ArrayList<>();
        // Set before install so that this recorder is the handler in place when CrashHandler
        // installs; it records each thread it is given.
        Thread.setDefaultUncaughtExceptionHandler((thread, ex) -> seen.add(thread));
        try {
            CrashHandler.getInstance().install();
            CrashHandler.getInstance().uncaughtException(Thread.currentThread(), null);
        } finally {
            Thread.setDefaultUncaughtExceptionHandler(previous);
        }
        assertEquals(List.of(Thread.currentThread()), seen);
        assertFalse(new File(App.getInstance().getFilesDir(), "crash.log").exists());
    }
}
