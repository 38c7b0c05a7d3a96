/*
 * Keeps a name-to-web-view map in a JSONObject, seeded with the plugin's own web view as
 * "mainView", and creates, reloads, shows, hides and forgets those views for the plugin. Lookups
 * happen on the calling thread, while creation, loading and visibility changes are posted to the
 * UI thread. Show and hide answer the call with a kept NO_RESULT and complete the callback later,
 * once the view change or its animation ends. The onAnimationTypes field carries which visibility
 * to set at animation start or end from startAnimation to the animation listener.
 */
package gree.gii.mlbfulldeck.view;

import android.app.Activity;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.RelativeLayout;

import gree.gii.mlbfulldeck.Constants;
import gree.gii.mlbfulldeck.R;
import gree.gii.mlbfulldeck.plugin.PluginHelper;
import gree.gii.mlbfulldeck.utility.Utility;
import gree.gii.mlbfulldeck.utility.message.Logger;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class was to create/store different webview
 * and provide the function to show hide the webview
 * 
 */
public class WebViewManager {
	private final static String TAG = WebViewManager.class.getName();

	private RelativeLayout layouter;
	private JSONObject viewList = new JSONObject();
	private Plugin plugin;
	private Activity cordovaActivity;
	private OnAnimationTypes onAnimationTypes;

	/**
	 * Registering plugin.webView as "mainView" lets WebViewPlugin tell whether this manager
	 * belongs to the current web view.
	 */
	public WebViewManager(Activity cordovaActivity, Plugin plugin) {
		try {
			this.viewList.put("mainView", plugin.webView);
		} catch (JSONException e) {
			Logger.e(TAG, "init WebViewManager exception error", e, false);
		}
		this.cordovaActivity = cordovaActivity;
		this.plugin = plugin;
	}

	/**
	 * This function is not only to create the new webview also add the webview onto the layout.
	 * 
	 * @param viewName
	 * @param url
	 * @param x
	 * @param y
	 * @param width
	 * @param height
	 * @param background
	 */
	public void createView(final String viewName, final String url, final int x, final int y,
			final int width, final int height, final int background, final String callbackId) {
		Logger.i(
				TAG,
				"createView viewName='" + viewName + "', url='" + url + "', x=" + x + ", y=" + y
						+ ", width=" + width + ", height=" + height + ", background=" + background);
		// A null url or name does nothing and sends nothing to the callback.
		if (url != null && viewName != null) {
			cordovaActivity.runOnUiThread(new Runnable() {
				public void run() {
					DefaultCordovaWebView newWebView = new DefaultCordovaWebView(cordovaActivity,
							plugin, callbackId);

					// size is scaled from a 480x320 base layout
					float w = Utility.getDeviceWidth(cordovaActivity) / Constants.Application.ORIG_APP_WIDTH;
					// The width and height arguments are not used. For example, a 960x640 device
					// gives 2*120 = 240 by 2*48 = 96, while 800 wide gives 1.67*120 = 200.
					int newWidth = (int) (w * 120);
					float h = Utility.getDeviceHeight(cordovaActivity) / Constants.Application.ORIG_APP_HEIGHT;
					int newHeight = (int) (h * 48);
					newWebView.addWebViewToLayout(url, x, y, newWidth, newHeight, background);

					try {
						// The name is registered only once this UI-thread task has run, so a show
						// or update that arrives earlier does not find the view; a repeated name
						// replaces the earlier entry.
						viewList.put(viewName, newWebView);
					} catch (JSONException e) {
						Logger.e(TAG, "createView exception error", e, false);
					}
				}
			});
		}
	}

	/**
	 * Show hide the webview with animation
	 * 
	 * @param viewName
	 * @param animationDuration
	 * @param showHide
	 * @param webViewAction Constants.WebView.WEBVIEW_SHOW or WEBVIEW_HIDE
	 */
	public PluginResult toggleViewVisibility(final String viewName,
			final long animationDuration, final String showHide, final int webViewAction,
			final String callbackId) {
		PluginResult result = null;
		final DefaultCordovaWebView targetView = getView(viewName);

		if (targetView == null) {
			String error = "toggleViewVisibility cannot find viewName: " + viewName;
			Logger.w(TAG, error);
			result = new PluginResult(PluginResult.Status.ERROR, error);
		} else if (targetView.getAnimation() != null && webViewAction == Constants.WebView.WEBVIEW_SHOW &&
				targetView.getVisibility() == View.VISIBLE) {
			// A show on a visible view with an animation still attached is answered OK at once,
			// without starting another animation.
			result = new PluginResult(PluginResult.Status.OK);
		} else {
			layouter = (RelativeLayout) targetView.getParent();
			// Update webview base on Hide Show parameter
			if ((webViewAction == Constants.WebView.WEBVIEW_SHOW && targetView.getVisibility() == View.GONE)
					|| (webViewAction == Constants.WebView.WEBVIEW_HIDE && targetView.getVisibility() == View.VISIBLE)) {
				// Only a real change, show on GONE or hide on VISIBLE, is posted; hiding a view
				// that is already GONE falls to the OK branch below. The kept NO_RESULT leaves the
				// callback open for noAnimation or onAnimationEnd to complete.
				showWebView(targetView, animationDuration, showHide, webViewAction, callbackId);
				Logger.i(TAG, "Webview is now updated");
				result = PluginHelper.getPluginResult(TAG, PluginResult.Status.NO_RESULT, true);
			} else {
				Logger.w(TAG, "Webview was NOT updated");
				result = new PluginResult(PluginResult.Status.OK);
			}
		}
		return result;
	}

