package com.talveren.analytics;

import android.app.Activity;
import android.text.TextUtils;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;

/**
 * Main entry point for Analytics, it provides the necessary methods to initialize and send events.
 */
public class GreeAnalytics {
	
	/**
	 * Initialize the analytics library, it must be called once during the first moment that the application runs.
	 * @param activity Current activity
	 * @param apiKey API key.
	 * @param encriptionKey Encription key.
	 * @param gameKey Game key.
	 * @param gameSecret Game secret.
	 * @param test Test key.
	 * @param deployTarget configuration tag for this environment
	 * @param alternateURL configuration tag for an alternate URL in this environment, overrides tag and is optional
	 * @throws GreeAnalyticsException It will be thrown when a json error happens during the initialization.
	 */
	public static void initialize(Activity activity,String encriptionKey, final String apiKey, 
			final String gameKey, final String gameSecret, final String test, String deployTarget, String alternateURL) throws GreeAnalyticsException {
		try {
			// Set destination URL
			if (!TextUtils.isEmpty(deployTarget) || !TextUtils.isEmpty(alternateURL)) {
				setServerUrl(deployTarget, alternateURL);
			}
			
			// The core is created only on the first call. Later calls can still change the server
			// URL, but their keys are ignored.
			GreeAnalyticsCore.initializeCore(activity, encriptionKey, apiKey, gameKey, gameSecret, test);
		} catch (JSONException e) {
			throw new GreeAnalyticsException("Json error", e);
		}
	}
	
	/**
	 * Start and analytics session.
	 * @param activity Current activity.
	 * @throws GreeAnalyticsException It will be thrown when the session info can not be generated.
	 */
	public static void startAnalyticsSession(Activity activity) throws GreeAnalyticsException {
		startAnalyticsSession(activity, null);
	}
	
	/**
	 * Start and analytics session. 
	 * @param activity Current activity.
	 * @param sessionId Must be a unique ID for this session to avoid duplication in the Analytics Server.<br>
	 * If it is null or empty a unique key will be generated automatically.
	 * @throws GreeAnalyticsException It will be thrown when the session info can not be generated.
	 */
	public static void startAnalyticsSession(Activity activity, String sessionId) throws GreeAnalyticsException {
		// The request thread's retry count starts over with each new session.
		GreeAnalyticsRequestThread.getInstance().resetRetries();
		try {
			GreeAnalyticsCore.getInstance().generateSessionInfo(activity, sessionId);
		} catch (JSONException e) {
			throw new GreeAnalyticsException("Error generating session info", e);
		}
		// The start event is recorded only after the session info exists, because analyticsEvent
		// throws while no session is available.
		analyticsEvent(activity, "_start");
	}

	public static enum DeployTarget {
		development, production;
	}
	
	/**
	 * set destination server URL based on deploy configuration tag, returns production for unrecognized tags
	 * @param targetString environment configuration tag, development or production
	 * @param alternateUrl only use if override destination required regardless of value in targetString
	 */
	public static void setServerUrl(String targetString, String alternateUrl) {
		String url = null;
		
		// A non-empty alternate URL overrides targetString entirely.
		if (!TextUtils.isEmpty(alternateUrl))
		{
			url = alternateUrl;
		}
		else
		{
			try
			{
				// valueOf is case-sensitive and throws for null or unknown names. The catch sends
				// those to production.
				DeployTarget dt = DeployTarget.valueOf(targetString);
				switch (dt) {
				case development:
					url = "http://analytics-api.example/v1";
					break;
				case production:
					url = "https://analytics-api.example/v1";
					break;
				default:
					break;
				}
			}
			catch (Exception e)
			{
				url = "https://analytics-api.example/v1";
			}
		}
		
		GreeAnalyticsCore.setURL(url);
	}
	
	/**
	 * End the analytics session, storing its end event and clearing the current session info.
	 * @param activity Current activity.
	 * @throws GreeAnalyticsException It will be thrown when the end session is called without initializing and starting session first.
	 */
	public static void endAnalyticsSession(Activity activity) throws GreeAnalyticsException {
		analyticsEvent(activity, "_end");
		// The end event must be stored before clearing. Once the session info is null,
		// analyticsEvent rejects every event, so calling end twice throws.
		GreeAnalyticsCore.getInstance().clearSessionInfo();
	}

