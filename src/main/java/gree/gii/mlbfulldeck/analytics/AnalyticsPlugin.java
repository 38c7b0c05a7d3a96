/*
 * Cordova plugin that forwards JavaScript analytics calls to AnalyticsManager.sendEvent. Only the
 * "event" action is accepted. The event name is read from index 0 of the arguments and an optional
 * JSON parameter string from index 1, and the answer is given synchronously.
 */
package gree.gii.mlbfulldeck.analytics;

import gree.gii.mlbfulldeck.plugin.PluginHelper;
import gree.gii.mlbfulldeck.utility.message.Logger;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;

public class AnalyticsPlugin extends Plugin {
	private static final String TAG = AnalyticsPlugin.class.getName();

	// =================================================================================
	
	/**
	 * Executes the request.
	 *
	 * @return A PluginResult object with a status and message.
	 */
	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {

		Logger.i(TAG, PluginHelper.getExecuteString(action, data, callbackId));
		PluginResult result = null;
		if (action.equals("event")) {
			result = sendEvent(data);
		} else {
			// Any other action gets INVALID_ACTION and nothing is sent.
			String errorMsg = "Invalid " + TAG + " action '" +  action + "'";
			Logger.w(TAG, errorMsg);
			result = new PluginResult(PluginResult.Status.INVALID_ACTION, errorMsg);
		}
		return result;
	}

	// =================================================================================

	private PluginResult sendEvent(JSONArray data) {
		String eventName = getEventName(data);
		String params = getParams(data);
		AnalyticsManager.sendEvent(cordova.getActivity(), eventName, params);
		// OK is returned even when the name or params could not be read, because missing values
		// are passed on as null rather than stopping the send.
		return new PluginResult(PluginResult.Status.OK);
	}

	private String getEventName(JSONArray data) {
		String eventName = null;
		try {
			// getString throws when index 0 is absent, leaving the name null.
			eventName = data.getString(0);
		} catch (JSONException e) {
			Logger.e(TAG, "getEventName error (event name is required)", e, false);
		}
		return eventName;
	}
	
	private String getParams(JSONArray data) {
		String params = null;
		try {
			// Without a second element, params stays null. AnalyticsManager then skips the buyer
			// and join date fields and adds no timestamp or eventNumber.
			params = data.getString(1);
		} catch (JSONException e) {
			Logger.w(TAG, "getParams error", e);
		}
		return params;
	}

}
