/*
 * Cordova plugin that logs the device in and hands back an OAuth token pair. For "authenticate" it
 * reads a timeout, builds a user whose id comes from the device account, and returns at once with
 * the callback kept open. A background task signs the token URL, fetches it, saves the returned
 * token and secret through AuthUser.save, and answers the callback. After a success it starts a
 * second task that registers for push messages.
 */
package gree.gii.mlbfulldeck.auth;

import android.os.AsyncTask;

import com.google.android.gcm.GCMRegistrar;

import gree.gii.mlbfulldeck.R;
import gree.gii.mlbfulldeck.gcm.GCMServers;
import gree.gii.mlbfulldeck.plugin.PluginHelper;
import gree.gii.mlbfulldeck.utility.Utility;
import gree.gii.mlbfulldeck.utility.message.Logger;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.security.NoSuchAlgorithmException;

import org.apache.commons.lang3.StringUtils;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class AuthPlugin extends Plugin {

    private static final String ACTION_AUTHENTICATE = "authenticate";
    private static final String TAG = AuthPlugin.class.getName();
    private static final String PLATFORM_ANDROID = "Android";
    private static final String UTF_8 = "UTF-8";
    
    @Override
    public PluginResult execute(String action, final JSONArray data, final String callbackId) {
    	Logger.i(TAG, PluginHelper.getExecuteString(action, data, callbackId));
        
        // Every action except "authenticate" is rejected without doing any work.
        return ACTION_AUTHENTICATE.equals(action) ? authenticate(data, callbackId) : new PluginResult(PluginResult.Status.INVALID_ACTION);
    }

    private PluginResult authenticate(final JSONArray data, final String callbackId) {
        // Retrieve timeout.        
        PluginResult result = null;
        int timeout;
        try {
            // The timeout is read from data[0].timeout as a string, for example {"timeout":"30"};
            // a missing key or a non-numeric value ends the call with JSON_EXCEPTION.
            timeout = getTimeout(data);
        } catch (Exception ex) {
        	Logger.w(TAG, "Parse 'timeout' error");

            result = new PluginResult(PluginResult.Status.JSON_EXCEPTION, "Parse 'timeout' error.");
            return result;
        }

        // Get user    
        final AuthUser user = getUser();
        if (user == null) {
            result = new PluginResult(PluginResult.Status.ERROR, "Could not get user.");
        } else {
            new AsyncTask<Void, Void, Void>() {
                @Override
                protected Void doInBackground(Void... params) {
                	
                	// OAuth sign url
                	
                	String signnedUrl = getOAuthSignedAuthUrl(user);
                	Logger.i(TAG, "user: " + user + ", callbackId: " + callbackId);
                	
                	// Create HttpParams        
                	HttpParams httpParameters = new BasicHttpParams();
                	// Seconds become milliseconds here (30 gives 30000), and the value bounds how
                	// long a socket read may wait for data.
                	HttpConnectionParams.setSoTimeout(httpParameters, timeout * 1000);
                	
                	// Create HttpClient
                	HttpClient httpClient = new DefaultHttpClient(httpParameters);
                	
                	// Create HttpGet
                	HttpGet request = new HttpGet(signnedUrl);
                	HttpResponse httpResponse;
                	PluginResult result = null;
                	
                	// Do http request and return result.
                	try {
                		httpResponse = httpClient.execute(request);
                		
                		// The status code is not read, so the outcome depends only on the body: it
                		// must parse as JSON and hold both keys below, or the catch sends ERROR.
                		String json = EntityUtils.toString(httpResponse.getEntity());
                		JSONObject jsonObject = new JSONObject(json);
                		
                		Logger.i(TAG, "Login success.");
                		
                		user.accessToken = jsonObject.getString("access_token");
                		user.accessSecret = jsonObject.getString("access_secret");
                		
                		// Saving before answering clears the cached OAuths consumer, so calls
                		// signed after success carry the new token pair.
                		user.save(cordova.getActivity());
                		
                		// The user id is added to the server's JSON, so the caller receives the
                		// tokens and the id in one object.
                		jsonObject.put("giraffeUserId", user.userId);
                		
                		result = new PluginResult(PluginResult.Status.OK, jsonObject);
                		result.setKeepCallback(false);
                		// keepCallback false closes the callback that stayed open from the
                		// NO_RESULT answer below.
                		success(result, callbackId);
                		
                		// Update gcm registration
                		updateDeviceToken();
                		
                	} catch (Exception e) {
                		result = new PluginResult(PluginResult.Status.ERROR);
                		result.setKeepCallback(false);
                        error(result, callbackId);
                	}
                	
                    return null;
                }
                
            }.execute();

            // The task has only started, so NO_RESULT with keepCallback true keeps the callback
            // open until success or error is called from the task.
            result = new PluginResult(PluginResult.Status.NO_RESULT);
            result.setKeepCallback(true);
        }
            
        return result;
    }

    private void updateDeviceToken() {
		// Register on a background thread.
		new AsyncTask<Void, Void, Void>() {

			@Override
			protected Void doInBackground(Void... params) {

				try {
					// checkDevice throws UnsupportedOperationException when push is unavailable,
					// and the task then ends without registering.
					GCMRegistrar.checkDevice(cordova.getActivity());
				} catch (UnsupportedOperationException e) {
					// GCM not supported, do nothing.
					Logger.w(TAG, "Device doesn't support push notification.", e);
					return null;
				}

				boolean updated = GCMServers.isUpdated(cordova.getActivity());
				boolean registered = GCMRegistrar.isRegisteredOnServer(cordova
						.getActivity());
				final String regId = GCMRegistrar.getRegistrationId(cordova
						.getActivity());

				// The device registers again if any condition fails: no registration id, not
				// marked as registered on the server, or GCMServers does not report it as updated.
				if (StringUtils.isBlank(regId) || !registered || !updated) {

					// Sender id comes from the string resources.
					GCMRegistrar.register(cordova.getActivity(), cordova
							.getActivity().getString(R.string.gcm_sender_id));
				}

				return null;
			}
		}.execute();

	}

	private String getOAuthSignedAuthUrl(final AuthUser user) {
        String consumerSecret = cordova.getActivity().getString(R.string.consumer_secret);
        // The hash is the lower-case SHA-1 of the consumer secret followed by the user id; it is
        // empty if SHA-1 is unavailable.
        String hash = getHash(consumerSecret, user.userId);
        String deviceInfo = getDeviceInfo();
        String url = Utility.getGameURL(cordova.getActivity(), cordova.getActivity().getString(R.string.auth_generate_tokens_path));
        
        StringBuilder builder = new StringBuilder();
        try {
			// Every value is URL-encoded; if the encoding fails, the query keeps only the pairs
			// added before the failure.
			builder.append( "hash" ).append( "=" ).append( URLEncoder.encode( hash, UTF_8 ) ).append( "&" );
			builder.append( "userId" ).append( "=" ).append( URLEncoder.encode( user.userId, UTF_8 ) ).append( "&" );
			builder.append( "deviceInfo" ).append( "=" ).append( URLEncoder.encode( deviceInfo, UTF_8 ) ).append( "&" );
			builder.append( "options" ).append( "=" ).append( URLEncoder.encode( "{}", UTF_8 ) );
        } catch (UnsupportedEncodingException e) {
			Logger.w(TAG, "encode error.", e);
		}
        
        // The URL is signed with the consumer key and secret only, since no token exists yet
        // before login.
        return OAuths.signAuthUrl(cordova.getActivity(), new StringBuilder().append(url).append("?").append(builder.toString()).toString());
	}

	private AuthUser getUser() {
        return AuthUser.createNewUser(cordova.getActivity());
    }

    private int getTimeout(JSONArray data) throws Exception {
        JSONObject obj = data.getJSONObject(0);
        String timeoutStr = obj.getString("timeout");
        return Integer.parseInt(timeoutStr);
    }
    
    private static String getDeviceInfo() {
        JSONObject deviceInfo = new JSONObject();
        try {
            deviceInfo.put("os", PLATFORM_ANDROID);
            // SDK_INT is stored as a number, giving for example
            // {"os":"Android","version":<SDK_INT>,"model":<MODEL>} once serialized.
            deviceInfo.put("version", android.os.Build.VERSION.SDK_INT);
            deviceInfo.put("model", android.os.Build.MODEL);
        } catch (JSONException e) {
        	Logger.w(TAG, "get device info error.", e);
        }
        return deviceInfo.toString();
    }
    
    private static String getHash(final String consumerSecret, final String userId) {
        String hash = "";
        
        try {
			hash =  Utility.toSHA1(new StringBuilder().append(consumerSecret).append(userId).toString()).toLowerCase();
        } catch (NoSuchAlgorithmException e) {
        }
        
        return hash;
    }
}
