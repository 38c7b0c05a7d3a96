/*
 * Keeps one process-wide instance that gathers device-wide common info and per-session info, and
 * turns each analytics event into a JSON record handed to GreeAnalyticsDBProxy. initializeCore
 * builds that instance once. It seeds the device UUID, then loads or builds common info, then
 * starts the request thread. generateSessionInfo must run before analyticsEvent so that a session
 * id and start timestamp exist. Common info and the event sequence counter are kept in the same
 * SharedPreferences file, and the static fields commonInfo, currentSessionTimestamp and serverUrl
 * are shared by every caller.
 */
package com.talveren.analytics;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import com.talveren.analytics.db.GreeAnalyticsDBProxy;
import com.talveren.analytics.util.Utils;

import java.net.URLEncoder;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Main class that handles the core funcionality used by the static calls.
 */
public class GreeAnalyticsCore {
	
	private static final String ANDROID_ID = "androidid";
	private static final String IMEI = "imei";
	private static final String VERSION = "os_version";
	private static final String TIMESTAMP = "datetime_stamp";
	private static final String EVENT = "_type";
	private static final String DATA = "_data";
	private static final String DELTA = "_time_delta";
	private static final String SEQ = "_seq";
	private static final String SESSION = "session_id";

	private static final String GAME_IDENTIFIER = "game";
	private static final String SDK_IDENTIFIER = "Android";
	private static final String SDK_NAME_AND_VERSION = "GreeAnalytics-v1.1";
	private static final String SDK = "sdk";
	private static final String MACWLAN = "mac";
	private static final String UDID = "udid";
	private static final String PLATFORM = "os";
	private static final String GAME_VERSION = "game_version";
	private static final String GEO = "orig_country";
	private static final String SCREEN_RESOLUTION = "resolution";
	private static final String TIMEZONE = "timezone";
	private static final String DEVICE = "device";
	private static final String CARRIER = "carrier";
	public static final String PLAYER_ID = "player_id";

	private static HashMap<String, Object> commonInfo;
	private static long currentSessionTimestamp;
	private static String serverUrl = "https://analytics-api.example/v1";
	private String encriptionKey;
	private String apiKey;
	private String gameSecret;
	private String gameKey;
	private String test;
	
	private HashMap<String, Object> sessionInfo;
	private static GreeAnalyticsCore instance;

	/**
	 * Create the instance of the Analytics if it hadn't been created before.
	 * 
	 * @param activity Current activity, it is used to access to the application's context.
	 * @param encriptionKey Encription key.
	 * @param apiKey API key.
	 * @param gameKey Game key.
	 * @param gameSecret Game secret.
	 * @param test Test key.
	 * @throws JSONException Json exception
	 */
	public static void initializeCore(Activity activity, String encriptionKey, final String apiKey, 
			final String gameKey, final String gameSecret, final String test) throws JSONException {
		// Only the first call creates the instance; later calls with other keys leave the existing
		// instance and its keys unchanged.
		if (instance == null) instance = new GreeAnalyticsCore(activity, encriptionKey, apiKey, gameKey, gameSecret, test);
	}
	
	private GreeAnalyticsCore(final Activity activity ,final String encriptionKey,final String apiKey
			, final  String gameKey, final String gameSecret, final String test) throws JSONException {
		this.encriptionKey = encriptionKey;
		this.apiKey = apiKey;
		this.gameSecret = gameSecret;
		this.gameKey = gameKey;
		this.test = test;
		// Must precede generateCommonInfo, which calls getDeviceUuid().toString() and would throw
		// a NullPointerException if the UUID were still null.
		DeviceIDFactory.initialize(activity);
		generateCommonInfo(activity);
		// Started last, so the request thread only exists once commonInfo has been loaded or
		// built.
		GreeAnalyticsRequestThread.initInstance(activity);
	}

