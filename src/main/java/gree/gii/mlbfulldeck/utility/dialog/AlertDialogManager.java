/*
 * Shows at most one alert dialog at a time for an activity, with up to two buttons that either
 * just close it or also finish the activity. The static isShowing flag gates every show request,
 * and the last shown dialog is kept so hideDialog can close it from outside. The resource-id
 * overload resolves its strings and hands off to the string overload, which builds and shows the
 * dialog. The two internet helpers post that call to the UI thread with fixed texts. Buttons,
 * cancel and hideDialog each clear the flag so the next request can show.
 */
package gree.gii.mlbfulldeck.utility.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

import gree.gii.mlbfulldeck.R;
import gree.gii.mlbfulldeck.utility.message.Logger;

public class AlertDialogManager {

	private static final String TAG = AlertDialogManager.class.getName();

	/**
	 * Cleared by buttonAction, hideDialog and a cancel (back or an outside tap), so while it is true
	 * every showDialog call is dropped.
	 */
	private static boolean isShowing = false;

	private static DialogInterface dialog = null;

	public static void showDialog(final Activity activity, int titleRid, int messageRid, int leftBtnTxtRid, int rightBtnTxtRid, final boolean cancelable, final boolean leftBtnExitApp, final boolean rightBtnExitApp) {

		String title = null;
		String message = null;
		String left = null;
		String right = null;

		try {
			title = activity.getString(titleRid);
		}
		catch (Exception e) {
			Logger.e(TAG, "showDialog title resource not found for id", e, false);
		}

		try {
			message = activity.getString(messageRid);
		}
		catch (Exception e) {
			Logger.e(TAG, "showDialog message resource not found for id", e, false);
		}

		try {
			left = activity.getString(leftBtnTxtRid);
		}
		catch (Exception e) {
			Logger.w(TAG, "showDialog positive(left) resource not found for id: " + leftBtnTxtRid, e);
		}

		try {
			right = activity.getString(rightBtnTxtRid);
		}
		catch (Exception e) {
			Logger.w(TAG, "showDialog negative(right) resource not found for id: " + rightBtnTxtRid, e);
		}

		// The title may fail to resolve, and the dialog then shows without one. A missing message
		// or either missing button text drops the whole request, so a bad right-button id means no
		// dialog at all.
		if ( message == null || left == null || right == null ) {
			Logger.w(TAG, "Failed to create showDialog");
			return;
		}

		showDialog(activity, title, activity.getString(messageRid), activity.getString(leftBtnTxtRid), activity.getString(rightBtnTxtRid), cancelable, leftBtnExitApp, rightBtnExitApp);
	}

	public static void showDialog(final Activity activity, final String title, final String message, final String leftBtnTxt, final String rightBtnTxt, final boolean cancelable, final boolean leftBtnExitApp, final boolean rightBtnExitApp) {

		if ( isShowing ) {
			Logger.w(TAG, "showDialog is shown.  Only one AlertDialog can be shown.");
			return;
		}

		Logger.i(TAG, "showDialog");

		AlertDialog.Builder builder = null;

		try {
			builder = new AlertDialog.Builder(activity);
		}
		catch (Exception e) {
			Logger.e(TAG, "Failed to create showDialog due to exeption", e, false);
			hideDialog();				
			return;
		}

		try {
			builder.setCancelable(cancelable);
			// Cancel by back key or an outside tap skips buttonAction, so the flag has to be
			// cleared here or every later request would be dropped.
			builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
				public void onCancel(DialogInterface dialog) {
					isShowing = false;
				}
			});

			if ( title != null ) {
				builder.setTitle(title);
			}

			if ( leftBtnTxt != null ) {
				// The left text becomes the negative button and the right text the positive one; a
				// null text leaves that button out.
				builder.setNegativeButton(leftBtnTxt, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						buttonAction(activity, dialog, leftBtnExitApp);
					}
				});
			}

			if ( rightBtnTxt != null ) {
				builder.setPositiveButton(rightBtnTxt, new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						buttonAction(activity, dialog, rightBtnExitApp);
					}
				});
			}

			// A finishing activity gets no dialog; hideDialog still clears the flag and dismisses
			// any dialog kept from before.
			if (activity.isFinishing()) {
				hideDialog();
			}
			else {
				// Set before show() so that if show throws, the catch below reaches hideDialog and
				// clears it again.
				isShowing = true;
				AlertDialog dialog =  builder.setMessage(message).show();
				// Kept so hideDialog can dismiss it later without the caller holding a reference.
				AlertDialogManager.dialog = dialog;
			}
		}
		catch (Exception e) {
			Logger.e(TAG, "Failed to create showDialog due to exeption", e, false);
			hideDialog();				
		}
	}

	public static void showDialogInternetIssue(final Activity activity) {
		// Checked here too so no runnable is posted while a dialog is up; showDialog checks again
		// on the UI thread.
		if ( isShowing ) {
			Logger.w(TAG, "showDialogInternetIssue is shown.  Only one AlertDialog can be shown.");
			return;
		}
		if (!activity.isFinishing()) {                            
			activity.runOnUiThread(new Runnable() {                        
				public void run() {
					// Not cancelable: Exit finishes the activity, while Wait... only closes the
					// dialog.
					showDialog(activity, "Sorry!", activity.getString(R.string.connection_issue), "Exit", "Wait...", false, true, false);
				}
			});
		}
	}

	public static void showDialogNoInternet(final Activity activity) {
		if ( activity != null && ! activity.isFinishing() ) {
			activity.runOnUiThread(new Runnable() {
				public void run() {
					// With no left text only one button, Exit, is added, and it finishes the
					// activity.
					showDialog(activity, null, activity.getString(R.string.no_connection), null, "Exit", false, false, true);
				}
			});
		}
	}

	// Either finishes the activity or just closes the dialog, depending on the button's setting.
	private static void buttonAction(final Activity activity, final DialogInterface dialog, boolean exitDialog) {
		// Cleared on every press, whichever branch runs, so the next show request is accepted.
		isShowing = false;

		if ( exitDialog ) {
			// Closed first, so no window is left behind the finished activity.
			dialog.dismiss();
			activity.finish();
		}
		else {
			dialog.dismiss();
		}
	}		

	public static void hideDialog() {
		isShowing = false;

		if ( dialog != null ) {
			dialog.dismiss();
		}		
	}

}
