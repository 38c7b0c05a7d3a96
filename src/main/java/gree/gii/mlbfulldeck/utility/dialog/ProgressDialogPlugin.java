/*
 * Cordova plugin that lets page script show or hide the progress spinner through
 * ProgressDialogManager.
 */
package gree.gii.mlbfulldeck.utility.dialog;

import gree.gii.mlbfulldeck.plugin.PluginHelper;
import gree.gii.mlbfulldeck.utility.message.Logger;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;

public class ProgressDialogPlugin extends Plugin {

	private static final String TAG = ProgressDialogPlugin.class.getName();

	/**
	 * Returns OK as soon as the request is handed over, before the dialog changes on the UI
	 * thread. Any action other than show or hide gets INVALID_ACTION with the action name in the
	 * message.
	 */
	@Override
	public PluginResult execute(String action, JSONArray data, String callbackId) {

		Logger.i(TAG, PluginHelper.getExecuteString(action, data, callbackId));

		PluginResult result = null;

		if (action.equals("show")) {
			ProgressDialogManager.show(cordova.getActivity(), data);
			result = new PluginResult(PluginResult.Status.OK);
		}
		else if (action.equals("hide")) {
			ProgressDialogManager.hide(cordova.getActivity());
			result = new PluginResult(PluginResult.Status.OK);			
		}
		else {
			result = new PluginResult(PluginResult.Status.INVALID_ACTION, "Invalid " + TAG + " action '" + action + "'");
		}

		return result;
	}
}
