/*
 * Logs page loads in a web view and, each time a page finishes, sends a no-result success to the
 * callback given at construction, so every later load reports to that callback until the client is
 * replaced. Returning false from shouldOverrideUrlLoading lets the WebView load each link itself.
 */
package gree.gii.mlbfulldeck.view;

import android.graphics.Bitmap;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gree.gii.mlbfulldeck.plugin.PluginHelper;
import gree.gii.mlbfulldeck.utility.message.Logger;

import org.apache.cordova.api.Plugin;

public class DefaultWebViewClient extends WebViewClient {
	private final static String TAG = DefaultWebViewClient.class.getName();

	private String callbackId;
	private Plugin plugin;

	public DefaultWebViewClient(Plugin plugin, String callbackId) {
		this.plugin = plugin;
		this.callbackId = callbackId;
	}

	@Override
	public void onPageStarted(WebView view, String url, Bitmap favicon) {
		Logger.i(TAG, "onPageStarted url: " + url);
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {
		Logger.i(TAG, "shouldOverrideUrlLoading url: " + url);
		return false;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		Logger.i(TAG, "onPageFinished url: " + url);
		PluginHelper.successWithNoResult(TAG, plugin, callbackId, false);
	}

}
