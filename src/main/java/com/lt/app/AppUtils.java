/*
 * Shows a short toast for a string resource by resolving the resource to text first.
 */
package com.lt.app;

import android.content.Context;

import com.lt.plugin.FileUtils;

public class AppUtils {

    public static void showMessage(Context context, int resId) {
        FileUtils.showMessage(context, context.getString(resId));
    }
}
