/*
 * Stand-in for Apache Cordova 2.x (org.apache.cordova.CordovaWebViewClient), which no registry
 * serves: the game view's WebViewClient; a finished page takes the splash screen down.
 */
package org.apache.cordova;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import org.apache.cordova.api.CordovaInterface;

public class CordovaWebViewClient extends WebViewClient {

    protected final CordovaInterface cordova;

    public CordovaWebViewClient(CordovaInterface cordova, CordovaWebView appView) {
        this.cordova = cordova;
    }

    @Override
    public void onPageStarted(WebView view, String url, Bitmap favicon) {
    }

    @Override
    public void onPageFinished(WebView view, String url) {
        if (cordova instanceof DroidGap) {
            ((DroidGap) cordova).removeSplashScreen();
        }
    }

    /**
     * Always false here; Cordova's client hands tel:, mailto:, sms:, geo: and outside links to
     * other apps through intents.
     */
    @Override
    public boolean shouldOverrideUrlLoading(WebView view, String url) {
        return false;
    }
}
