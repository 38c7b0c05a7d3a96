/*
 * Runs the Facebook login and invite flows for the Cordova plugin, and does all session work on
 * the activity's UI thread. login opens or reopens the active session with a LoginSessionCallback.
 * invite makes sure a session is open, then starts PickFriendsActivity. The picker's result comes
 * back through FacebookPlugin.onActivityResult, which calls doInvite to send the requests through
 * an InviteSessionCallback. login and invite return NO_RESULT at once, and the real answer reaches
 * the JavaScript side later through plugin.success on the same callback id.
 */
package gree.gii.mlbfulldeck.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.Session;
import com.facebook.SessionState;

import gree.gii.mlbfulldeck.plugin.PluginHelper;
import gree.gii.mlbfulldeck.utility.message.Logger;

import java.util.List;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;

public class FacebookManager {

	/**
	 * Plugin that the session callbacks use to deliver results for the callback id.
	 */
	FacebookPlugin plugin = null;

	private static final String TAG = FacebookManager.class.getName();

	public FacebookManager(FacebookPlugin plugin) {
		this.plugin = plugin;
	}

	public PluginResult login(final Activity activity, final String callbackId) {
		Logger.i(TAG, "Login facebook session.");

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Logger.i(TAG, "open session");

				Session session = Session.getActiveSession();
				Session.StatusCallback statusCallback = new LoginSessionCallback(
						plugin, callbackId);

				// An opened or closed session cannot be opened for read again, so login always
				// starts a fresh active session in those cases, even when one is already open.
				if (session == null || session.isOpened() || session.isClosed()) {
					Logger.i(TAG, "open a new session.");
					Session.openActiveSession(activity, true, statusCallback);
				} else {
					// The session exists but is not yet open, for example one restored with a
					// cached token, so it is opened in place.
					Logger.i(TAG, "open session use previous access token.");
					session.openForRead(new Session.OpenRequest(activity)
							.setCallback(statusCallback));
				}
			}
		});

		return PluginHelper
				.getPluginResult(TAG, PluginResult.Status.NO_RESULT, true);
	}

	/**
	 * Second half of an invite, run after the friend picker returns: it sends requests to the
	 * chosen ids with the parsed options.
	 */
	public void doInvite(final Activity activity,
			final List<String> friendIds, final InviteOptions options, final String callbackId) {
		Logger.i(TAG, "Login facebook session.");

		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				
				Session.StatusCallback statusCallback = new InviteSessionCallback(plugin, activity, friendIds, options, callbackId);
				runInSession(activity, statusCallback);
			}
		});
	}

	/**
	 * Shared by both invite steps, so the callback gets an opened session whatever state the
	 * session starts in.
	 */
	private static void runInSession(final Activity activity,
			final Session.StatusCallback callback) {
		Logger.i(TAG, "FB runInSession");

		Session session = Session.getActiveSession();

		if (session == null || session.isClosed()) {
			Logger.i(TAG, "open a new session");
			Session.openActiveSession(activity, true, callback);
		} else if (session.isOpened()) {
			Logger.i(TAG, "session is already opened.");
			// The callback is called at once with OPENED and no exception, so callers follow the
			// same path as when a session finishes opening later.
			callback.call(session, SessionState.OPENED, null);
		} else {
			Logger.i(TAG, "open session use provious access token");
			session.openForRead(new Session.OpenRequest(activity)
					.setCallback(callback));
		}
	}

	public PluginResult invite(final Activity activity,
			final String callbackId, final JSONArray args) {

		Logger.i(TAG, "Send FB invite");
		activity.runOnUiThread(new Runnable() {

			@Override
			public void run() {
				Logger.i(TAG, "Send FB invite request run");
				
				Session.StatusCallback statusCallback = new Session.StatusCallback() {

					@Override
					public void call(Session session, SessionState state,
							Exception exception) {

						Logger.i(TAG, "call " + session.toString() + ", state=" + state);
						// A closed session ends the invite with NO_RESULT; states between closed
						// and opened are ignored until the session settles.
						if(state.isClosed()) {
							
							plugin.success(PluginHelper.getPluginResult(TAG, PluginResult.Status.NO_RESULT, false), callbackId);
						}else if (state.isOpened()) {
							Intent intent = new Intent(activity,
									PickFriendsActivity.class);

							// A null result from parse, caused by malformed args, is left out of
							// the Intent, and the picker then uses its default filters.
							InviteOptions options = InviteOptions.parse(args);

							PickFriendsActivity.populateExtras(intent, options,
									callbackId);

							Logger.i(TAG, "Send FB invite startActivityForResult");
							// REQUEST_CODE is how FacebookPlugin.onActivityResult tells this
							// result apart from Facebook login results.
							activity.startActivityForResult(intent,
									PickFriendsActivity.REQUEST_CODE);
						}

					}
				};

				runInSession(activity, statusCallback);
			}
		});

		return PluginHelper
				.getPluginResult(TAG, PluginResult.Status.NO_RESULT, true);
	}
}
