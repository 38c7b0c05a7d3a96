/*
 * Builds a Cordova web view whose page-finished events report to one plugin callback, then sizes
 * and pads it and inserts it into the activity's mainView RelativeLayout, anchored to the
 * bottom-left corner. Loading starts before the view is attached, and it stays hidden until it is
 * shown elsewhere.
 */
package gree.gii.mlbfulldeck.view;

import android.app.Activity;
import android.view.View;
import android.webkit.WebSettings;
import android.widget.RelativeLayout;

import gree.gii.mlbfulldeck.R;
import gree.gii.mlbfulldeck.utility.message.Logger;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.api.Plugin;

/**
 * Extension of CordovaWebView to include wrapper methods for RelativeLayout params.
 * 
 */
public class DefaultCordovaWebView extends CordovaWebView {
	private final static String TAG = DefaultCordovaWebView.class.getName();
	RelativeLayout mainLayout;
	DefaultWebViewClient webViewClient;

	public DefaultCordovaWebView(Activity activity, Plugin plugin, String callbackId) {
		super(activity);
		mainLayout = (RelativeLayout) activity.findViewById(R.id.mainView);
		this.webViewClient = new DefaultWebViewClient(plugin, callbackId);
	}

	public void addWebViewToLayout(String src, int x, int y, int width, int height, int background) {
		Logger.i(
				TAG,
				"addWebViewToLayout addWebViewToLayout: " + src + ", x:" + x + ", y:" + y
						+ ", width:" + width + ", height:" + height + ", bgcolor:" + background);
		RelativeLayout.LayoutParams layoutParams = initLayout(x, y, width, height);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
		layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
		setupWebView(src, background);
		// Index 1 places the web view after the layout's first child, so mainLayout must already
		// hold at least one child.
		mainLayout.addView(this, 1, layoutParams);
	}

	private void setupWebView(String src, int background) {
		setId(256);
		setBackgroundColor(background);
		WebSettings webSettings = this.getSettings();
		webSettings.setJavaScriptEnabled(true);
		this.setScrollContainer(true);
		// The view starts hidden and is shown later through WebViewManager.toggleViewVisibility
		// with WEBVIEW_SHOW.
		this.setVisibility(View.GONE);
		this.setWebViewClient(webViewClient);
		if (src != null)
			this.loadUrl(src);
	}

	private RelativeLayout.LayoutParams initLayout(int x, int y, int width, int height) {
		// x is used as both left and right padding and y as both top and bottom, insetting the
		// page inside the given width and height.
		setPadding(x, y, x, y);
		return new RelativeLayout.LayoutParams(width, height);
	}

}
