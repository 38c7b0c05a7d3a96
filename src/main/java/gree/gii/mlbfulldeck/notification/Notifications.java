/*
 * Builds and posts a status-bar notification that opens the MLBFullDeck activity when tapped. The
 * sound name, stripped of its extension, becomes a raw resource URI; a blank name falls back to
 * the default sound. Lights, vibration and auto-cancel are always set.
 */
package gree.gii.mlbfulldeck.notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.Uri;

import gree.gii.mlbfulldeck.MLBFullDeck;
import gree.gii.mlbfulldeck.R;

import org.apache.commons.lang3.StringUtils;

public class Notifications {
	
	private static final String TAG = "Notifications";
	
	public static void notify(Context context, String title, String message, String sound) {
		NotificationManager mNotificationManager = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);

		Notification notification = getNotification(context, title, message, sound);
		// The fixed id 1 makes each new notification replace the one already shown.
		mNotificationManager.notify(1, notification);
	}
	
	private static Notification getNotification(Context context, String title, String message, String sound) {
		Intent intent = new Intent(context, MLBFullDeck.class);
		// These flags reuse an existing activity instance instead of stacking a new one.
		intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP | Intent.FLAG_ACTIVITY_CLEAR_TOP);
		
		Notification notification = new Notification(R.drawable.ic_launcher, message, System.currentTimeMillis());
		
		Uri notifySound = getNotifySound(context, sound);
		if (notifySound != null) {
			notification.audioStreamType = AudioManager.STREAM_NOTIFICATION;
			notification.sound = notifySound;	
		} else {
			notification.defaults |= Notification.DEFAULT_SOUND;
		}
		
		notification.defaults |= Notification.DEFAULT_LIGHTS;			// Notification LED
		notification.defaults |= Notification.DEFAULT_VIBRATE;    
		notification.flags |= Notification.FLAG_AUTO_CANCEL;  

		PendingIntent contentIntent = PendingIntent.getActivity(context, 0, intent, 0);
		notification.setLatestEventInfo(context, title, message, contentIntent);
		
		return notification;
	}
	
	private static Uri getNotifySound(Context context, String sound) {
		Uri notifySound = null;
		String extLess = soundNameWithoutExtention(sound);
		if (!StringUtils.isBlank(extLess)) {
			try {
				notifySound = Uri.parse("android.resource://" + context.getPackageName() + "/raw/" + extLess);		
			} catch (Exception e) {
			}
		}
		return notifySound;
	}
	
	private static String soundNameWithoutExtention(String sound) { 
		if (StringUtils.isBlank(sound)) {
			return null;
		}
		// lastIndexOf removes only the final extension: "a.b.wav" gives "a.b", and a name with no
		// dot is returned unchanged.
		int dot = sound.lastIndexOf(".");
		return dot < 0 ? sound : sound.substring(0, dot); 
	}
}
