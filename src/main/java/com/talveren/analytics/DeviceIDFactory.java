package com.talveren.analytics;

import android.content.Context;
import android.content.SharedPreferences;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

/**
 * This class helps to generate and store a unique id for the device
 */
public class DeviceIDFactory {
	
	public static final String PREFS_NAME = "GREE_ANALYTICS_PREFERENCES";
	public static final String PREFS_DEVICE_ID = "GREE_ANALYTICS_DEVICE_ID";
	protected static UUID uuid; 

	/**
	 * Only static members are used, so instances are not needed.
	 */
	protected DeviceIDFactory() { }
	
	public static void initialize(Context context) {
		// The outer check skips the lock once an id exists. The inner check stops two threads that
		// both saw null from each computing and storing a different id.
		if(uuid==null) {
			synchronized (DeviceIDFactory.class) {
				if(uuid==null) {
					final SharedPreferences prefs = context.getSharedPreferences(PREFS_NAME , Context.MODE_PRIVATE);
					final String id = prefs.getString(PREFS_DEVICE_ID, null);
					
				    // A stored id always wins, so the UUID stays the same across launches even if
				    // ANDROID_ID or the telephony id later changes.
				    if (id != null) {
				      // Use the ids previously computed and stored in the prefs file
				      uuid = UUID.fromString(id);

				    } else {

				      final String androidId = getDeviceIdSecure(context);
				      			      
				      try {
				        // "9774d56d682e549c" is a known shared ANDROID_ID value, so it is not used as an id
				        if (!"9774d56d682e549c".equals(androidId) && androidId !=null) {
				          uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
				        } else {
				          final String deviceId = getDeviceIdTelephony(context);
				          // Fallback order is ANDROID_ID, then the telephony id, then a random
				          // UUID. Ids derived by name give the same UUID for the same input each
				          // time.
				          uuid = deviceId!=null ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
				        }
				      } catch (UnsupportedEncodingException e) {
				        // Java always supports UTF-8, so this is not expected to be reached.
				        throw new RuntimeException(e);
				      }

				      // Write the value out to the prefs file
				      final SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME , Context.MODE_PRIVATE).edit();
				      editor.putString(PREFS_DEVICE_ID, uuid.toString());
				      editor.commit();
				    }
				}
			}
		}
	}

	public static UUID getDeviceUuid() {
		return uuid;
	}
	
	/**
	 * Get the device id. WARNING: it may be null!!
	 * @param context
	 * @return
	 */
	public static String getDeviceIdSecure(Context context) {
		return android.provider.Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	}

	/**
	 * Get the device id. WARNING: it may be null!!
	 * @param context
	 * @return
	 */
	public static String getDeviceIdTelephony(Context context) {
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return getDeviceIdTelephony(tm);
	}
	
	/**
	 * Get the device id. WARNING: it may be null!!
	 * @param tm
	 * @return
	 */
	public static String getDeviceIdTelephony(TelephonyManager tm) {
		String deviceId = tm.getDeviceId();
		try {
			// If encoding fails, the failure is logged and the id is returned as it was read.
			deviceId = URLEncoder.encode(deviceId, "UTF8");
		} catch (Exception e) {
			Log.e(DeviceIDFactory.class.getName(), "Url encoding exception:" + e.getMessage());
		}
		return deviceId;
	}
}
