/*
 * An abstract Activity that plugins run against. It supplies the fragment manager for dialogs and
 * a single activity-result listener. It also handles permission requests, which report back
 * through PermissionCallback; BaseActivity provides the implementation.
 */
package com.lt.plugin;

import android.app.Activity;
import android.app.FragmentManager;
import android.content.Intent;

/**
 * 插件运行所在的页面：提供对话框、页面结果与权限申请
 */
public abstract class PluginHost extends Activity {

    public interface ActivityResultListener {
        void onActivityResult(int requestCode, int resultCode, Intent data);
    }

    public interface PermissionCallback {
        void onPermissionResult(boolean granted);
    }

    public abstract FragmentManager getDialogFragmentManager();

    public abstract void setActivityResultListener(ActivityResultListener listener);

    public abstract void requestPermission(PermissionCallback callback, int deniedMessage, String... permissions);
}
