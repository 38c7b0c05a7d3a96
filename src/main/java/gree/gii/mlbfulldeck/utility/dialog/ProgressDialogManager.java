/*
 * Shows and hides a single non-cancelable spinner dialog for an activity, with the isVisible flag
 * deciding whether a call does anything. Work on the dialog itself runs on the UI thread, while
 * the flag is updated at once on the caller's thread.
 */
package gree.gii.mlbfulldeck.utility.dialog;

import android.app.Activity;
import android.app.ProgressDialog;

import gree.gii.mlbfulldeck.R;
import gree.gii.mlbfulldeck.utility.message.Logger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ProgressDialogManager {

	private static final String TAG = ProgressDialogManager.class.getName();

	private static final String JSON_PROGRESS_DIALOG_MESSAGE = "labelText";

	public static boolean isVisible = false;

	private static ProgressDialog progressDialog;

	public static void show(final Activity activity, JSONArray data) {
		
		String message = activity.getString(R.string.progress_loader_msg);
		
		JSONObject dataObj = null;
		
		try {
			// Expects data[0] to be an object whose labelText holds the message; without such an
			// object nothing is shown and nothing is logged.
			dataObj = data.getJSONObject(0);
		}
		catch (JSONException e) {
		}
		
		if ( dataObj != null ) {
			try {
				message = (String) dataObj.get(JSON_PROGRESS_DIALOG_MESSAGE);
				show(activity, message);
			}
			catch (JSONException e) {
				Logger.e(TAG, "no message provided, dialog failed to show", false);
			}
		}
	}

	public static void show(final Activity activity, final String str) {
		if (!isVisible) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// Indeterminate spinner with no title; the last argument makes it
					// non-cancelable, so only hide closes it.
					progressDialog = ProgressDialog.show(activity, null, str, true, false);
				}
			});
			// Set without waiting for the runnable, so a second show right after is ignored even
			// if the dialog does not exist yet.
			isVisible = true;
		}
	}

	public static void hide(final Activity activity) {
		if (isVisible) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					progressDialog.dismiss();
				}
			});
			isVisible = false;
		}
	}
}
