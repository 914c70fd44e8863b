/*
 * Holds the process-wide Application instance and parses the bundled app.json on first use, so
 * every caller shares one JSONObject. hasPlugin scans that object's "plugins" array for a
 * purchased plugin id.
 */
package com.lt.app;

import android.app.Application;
import android.util.Log;

import com.lt.app.media.CrashHandler;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.InputStream;

public class App extends Application {
    private static App instance;
    private JSONObject appInfo;

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // getInstance returns null until this runs, and static helpers such as hasPlugin depend on
        // it.
        instance = this;
        CrashHandler.getInstance().install();
    }

    /**
     * 应用配置（assets/app.json），读取一次后一直使用
     */
    public synchronized JSONObject getAppInfo() {
        if (appInfo == null) {
            try (InputStream is = getAssets().open("app.json")) {
                byte[] data = new byte[is.available()];
                is.read(data);
                appInfo = new JSONObject(new String(data, "UTF-8"));
            } catch (Exception e) {
                e.printStackTrace();
                // A missing or unreadable file leaves an empty object cached, so the read is never
                // retried and later lookups get the opt defaults.
                appInfo = new JSONObject();
            }
        }
        return appInfo;
    }

    /**
     * 是否已选购该插件
     */
    public static boolean hasPlugin(int id, boolean log) {
        JSONArray plugins = instance.getAppInfo().optJSONArray("plugins");
        for (int i = 0; plugins != null && i < plugins.length(); i++) {
            if (plugins.optInt(i) == id) {
                return true;
            }
        }
        if (log) {
            Log.w("App", "plugin " + id + " not purchased");
        }
        return false;
    }
}
