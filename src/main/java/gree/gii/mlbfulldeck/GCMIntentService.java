/*
 * Receives push-messaging callbacks from the GCM client library. Sender IDs come from the
 * gcm_sender_id string resource. A new registration ID is handed to GCMServers.register. Each
 * incoming message that has extras becomes a status-bar notification titled with the app name. The
 * unregistration, deleted-message and error callbacks only log, beyond what the base class does.
 */
package gree.gii.mlbfulldeck;

import android.content.Context;
import android.content.Intent;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import gree.gii.mlbfulldeck.gcm.GCMServers;
import gree.gii.mlbfulldeck.notification.Notifications;
import gree.gii.mlbfulldeck.utility.message.Logger;

public class GCMIntentService extends GCMBaseIntentService
{
	private static final String TAG = GCMIntentService.class.getName();
	
	@Override
	protected String[] getSenderIds(Context context)
	{
		return new String[] { context.getString(R.string.gcm_sender_id) };
	}
	
	@Override
	protected void onRegistered(Context context, String registrationId)
	{
		// Device registered
		Logger.i(TAG, "GCM Device registered: regId = " + registrationId);
		GCMServers.register(context, registrationId);
	}

	@Override
	protected void onUnregistered(Context context, String registrationId)
	{
		// Device unregistered
		Logger.i(TAG, "GCM Device unregistered");
		
		// Only logs; nothing here contacts the server when the device is unregistered.
		if (!GCMRegistrar.isRegisteredOnServer(context))
		{
			Logger.i(TAG, "GCM Ignoring unregister callback");
		}
	}
	
	// This gets called when receiving a GCM message
	@Override
	protected void onMessage(Context context, Intent intent)
	{
		
		Logger.i(TAG, "GCM Received message");
		
		// A message without extras is ignored. Missing message or sound extras come back as null
		// and are passed on as null.
		if (intent.getExtras() != null)
		{
			try
			{
				// Get message information
				String title = context.getString(R.string.app_name);
				String message = intent.getStringExtra("message");
				String sound = intent.getStringExtra("sound");
				
				// Display a notification in the Notifications bar, sounds alert
				Notifications.notify(context, title, message, sound);
			}
			catch (Exception e)
			{
				// Any failure while building the notification is logged rather than thrown, so one
				// bad push does not end the service.
				Logger.e(TAG, "Receive server push notification error.", e, false);
			}
		}
	}
	
	@Override
	protected void onDeletedMessages(Context context, int total)
	{
		Logger.i(TAG, "GCM Received deleted messages notification");
		super.onDeletedMessages(context, total);
	}
	
	@Override
	public void onError(Context context, String errorId)
	{
		Logger.e(TAG, "GCM Received error: " + errorId, false);
	}
	
	@Override
	protected boolean onRecoverableError(Context context, String errorId)
	{
		super.onRecoverableError(context, errorId);
		Logger.e(TAG, "GCM Received recoverable error: " + errorId, false);
		
		// The base class's answer decides whether the library retries the failed operation.
		return super.onRecoverableError(context, errorId);
	}
}
