/*
 * Bridge object for a WebView's JavaScript, whose one exposed method, close, finishes the activity
 * stored through setActivity.
 */
package com.galnovio.wonderfie;

import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import com.galnovio.wonderfie.gui.BaseActivity;

public class JsInterface {

    private WebView webview;
    private BaseActivity activity;

    public WebView getWebview() {
        return webview;
    }
    public void setWebview(WebView webview) {
        this.webview = webview;
    }
    public BaseActivity getActivity() {
        return activity;
    }
    public void setActivity(BaseActivity activity) {
        this.activity = activity;
    }

    /**
     * setActivity must run before page scripts call close, or activity is null here.
     */
    @JavascriptInterface
    public void close(){
        activity.finish();
    }
}
