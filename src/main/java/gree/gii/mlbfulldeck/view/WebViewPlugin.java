/*
 * Cordova plugin that turns the createView, showView, hideView, updateView and removeView actions
 * into calls on one static WebViewManager. Each action first runs setupWebViewManager, which reads
 * the view name from data[0] and the options object from data[1] into fields, and the getters then
 * read those fields, with defaults for anything missing or mistyped. createView makes the manager,
 * so the other actions fail with an error until it has run. The view named "mlbSpinner" always
 * uses the bundled spinner page and fades in and out.
 */
package gree.gii.mlbfulldeck.view;

import android.graphics.Color;
import android.widget.RelativeLayout;

import gree.gii.mlbfulldeck.Constants;
import gree.gii.mlbfulldeck.plugin.PluginHelper;
import gree.gii.mlbfulldeck.utility.Utility;
import gree.gii.mlbfulldeck.utility.message.Logger;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/*
 * WebViewPlugin manages the Animation and temporary web views 
 */
public class WebViewPlugin extends Plugin {
	private final static String TAG = WebViewPlugin.class.getName();
	/**
	 * This is static and shared. createView keeps it while it serves this plugin's web view, so the
	 * names registered through it stay found.
	 */
	private static WebViewManager webViewManager;
	/**
	 * Per-call state, overwritten by the next execute, so the getters are only meaningful within
	 * the same action that set it up.
	 */
	private String viewName;
	private JSONObject webViewParams;
	private JSONObject animParams;

	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {
		Logger.i(TAG, PluginHelper.getExecuteString(action, data, callbackId));
		PluginResult result;

		if (action.equals("createView")) {
			result = createView(data, callbackId);
		} else if (action.equals("hideView")) { // Hide Show Animation
			result = updateView(data, Constants.WebView.WEBVIEW_HIDE, callbackId);
		} else if (action.equals("showView")) {
			result = updateView(data, Constants.WebView.WEBVIEW_SHOW, callbackId);
		} else if (action.equals("updateView")) {
			result = updateView(data, Constants.WebView.WEBVIEW_UPDATE, callbackId);
		} else if (action.equals("removeView")) {
			result = removeView(data, callbackId);
		} else {
			// Any other action name, matched case-sensitively, is answered INVALID_ACTION.
			String error = "Invalid " + TAG + " action '" + action + "'";
			Logger.w(TAG, error);
			result = new PluginResult(PluginResult.Status.INVALID_ACTION, error);
		}
		return result;
	}

	private PluginResult createView(JSONArray data, String callbackId) {
		// The manager must exist before setupWebViewManager, which fails when it is null. One made
		// for an earlier web view (an earlier start) is replaced.
		if (webViewManager == null || webViewManager.getViews().opt("mainView") != webView) {
			webViewManager = new WebViewManager(cordova.getActivity(), this);
		}
		PluginResult result = setupWebViewManager(data);
		if (result == null) {
			String url = getURL();
			// For mlbSpinner the given src is ignored, and the device width and height are passed
			// instead.
			if (viewName.equals("mlbSpinner")) {
				webViewManager.createView(viewName,
						"file:///android_asset/www/spinner/loading.html", 
						getX(),
						getY(), Utility.getDeviceWidth(cordova.getActivity()),
						Utility.getDeviceHeight(cordova.getActivity()), getBackground(), callbackId);
			} else {
				webViewManager.createView(viewName, url,
						getX(), getY(), getWidth(), getHeight(), getBackground(), callbackId);
			}
			// The call is answered OK at once; the web view itself is made later on the UI thread.
			result = new PluginResult(PluginResult.Status.OK);
			result.toSuccessCallbackString(callbackId);
		}
		return result;
	}

	private PluginResult updateView(JSONArray data, int hideShowUpdate, String callbackId) {
		PluginResult result = setupWebViewManager(data);
		if (result == null) {
			if (hideShowUpdate == Constants.WebView.WEBVIEW_UPDATE) {
				String url = getURL();
				// A missing or empty src is an error for normal views, but for mlbSpinner the next
				// branch overwrites it and reloads the spinner page anyway.
				if (url == null || url.length() < 1) {
					result = new PluginResult(PluginResult.Status.ERROR, "updateView: Invalid or Missing URI:"+url);
				}
				if (viewName.equals("mlbSpinner")) {
					result = webViewManager.updateView(viewName, "file:///android_asset/www/spinner/loading.html", callbackId);
				} else if (result == null) {
					result = webViewManager.updateView(viewName, url, callbackId);
				}
			} else {
				String animType;
				if (viewName.equals("mlbSpinner")) {
					if (hideShowUpdate == Constants.WebView.WEBVIEW_HIDE) {
						animType = Constants.Animation.ANIMATION_FADEOUT;
					} else {
						animType = Constants.Animation.ANIMATION_FADEIN;

					}
				} else {
					// Other views take the animation type from the options, defaulting to
					// ANIMATION_NONE, so with no animation block the view changes at once.
					animType = getAnimType();
				}
				// getAnimDuration defaults to 0, which the manager also treats as no animation.
				result = webViewManager.toggleViewVisibility(viewName, getAnimDuration(), animType, hideShowUpdate, callbackId);
			}

		}
		return result;
	}

