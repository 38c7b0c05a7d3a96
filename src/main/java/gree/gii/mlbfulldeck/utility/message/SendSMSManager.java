/*
 * Opens an SMS compose screen through a chooser, prefilled with the string in data[0] as the
 * sms_body extra.
 */
package gree.gii.mlbfulldeck.utility.message;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;

import java.util.List;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;

public class SendSMSManager {

	private static final String TAG = SendSMSManager.class.getName();

	public static PluginResult sendSMS(Context context, JSONArray data) {

		String body = null;

		try {
			// A missing entry leaves body null; the chooser still opens, only without prefilled
			// text.
			body = data.getString(0);
		}
		catch (Exception e) {
			Logger.w(TAG, "Exception no data provided for SMS body");
		}
		
		context.startActivity(Intent.createChooser(sendSMSIntent(context, body), "Send a SMS using"));
		// Returns OK whether or not a body was found.
		return new PluginResult(PluginResult.Status.OK);
	}

	private static Intent sendSMSIntent(Context context, String body) {
		final Intent sendIntent = new Intent(Intent.ACTION_VIEW);
		sendIntent.putExtra("sms_body", body);
		sendIntent.setType("vnd.android-dir/mms-sms");

		// Prefer the default handler if one is registered.
		final PackageManager pm = context.getPackageManager();
		final List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
		// If several entries are marked default, the last one sets the package that the intent is
		// limited to.
		for (ResolveInfo info : resInfo) {
			if (info.isDefault) {	
				sendIntent.setPackage(info.activityInfo.packageName);					
			}			
		}
		return sendIntent;
	}
}