	/**
	 * Rebuilds commonInfo from device services only when no matching cached copy loads. The
	 * rebuilt map is written to preferences only later, when addToCommonInfo calls saveCommonInfo.
	 */
	private void generateCommonInfo(final Activity activity) throws JSONException {

		if (!loadCommonInfo(activity)) {
			String androidid = android.provider.Settings.Secure.getString(activity.getContentResolver(), Settings.Secure.ANDROID_ID);
			// Falls back to "0" so that the encode call that sets player_id always receives a
			// non-null string; player_id therefore defaults to the encoded ANDROID_ID.
			if (androidid == null) androidid = "0";
	
			String mac = "0";
	
			Context context = activity.getApplicationContext();
			WifiManager wimanager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			if (wimanager != null) {
				if (wimanager.getConnectionInfo() != null) mac = wimanager.getConnectionInfo().getMacAddress();
			}
	
			String imei = "0";
			TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) imei = telephonyManager.getDeviceId();
	
			WindowManager wm = (WindowManager)context.getSystemService(Context.WINDOW_SERVICE);
			Display display = wm.getDefaultDisplay();
	
			commonInfo = new HashMap<String, Object>();
			try {
				// Each encoded value has its own try block, so a failed encoding only leaves that
				// one key out of the map.
				commonInfo.put(GAME_IDENTIFIER, activity.getPackageName()!=null ? URLEncoder.encode(activity.getPackageName(), "UTF8") : null);
			} catch (Exception e) { e.printStackTrace(); }
			commonInfo.put(SDK, SDK_NAME_AND_VERSION);
			try {
				commonInfo.put(TIMEZONE, TimeZone.getDefault().getDisplayName()!=null ? URLEncoder.encode(TimeZone.getDefault().getDisplayName(), "UTF8") : null);
			} catch (Exception e) { e.printStackTrace(); }
			commonInfo.put(UDID, DeviceIDFactory.getDeviceUuid().toString());
			commonInfo.put(ANDROID_ID, DeviceIDFactory.getDeviceIdSecure(activity));
			commonInfo.put(MACWLAN, mac);
			try {
				commonInfo.put(PLAYER_ID, URLEncoder.encode(androidid, "UTF8"));
			} catch (Exception e) { e.printStackTrace(); }
			commonInfo.put(IMEI, imei);
			commonInfo.put(VERSION, Build.VERSION.RELEASE);
			try {
				commonInfo.put(CARRIER, Utils.getCarrier(activity)!=null ? URLEncoder.encode(Utils.getCarrier(activity), "UTF8") : null);
			} catch (Exception e) { e.printStackTrace(); }
			try {
				String temp = Build.MANUFACTURER + " " + Build.MODEL;
				commonInfo.put(DEVICE, temp!=null ? URLEncoder.encode(temp, "UTF8") : null);
			} catch (Exception e) { e.printStackTrace(); }
			// Produces width and height joined by "x", for example "1080x1920".
			commonInfo.put(SCREEN_RESOLUTION, display.getWidth()+"x"+display.getHeight());
			commonInfo.put(PLATFORM, SDK_IDENTIFIER);
		}
	}

	protected void generateSessionInfo(Activity activity, String sessionId) throws JSONException{

		Date date = Calendar.getInstance().getTime();

		// A null or empty id is replaced by a random UUID, so every session has an id.
		if (TextUtils.isEmpty(sessionId)) {
			sessionId = UUID.randomUUID().toString();
		}
		this.sessionInfo = new HashMap<String, Object>();
		this.sessionInfo.put(SESSION, sessionId);
		// Stored statically so that analyticsEvent can compute _time_delta. For example, a session
		// started at 1000 ms followed by an event at 4500 ms gives a delta of 3500.
		currentSessionTimestamp = date.getTime();
		this.sessionInfo.put(TIMESTAMP, currentSessionTimestamp);
		try {
			this.sessionInfo.put(GEO, Utils.getGeoLocation(activity)!=null ? URLEncoder.encode(Utils.getGeoLocation(activity), "UTF8") : null);
		} catch (Exception e) { e.printStackTrace(); }
		this.sessionInfo.put(GAME_VERSION, Utils.bundleVersion(activity));
		// Persists the session record, keyed by its start time and id, before any event for it is
		// stored.
		GreeAnalyticsDBProxy.addSession(currentSessionTimestamp, sessionId, new JSONObject(sessionInfo));
	}
	
	public void clearSessionInfo() {
		this.sessionInfo = null;
	}

	/**
	 * Builds a JSON record holding _type, an optional _data, _time_delta and _seq. An invalid data
	 * string makes the JSONObject constructor throw JSONException to the caller.
	 */
	protected void analyticsEvent(Activity activity, String eventType, String data) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(EVENT, eventType);
		// Null or whitespace-only data adds no _data field at all.
		if(data != null && !TextUtils.isEmpty(data.trim())){
			JSONObject tmp_json = new JSONObject(data);
			JSONObject enc_json = new JSONObject();
			for (Iterator it = tmp_json.keys(); it.hasNext();) {
				String key = it.next().toString();
				try {
					// Each value is turned into a string and URL-encoded, so {"level":3} is stored
					// as {"level":"3"}.
					enc_json.put(key, tmp_json.get(key)!=null ? URLEncoder.encode(tmp_json.get(key).toString(), "UTF8") : null);
				} catch (Exception e) { e.printStackTrace(); }
			}
			json.put(DATA, enc_json);
		}
		Date date = Calendar.getInstance().getTime();
		json.put(DELTA, date.getTime() - currentSessionTimestamp);
		json.put(SEQ, getNewSequence(activity));
		// Uses the current session id, which is null when no session exists;
		// GreeAnalytics.analyticsEvent checks isSessionAvailable before calling here.
		GreeAnalyticsDBProxy.addEvent(date.getTime(), getCurrentSessionId(), json);
	}

	protected static HashMap<String, Object> getCommonInfo() {
		return commonInfo;
	}

	protected HashMap<String, Object> getSessionInfo() {
		return this.sessionInfo;
	}
	
	public String getCurrentSessionId() {
		// Returns null when no session has started or clearSessionInfo has run; isSessionAvailable
		// depends on this.
		return this.sessionInfo!=null ? this.sessionInfo.get(SESSION).toString() : null;
	}
	
	public boolean isSessionAvailable() {
		return getCurrentSessionId()!=null;
	}
	
	public static GreeAnalyticsCore getInstance(){
		return instance;
	}

	/**
	 * Add parameters to the common data and store it.
	 * @param activity Current activity.
	 * @param newParams Map with the parameters to be added.
	 */
	public void addToCommonInfo(Activity activity, Map<String, Object> newParams){
		// putAll overwrites existing keys; for example, setPlayerId replaces the default
		// player_id. The whole map is then persisted.
		commonInfo.putAll(newParams);
		saveCommonInfo(activity);
	}
	
	/**
	 * Add parameters to be sent with the current session data.
	 * @param newParams Map with the parameters to be added.
	 * @throws GreeAnalyticsException When no session has been started.
	 */
	public void addToSessionInfo(Map<String, Object> newParams) throws JSONException, GreeAnalyticsException  {
		if (sessionInfo!=null) {
			sessionInfo.putAll(newParams);
			String sessionId = sessionInfo.get(SESSION).toString();
			// Rewrites the stored session record that has the same id, so added fields reach the
			// stored session.
			GreeAnalyticsDBProxy.updateSession(sessionId, new JSONObject(sessionInfo));
		} else {
			throw new GreeAnalyticsException("Session not started.");
		}
	}

	public static void setURL(String url){
		serverUrl = url;
	}

	public static String getServerUrl() {
		return serverUrl;
	}
	
	private void saveCommonInfo(Activity activity) {
		final SharedPreferences prefs = activity.getSharedPreferences("GreeAnalyticsPreferences" , Context.MODE_PRIVATE);
		final SharedPreferences.Editor editor = prefs.edit();
		// Written as JSON under the key that loadCommonInfo reads back on the next initialization.
		editor.putString("GreeAnalyticsCommonData", new JSONObject(commonInfo).toString());
		editor.commit();
	}
	
	/**
	 * Reads the stored counter (0 if absent), increments it and commits it before returning. The
	 * first event ever gets 1, and numbering continues across app restarts.
	 */
	protected long getNewSequence(Activity activity) {
		final SharedPreferences prefs = activity.getSharedPreferences("GreeAnalyticsPreferences" , Context.MODE_PRIVATE);
		Long seq = prefs.getLong("sequence", 0);
		seq++;
		final SharedPreferences.Editor editor = prefs.edit();
		editor.putLong("sequence", seq);
		editor.commit();
		return seq;
	}

	private boolean loadCommonInfo(Activity activity) {
		boolean loaded = false;
		final SharedPreferences prefs = activity.getSharedPreferences("GreeAnalyticsPreferences" , Context.MODE_PRIVATE);
		String stringJson = prefs.getString("GreeAnalyticsCommonData", null);
		if (stringJson != null) {
			try {
				JSONObject jo = new JSONObject(stringJson);
				// Cached data is reused only when its sdk field matches SDK_NAME_AND_VERSION;
				// otherwise the method returns false and generateCommonInfo rebuilds the map. A
				// missing sdk key makes get throw JSONException, which is handled by the catch
				// below.
				if (jo.get(SDK).equals(SDK_NAME_AND_VERSION)) {
					commonInfo = new HashMap<String, Object>();
					Iterator keys = jo.keys();
					while (keys.hasNext()) {
						String k = keys.next().toString();
						commonInfo.put(k, jo.get(k));
					}
					Log.i(getClass().getName(), "Common info loaded:" + jo.toString());
					loaded = true;
				}
			} catch (JSONException e) {
				// Leaves commonInfo as an empty, non-null map when the stored JSON can't be read,
				// so the rebuild can fill it.
				commonInfo = new HashMap<String, Object>();
			}
		} else {
			commonInfo = new HashMap<String, Object>();
		}
		return loaded;
	}

	public void setSendEnabled(boolean sendEnabled) {
		// Depends on the request thread instance that initializeCore creates.
		GreeAnalyticsRequestThread.getInstance().setSendEnabled(sendEnabled);
	}
	
	public String getEncriptionKey() {
		return encriptionKey;
	}

	public String getApiKey() {
		return apiKey;
	}

	public String getGameSecret() {
		return gameSecret;
	}

	public String getGameKey() {
		return gameKey;
	}

	public String getTest() {
		return test;
	}
	
	/**
	 * Replaces the shared instance directly, without the once-only check in initializeCore.
	 */
	protected static void setInstance(GreeAnalyticsCore newIntance) {
		instance = newIntance;
	}
	
}
