/*
 * Session callback for the final invite step, after friends have been picked. A closed session
 * reports NO_RESULT. An opened session with no friend ids fetches the user's profile and reports
 * it. With ids, it first shows the Facebook requests dialog addressed to those ids, then reports
 * the profile along with any invitees the dialog returns. newMeRequest builds the JSON answer from
 * fbId, authToken and userName, plus invitees when there are any.
 */
package gree.gii.mlbfulldeck.facebook;

import android.app.Activity;
import android.os.Bundle;
import android.text.TextUtils;

import com.facebook.FacebookException;
import com.facebook.Request;
import com.facebook.Response;
import com.facebook.Session;
import com.facebook.SessionState;
import com.facebook.model.GraphUser;
import com.facebook.widget.WebDialog;

import gree.gii.mlbfulldeck.plugin.PluginHelper;
import gree.gii.mlbfulldeck.utility.message.Logger;

import java.util.List;
import java.util.Set;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class InviteSessionCallback implements Session.StatusCallback {

	private String TAG =  InviteSessionCallback.class.getName();

	private Activity activity = null;
	private FacebookPlugin plugin = null;
	private List<String> mFriendIds;
	private String mCallbackId = null;
	private InviteOptions mOptions= null;
	
	public InviteSessionCallback(FacebookPlugin plugin, Activity activity,
			List<String> friendIds,	InviteOptions options, String callbackId) {

		mCallbackId = callbackId;
		mFriendIds = friendIds;
		this.activity = activity;
		this.plugin = plugin;
		this.mOptions = options;
	}

	@Override
	public void call(final Session session, SessionState state,
			Exception exception) {
		Logger.i(TAG, session.toString() + ", state: " + state.toString());
		
		if(state.isClosed()){
			
			plugin.success(
					PluginHelper.getPluginResult(TAG, PluginResult.Status.NO_RESULT, false),
					mCallbackId);
		}
		else if (state.isOpened()) {
			// The list is empty when the user backs out of the picker, since onBackPressed returns
			// an empty list; the user's profile is still sent so the JavaScript call gets an
			// answer.
			if (mFriendIds == null || mFriendIds.isEmpty()) {
				Request.executeBatchAsync(newMeRequest(session, null));
				
			} else {
				
				Bundle params = new Bundle();
				
				// With no options the dialog gets a fixed message and no title.
				if(mOptions!=null) {
					params.putString("title", mOptions.dialogTitle); //localised string
					params.putString("message", mOptions.dialogMessage); // localised string
				}else {
					params.putString("message", "Play MLB with me!");

				}
				
				params.putString("frictionless", "1"); //allow frictionless invites
				// For example, ids ["11","22"] become "11,22".
				params.putString("to", TextUtils.join(",", mFriendIds)); // comma-separated friend IDs

				WebDialog.RequestsDialogBuilder builder = new WebDialog.RequestsDialogBuilder(activity,
						session,
						params)
						.setOnCompleteListener(new WebDialog.OnCompleteListener() {
						     @Override
						     public void onComplete(Bundle values, FacebookException error) {
						    	
						    	// Null values, such as after a cancel or an error, still produce a
						    	// profile answer, just without invitees.
						    	if(values ==null) {
						    		Request.executeBatchAsync(newMeRequest(session, null));
						    	} else {
						    		
						    		String requestKey = "request";
						    		String requestId = values.getString(requestKey); 

						    		// No "request" key means no request was sent, so the recipient
						    		// keys are not read.
						    		if (requestId == null) {
						    			Request.executeBatchAsync(newMeRequest(session, null));
						    		} else {
										Request.executeBatchAsync(newMeRequest(session, values));
										
						    		}
						    	}
						     }
						});

				WebDialog requestsDialog = builder.build();

				// Skips showing the dialog if the activity is finishing; no answer is then sent
				// for this callback id.
				if (!activity.isFinishing())
					requestsDialog.show();
			}
		} 
	}

	/**
	 * values is the dialog result, or null when there are no invitees to report.
	 */
	private Request newMeRequest(final Session session, final Bundle values) {

		return Request.newMeRequest(session, new Request.GraphUserCallback() {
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
					
					if(values !=null) {
						
						JSONArray invitees =new JSONArray();
						Set<String> keys = values.keySet();
						
						for(String key: keys) {
							// The dialog reports recipients under keys that start with "to", for
							// example to[0] and to[1]; each value becomes one invitee id.
							if(key.startsWith("to")) {
								invitees.put(values.getString(key));
							}
						}
						
						// The invitees key is added only when at least one recipient was found.
						if(invitees.length()>0) {
							data.put("invitees", invitees);
						}
					}
				} catch (JSONException e) {
					// After a JSON error the answer is still sent, holding whichever fields were
					// put before the failure.
					Logger.e(TAG, "create json error", e, false);
				}

				// the data holds the access token, so it is not logged
				Logger.i(TAG, "me request completed for fbId " + me.getId());
				plugin.success(PluginHelper.getPluginResultWithJSON(TAG,
						PluginResult.Status.OK, false, data), mCallbackId);
			}
		});
	}
}
