/*
 * Stand-in for Apache Cordova 2.x (org.apache.cordova.CordovaWebView), which no registry serves:
 * a WebView with the plugin bridge. The page calls _cordovaNative.exec(service, action,
 * callbackId, argsJson); the service is looked up in the app's plugin registry res/xml/config.xml,
 * its plugin is created once for this web view, and execute runs off the UI thread. Answers reach
 * the page as JavaScript loaded into this web view.
 */
package org.apache.cordova;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.webkit.JavascriptInterface;
import android.webkit.WebView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.cordova.api.CordovaInterface;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.xmlpull.v1.XmlPullParser;

public class CordovaWebView extends WebView {

    private static final String TAG = "CordovaWebView";
    public static final String BRIDGE_NAME = "_cordovaNative";

    private final Handler uiHandler = new Handler(Looper.getMainLooper());
    private final Map<String, String> services = new HashMap<String, String>();
    private final Map<String, Plugin> plugins = new HashMap<String, Plugin>();

    public CordovaWebView(Context context) {
        super(context);
        getSettings().setJavaScriptEnabled(true);
        loadPluginRegistry();
        addJavascriptInterface(new Bridge(), BRIDGE_NAME);
    }

    /** The object the page reaches as _cordovaNative. */
    public class Bridge {

        @JavascriptInterface
        public void exec(final String service, final String action, final String callbackId, final String arguments) {
            // Every call gets a thread of its own, unlike Cordova, where a plugin whose
            // isSynch(action) returns true runs on the thread that made the bridge call.
            new Thread(new Runnable() {
                public void run() {
                    execute(service, action, callbackId, arguments);
                }
            }, "Cordova plugin " + service).start();
        }
    }

    private void execute(String service, String action, String callbackId, String arguments) {
        Plugin plugin = getPlugin(service);
        if (plugin == null) {
            sendPluginResult(new PluginResult(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION,
                    "No plugin for service '" + service + "'"), callbackId, false);
            return;
        }
        PluginResult result;
        try {
            result = plugin.execute(action, new JSONArray(arguments == null ? "[]" : arguments), callbackId);
        } catch (JSONException e) {
            result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, e.getMessage());
        }
        if (result != null && result.getStatus() != PluginResult.Status.NO_RESULT.ordinal()) {
            sendPluginResult(result, callbackId, result.getStatus() == PluginResult.Status.OK.ordinal());
        }
    }

    private Plugin getPlugin(String service) {
        synchronized (plugins) {
            Plugin plugin = plugins.get(service);
            String className = services.get(service);
            if (plugin == null && className != null) {
                try {
                    plugin = (Plugin) Class.forName(className).newInstance();
                } catch (Exception e) {
                    Log.e(TAG, "Cannot create plugin " + className, e);
                    return null;
                }
                plugin.cordova = (CordovaInterface) getContext();
                plugin.webView = this;
                plugins.put(service, plugin);
            }
            return plugin;
        }
    }

    private void loadPluginRegistry() {
        int id = getResources().getIdentifier("config", "xml", getContext().getPackageName());
        if (id == 0) {
            Log.e(TAG, "No plugin registry res/xml/config.xml");
            return;
        }
        XmlResourceParser xml = getResources().getXml(id);
        try {
            for (int event = xml.getEventType(); event != XmlPullParser.END_DOCUMENT; event = xml.next()) {
                if (event == XmlPullParser.START_TAG && "plugin".equals(xml.getName())) {
                    services.put(xml.getAttributeValue(null, "name"), xml.getAttributeValue(null, "value"));
                }
            }
        } catch (Exception e) {
            Log.e(TAG, "Cannot read res/xml/config.xml", e);
        } finally {
            xml.close();
        }
    }

    /** Delivers a result to the page's success or error callback for callbackId. */
    public void sendPluginResult(PluginResult result, String callbackId, boolean success) {
        sendJavascript(success ? result.toSuccessCallbackString(callbackId) : result.toErrorCallbackString(callbackId));
    }

    /** Runs the statement in the page, on the UI thread, in the order sent. */
    public void sendJavascript(final String statement) {
        uiHandler.post(new Runnable() {
            public void run() {
                loadUrl("javascript:" + statement);
            }
        });
    }

    public void onPause(boolean multitasking) {
        for (Plugin plugin : createdPlugins()) {
            plugin.onPause(multitasking);
        }
    }

    public void onResume(boolean multitasking) {
        for (Plugin plugin : createdPlugins()) {
            plugin.onResume(multitasking);
        }
    }

    private List<Plugin> createdPlugins() {
        synchronized (plugins) {
            return new ArrayList<Plugin>(plugins.values());
        }
    }
}
