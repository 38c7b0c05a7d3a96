/*
 * Checks the launch. On a connected start the game WebView sits two levels under
 * phonegap_container, loads the bundled index.html, and the splash dialog stays up until that page
 * loads. An offline start shows only the no-connection alert. The last test checks the bridge's
 * answers: a registered service replies with success and status OK, and an unknown service replies
 * with CLASS_NOT_FOUND_EXCEPTION.
 */
package gree.gii.mlbfulldeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;

import org.apache.cordova.api.PluginResult;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

public class StartTest extends Host {

    @Test
    public void startsTheGameViewWithTheSplashUpUntilThePageLoads() throws Exception {
        start(true);
        // The container is appView's grandparent, not its parent, so a wrapper layout sits between
        // the two.
        assertSame(app.findViewById(R.id.phonegap_container), app.appView.getParent().getParent());
        assertEquals("file:///android_asset/www/index.html", shadowOf(app.appView).getLastLoadedUrl());
        Dialog splash = ShadowDialog.getLatestDialog();
        assertTrue(splash.isShowing());
        View splashView = ((ViewGroup) splash.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(R.drawable.splash, shadowOf(splashView.getBackground()).getCreatedFromResId());
        // A connected start shows no alert, so the no-connection dialog appears only when offline.
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        loadPage(app.appView);
        assertFalse(splash.isShowing());
    }

    @Test
    public void offlineShowsNoConnectionWhoseExitFinishes() throws Exception {
        start(false);
        // Offline, the game view is never placed inside a container.
        assertNull(app.appView.getParent().getParent());
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(app.getString(R.string.no_connection), shadowOf(dialog).getMessage());
        assertEquals("Exit", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The activity finishes asynchronously after the click, so the test waits instead of
        // asserting at once.
        waitFor(app::isFinishing);
    }

    @Test
    public void bridgeAnswersARegisteredServiceAndAnErrorForAnUnknownOne() throws Exception {
        start(true);
        JSONObject answer = call("Utility", "getBundleDisplayName", "[]");
        assertTrue(answer.getBoolean("success"));
        assertEquals(PluginResult.Status.OK.ordinal(), answer.getInt("status"));
        assertEquals(app.getString(R.string.app_name), answer.getString("message"));

        // Scoreboard is a service name the bridge has not registered.
        JSONObject unknown = call("Scoreboard", "show", "[]");
        assertFalse(unknown.getBoolean("success"));
        assertEquals(PluginResult.Status.CLASS_NOT_FOUND_EXCEPTION.ordinal(), unknown.getInt("status"));
    }
}
