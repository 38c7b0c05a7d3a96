/*
 * Cordova bridge for local notifications. It maps five exact, case-sensitive action names to
 * LocalNotificationManager, passing the hosting activity as the context. Any other action returns
 * INVALID_ACTION with a logged message.
 */
package gree.gii.mlbfulldeck.notification;

import gree.gii.mlbfulldeck.plugin.PluginHelper;
import gree.gii.mlbfulldeck.utility.message.Logger;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;

public class LocalNotificationPlugin extends Plugin {
	
	public static final String TAG = LocalNotificationPlugin.class.getName();

	@Override
	public PluginResult execute(String action, JSONArray array, String callbackId) {
		Logger.i(TAG, PluginHelper.getExecuteString(action, array, callbackId));
		
		PluginResult result;
		
		if (action.equals("addNotification")) {
			// The manager returns null when fields are invalid or an id is unknown, and that null
			// is passed back unchanged.
			result = LocalNotificationManager.addNotification(cordova.getActivity(), array);
		} else if (action.equals("cancelNotification")) {
			result = LocalNotificationManager.cancelNotification(cordova.getActivity(), array);
		} else if (action.equals("cancelAllNotifications")) {
			result = LocalNotificationManager.cancelAllNotifications(cordova.getActivity(), array);
		} else if (action.equals("queueNotification")) {
			result = LocalNotificationManager.queueNotification(cordova.getActivity(), array);
		} else if (action.equals("emptyNotificationQueue")) {
			result = LocalNotificationManager.emptyNotificationQueue(cordova.getActivity(), array);
		} else {
			String errorMsg = "Invalid " + TAG + " action '" + action + "'";
			Logger.w(TAG, errorMsg);
			result = new PluginResult(PluginResult.Status.INVALID_ACTION, errorMsg);
		}
		
		return result;	
	}

}
