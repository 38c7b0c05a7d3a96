/*
 * Calls the Utility and ProgressDialog bridge services and checks their answers and the intents
 * and dialogs they produce. ok asserts status OK, using the action name as the failure message,
 * and returns the message field as JSON typed it, so numbers compare as Integer. chosen takes the
 * next started activity, requires it to be a chooser and unwraps the intent it offers, so each
 * call uses up one started activity.
 */
package gree.gii.mlbfulldeck;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.net.Uri;

import gree.gii.mlbfulldeck.utility.PreferencesManager;

import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

public class UtilityTest extends Host {

    private Object ok(String action, String args) throws Exception {
        JSONObject answer = call("Utility", action, args);
        assertEquals(action, Status.OK.ordinal(), answer.getInt("status"));
        return answer.get("message");
    }

    @Test
    public void answersAppAndDeviceFacts() throws Exception {
        start(true);
        assertEquals(app.getString(R.string.bundle_version), ok("getBundleVersion", "[]"));
        assertEquals("gree.gii.mlbfulldeck", ok("getBundleIdentifier", "[]"));
        // The app URL is the game URL string followed by the game path. The later assertion shows
        // that a saved PREFS_GAME_URL replaces only the first part.
        assertEquals(app.getString(R.string.game_url) + app.getString(R.string.game_path), ok("getAppUrl", "[]"));
        assertEquals(IOUtils.toString(app.getResources().openRawResource(R.raw.supergc), "UTF-8"), ok("getSuperGC", "[]"));
        assertEquals("This is only used in iOS, not Android", ok("setSplashInBackground", "[]"));

        PreferencesManager.setPreference(Constants.Preferences.PREFS_GAME_URL, "http://localhost:28480/staging", app);
        assertEquals("http://localhost:28480/staging" + app.getString(R.string.game_path), ok("getAppUrl", "[]"));
    }

    @Test
    public void answersTheDisplaySize() throws Exception {
        for (int[] size : new int[][] {{800, 480}, {1280, 720}}) {
            // The qualifiers set the screen size in dp at mdpi, where one dp is one pixel, so the
            // sizes come back unchanged. start runs after the qualifiers are set, so each start
            // sees its own size.
            RuntimeEnvironment.setQualifiers("w" + size[0] + "dp-h" + size[1] + "dp-mdpi");
            start(true);
            assertEquals(size[0], ok("getDeviceWidth", "[]"));
            assertEquals(size[1], ok("getDeviceHeight", "[]"));
        }
    }

    @Test
    public void copiesAndPastesText() throws Exception {
        start(true);
        // The clipboard starts empty, and getText answers with an empty string, not an error.
        assertEquals("", ok("getText", "[]"));
        assertEquals("hello", ok("setText", "[\"hello\"]"));
        assertEquals("hello", ok("getText", "[]"));

        // setText without an argument fails with ERROR and leaves the clipboard as it was.
        JSONObject missing = call("Utility", "setText", "[]");
        assertEquals(Status.ERROR.ordinal(), missing.getInt("status"));
        assertEquals("Failed to set text clipboard", missing.getString("message"));
        assertEquals("hello", ok("getText", "[]"));
    }

    @Test
    public void opensTheBrowser() throws Exception {
        start(true);
        ok("openBrowser", "[\"http://localhost:28480/game/index.html\"]");
        Intent browser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertEquals(Uri.parse("http://localhost:28480/game/index.html"), browser.getData());
        shadowOf(app.getApplication()).checkActivities(true);
        ok("openBrowser", "[\"mlbfd://scores\"]");
        settle();

        assertEquals(Status.JSON_EXCEPTION.ordinal(), call("Utility", "openBrowser", "[]").getInt("status"));
    }

    @Test
    public void writesAnEmail() throws Exception {
        start(true);
        // The address goes into EXTRA_EMAIL as a one-element array, while the mailto: data holds
        // no address.
        ok("sendEmail", "[{\"email\":\"coach@example.com\",\"subject\":\"Lineup\",\"body\":\"Batting first\"}]");
        Intent email = chosen();
        assertEquals(Intent.ACTION_SENDTO, email.getAction());
        assertEquals(Uri.parse("mailto:"), email.getData());
        assertEquals("Lineup", email.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("Batting first", email.getStringExtra(Intent.EXTRA_TEXT));
        assertArrayEquals(new String[] {"coach@example.com"}, email.getStringArrayExtra(Intent.EXTRA_EMAIL));

        // A blank address is left out entirely, so the mail composer opens with no recipient.
        ok("sendEmail", "[{\"email\":\" \",\"subject\":\"Lineup\",\"body\":\"Batting first\"}]");
        assertFalse(chosen().hasExtra(Intent.EXTRA_EMAIL));

        // Without a body the call fails with ERROR and starts no activity. The null check works
        // because chosen has already taken the earlier started activities.
        assertEquals(Status.ERROR.ordinal(), call("Utility", "sendEmail", "[{\"email\":\"coach@example.com\",\"subject\":\"Lineup\"}]").getInt("status"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void writesAnSMS() throws Exception {
        start(true);
        ok("sendSMS", "[\"Play ball\"]");
        Intent sms = chosen();
        assertEquals("vnd.android-dir/mms-sms", sms.getType());
        assertEquals("Play ball", sms.getStringExtra("sms_body"));
    }

    private Intent chosen() {
        Intent chooser = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        return chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    }

    @Test
    public void terminateFinishesTheApp() throws Exception {
        start(true);
        ok("terminate", "[]");
        // isFinishing is already true when ok returns, so terminate finishes the activity within
        // the call.
        assertTrue(app.isFinishing());
    }

    @Test
    public void unknownActionsAreInvalid() throws Exception {
        start(true);
        for (String service : new String[] {"Utility", "ProgressDialog"}) {
            JSONObject answer = call(service, "fly", "[]");
            assertEquals(Status.INVALID_ACTION.ordinal(), answer.getInt("status"));
            // For both services the message names the unknown action in single quotes.
            assertTrue(answer.getString("message").contains("'fly'"));
        }
    }

    private List<ProgressDialog> progressDialogs() {
        List<ProgressDialog> shown = new ArrayList<ProgressDialog>();
        // Only ProgressDialogs that are still showing count, because dismissed dialogs stay in
        // ShadowDialog's list.
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog instanceof ProgressDialog && dialog.isShowing()) {
                shown.add((ProgressDialog) dialog);
            }
        }
        return shown;
    }

    @Test
    public void showsOneProgressDialogUntilHidden() throws Exception {
        start(true);
        // show without labelText answers OK but opens no dialog.
        assertEquals(Status.OK.ordinal(), call("ProgressDialog", "show", "[{}]").getInt("status"));
        assertTrue(progressDialogs().isEmpty());

        call("ProgressDialog", "show", "[{\"labelText\":\"Loading\"}]");
        // Showing twice leaves a single dialog, so a second show does not stack another one on
        // top.
        call("ProgressDialog", "show", "[{\"labelText\":\"Loading\"}]");
        List<ProgressDialog> shown = progressDialogs();
        assertEquals(1, shown.size());
        // The label is among the dialog's texts, and the dialog is not cancelable, so the back key
        // cannot dismiss it.
        assertTrue(texts(shown.get(0).getWindow().getDecorView()).contains("Loading"));
        assertFalse(shadowOf(shown.get(0)).isCancelable());

        call("ProgressDialog", "hide", "[]");
        assertTrue(progressDialogs().isEmpty());
    }
}
