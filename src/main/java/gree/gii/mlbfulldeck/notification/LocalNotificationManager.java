package gree.gii.mlbfulldeck.notification;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import gree.gii.mlbfulldeck.utility.message.Logger;

import java.util.ArrayList;
import java.util.List;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class LocalNotificationManager {
	
	private static final String TAG = LocalNotificationManager.class.getName();
	
	/**
	 * Messages waiting for emptyNotificationQueue; every access is synchronized on the list
	 * itself.
	 */
	private static final List<Message> NOTIFICATION_QUEUE = new ArrayList<LocalNotificationManager.Message>();
	
	/**
	 * These ids double as PendingIntent request codes, so each id keeps at most one scheduled
	 * alarm.
	 */
	public static int NOTIFICATION_ID_ENERGY = 1;
	public static int NOTIFICATION_ID_PLAYERS_ENERGY = 2;
	public static int NOTIFICATION_ID_FACILITY_BUILD = 3;
	public static int NOTIFICATION_ID_FACILITY_COINS = 4;
	public static int NOTIFICATION_ID_OTHER = 5;
	
	/**
	 * Adds a notification with one of the identifiers:
	 * NOTIFICATION_ID_ENERGY
	 * NOTIFICATION_ID_PLAYERS_ENERGY
	 * NOTIFICATION_ID_FACILITY_BUILD
	 * NOTIFICATION_ID_FACILITY_COINS
	 * NOTIFICATION_ID_OTHER 
	 * @param context
	 * @param array - Should look like this:
	 * 				[id, opts]
	 * 				id - String - one of the values above
	 * 					"energy", "playersEnergy", "facilityBuild", "facilityCoins", "other"
	 * 				opts - JSONObject - {
	 * 					seconds - the number of seconds if future that we should schedule for this to appear - int,
	 * 					message - message to show - String,
	 * 					sound - sound to play - String 
	 * 				}
	 * @return PluginResult or null if the prosess won't be able to complete
	 * 				
	 */
	public static PluginResult addNotification(Context context, JSONArray array) {
		// A parse failure gives JSON_EXCEPTION. An unknown id string does not throw but yields id
		// -1, so the overload below returns null.
		Message message;
		try {
			message = parseMessage(array);
		} catch (JSONException e) {
			return new PluginResult(PluginResult.Status.JSON_EXCEPTION, "Error to add Notification");
		}
		
		return addNotification(context, message);
	}
	
	public static PluginResult addNotification(Context context, Message message) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		PluginResult result = null;
		
		// Unknown ids, negative delays and null text return null without scheduling. seconds 90
		// fires at now + 90000 ms on the wall clock, waking the device.
		if (message.id >= 0 && message.seconds >= 0 && message.message != null) {
			// Adding again with the same id replaces that id's alarm, since AlarmManager cancels
			// any alarm with an equal PendingIntent.
			am.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis()+message.seconds*1000, getNotificationPendingIntent(context, message));
			result = new PluginResult(PluginResult.Status.OK);
		}
		
		return result;
	}
	
	/**
	 * Cancel all notification messages
	 * @param context
	 * @param array - unused
	 * @return PluginResult
	 */
	public static PluginResult cancelAllNotifications(Context context, JSONArray array) {
		cancelNotification(context, NOTIFICATION_ID_ENERGY);
		cancelNotification(context, NOTIFICATION_ID_PLAYERS_ENERGY);
		cancelNotification(context, NOTIFICATION_ID_FACILITY_BUILD);
		cancelNotification(context, NOTIFICATION_ID_FACILITY_COINS);
		cancelNotification(context, NOTIFICATION_ID_OTHER);
		
		return new PluginResult(PluginResult.Status.OK);
	}
	
	/**
	 * Cancels the notification for the specified identifier
	 * @param context
	 * @param array
	 * @return PluginResult
	 */
	public static PluginResult cancelNotification(Context context, JSONArray array) { 
		int notificationId;
		try {
			notificationId = getIntLookupFor(array.getString(0));
			// Unknown id strings give null rather than an error result.
			if (notificationId < 0) {
				return null;
			}
		} catch (JSONException e) {
			String errorMsg = "Error to cancell Notification";
			Logger.w(TAG, errorMsg, e);
			return new PluginResult(PluginResult.Status.JSON_EXCEPTION, errorMsg);
		}
		
		cancelNotification(context, notificationId);
		
		return new PluginResult(PluginResult.Status.OK);
	}
	
	private static void cancelNotification(Context context, int msgId) {
		AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		Intent intent = new Intent(context, LocalNotificationReceiver.class);
		// Matches the scheduled PendingIntent by request code and target class; extras are ignored
		// in the match, so a bare intent is enough.
		PendingIntent sender = PendingIntent.getBroadcast(context, msgId, intent, PendingIntent.FLAG_ONE_SHOT);
		am.cancel(sender);
	}
	
	/**
	 * Put a message in a queue to be all released at once when the emptyNotificationQueue is called
	 * @param context
	 * @param array - Should look like this:
	 * 				[id, opts]
	 * 				id - String - one of the values above
	 * 					"energy", "playersEnergy", "facilityBuild", "facilityCoins", "other"
	 * 				opts - JSONObject - {
	 * 					seconds - the number of seconds if future that we should schedule for this to appear - int,
	 * 					message - message to show - String,
	 * 					sound - sound to play - String 
	 * 				}
	 * @return PluginResult
	 */
	public static PluginResult queueNotification(Context context, JSONArray array) { 
		Message message;
		try {
			message = parseMessage(array);
		} catch (JSONException e) {
			String errorMsg = "Error to queue Notification";
			Logger.w(TAG, errorMsg, e);
			return new PluginResult(PluginResult.Status.JSON_EXCEPTION, errorMsg);
		}
		
		synchronized (NOTIFICATION_QUEUE) {
			NOTIFICATION_QUEUE.add(message);
		}
		
		return new PluginResult(PluginResult.Status.OK);
	}
	
	/**
	 * Clears out the entire queue and sends the messages out all at once
	 * @param context
	 * @param array - unused
	 * @return PluginResult
	 */
	public static PluginResult emptyNotificationQueue(Context context, JSONArray array) {
		synchronized (NOTIFICATION_QUEUE) {
			// Holding the lock while scheduling makes concurrent queueNotification calls wait for
			// the next batch. Messages that fail validation are dropped silently, since the result
			// is ignored.
			for (Message msg : NOTIFICATION_QUEUE) {
				addNotification(context, msg);
			}
			
			NOTIFICATION_QUEUE.clear();
		}
		
		return new PluginResult(PluginResult.Status.OK);
	}
	
	private static PendingIntent getNotificationPendingIntent(Context context, Message msgVo) {
		Intent notificationIntent = new Intent(context, LocalNotificationReceiver.class);
		LocalNotificationReceiver.populateExtras(notificationIntent, msgVo.message, msgVo.sound);
		// Request code is the notification id so it can be cancelled later; an alarm added again
		// under it takes the new message and sound.
		return PendingIntent.getBroadcast(context, msgVo.id, notificationIntent, PendingIntent.FLAG_ONE_SHOT | PendingIntent.FLAG_UPDATE_CURRENT);
	}
	
	private static Message parseMessage(JSONArray array) throws JSONException {
		Message vo = new Message();
		vo.id = getIntLookupFor(array.getString(0));
		JSONObject obj = array.getJSONObject(1);
		// All three keys are required; a missing "sound" throws even though a blank sound is
		// accepted later.
		vo.seconds = obj.getInt("seconds");
		vo.message = obj.getString("message");
		vo.sound = obj.getString("sound");
		return vo;
	}
	
	/**
	 * Exact, case-sensitive match; any other string gives -1.
	 */
	private static int getIntLookupFor(String idStr) {
		int notificationId = -1;
		if (idStr.equals("energy")) {
			notificationId = NOTIFICATION_ID_ENERGY;
		} else if (idStr.equals("playersEnergy")) {
			notificationId = NOTIFICATION_ID_PLAYERS_ENERGY;
		} else if (idStr.equals("facilityBuild")) {
			notificationId = NOTIFICATION_ID_FACILITY_BUILD;
		} else if (idStr.equals("facilityCoins")) {
			notificationId = NOTIFICATION_ID_FACILITY_COINS;
		} else if (idStr.equals("other")) {
			notificationId = NOTIFICATION_ID_OTHER;
		}
		return notificationId;
	}
	
	private static class Message {
		int id, seconds;
		String message, sound;
		
		/**
		 * id -1 fails validation until a known id is assigned.
		 */
		public Message() {
			id = -1;
			seconds = 1;
		}
	}
	
}
