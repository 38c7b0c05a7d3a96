package gree.gii.mlbfulldeck.plugin;

import gree.gii.mlbfulldeck.utility.message.Logger;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Static helpers that build Cordova PluginResults with a chosen keep-callback flag and log each
 * one under the calling plugin's name. The class holds no state.
 */
public class PluginHelper
{
	/**
	 * Creates a PluginResult for a success method with no result
	 * Invoke the callback on the plugin
	 * 
	 * @param pluginClassName
	 * 			Name of the plugin calling this method
	 * @param plugin
	 * 			The plugin object
	 * @param callbackId
	 * 			Callback ID of the plugin result
	 */
	public static void successWithNoResult(String pluginClassName, Plugin plugin, String callbackId, boolean setCallback)
	{
		if (setCallback)
		{
			Logger.i(pluginClassName, "Setting a success callback with no result");
		}
		else
		{
			Logger.i(pluginClassName, "Invoking a success callback with no result");
		}
		// With setCallback true the callback stays registered, so later results can still reach
		// the same callbackId. NO_RESULT with keep-callback set answers the call now and leaves
		// delivery for later.
		PluginResult result = new PluginResult(PluginResult.Status.NO_RESULT);
		result.setKeepCallback(setCallback);
		plugin.success(result, callbackId);
	}
	
	/**
	 * Creates a PluginResult for a success method with a data 
	 * Invoke the callback on the plugin
	 * 
	 * @param pluginClassName
	 * 			Name of the plugin calling this method
	 * @param plugin
	 * 			The plugin object
	 * @param callbackId
	 * 			Callback ID of the plugin result
	 * @param data
	 * 			Data involved in the plugin result
	 */
	public static void successWithStringData(String pluginClassName, Plugin plugin, String callbackId, String data, boolean setCallback)
	{
		if (setCallback)
		{
			Logger.i(pluginClassName, "Setting a success callback with a String data");
		}
		else
		{
			Logger.i(pluginClassName, "Invoking a success callback with a String data");
		}
		// The data is sent as a string message. With setCallback false, this is the last result
		// the callbackId receives.
		PluginResult result = new PluginResult(PluginResult.Status.OK, data);
		result.setKeepCallback(setCallback);
		plugin.success(result, callbackId);		
	}
	
	/**
	 * Creates a PluginResult for a success method with a data 
	 * Invoke the callback on the plugin
	 * 
	 * @param pluginClassName
	 * 			Name of the plugin calling this method
	 * @param plugin
	 * 			The plugin object
	 * @param callbackId
	 * 			Callback ID of the plugin result
	 * @param data
	 * 			Data involved in the plugin result
	 */
	public static void successWithJSONData(String pluginClassName, Plugin plugin, String callbackId, JSONObject data, boolean setCallback)
	{
		if (setCallback)
		{
			Logger.i(pluginClassName, "Setting a success callback with a JSON data");
		}
		else
		{
			Logger.i(pluginClassName, "Invoking a success callback with a JSON data");
		}
		// The JSONObject is sent as a JSON message rather than a string, so the JavaScript side
		// receives an object.
		PluginResult result = new PluginResult(PluginResult.Status.OK, data);
		result.setKeepCallback(setCallback);
		plugin.success(result, callbackId);		
	}
	
	/**
	 * Creates a PluginResult for an error method with no result
	 * Invoke the callback on the plugin
	 * 
	 * @param pluginClassName
	 * 			Name of the plugin calling this method
	 * @param plugin
	 * 			The plugin object
	 * @param callbackId
	 * 			Callback ID of the plugin result
	 */
	public static void errorWithNoResult(String pluginClassName, Plugin plugin, String callbackId)
	{
		Logger.w(pluginClassName, "Invoking an error callback with no result");
		// Error results always clear keep-callback, so an error ends the callback and no further
		// results reach that callbackId.
		PluginResult result = new PluginResult(PluginResult.Status.ERROR);
		result.setKeepCallback(false);
		plugin.error(result, callbackId);
	}
	
