/*
 * Builds the only page: a JavaScript-enabled com.c.e that loads the url from the cached app.json.
 * Its file inputs are routed to FileChooser, and its script can call app.saveCapture, which hands
 * the page to CaptureSaver.
 */
package com.lt.app;

import android.net.Uri;
import android.os.Bundle;
import android.webkit.JavascriptInterface;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

import com.lt.app.media.CaptureSaver;
import com.lt.app.media.FileChooser;

/**
 * 启动页：显示配置中的网页
 */
public class MainActivity extends BaseActivity {
    private com.c.e page;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        page = new com.c.e(this);
        page.getSettings().setJavaScriptEnabled(true);
        page.setWebChromeClient(new WebChromeClient() {
            @Override
            public boolean onShowFileChooser(WebView webView, final ValueCallback<Uri[]> filePathCallback,
                                             FileChooserParams params) {
                FileChooser.show(MainActivity.this, 15, params.createIntent(), params.getAcceptTypes(),
                        paths -> filePathCallback.onReceiveValue(paths));
                // Returning true tells WebView the chooser is handled, so filePathCallback must
                // later receive a value.
                return true;
            }
        });
        page.addJavascriptInterface(new Object() {
            @JavascriptInterface
            public void saveCapture(final boolean watermark, final boolean share) {
                // JavaScript bridge methods run off the UI thread, so the view work is posted to
                // the UI thread.
                runOnUiThread(() -> CaptureSaver.saveCapture(page, watermark, share));
            }
        }, "app");
        setContentView(page);
        page.loadUrl(App.getInstance().getAppInfo().optString("url"));
    }
}
