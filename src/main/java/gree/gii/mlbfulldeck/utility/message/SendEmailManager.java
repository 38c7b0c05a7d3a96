/*
 * Turns a plugin request into an email compose screen. sendEmail reads the fields from data[0],
 * builds a mailto SENDTO intent through sendEmailIntent, and starts it inside a chooser. A
 * non-blank address picks the overload that also fills in the recipient.
 */
package gree.gii.mlbfulldeck.utility.message;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SendEmailManager {

	private static final String TAG = SendEmailManager.class.getName();

	public static PluginResult sendEmail(Context context, JSONArray data) {

		String email;
		String subject;
		String body;

		try {
			// All three keys are required; a missing key makes getString throw JSONException, and
			// the request ends with an ERROR result.
			JSONObject jsonData = (JSONObject) data.get(0);
			email = jsonData.getString("email");
			subject = jsonData.getString("subject");
			body = jsonData.getString("body");
		}
		catch (JSONException e) {
			return new PluginResult(PluginResult.Status.ERROR, "Exception no email - data[0], subject - data[1], and body - data[2] provided.  Both are requred to send an email.");
		}

		// An address of only spaces counts as empty, so the recipient is left for the user to fill
		// in.
		if ( email != null && email.trim().length() != 0 ) {
			context.startActivity(Intent.createChooser(sendEmailIntent(context, email, subject, body), "Send a personal message using"));
		}
		else {
			context.startActivity(Intent.createChooser(sendEmailIntent(context, subject, body), "Send an email using"));
		}

		// OK only means the chooser was started, not that a message was sent.
		return new PluginResult(PluginResult.Status.OK);
	}

	private static Intent sendEmailIntent(Context context, String subject, String body) {
		final Intent sendIntent = new Intent(Intent.ACTION_SENDTO);	
		sendIntent.putExtra(Intent.EXTRA_SUBJECT, subject);
		sendIntent.putExtra(Intent.EXTRA_TEXT, body);
		sendIntent.setType("message/rfc822");
		sendIntent.setData(Uri.parse("mailto:"));

		// Prefer the default handler if one is registered.
		final PackageManager pm = context.getPackageManager();
		final List<ResolveInfo> resInfo = pm.queryIntentActivities(sendIntent, 0);
		// If several entries are marked default, the last one in the list sets the package.
		for (ResolveInfo info : resInfo) {
			if (info.isDefault) {	
				sendIntent.setPackage(info.activityInfo.packageName);					
			}			
		}
		return sendIntent;
	}

	private static Intent sendEmailIntent(Context context, String email, String subject, String body) {
		Intent intent = sendEmailIntent(context, subject, body);
		// EXTRA_EMAIL takes an array, so the single address is wrapped in one.
		intent.putExtra(Intent.EXTRA_EMAIL, new String[] { email });
		return intent;
	}
}
