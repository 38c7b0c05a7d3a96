/*
 * Serves calls from the web layer by matching the action name in execute and returning a
 * PluginResult directly. Most actions read a value through Utility, such as bundle data, screen
 * size, game URL or clipboard text, and wrap it in an OK result. setText, openBrowser, sendEmail
 * and sendSMS take their input from the args array. An unknown action yields INVALID_ACTION.
 */
package gree.gii.mlbfulldeck.utility;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import gree.gii.mlbfulldeck.R;
import gree.gii.mlbfulldeck.plugin.PluginHelper;
import gree.gii.mlbfulldeck.utility.message.Logger;
import gree.gii.mlbfulldeck.utility.message.SendEmailManager;
import gree.gii.mlbfulldeck.utility.message.SendSMSManager;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class UtilityPlugin extends Plugin
{
    private static final String TAG = UtilityPlugin.class.getName();
    @Override
    public PluginResult execute(String action, JSONArray data, String callbackId)
    {
        Logger.i(TAG, PluginHelper.getExecuteString(action, data, callbackId));
    	PluginResult pluginResult;
	
    		// Names match exactly and are case-sensitive. Each branch assigns pluginResult, so the
    		// return below always has a value.
    		if (action.equals("getSuperGC"))
			{
    			// Returns the whole supergc raw resource as one string.
    			pluginResult = Utility.getSuperGC(cordova.getActivity());
			}
			else if (action.equals("getBundleVersion"))
			{
				pluginResult = new PluginResult(
						PluginResult.Status.OK,
						Utility.getBundleVersion(cordova.getActivity()));
	            pluginResult.toSuccessCallbackString(callbackId);
			}
			else if (action.equals("getBundleIdentifier"))
			{
				pluginResult = new PluginResult(
						PluginResult.Status.OK,
						Utility.getPackageName(cordova.getActivity()));
	            pluginResult.toSuccessCallbackString(callbackId);
			}
			else if (action.equals("getBundleDisplayName"))
			{
				pluginResult = new PluginResult(
						PluginResult.Status.OK,
						Utility.getAppName(cordova.getActivity()));
	            pluginResult.toSuccessCallbackString(callbackId);
			}
			else if (action.equals("getDeviceHeight"))
			{
				// The height goes in as an int, so the result carries a number, not a string; the
				// same holds for width.
				pluginResult = new PluginResult(
						PluginResult.Status.OK,
						Utility.getDeviceHeight(cordova.getActivity()));
	            pluginResult.toSuccessCallbackString(callbackId);
			}
			else if (action.equals("getDeviceWidth"))
			{
				pluginResult = new PluginResult(
						PluginResult.Status.OK,
						Utility.getDeviceWidth(cordova.getActivity()));
	            pluginResult.toSuccessCallbackString(callbackId);
			}
			else if (action.equals("getAppUrl"))
			{
				// Takes the saved game URL, or the bundled default, and appends the game_path
				// resource string.
				pluginResult = new PluginResult(
						PluginResult.Status.OK,
						Utility.getGameURL(cordova.getActivity(), cordova.getActivity().getString(R.string.game_path)));
	            pluginResult.toSuccessCallbackString(callbackId);
			}
			else if (action.equals("setText"))
			{
				pluginResult = setTextClipboard(data, callbackId);
			}
			else if (action.equals("getText"))
			{
				pluginResult = new PluginResult(
						PluginResult.Status.OK,
						Utility.getTextClipboard(cordova.getActivity()));
	            pluginResult.toSuccessCallbackString(callbackId);
			}
			else if (action.equals("setSplashInBackground"))
			{
				// Does nothing on Android beyond reporting OK with a message.
				pluginResult = new PluginResult(
						PluginResult.Status.OK,
						"This is only used in iOS, not Android");
	            pluginResult.toSuccessCallbackString(callbackId);
			}
			else if (action.equals("terminate"))
			{
				// Finishes the host activity and still returns OK.
				cordova.getActivity().finish();
				pluginResult = new PluginResult(PluginResult.Status.OK);
			}
			else if (action.equals("openBrowser"))
			{
				try
				{
					// Any failure to read args[0], e.g. an empty array, becomes JSON_EXCEPTION.
					// Failures while opening the browser are handled inside openBrowser.
					pluginResult = openBrowser(data.getString(0));
				}
				catch (Exception e)
				{
					pluginResult = new PluginResult(PluginResult.Status.JSON_EXCEPTION);
				}
			}
			else if (action.equals("sendEmail"))
			{
				// The whole args array goes to the manager, which builds the result itself.
				pluginResult = SendEmailManager.sendEmail(cordova.getActivity(), data);
	            pluginResult.toSuccessCallbackString(callbackId);
			}
			else if (action.equals("sendSMS"))
			{
				pluginResult = SendSMSManager.sendSMS(cordova.getActivity(), data);
	            pluginResult.toSuccessCallbackString(callbackId);
			}
			else
			{
				// For action "foo" the message reads "Invalid <full class name> action 'foo'".
				pluginResult = new PluginResult(PluginResult.Status.INVALID_ACTION, "Invalid " + TAG + " action '" + action + "'");
			}
    	return pluginResult;
    }
    
    private PluginResult openBrowser(final String url)
	{
		// The intent starts later on the UI thread, so OK is returned before the browser opens. A
		// failure while starting the activity, such as no app for the URL, is only logged.
		cordova.getActivity().runOnUiThread(new Runnable()
		{
			@Override
			public void run()
			{
				// ACTION_VIEW lets the system choose an app that can show the parsed URI.
				Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
				try
				{
					cordova.getActivity().startActivity(i);
				}
				catch (ActivityNotFoundException e)
				{
					Logger.w(TAG, "No activity opens " + url, e);
				}
			}
		});
		return new PluginResult(PluginResult.Status.OK);
	}

	/**
	 * When args[0] can't be read, returns ERROR with a fixed message and leaves the clipboard as
	 * it was. Otherwise returns OK carrying the copied text back.
	 */
	private PluginResult setTextClipboard(JSONArray data, String callbackId)
    {
    	PluginResult pluginResult = null;
    	String text;
    	try 
    	{
    		text = data.getString(0);
    		Utility.setTextClipboard(cordova.getActivity(), text);
    	} 
    	catch (JSONException e) 
    	{
    		String errorMessage = "Failed to set text clipboard";
    		pluginResult = new PluginResult(PluginResult.Status.ERROR, errorMessage);
    		return pluginResult;
		}
    	pluginResult = new PluginResult(PluginResult.Status.OK, text);
        pluginResult.toSuccessCallbackString(callbackId);
        return pluginResult;
    }
}
