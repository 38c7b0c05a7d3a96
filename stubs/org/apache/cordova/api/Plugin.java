/*
 * Stand-in for Apache Cordova 2.x (org.apache.cordova.api.Plugin), which no registry serves: the
 * base of a native service the page calls by name. The web view creates it once, sets cordova and
 * webView, and runs execute off the UI thread.
 */
package org.apache.cordova.api;

import android.content.Intent;

import org.apache.cordova.CordovaWebView;
import org.json.JSONArray;

/**
 * No isSynch or onDestroy hooks exist here, unlike Cordova's Plugin, which declares both with
 * do-nothing defaults.
 */
public abstract class Plugin {

    public CordovaInterface cordova;
    public CordovaWebView webView;

    /**
     * Answers one call of the page. A result other than NO_RESULT goes to the page at once; later
     * answers go through success and error.
     */
    public abstract PluginResult execute(String action, JSONArray args, String callbackId);

    public void success(PluginResult result, String callbackId) {
        webView.sendPluginResult(result, callbackId, true);
    }

    public void error(PluginResult result, String callbackId) {
        webView.sendPluginResult(result, callbackId, false);
    }

    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
    }

    public void onPause(boolean multitasking) {
    }

    public void onResume(boolean multitasking) {
    }
}
