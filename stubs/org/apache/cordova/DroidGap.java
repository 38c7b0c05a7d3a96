/*
 * Stand-in for Apache Cordova 2.x (org.apache.cordova.DroidGap), which no registry serves: the
 * activity that hosts the game's web view (appView) with its plugins. It shows the splash screen
 * while the first page loads, hands activity results to the plugin that asked for them, and tells
 * the plugins when the activity pauses and resumes.
 */
package org.apache.cordova;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.HashMap;
import java.util.Map;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.Plugin;

public class DroidGap extends Activity implements CordovaInterface {

    public CordovaWebView appView;
    protected LinearLayout root;

    private final Map<String, Integer> integerProperties = new HashMap<String, Integer>();
    private final Handler handler = new Handler(Looper.getMainLooper());
    private Plugin activityResultCallback;
    private Dialog splashDialog;

    /** Creates appView inside root, a layout the activity then places where it wants. */
    public void init() {
        root = new LinearLayout(this);
        appView = new CordovaWebView(this);
        // Only a WebViewClient is set, while Cordova's init also gives appView a
        // CordovaChromeClient, so alerts and other chrome callbacks get no Cordova handling here.
        appView.setWebViewClient(new CordovaWebViewClient(this, appView));
        root.addView(appView, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
    }

    /** "splashscreen" is the drawable shown while the first page loads. */
    public void setIntegerProperty(String name, int value) {
        integerProperties.put(name, value);
    }

    /** Loads url in appView; the splash screen stays up until the page finishes or time ms pass. */
    public void loadUrl(String url, int time) {
        Integer splash = integerProperties.get("splashscreen");
        if (splash != null) {
            showSplashScreen(splash, time);
        }
        appView.loadUrl(url);
    }

    private void showSplashScreen(int drawable, int time) {
        LinearLayout splash = new LinearLayout(this);
        splash.setBackgroundResource(drawable);
        splashDialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar);
        splashDialog.setContentView(splash);
        splashDialog.setCancelable(false);
        splashDialog.show();
        handler.postDelayed(new Runnable() {
            public void run() {
                removeSplashScreen();
            }
        }, time);
    }

    public void removeSplashScreen() {
        if (splashDialog != null && splashDialog.isShowing()) {
            splashDialog.dismiss();
        }
        splashDialog = null;
    }

    public void setActivityResultCallback(Plugin plugin) {
        activityResultCallback = plugin;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (activityResultCallback != null) {
            activityResultCallback.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (appView != null) {
            appView.onPause(true);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (appView != null) {
            appView.onResume(true);
        }
    }

    /**
     * Plugins are not told of the destroy, unlike Cordova, where the web view passes onDestroy on
     * to every plugin it created.
     */
    @Override
    protected void onDestroy() {
        removeSplashScreen();
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }

    public Activity getActivity() {
        return this;
    }
}