	/**
	 * Creates a PluginResult for an error method with string data
	 * Invoke the callback on the plugin
	 * 
	 * @param pluginClassName
	 * 			Name of the plugin calling this method
	 * @param plugin
	 * 			The plugin object
	 * @param callbackId
	 * 			Callback ID of the plugin result
	 */
	public static void errorWithStringData(String pluginClassName, Plugin plugin, String callbackId, String data)
	{
		Logger.w(pluginClassName, "Invoking an error callback with String data");
		PluginResult result = new PluginResult(PluginResult.Status.ERROR, data);
		result.setKeepCallback(false);
		plugin.error(result, callbackId);
	}
	
	/**
	 * Creates a PluginResult for an error method with json data
	 * Invoke the callback on the plugin
	 * 
	 * @param pluginClassName
	 * 			Name of the plugin calling this method
	 * @param plugin
	 * 			The plugin object
	 * @param callbackId
	 * 			Callback ID of the plugin result
	 */
	public static void errorWithJSONData(String pluginClassName, Plugin plugin, String callbackId, JSONObject data)
	{
		Logger.w(pluginClassName, "Invoking an error callback with JSON data");
		// The JSON data is sent as an object message. Keep-callback is cleared as in the other
		// error helpers.
		PluginResult result = new PluginResult(PluginResult.Status.ERROR, data);
		result.setKeepCallback(false);
		plugin.error(result, callbackId);
	}
	
	/**
	 * Create a plugin result
	 * 
	 * @param pluginClassName
	 * 			Name of the plugin calling this method
	 * @param status
	 * 			Status of the status to create
	 * @param setCallback
	 * 			Whether to set callback to keep
	 * @return
	 * 			Return the created plugin result
	 */
	public static PluginResult getPluginResult(String pluginClassName, PluginResult.Status status, boolean setCallback)
	{
		// These factories only build and return the result; nothing is sent, so the caller must
		// return or deliver it. status must not be null, because its name is logged first.
		Logger.i(pluginClassName, "Returning a PluginResult for Status: " + status.toString());
		PluginResult result = new PluginResult(status);
		result.setKeepCallback(setCallback);
		return result;
	}
	
	/**
	 * Create a plugin result
	 * 
	 * @param pluginClassName
	 * 			Name of the plugin calling this method
	 * @param status
	 * 			Status of the status to create
	 * @param setCallback
	 * 			Whether to set callback to keep
	 * @param data
	 * 			String data to set to
	 * @return
	 * 			Return the created plugin result
	 */
	public static PluginResult getPluginResultWithString(String pluginClassName, PluginResult.Status status, boolean setCallback, String data)
	{	
		Logger.i(pluginClassName, "Returning a PluginResult for Status: " + status.toString());
		PluginResult result = new PluginResult(status, data);
		result.setKeepCallback(setCallback);
		return result;
	}
	
	/**
	 * Create a plugin result
	 * 
	 * @param pluginClassName
	 * 			Name of the plugin calling this method
	 * @param status
	 * 			Status of the status to create
	 * @param setCallback
	 * 			Whether to set callback to keep
	 * @param data
	 * 			JSON data to set to
	 * @return
	 * 			Return the created plugin result
	 */
	public static PluginResult getPluginResultWithJSON(String pluginClassName, PluginResult.Status status, boolean setCallback, JSONObject data)
	{	
		Logger.i(pluginClassName, "Returning a PluginResult for Status: " + status.toString());
		PluginResult result = new PluginResult(status, data);
		result.setKeepCallback(setCallback);
		return result;
	}
	
	
	/**
	 * Get the execute string to log
	 * 
	 * @param action
	 * 			Action in the execute string
	 * @param args
	 * 			JSONArray in the execute string
	 * @param callbackId
	 * 			CallbackId in the execute string
	 * @return
	 * 			Return the execute string
	 */
	public static String getExecuteString(String action, JSONArray args, String callbackId)
	{
		// args must not be null. The whole argument array is logged, including every value passed
		// from JavaScript.
		return "Execute: action=" + action
					+ ", args=" + args.toString()
					+ ", callbackId=" + callbackId;
	}
}
