/*
 * Session callback for login. When the session closes it reports NO_RESULT on the stored callback
 * id. When the session opens it requests the user's profile and sends fbId, authToken and userName
 * as a JSON string. States between closed and opened do nothing, so the callback can fire several
 * times before it answers.
 */
package gree.gii.mlbfulldeck.facebook;

import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;

import gree.gii.mlbfulldeck.plugin.PluginHelper;
import gree.gii.mlbfulldeck.utility.message.Logger;

import org.apache.cordova.api.PluginResult;
import org.json.JSONException;
import org.json.JSONObject;

public class LoginSessionCallback implements Session.StatusCallback {

	private static final String TAG = LoginSessionCallback.class.getName();
	
	private String mCallbackId = null;
	private FacebookPlugin plugin = null;
	
	public LoginSessionCallback(FacebookPlugin plugin, String callbackId) {
		mCallbackId = callbackId;
		this.plugin = plugin;
	}

	@Override
	public void call(final Session session, SessionState state,
			Exception exception) {
		
		Logger.i(TAG, "LoginSessionCallback call 1: " + state);
		if(state.isClosed()){
			
			plugin.success(
					PluginHelper.getPluginResult(TAG, PluginResult.Status.NO_RESULT, false),
					mCallbackId);
		}
		else 
		{
			Logger.i(TAG, "LoginSessionCallback call 2");
			// Only an opened session starts the profile request; other states wait for a later
			// callback.
			if (state.isOpened()) {
				Logger.i(TAG, "LoginSessionCallback call 3");
				Request request = Request.newMeRequest(session,  new Request.GraphUserCallback() {
				
					@Override
					public void onCompleted(GraphUser me, Response response) {
						
						// A failed profile request (network error, expired token) gives no user.
						if (me == null) {
							PluginHelper.errorWithStringData(TAG, plugin, mCallbackId, "me request failed");
							return;
						}
						JSONObject data = new JSONObject();
						
						try {
							data.put("fbId", me.getId());
							data.put("authToken", session.getAccessToken());
							data.put("userName", me.getName());
						} catch (JSONException e) {
							Logger.e(TAG, "create json error", e, false);
						}
						
						// the data holds the access token, so it is not logged
						Logger.i(TAG, "me request completed for fbId " + me.getId());
						
						// Sent as the JSON text itself, unlike the invite path, which passes a
						// JSON object.
						plugin.success(
								PluginHelper.getPluginResultWithString(TAG,
										PluginResult.Status.OK, false, data.toString()),
								mCallbackId);						
					}
				});

				Request.executeBatchAsync(request);
			} 
		}

	}
}
