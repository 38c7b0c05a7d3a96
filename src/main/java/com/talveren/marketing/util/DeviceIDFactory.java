/*
 * Produces a stable per-installation UUID and exposes raw platform identifiers. initialize fills a
 * static UUID once per process, preferring a value saved in shared preferences, then one derived
 * from the Android ID or the telephony device ID, then a random one, and saves the result so later
 * launches reuse it.
 */
package com.talveren.marketing.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.UUID;

public class DeviceIDFactory {
	public static final String PREFS_DEVICE_ID = "GREE_ANALYTICS_DEVICE_ID";
	public static final String PREFS_NAME = "GREE_ANALYTICS_PREFERENCES";
	protected static UUID uuid;
	
	protected DeviceIDFactory() {
	
	};
	/**
	 * Checked again inside the class lock so concurrent callers compute and store the UUID only
	 * once.
	 */
	public static void initialize(Context context) {
		if (uuid == null) {
			synchronized (DeviceIDFactory.class) {
				if (uuid == null) {
					final SharedPreferences prefs = context.getSharedPreferences( 
							PREFS_NAME, Context.MODE_PRIVATE);
					final String id = prefs.getString(PREFS_DEVICE_ID, null );

					if (id != null) {
						// Use the ids previously computed and stored in the prefs file
						uuid = UUID.fromString(id);
					} else {
						final String androidId = getDeviceIdSecure(context);
						// Use the Pseudo ID and generate a UUID based on it
						try {
							// A null Android ID or one equal to this fixed excluded value falls
							// through to the telephony ID; nameUUIDFromBytes yields the same UUID
							// for the same bytes every time, so a derived value is reproducible.
							if (!"9774d56d682e549c".equals(androidId) && androidId!=null) {
								uuid = UUID.nameUUIDFromBytes(androidId.getBytes("utf8"));
							} else {
								final String deviceId = getDeviceIdTelephony(context);
								// Use the device ID as the UUID; if not, generate one
								uuid = (deviceId!=null) ? UUID.nameUUIDFromBytes(deviceId.getBytes("utf8")) : UUID.randomUUID();
							}
						} catch (UnsupportedEncodingException e) {
							throw new RuntimeException(e);
						}

						// Write the value out to the prefs file
						SharedPreferences.Editor editor = context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE).edit();
						// commit writes synchronously, so the value is stored before initialize
						// returns.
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
	
	public static String getDeviceIdSecure(Context context)
	{
		return Settings.Secure.getString(context.getContentResolver(),
                Settings.Secure.ANDROID_ID);
	}
	
	public static String getDeviceIdTelephony(Context context)
	{
		final TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
		return getDeviceIdTelephony(tm);
	}
	
	/**
	 * The returned ID is URL-encoded; if encoding throws, the error is logged and the unencoded
	 * value is returned instead.
	 */
	public static String getDeviceIdTelephony(TelephonyManager tm) {
		String deviceID = tm.getDeviceId();
		try {
			deviceID = URLEncoder.encode(deviceID,"UTF8");
		} catch (Exception ex)  {
			Log.e(DeviceIDFactory.class.getName(), "Url encoding exception:"+ex.getMessage());
		}
		return deviceID;
	}
	
	public static String getReleaseVersion()
	{
		return android.os.Build.VERSION.RELEASE;
	}

}
