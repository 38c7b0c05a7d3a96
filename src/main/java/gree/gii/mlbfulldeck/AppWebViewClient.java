package gree.gii.mlbfulldeck;

import android.app.Activity;
import android.graphics.Bitmap;
import android.webkit.WebView;

import gree.gii.mlbfulldeck.analytics.AnalyticsManager;
import gree.gii.mlbfulldeck.utility.dialog.AlertDialogManager;
import gree.gii.mlbfulldeck.utility.message.Logger;
import gree.gii.mlbfulldeck.view.WebViewPlugin;

import org.apache.cordova.CordovaWebView;
import org.apache.cordova.CordovaWebViewClient;
import org.apache.cordova.api.CordovaInterface;
import org.json.JSONException;
import org.json.JSONObject;

public class AppWebViewClient extends CordovaWebViewClient
{
	private static final String TAG = AppWebViewClient.class.getName();
	/**
	 * Static, so all instances and all timer threads share it; true means the current page load
	 * has not yet finished.
	 */
	private static boolean timedOut;
	private CordovaInterface cordova;
	
	public AppWebViewClient(CordovaInterface cordova, CordovaWebView webView)
	{
		super (cordova, webView);
		this.cordova = cordova;
		timedOut = true;
	}
	
	@Override
	public final void onPageStarted(WebView view, String url, Bitmap favicon)
	{
		super.onPageStarted(view, url, favicon);
		Logger.i(TAG, "AppWebViewClient onPageStarted: " + url);
		
		// about:blank loads start no timer, so they can never raise the internet dialog.
		if (!url.contains("about:blank"))
		{
			// Start the page load timeout check
			timedOut = true;
			runTimeOutCheck();
		}
	}
	
	@Override
	public void onPageFinished(WebView view, String url)
	{
		super.onPageFinished(view, url);
		Logger.i(TAG, "onPageFinished");
		// Stop the run timeout check
		timedOut = false;
	}
	
	@Override
	public final boolean shouldOverrideUrlLoading(WebView view, String url)
	{
		boolean allowHandle = true;
		Logger.i(TAG, "AppWebViewClient shouldOverrideUrlLoading url: " + url);
		
		String[] urlArray = url.split("://", 2);
		
		if (urlArray[0].equalsIgnoreCase("wizmessageview"))
		{
			String[] msgData = urlArray[1].split("\\?", 2);
			JSONObject viewList = WebViewPlugin.getViews();
			
			// A link naming a key that is not in the registry sends nothing, but the URL is still
			// consumed.
			if (viewList.has(msgData[0]))
			{
				try
				{
					WebView targetView = (WebView)viewList.get(msgData[0]);
					// The data goes to the script as a quoted string literal; no query sends "".
					String data2send = JSONObject.quote(msgData.length > 1 ? msgData[1] : "");
					
					// Send the message to targetView
					Logger.i(TAG, "TargetView is: " + msgData[0] + " -> " + targetView + " with data -> " + data2send);
					targetView.loadUrl("javascript:(wizMessageReceiver(" + data2send + "))");
				}
				catch (JSONException e)
				{
					Logger.e(TAG, "Failed to get target view and load URL", e, false);
				}
			}
			// Both branches clear the flag, so a link click also ends the pending timeout.
			timedOut = false;
		}
		else
		{
			timedOut = false;
			allowHandle = false;
		}
		
		return allowHandle;
	}
	
	private void runTimeOutCheck()
	{
		Thread notifier = new Thread(new Runnable()
		{
			@Override
			public void run()
			{
				// Start the forced analytics session once the app view has started loading
				if (AnalyticsManager.hasInitialized && AnalyticsManager.forceStart)
				{
					AnalyticsManager.startSession(cordova.getActivity(), null);
					// forceStart is cleared after the first start, so later page loads do not
					// begin another session.
					AnalyticsManager.forceStart = false;
				}
				
				// Check for timeout
				try
				{
					Thread.sleep(Constants.WebView.WEBVIEW_LOAD_TIMEOUT);
					
					if (timedOut)
					{
						Logger.w(TAG, "Run Timeout");
						timedOut = false;
						// Show alert dialog
						final Activity mainActivity = cordova.getActivity();
						// Dialogs must be shown from the UI thread, so the call is posted there
						// from this worker thread.
						mainActivity.runOnUiThread(new Runnable()
						{
							@Override
							public void run()
							{
								AlertDialogManager.showDialogInternetIssue(mainActivity);
							}
						});
					}
				}
				catch (InterruptedException e)
				{
					// An interrupted sleep ends the check without showing the dialog.
					Logger.w(TAG, "Failed to sleep runTimeOutCheck", e);
				}
			}
		});
		notifier.start();
	}
}
