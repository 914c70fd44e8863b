/*
 * Shared launch helpers, plus a check that starting MainActivity wires up the app: application
 * instance, default crash handler, chrome client, "app" bridge and the configured url.
 */
package com.lt.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.view.ViewGroup;

import com.lt.app.media.CrashHandler;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    static MainActivity launch() {
        // setup() takes the activity through create, start and resume, so the page is built and
        // loading.
        return Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    static com.c.e page(MainActivity activity) {
        // The page is the only view passed to setContentView, so it is the first child of the
        // content frame.
        return (com.c.e) ((ViewGroup) activity.findViewById(android.R.id.content)).getChildAt(0);
    }

    @Test
    public void launchShowsConfiguredPage() {
        MainActivity activity = launch();
        assertSame(App.getInstance(), activity.getApplication());
        assertSame(CrashHandler.getInstance(), Thread.getDefaultUncaughtExceptionHandler());
        ShadowWebView web = shadowOf(page(activity));
        assertNotNull(web.getWebChromeClient());
        assertNotNull(web.getJavascriptInterface("app"));
        assertEquals("file:///android_asset/index.html", web.getLastLoadedUrl());
    }
}