	/**
	 * This updateview is from JS js.updateView(); It is updating the view url and reloading the
	 * content.
	 * 
	 * @param viewName
	 * @param uri
	 * @return a NO_RESULT plugin result that keeps the callback
	 */
	public PluginResult updateView(final String viewName, final String url, final String callbackId) {
		final DefaultCordovaWebView targetView = getView(viewName);

		// The view is looked up on the calling thread, and the load runs later on the UI thread.
		// A DefaultWebViewClient for this call's callback reports when the page finishes.
		cordovaActivity.runOnUiThread(new Runnable() {
			public void run() {
				if (url == null)
					Logger.w(TAG, "updateView url is NULL for viewName: " + viewName);
				else if (targetView == null)
					Logger.w(TAG, "updateView cannot find viewName: " + viewName);
				else {
					targetView.setWebViewClient(new DefaultWebViewClient(plugin, callbackId));
					targetView.loadUrl(url);
				}
			}

		});
		// The call returns at once with the callback kept, even when the name or url is missing;
		// in that case only a warning is logged and no page-finished report follows.
		return PluginHelper.getPluginResult(TAG, PluginResult.Status.NO_RESULT, true);
	}

	/**
	 * Remove the webview from the view list.
	 * 
	 * @param viewName
	 */
	public void removeView(final String viewName, final String callbackId) {
		// The entry is dropped from the map, so later lookups by this name fail; an unknown name
		// is answered with an error carrying the name and callback id.
		DefaultCordovaWebView targetView = (DefaultCordovaWebView) viewList.remove(viewName);
		if (targetView == null) {
			PluginHelper.errorWithStringData(TAG, plugin, callbackId,
					"removeView cannot find viewName: " + viewName + ", callbackId: " + callbackId);
		} else {
			PluginHelper.successWithNoResult(TAG, plugin, callbackId, false);
		}
	}

	/**
	 * Posted to the UI thread because the caller may be off it and views change only there.
	 */
	private void showWebView(final DefaultCordovaWebView targetView,
			final long animationDuration, final String showHide, final int webViewAction, final String callbackId) {
		cordovaActivity.runOnUiThread(new Runnable() {
			public void run() {
				startAnimation(targetView, animationDuration, showHide, webViewAction, callbackId);
			}
		});
	}

	private void startAnimation(DefaultCordovaWebView targetView,
			long animationDuration, String showHide, final int webViewAction, final String callbackId) {
		// Hiding sets GONE when the animation ends, while showing sets VISIBLE when it starts, so
		// the view is seen during its entrance.
		int viewVisibility = View.GONE; // default to hide
		onAnimationTypes = new OnAnimationTypes(false, true);
		if (webViewAction == Constants.WebView.WEBVIEW_SHOW) {
			viewVisibility = View.VISIBLE;
			onAnimationTypes = new OnAnimationTypes(true, false);
		}
		// "none", like a name getAnimResourceId does not know (-1), skips animating.
		if (showHide.equals(Constants.Animation.ANIMATION_NONE) || getAnimResourceId(showHide) < 0) {
			noAnimation(targetView, viewVisibility, webViewAction, callbackId);
		} else {
			int animResouceId = getAnimResourceId(showHide);
			// Anim resource ids are positive, so any name that getAnimResourceId knows passes
			// here.
			if (animResouceId > 0) {
				Animation animation = getDefaultAnimation(animationDuration, animResouceId);
				// A duration of 0 or less, the plugin's default, gives no animation, and the view
				// changes at once.
				if (animation == null) {
					noAnimation(targetView, viewVisibility, webViewAction, callbackId);
				} else {
					startAnimation(animation, targetView, viewVisibility, callbackId);
				}
			}
		}
	}

	private void noAnimation(DefaultCordovaWebView targetView, int viewVisibility, int webViewAction, String callbackId) {
		Logger.i(TAG, "noAnimation");
		targetView.setVisibility(viewVisibility);
		layouter = (RelativeLayout) targetView.getParent();
		if (webViewAction == Constants.WebView.WEBVIEW_SHOW) {
			layouter.setPadding(layouter.getPaddingLeft(), 0, 0, 0);
		} else {
			layouter.setPadding(layouter.getPaddingLeft(), 0, 0, 0);
		}
		// Completes the callback that toggleViewVisibility left open.
		PluginHelper.successWithNoResult(TAG, plugin, callbackId, false);
	}

