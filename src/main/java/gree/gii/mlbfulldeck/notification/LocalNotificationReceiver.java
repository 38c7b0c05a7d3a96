package gree.gii.mlbfulldeck.notification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import gree.gii.mlbfulldeck.R;
import gree.gii.mlbfulldeck.utility.message.Logger;

import org.apache.commons.lang3.StringUtils;

public class LocalNotificationReceiver extends BroadcastReceiver {

	private static final String TAG = LocalNotificationReceiver.class.getName();
	
	/**
	 * Keys are prefixed with the class name to keep them apart from other extras on the intent.
	 */
	private static final String DEFAULT_NOTIFICATION_MSG_KEY = LocalNotificationReceiver.class.getName() + ".message";
	private static final String DEFAULT_NOTIFICATION_SOUND_KEY = LocalNotificationReceiver.class.getName() + ".sound";
	
	/**
	 * Sets the extras on the Intent.
	 * 
	 * @param intent the Intent.
	 * @param message message to be displayed.
	 * @param sound sound to be played when receiving message
	 */
	public static void populateExtras(Intent intent, String message, String sound) {
		// Blank values are left out. A missing message makes onReceive drop the alarm, while a
		// missing sound falls back to the default sound.
		if (StringUtils.isNotBlank(message)) {
			intent.putExtra(DEFAULT_NOTIFICATION_MSG_KEY, message);
		}
		if (StringUtils.isNotBlank(sound)) {
			intent.putExtra(DEFAULT_NOTIFICATION_SOUND_KEY, sound);
		}
	}
	
	@Override
	public void onReceive(Context context, Intent intent) {
		// An alarm whose message and sound were both blank carries no extras at all.
		String message = intent.getStringExtra(DEFAULT_NOTIFICATION_MSG_KEY);
		String sound = intent.getStringExtra(DEFAULT_NOTIFICATION_SOUND_KEY);
		
		if (message == null || message.length() < 1) {
			String errorMsg = "Notification message is null or too short (length 1)";
			Logger.w(TAG, errorMsg);
			return;
		}
		
		// The app name becomes the notification title.
		String appName = context.getString(R.string.app_name);
		Notifications.notify(context, appName, message, sound);
	}

}