	/**
	 * Start a new analytics session.<br>
	 * It is equivalent to call consecutively  endAnalyticsSession() and startAnalyticsSession().
	 * @param activity Current activity.
	 * @throws GreeAnalyticsException It will be thrown when the restart is called without initializing and starting session first.
	 */
	public static void reStartAnalyticsSession(Activity activity) throws GreeAnalyticsException {
		reStartAnalyticsSession(activity, null);
	}
	
	/**
	 * Start a new analytics session.<br>
	 * It is equivalent to call consecutively  endAnalyticsSession() and startAnalyticsSession().
	 * @param activity Current activity.
	 * @param sessionId Must be a unique ID for this session to avoid duplication in the Analytics Server.<br>
	 * If it is null or empty a unique key will be generated automatically.
	 * @throws GreeAnalyticsException It will be thrown when the restart is called without initializing and starting session first.
	 */
	public static void reStartAnalyticsSession(Activity activity, String sessionId) throws GreeAnalyticsException {
		// An open session is required. If end throws, the new session is never started.
		endAnalyticsSession(activity);
		startAnalyticsSession(activity,sessionId);
	}
	
	/**
	 * Record an event, this event will be bound to the last started session.<br>
	 * @param activity Current activity.
	 * @param eventName Name of the event.
	 * @throws GreeAnalyticsException It will be thrown when a event is called without initizializing and starting session first.
	 */
	public static void analyticsEvent(Activity activity, String eventName) throws GreeAnalyticsException {
		analyticsEvent(activity, eventName, null);
	}
	
	/**
	 * Record an event with a custom json with parameters, this event will be bound to the last started session.<br>
	 * Each parameter value is URL encoded as a string.
	 * @param activity Current activity.
	 * @param eventName Name of the event.
	 * @param jsonParameters Json containing custom parameters.
	 * @throws GreeAnalyticsException It will be thrown when a event is called without initizializing and starting session first, or when the json can not be parsed.
	 */
	public static void analyticsEvent(Activity activity, String eventName, String jsonParameters) throws GreeAnalyticsException {
		GreeAnalyticsCore core = GreeAnalyticsCore.getInstance();
		// Events are rejected before initialize and outside a started session.
		if(core==null || !core.isSessionAvailable()) throw new GreeAnalyticsException("Session not started.");
		try {
			core.analyticsEvent(activity, eventName, jsonParameters);
		} catch (JSONException e) {
			throw new GreeAnalyticsException("Error parsing json.", e);
		}
	}
	
	/**
	 * Add parameters to the common data and store it.
	 * @param activity Current activity.
	 * @param newParam Map with the parameters to be added.
	 */
	public static void addToCommonInfo(Activity activity, Map<String, Object> newParam){
		GreeAnalyticsCore.getInstance().addToCommonInfo(activity, newParam);
	}
	
	public static void addToSessionInfo(Map<String, Object> newParams) throws GreeAnalyticsException  {
		try {
			// Throws when no session is started.
			GreeAnalyticsCore.getInstance().addToSessionInfo(newParams);
		} catch (JSONException e) {
			throw new GreeAnalyticsException("Error parsing json.", e);
		}
	}

	public static void setRetryInterval(int intervalInMinutes){
		GreeAnalyticsRequestThread.setInterval(intervalInMinutes);
	}
	
	public static void setMaximumRetries(int maximumRetries){
		GreeAnalyticsRequestThread.setMaximumRetries(maximumRetries);
	}
	
	public static void setSendEnabled(boolean enabled) {
		GreeAnalyticsCore.getInstance().setSendEnabled(enabled);
	}
	
	public static void setPlayerId(Activity activity, String playerId) {
		 Map<String, Object> newParams = new HashMap<String, Object>();
		 // This overwrites the player_id that common info defaults to the device's ANDROID_ID. The
		 // map is then saved to preferences.
		 newParams.put(GreeAnalyticsCore.PLAYER_ID, playerId);
		 addToCommonInfo(activity, newParams);
	}
}