	private PluginResult removeView(JSONArray data, String callbackId) {
		PluginResult result = setupWebViewManager(data);
		if (result == null) {
			webViewManager.removeView(viewName, callbackId);
			// The manager answers the callback itself, so the returned result is a kept NO_RESULT.
			result = PluginHelper.getPluginResult(TAG, PluginResult.Status.NO_RESULT, true);
		}
		return result;
	}

	/**
	 * Returns null when the data is usable and an error result otherwise. It sets viewName,
	 * webViewParams and animParams as fields that the getters read, afresh for each call.
	 */
	private PluginResult setupWebViewManager(JSONArray data) {
		PluginResult result = null;
		if (data == null) {
			String error = "setupWebViewManager data is null";
			Logger.w(TAG, error);
			result = new PluginResult(PluginResult.Status.ERROR, error);
		} else {
			// Get the view name
			try {
				// A missing data[0] ends the call with an error and leaves viewName null.
				viewName = data.getString(0);
			} catch (Exception e) {
				viewName = null;
				String error = "setupWebViewManager: Missing viewName or viewName is not found";
				Logger.e(TAG, error, e, false);
				return new PluginResult(PluginResult.Status.ERROR, error);
			}
			// Verify there is a webViewManger
			if (webViewManager == null) {
				result = new PluginResult(PluginResult.Status.ERROR,
						"setupWebViewManager: Empty webViewManager");
			} else {
				// Initialize the WebViewParameters
				webViewParams = new JSONObject();
				// Resetting both keeps options from an earlier call from leaking into this one.
				animParams = null;
				try {
					// data[1] must be a JSONObject. If it is missing or of another type, this is
					// only logged, and the defaults apply.
					webViewParams = (JSONObject) data.get(1);

					if (webViewParams.has("animation")) {
						animParams = webViewParams.getJSONObject("animation");
					}

				} catch (Exception e) {
					Logger.w(TAG, "No animation use default");
				}

			}
		}
		return result;
	}

	private String getURL() {
		if ((webViewParams == null) || (!webViewParams.has("src")))
			return null;
		try {
			return webViewParams.getString("src");
		} catch (JSONException e) {
			Logger.w(TAG, "getURL: no src = url");
			return null;
		}
	}

	private Long getAnimDuration() {
		// Only an animation block with a readable duration gives a non-zero value, which
		// WebViewManager then multiplies by 1200.
		if (animParams != null && animParams.has("duration")) {
			try {
				return animParams.getLong("duration");
			} catch (JSONException e) {
				Logger.w(TAG, "getAnimDuration: no duration, use default");
				return 0L;
			}
		}
		return 0L;
	}

	private String getAnimType() {
		if (animParams != null && animParams.has("type")) {
			try {
				return animParams.getString("type");
			} catch (JSONException e) {
				Logger.w(TAG, "getAnimType: no type, use default");
				return Constants.Animation.ANIMATION_NONE;
			}
		}
		return Constants.Animation.ANIMATION_NONE;
	}

	private int getHeight() {
		// A missing or unreadable height gives MATCH_PARENT.
		if (webViewParams.has("height")) {
			try {
				return webViewParams.getInt("height"); // Default: "matchParent"
			} catch (JSONException e) {
				Logger.w(TAG, "getHeight: no height, use default");
				return RelativeLayout.LayoutParams.MATCH_PARENT;
			}
		}
		return RelativeLayout.LayoutParams.MATCH_PARENT;
	}

	private int getWidth() {
		if (webViewParams.has("width")) {
			try {
				return webViewParams.getInt("width"); // Default: "matchParent"
			} catch (JSONException e) {
				Logger.w(TAG, "getWidth: no width, use default");
				return RelativeLayout.LayoutParams.MATCH_PARENT;
			}
		}
		return RelativeLayout.LayoutParams.MATCH_PARENT;
	}

	private int getX() {
		// x and y default to 0 and become padding on the new view.
		if (webViewParams.has("x")) {
			try {
				return webViewParams.getInt("x"); // Default: "0"
			} catch (JSONException e) {
				Logger.w(TAG, "getX: no x, use default");
				return 0;
			}
		}
		return 0;
	}

	private int getY() {
		if (webViewParams.has("y")) {
			try {
				return webViewParams.getInt("y"); // Default: "0"
			} catch (JSONException e) {
				Logger.w(TAG, "getY: no y, use default");
				return 0;
			}
		}
		return 0;
	}

	private int getBackground() {
		String background = "transparent";
		if (webViewParams.has("backgroundColor")) {
			try {
				background = webViewParams.getString("backgroundColor");
				// Default: "transparent"
			} catch (JSONException e) {
				Logger.w(TAG, "getBackground: no backgroundColor, use default");
			}
		}
		// "transparent" maps to 0, which is fully transparent ARGB. Any other string goes to
		// Color.parseColor, and an unknown colour such as "blu" falls back to transparent.
		try {
			return background.equals("transparent") ? 0 : Color.parseColor(background);
		} catch (IllegalArgumentException e) {
			Logger.w(TAG, "getBackground: unknown backgroundColor, use default");
			return 0;
		}
	}

	/**
	 * Needs createView to have run once, since webViewManager is null before that.
	 */
	public static JSONObject getViews() {
		return webViewManager.getViews();
	}

}
