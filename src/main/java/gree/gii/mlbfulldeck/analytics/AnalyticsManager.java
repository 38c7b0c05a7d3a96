/*
 * Wraps the GreeAnalytics SDK in static calls that hold the app's analytics state. initializeSDK
 * reads retry settings, keys and the server URL from string resources, and it must run first.
 * startSession or restartSession then resets the event counter and enables sending, and endSession
 * disables it again. Before each event, sendEvent pushes the player, buyer, join date and client
 * version into the common info. It then adds a timestamp and the session's event number to the
 * caller's JSON and hands the result to the SDK.
 */
package gree.gii.mlbfulldeck.analytics;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;

import com.talveren.analytics.GreeAnalytics;
import com.talveren.analytics.GreeAnalyticsException;

import gree.gii.mlbfulldeck.R;
import gree.gii.mlbfulldeck.auth.AuthUser;
import gree.gii.mlbfulldeck.utility.message.Logger;

import java.io.IOException;
import java.security.NoSuchAlgorithmException;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class AnalyticsManager {
	private static final String TAG = AnalyticsManager.class.getName();
	
	/**
	 * Set only after GreeAnalytics.initialize returns without throwing, so a failing initialize
	 * leaves it false and callers can test it.
	 */
	public static boolean hasInitialized = false;
	/**
	 * Written only by setSendEnabled, so it holds the last value the SDK was given for sending.
	 */
	public static boolean hasStarted = false;
	
	/**
	 * Cleared by a successful endSession; no code in this class ever sets it to true.
	 */
	public static boolean forceStart = false;
	
	/**
	 * Number given to the next event as eventNumber. A successful start or restart resets it to 1,
	 * and it rises only after the SDK accepts an event, so a failed send leaves the next event
	 * with the same number.
	 */
	private static int sessionEventsCounter = 1;
	
	// This must be called before any of the other wrapper methods are invoked.
	//   In general, this initialization should only occur once throughout the life of the current application execution.
	public static void initializeSDK(Activity activity) throws IOException, GreeAnalyticsException {
		Resources resources = activity.getResources();

		// setting retry parameters
		int maxRetries = getMaxRetries(resources);
		// A non-numeric resource falls back to a default inside each helper, so these two settings
		// never make initialization throw.
		int retryInterval = getInterval(resources);
		GreeAnalytics.setMaximumRetries(maxRetries);
		GreeAnalytics.setRetryInterval(retryInterval);
		
		// URL parameter (use default if not specified)
		String url = getURL(resources);
		String analyticsKey = resources.getString(R.string.analytics_key);
		String analyticsGameKey = resources.getString(R.string.analytics_game_key);
		String analyticsGameSecret = resources.getString(R.string.analytics_game_secret);
		String analyticsEncryption = resources.getString(R.string.analytics_encryption);
		String analyticsDeployTarget = resources.getString(R.string.analytics_deploy_target);
		String analyticsTest = resources.getString(R.string.analytics_test);
		
		// If initialize throws, the exception propagates before hasInitialized is set.
		GreeAnalytics.initialize(activity, analyticsEncryption, analyticsKey, analyticsGameKey, analyticsGameSecret, analyticsTest, analyticsDeployTarget, url);
		
		hasInitialized = true;
	}
	
	// =================================================================================
	
	private static String getURL(Resources resources) {
		String url = resources.getString(R.string.analytics_server_url);
		// An empty resource becomes null, which is how "use default if not specified" reaches the
		// SDK.
		if (url != null && url.length() == 0) {
			url = null;
		}
		return url;
	}

	private static int getMaxRetries(Resources resources) {
		String maxRetries = resources.getString(R.string.analytics_max_retries);
		int intForRetries = 3; // default
		try {
			// A value such as "abc" or "" makes parseInt throw, and the default of 3 is kept and
			// logged.
			intForRetries = Integer.parseInt(maxRetries);
		} catch (NumberFormatException e) {
			Logger.w(TAG, "getMaxRetries failed to retrieve resource for max retries field,"
					+ " using default: " + intForRetries, e);
		}
		return intForRetries;
	}

	private static int getInterval(Resources resources) {
		String interval = resources.getString(R.string.analytics_retry_interval);
		int retryInterval = 10; // default
		try {
			// As above, a non-numeric value keeps the default of 10.
			retryInterval = Integer.parseInt(interval);
		} catch (NumberFormatException e) {
			Logger.w(TAG, "getInterval failed to retrieve resource for retry interval,"
					+ " using default: " + retryInterval, e);
		}
		return retryInterval;
	}

	// =================================================================================

	public static void startSession(Activity activity, String session) {
		try {	
			GreeAnalytics.startAnalyticsSession(activity, session);
			sessionEventsCounter = 1;
			// Sending is enabled only after the SDK has accepted the session; on failure it is
			// explicitly turned off.
			setSendEnabled(true);
		} catch (GreeAnalyticsException e) {
			setSendEnabled(false);
			Logger.e(TAG,"startSession exception error", e, false);
		}
	}

	public static void restartSession(Activity activity) {
		try {
			GreeAnalytics.reStartAnalyticsSession(activity);
			sessionEventsCounter = 1;
			setSendEnabled(true);
		} catch (GreeAnalyticsException e) {
			setSendEnabled(false);
			Logger.w(TAG, "restartSession exception error", e);
		}
	}

	public static void endSession(Activity activity) {
		try {
			GreeAnalytics.endAnalyticsSession(activity);
			// If ending throws, hasStarted and forceStart keep their previous values.
			setSendEnabled(false);
			forceStart = false;
		} catch (GreeAnalyticsException e) {
			Logger.w(TAG, "endSession exception error", e);
		}
	}
	
	// Set common field with key-value to be sent to the the Analytics server.
	public static void addToCommon(Activity activity, String key, String value) {
		// Builds a one-entry map per call, so addExtraCommon makes one SDK call per field.
		Map<String, Object> additionalData = new HashMap<String, Object>();
		additionalData.put(key, value);
		GreeAnalytics.addToCommonInfo(activity, additionalData);
	}
	
	// Set current session field with key-value to be sent to the the Analytics server.
	public static void addToSession(Activity activity, String key, String value) {
		Map<String, Object> additionalData = new HashMap<String, Object>();
		additionalData.put(key, value);

		try {	
			// Insert additional field into the current session information
			GreeAnalytics.addToSessionInfo(additionalData);
		} catch (Exception e) {
			Logger.e(TAG,"addToSessionInfo exception error", e, false);
		}
	}
	
	// Method that send an event with all the parameters to the Analytics server
	public static void sendEvent(Activity activity, String eventName, String additionalParams) {
		// The common info is refreshed on every event, before the params are built, from the same
		// additionalParams string.
		addExtraCommon(activity, additionalParams);
		String params = getExtraParams(additionalParams);
		Logger.i(TAG, "Event eventName: " + eventName);
		
		try {
			GreeAnalytics.analyticsEvent(activity, eventName, params);
			// Counted only after the SDK accepted the event, so eventNumber counts successful
			// sends in this session.
			sessionEventsCounter++;
		} catch (GreeAnalyticsException e) {
			Logger.e(TAG, "Failed to send event '" + eventName + "'", e, false);
		}
	}
	
	private static String getExtraParams(String additionalParams) {
		// Stays null when the caller gave no params, so such an event carries neither a timestamp
		// nor an eventNumber.
		String params = null;
		if (additionalParams != null) {
			JSONObject jsonAdditional = null;
			
			try{
				jsonAdditional = new JSONObject(additionalParams);
			}catch (JSONException e){
				// Malformed JSON is replaced by an empty object, so the caller's fields are
				// dropped but the event still gets its two added fields.
				jsonAdditional = new JSONObject();
				Logger.w(TAG, "No additionalParams in Analytics");
			}
			
			try {
				jsonAdditional.put("timestamp", String.valueOf(System.currentTimeMillis()));
			} catch (JSONException e) {
				Logger.e(TAG, "Add event timestamp exception error", e, false);
			}
			
			try {
				// The counter is read before sendEvent increments it: after a session start and
				// two accepted events it is 3, so this adds "eventNumber":"3".
				jsonAdditional.put("eventNumber", String.valueOf(sessionEventsCounter));
			} catch (JSONException e) {
				Logger.e(TAG, "Add event eventNumber exception error", e, false);
			}
			
			// The object is empty only if the input was an empty object or invalid JSON and both
			// puts failed; in that case params stays null.
			if (jsonAdditional.length() > 0)
				params = jsonAdditional.toString();
		}
		return params;
	}
	
	// Method to add user information into the common block in Analytics
	private static void addExtraCommon(Activity activity, String additionalParams) {
		
		try{
			String userId = AuthUser.getUserId(activity);
			// player_id is set on every event; when the user id cannot be computed, the NO_USER_ID
			// placeholder is used instead.
			addToCommon(activity, "player_id", userId);
		}catch(NoSuchAlgorithmException nsae){
			Logger.e(TAG, "player_id Exception", nsae, false);
			addToCommon(activity, "player_id", "NO_USER_ID");
		}
		
		JSONObject jsonAdditional = null;
		
		try{
			// Parses the same string that getExtraParams parses again later; null or malformed
			// input leaves jsonAdditional null.
			if (additionalParams != null) jsonAdditional = new JSONObject(additionalParams);
		}catch(JSONException je){
			Logger.e(TAG, "additionalParams Exception", je, false);
		}
		
		// With no parsed JSON, is_buyer and join_date are not sent for this event at all.
		if (jsonAdditional == null){
			Logger.e(TAG, "additionalParams JSON Error", false);
		}else{
			
			try{
				// get throws JSONException when the key is absent, which selects the fallback "0";
				// JOIN_DATE falls back to "UNKNOWN" in the same way.
				String isBuyer = jsonAdditional.get("IS_BUYER").toString();
				addToCommon(activity, "is_buyer", isBuyer);
			}catch(JSONException je){
				addToCommon(activity, "is_buyer", "0");
				Logger.e(TAG, "is_buyer Exception", false);
			}
			
			try{
				String joinDate = jsonAdditional.get("JOIN_DATE").toString();
				addToCommon(activity, "join_date", joinDate);
			}catch(JSONException je){
				addToCommon(activity, "join_date", "UNKNOWN");
				Logger.e(TAG, "join_date Exception", false);
			}
		}
		try{
			PackageInfo pInfo = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0);
			// The client version sent is the numeric versionCode of the installed package, not the
			// version name.
			addToCommon(activity, "mlb_client_version", String.valueOf(pInfo.versionCode));
		}catch(PackageManager.NameNotFoundException e){
			Logger.e(TAG, e.toString(), false);
		}
	}
	
	// This sets the player id to be sent to the Analytics server.
	public static void setPlayerId(Activity activity, String player_id) {
		GreeAnalytics.setPlayerId(activity, player_id);
	}
		
	// This allows the GreeAnalytics to send data to the analytics server or not
	public static void setSendEnabled(boolean enabled) {
		// The flag is set before the SDK call, so it changes even if that call throws.
		AnalyticsManager.hasStarted = enabled; 
		GreeAnalytics.setSendEnabled(enabled);
	}

}
