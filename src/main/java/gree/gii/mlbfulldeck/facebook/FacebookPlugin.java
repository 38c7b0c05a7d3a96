/*
 * Cordova entry point for Facebook actions. execute sends "login" and "invite" to one shared
 * FacebookManager, and it first registers this plugin to receive the host activity's results.
 * onActivityResult sends a friend-picker result to doInvite, using the callback id, selection and
 * options carried in the returned Intent. Every other result goes to the active Facebook session
 * so a login dialog can finish. The static restoreSession and saveInstanceState keep the session
 * across activity recreation. populatePickFriendsResult writes the same extras that
 * onActivityResult reads, so both must use the same keys.
 */
package gree.gii.mlbfulldeck.facebook;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.Session;

import gree.gii.mlbfulldeck.plugin.PluginHelper;
import gree.gii.mlbfulldeck.utility.message.Logger;

import java.util.ArrayList;

import org.apache.cordova.DroidGap;
import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;

public class FacebookPlugin extends Plugin {

	private static final String TAG = FacebookPlugin.class.getName();

	private static final String CALLBACK_ID_BUNDLE_KEY = "gree.gii.mlbfulldeck.facebook.FacebookPlugin.CallbackId";
	private static final String FRIEND_SELECTION_BUNDLE_KEY = "gree.gii.mlbfulldeck.facebook.FacebookPlugin.FriendSelection";
	private static final String OPTIONS_BUNDLE_KEY = "gree.gii.mlbfulldeck.facebook.FacebookPlugin.InviteOptions";
	private static final String ACTION_LOGIN = "login";
	private static final String ACTION_INVITE = "invite";

	/**
	 * Static, so it is created on the first execute and keeps the plugin it was created with;
	 * later plugin instances reuse it.
	 */
	private static FacebookManager facebookManager = null;

	@Override
	public final PluginResult execute(String action, JSONArray args,
			String callbackId) {
		Logger.i(TAG, PluginHelper.getExecuteString(action, args, callbackId));

		if(facebookManager==null){
			facebookManager = new FacebookManager(this);
		}
		
		// Must run before any startActivityForResult, or the picker and login results would not
		// reach onActivityResult here.
		this.setActivityResultCallback();
		PluginResult result = null;
		if (ACTION_LOGIN.equals(action)) {
			result = facebookManager.login(cordova.getActivity(), callbackId);
		} else if (ACTION_INVITE.equals(action)) {
			result = facebookManager.invite(cordova.getActivity(), callbackId, args);
		} else {
			String error = "Invalid " + TAG + " action '" + action + "'";
			Logger.w(TAG, error);
			// An unknown action returns INVALID_ACTION at once, with the action name in the
			// message.
			result = new PluginResult(PluginResult.Status.INVALID_ACTION, error);
		}
		return result;
	}

    /**
     * Called when the activity receives a result.
     * @param requestCode   The request code originally supplied to startActivityForResult(),
     *                       allowing you to identify who this result came from.
     * @param resultCode    The integer result code returned by the child activity through its setResult().
     * @param intent        An Intent, which can return result data to the caller (various data can be attached to Intent "extras").
     */
    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent intent) {
    	Logger.i(TAG, "authorize onActivityResult");
    
    	super.onActivityResult(requestCode, resultCode, intent);
    	// A picker result without data fails this test and falls through to the session handler.
    	if(requestCode == PickFriendsActivity.REQUEST_CODE && intent != null) {
    		
			String callbackId = intent.getStringExtra(CALLBACK_ID_BUNDLE_KEY);
			ArrayList<String> friends = intent.getStringArrayListExtra(FRIEND_SELECTION_BUNDLE_KEY);
			InviteOptions options = intent.getParcelableExtra(OPTIONS_BUNDLE_KEY);
    		
			facebookManager.doInvite(cordova.getActivity(), friends, options, callbackId);
    	} else {
    		Session.getActiveSession().onActivityResult(cordova.getActivity(), requestCode, resultCode, intent);
    	}
    	
    }
	
	/**
	 * A null bundle does nothing; if no session can be restored, the current active session is
	 * left unchanged.
	 */
	public static void restoreSession(Activity activity, Bundle savedInstanceState) {
    	if (savedInstanceState != null) {
    	    Session session = Session.restoreSession(activity, null, null,
    	            savedInstanceState);

    	    if (session != null) {
    	        Session.setActiveSession(session);
    	    }
    	}
	}
	
	/**
	 * Saves the active session into the bundle that restoreSession reads after recreation.
	 */
	public static void saveInstanceState(Bundle outState) {
		Session session = Session.getActiveSession();
		Session.saveSession(session, outState);
	}
	
	public static void populatePickFriendsResult(final Intent intent,
			final ArrayList<String> friendSelection, final InviteOptions options, final String callbackId) {
		
		intent.putStringArrayListExtra(FRIEND_SELECTION_BUNDLE_KEY, friendSelection);
		intent.putExtra(CALLBACK_ID_BUNDLE_KEY, callbackId);
		
		// When options is null the extra is skipped, so onActivityResult reads null and
		// InviteSessionCallback uses its default message.
		if(options!=null) {
			intent.putExtra(OPTIONS_BUNDLE_KEY, options);
		}
	}
	
    /**
     * Registers this plugin to receive activity results from the main activity.
     */
    private void setActivityResultCallback() {
        // The cast requires the host activity to be a DroidGap; any other activity throws
        // ClassCastException here.
        DroidGap dg = (DroidGap) cordova.getActivity();
        dg.setActivityResultCallback(this);
    }
}