	private void startAnimation(Animation animation, final DefaultCordovaWebView targetView,
			final int visibility, final String callbackId) {
		// Each animation keeps the flags it was started with, whatever other views animate.
		final OnAnimationTypes onAnimationTypes = this.onAnimationTypes;
		animation.setAnimationListener(new Animation.AnimationListener() {

			public void onAnimationStart(Animation animation) {
				Logger.i(TAG, "startAnimation - onAnimationStart");
				if (onAnimationTypes.onAnimationStart) {
					targetView.setVisibility(View.VISIBLE);
				}
			}

			public void onAnimationEnd(Animation animation) {
				Logger.i(TAG, "startAnimation - onAnimationEnd");
				// Clearing matters because toggleViewVisibility treats a visible view with an
				// attached animation as already shown; the success after it completes the kept
				// callback.
				targetView.clearAnimation();
				if (onAnimationTypes.onAnimationEnd) {
					targetView.setVisibility(View.GONE);
				}
				PluginHelper.successWithNoResult(TAG, plugin, callbackId, false);
			}

			public void onAnimationRepeat(Animation animation) {
				Logger.i(TAG, "startAnimation - onAnimationRepeat");
			}

		});

		targetView.startAnimation(animation);
	}

	private Animation getDefaultAnimation(long animationDuration, int animResouceId) {
		Animation animation = null;
		if (animResouceId > 0) {
			if (animationDuration > 0) {
				animation = AnimationUtils.loadAnimation(cordovaActivity, animResouceId);
				// The duration is multiplied by 1200, so a duration of 2 runs for 2400 ms.
				animation.setDuration(animationDuration * 1200);
			}
		}
		return animation;
	}

	/**
	 * Maps each animation name to an anim resource, the in names for showing and the out names for
	 * hiding, though nothing ties a name to either action.
	 */
	private int getAnimResourceId(String showHide) {
		// Any name not listed, including the none value, stays -1.
		int animResouceId = -1;
		if (showHide.equals(Constants.Animation.ANIMATION_FADEIN)) {
			animResouceId = R.anim.view_fadein;
		} else if (showHide.equals(Constants.Animation.ANIMATION_ZOOMIN)) {
			animResouceId = R.anim.view_zoomin;
		} else if (showHide.equals(Constants.Animation.ANIMATION_SLIDEIN_FROMLEFT)) {
			animResouceId = R.anim.grow_from_bottomleft_to_topright;
		} else if (showHide.equals(Constants.Animation.ANIMATION_SLIDEIN_FROMRIGHT)) {
			animResouceId = R.anim.grow_from_bottomright_to_topleft;
		} else if (showHide.equals(Constants.Animation.ANIMATION_SLIDEIN_FROMTOP)) {
			animResouceId = R.anim.grow_from_top;
		} else if (showHide.equals(Constants.Animation.ANIMATION_SLIDEIN_FROMBOTTOM)) {
			animResouceId = R.anim.grow_from_bottom;
		} else if (showHide.equals(Constants.Animation.ANIMATION_FADEOUT)) {
			animResouceId = R.anim.view_fadeout;
		} else if (showHide.equals(Constants.Animation.ANIMATION_ZOOMOUT)) {
			animResouceId = R.anim.view_zoomout;
		} else if (showHide.equals(Constants.Animation.ANIMATION_SLIDEOUT_FROMLEFT)) {
			animResouceId = R.anim.shrink_from_bottomleft_to_topright;
		} else if (showHide.equals(Constants.Animation.ANIMATION_SLIDEOUT_FROMRIGHT)) {
			animResouceId = R.anim.shrink_from_bottomright_to_topleft;
		} else if (showHide.equals(Constants.Animation.ANIMATION_SLIDEOUT_FROMTOP)) {
			animResouceId = R.anim.shrink_from_top;
		} else if (showHide.equals(Constants.Animation.ANIMATION_SLIDEOUT_FROMBOTTOM)) {
			animResouceId = R.anim.shrink_from_bottom;
		}
		return animResouceId;
	}

	private DefaultCordovaWebView getView(String viewName) {
		// has guards get, which would throw on a missing key.
		if (viewList.has(viewName)) {
			try {
				return (DefaultCordovaWebView) viewList.get(viewName);
			} catch (JSONException e) {
				Logger.e(TAG, "getView exception error", e, false);
			}
		}
		return null;
	}

	/**
	 * Returns the live map, not a copy; WebViewPlugin reads its "mainView" entry to check which
	 * web view owns the manager.
	 */
	public JSONObject getViews() {
		return viewList;
	}

	/**
	 * Flags read by the animation listener: onAnimationStart makes the view VISIBLE when the
	 * animation begins, and onAnimationEnd makes it GONE when it finishes.
	 */
	private class OnAnimationTypes {
		public boolean onAnimationStart;
		public boolean onAnimationEnd;

		public OnAnimationTypes(boolean onAnimationStart, boolean onAnimationEnd) {
			this.onAnimationStart = onAnimationStart;
			this.onAnimationEnd = onAnimationEnd;
		}
	}

}
