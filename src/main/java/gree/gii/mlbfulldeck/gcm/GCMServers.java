/*
 * Reports this device's push token to the game server, keyed to the last logged-in user. register
 * builds a signed GET URL carrying userId, platform=android and pushToken, sends it, and records
 * the outcome both in GCMRegistrar and in a separate preference flag that isUpdated reads back.
 * The preference flag is only ever written true, so it remembers that at least one registration
 * succeeded.
 */
package gree.gii.mlbfulldeck.gcm;

import android.content.Context;

import com.google.android.gcm.GCMRegistrar;

import gree.gii.mlbfulldeck.R;
import gree.gii.mlbfulldeck.auth.AuthUser;
import gree.gii.mlbfulldeck.auth.OAuths;
import gree.gii.mlbfulldeck.network.HttpClients;
import gree.gii.mlbfulldeck.utility.PreferencesManager;
import gree.gii.mlbfulldeck.utility.Utility;
import gree.gii.mlbfulldeck.utility.message.Logger;

import java.net.URLEncoder;

import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.methods.HttpGet;

/**
 * This class handles GCM registration with MLB servers
 *
 */
public final class GCMServers {
	
	private static final String TAG = "GCMServers";
	
	/**
	 * Preference key is prefixed with the fully qualified class name.
	 */
	private static final String UPDATE_KEY = GCMServers.class.getName() + ".updateToken";
	
	public static boolean register(Context context, String regId) {
		boolean register = false;
		AuthUser lastUser = AuthUser.lastLoggedInUser(context);
		if (lastUser == null) {
			// With no logged-in user, no request is sent: the server flag is set false and false
			// is returned.
			setRegisteredOnServer(context, false);
		} else {
			String url = getRegisterUrl(context, lastUser, regId);
			Logger.i(TAG, "Signned register push notification token url: " + url);
			HttpGet httpget = new HttpGet(url);
		    
		    HttpResponse response = null;
		    try {
		        // Any exception from the request, including a null response, falls into the catch
		        // block and counts as a failed registration.
		        response = HttpClients.getHttpClient().execute(httpget);
		        
		        if (response.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
		        	Logger.i(TAG, "Successfully registered device.");
		        	register = true;
		        } else {
		        	Logger.w(TAG, "Error to register device: " + response.getStatusLine().getStatusCode());
		        	register = false;
		        }
		    } catch (Exception e) {
		    	Logger.w(TAG, "Error to register device", e);
		    	register = false;
		    } finally {
		    	HttpClients.closeQuietly(response);
		    }
		    
		    // The outcome is recorded even on failure, so GCMRegistrar's flag always reflects the
		    // latest attempt.
		    GCMServers.setRegisteredOnServer(context, register);
		}
		
		return register;
	}
	
	/**
	 * Sets whether the device was successfully registered in the server side.
	 * 
	 * @param context application context.
	 * @param flag {@code true} whether the device was registered,
	 *        {@code false} otherwise.
	 */
	public static void setRegisteredOnServer(Context context, boolean flag) {
		GCMRegistrar.setRegisteredOnServer(context, flag);
		// A false flag never clears UPDATE_KEY, so isUpdated stays true after the first success.
		if (flag) {
			PreferencesManager.setPreference(UPDATE_KEY, true, context);
		}
	}
	
	/**
	 * Checks whether the device was successfully registered in the server side.
	 */
	public static boolean isUpdated(Context context) {
		return PreferencesManager.getSharedPreferences(context)
		        .getBoolean(UPDATE_KEY, false);
	}
	
	private static String getRegisterUrl(Context context, AuthUser user, String registerId) {
		String url = Utility.getGameURL(context, null);
		String path = context.getString(R.string.auth_update_device_token_path);
		
		StringBuilder builder = new StringBuilder();
		builder.append(url).append(path);
		builder.append("?");
		// Values are URL-encoded, so a token containing ':' is sent as %3A.
		builder.append("userId=").append(URLEncoder.encode(user.userId)).append("&");
		builder.append("platform=android&");
		builder.append("pushToken=").append(URLEncoder.encode(registerId));
		url = builder.toString();
		
		// Signing receives the complete URL with its query, so every parameter must be appended
		// before this call.
		url = OAuths.signAuthUrl(context, url);
		return url;
	}
	
}
