/*
 * Implements the PluginHost contract on a plain Activity. Every activity result goes to one
 * registered listener. The activity runs one pending permission request at a time, holding its
 * callback and denial message until the system reports back.
 */
package com.lt.app;

import android.app.FragmentManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;

import com.lt.plugin.PluginHost;

import java.util.ArrayList;

public class BaseActivity extends PluginHost {
    private static final int REQUEST_PERMISSION = 1001;

    /**
     * Only one listener exists at a time; setting a new one replaces the old, and it stays until
     * it is replaced.
     */
    private ActivityResultListener activityResultListener;
    private PermissionCallback permissionCallback;
    private int permissionDeniedMessage;

    @Override
    public FragmentManager getDialogFragmentManager() {
        return getFragmentManager();
    }

    @Override
    public void setActivityResultListener(ActivityResultListener listener) {
        activityResultListener = listener;
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (activityResultListener != null) {
            activityResultListener.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * 权限都已授予时立即回调，否则申请后在 onRequestPermissionsResult 回调
     */
    @Override
    public void requestPermission(PermissionCallback callback, int deniedMessage, String... permissions) {
        ArrayList<String> missing = new ArrayList<>();
        // Below Android M nothing is collected, so the callback gets true at once.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            for (String permission : permissions) {
                if (checkSelfPermission(permission) != PackageManager.PERMISSION_GRANTED) {
                    missing.add(permission);
                }
            }
        }
        if (missing.isEmpty()) {
            callback.onPermissionResult(true);
            return;
        }
        // A second request made before the answer arrives overwrites these, so the first callback
        // is never called.
        permissionCallback = callback;
        permissionDeniedMessage = deniedMessage;
        requestPermissions(missing.toArray(new String[0]), REQUEST_PERMISSION);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_PERMISSION || permissionCallback == null) {
            return;
        }
        // An empty result array, as when the request is interrupted, counts as denied; {GRANTED,
        // DENIED} also yields false.
        boolean granted = grantResults.length > 0;
        for (int result : grantResults) {
            granted &= result == PackageManager.PERMISSION_GRANTED;
        }
        // The field is cleared before the call so the callback can start a new request without
        // that request being wiped.
        PermissionCallback callback = permissionCallback;
        permissionCallback = null;
        if (!granted) {
            AppUtils.showMessage(this, permissionDeniedMessage);
        }
        callback.onPermissionResult(granted);
    }
}
