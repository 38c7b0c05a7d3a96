/*
 * Tests the game activity's screen behaviour: a connection check on resume and on connectivity
 * broadcasts, the exit prompt on back, a load timeout alert, routing of wizmessageview URLs into
 * named web views, the debug memory read-out and the offer to send a stored crash trace. Each test
 * starts the app through Host. Alerts come from background work posting to the UI thread, so the
 * tests look for them only after settle or waitFor has run those tasks.
 */
package gree.gii.mlbfulldeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;

import gree.gii.mlbfulldeck.analytics.AnalyticsManager;
import gree.gii.mlbfulldeck.utility.dialog.AlertDialogManager;
import gree.gii.mlbfulldeck.utility.profiler.UpdateProfilerAsyncTask;
import gree.gii.mlbfulldeck.view.WebViewPlugin;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

public class GameScreenTest extends Host {

    /**
     * Returns the latest alert only while it is showing the no-connection message, else null, so
     * one call serves both waiting and asserting.
     */
    private AlertDialog noConnection() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        return dialog != null && dialog.isShowing()
                && app.getString(R.string.no_connection).equals(shadowOf(dialog).getMessage().toString()) ? dialog : null;
    }

    @Test
    public void resumeAndConnectivityChangesCheckTheConnection() throws Exception {
        start(true);
        assertNull(noConnection());

        stopServer();
        // With the server stopped, pause and resume trigger a check, and settle lets its
        // background task finish before the alert is looked for.
        controller.pause().resume();
        settle();
        AlertDialog dialog = noConnection();
        assertTrue(dialog.isShowing());

        server();
        // Once the server is back, a connectivity broadcast alone reruns the check and the alert
        // goes away.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !dialog.isShowing());
    }

    @Test
    public void theConnectionCheckNeedsA200WithExactlyTheBody() throws Exception {
        // Each setting makes the server answer slightly wrong: a trailing space, another body, a
        // non-200 success code or a server error. Every one must count as no connection, so the
        // check wants exactly status 200 and the expected body.
        for (String answer : new String[] {"connection_body=MLB-CONNECTED ", "connection_body=OK", "connection_status=202", "connection_status=500"}) {
            server(answer);
            start(true);
            assertTrue(answer, noConnection() != null);
        }
    }

    @Test
    public void backAsksBeforeExiting() throws Exception {
        start(true);
        // An earlier alert, shown and then cancelled, must not stop back from raising its own
        // prompt.
        AlertDialogManager.showDialog(app, "Error", "Friends did not load", null, "OK", true, false, false);
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        settle();
        app.onBackPressed();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The positive button reads Cancel and keeps the activity; the negative button reads Exit
        // and finishes it.
        assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText());
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> !dialog.isShowing());
        assertFalse(app.isFinishing());

        app.onBackPressed();
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Exit", again.getButton(DialogInterface.BUTTON_NEGATIVE).getText());
        again.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        waitFor(app::isFinishing);
    }

    @Test
    public void aPageStillLoadingAfterTheTimeoutShowsSorry() throws Exception {
        start(true);
        // A page is started but never finished. Once analytics has started, sleeping the full load
        // timeout lets the timer fire, and the alert must read Sorry with the connection-issue
        // text.
        shadowOf(app.appView).getWebViewClient().onPageStarted(app.appView, "file:///android_asset/www/index.html", null);
        waitFor(() -> AnalyticsManager.hasStarted && !AnalyticsManager.forceStart);
        Thread.sleep(Constants.WebView.WEBVIEW_LOAD_TIMEOUT);
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Sorry!", shadowOf(dialog).getTitle());
        assertEquals(app.getString(R.string.connection_issue), shadowOf(dialog).getMessage());
    }

    @Test
    public void wizMessageViewURLsGoToTheNamedView() throws Exception {
        start(true);
        call("WebView", "createView", "[\"news\", {\"src\":\"file:///android_asset/www/index.html\"}]");
        WebView news = (WebView) WebViewPlugin.getViews().get("news");
        WebViewClient client = shadowOf(app.appView).getWebViewClient();

        // Text after the first "?" reaches the named view as a JavaScript string literal for
        // wizMessageReceiver: single quotes are kept, a backslash is doubled and a later "?"
        // stays. With no "?" the string is empty. An ordinary http URL is not overridden.
        assertTrue(client.shouldOverrideUrlLoading(app.appView, "wizmessageview://news?it's a 'win'"));
        assertEquals("javascript:(wizMessageReceiver(\"it's a 'win'\"))", shadowOf(news).getLastLoadedUrl());
        client.shouldOverrideUrlLoading(app.appView, "wizmessageview://news?saved in C:\\games?");
        assertEquals("javascript:(wizMessageReceiver(\"saved in C:\\\\games?\"))", shadowOf(news).getLastLoadedUrl());
        assertTrue(client.shouldOverrideUrlLoading(app.appView, "wizmessageview://news"));
        assertEquals("javascript:(wizMessageReceiver(\"\"))", shadowOf(news).getLastLoadedUrl());
        assertFalse(client.shouldOverrideUrlLoading(app.appView, "http://localhost:28480/game/index.html"));
    }

    @Test
    public void debugBuildsShowTheMemoryReadOut() throws Exception {
        // The read-out shows when both the debug flag and the profiler's show switch are on. Its
        // text is used and total memory in kb and a percentage.
        com.talveren.marketing.Constants.DEBUG = true;
        UpdateProfilerAsyncTask.setShow(true);
        start(true);
        TextView memory = app.findViewById(R.id.memory_tv);
        waitFor(() -> memory.getText().toString().matches("m:\\d+kb/\\d+kb, \\d+%"));
        assertEquals(View.VISIBLE, memory.getVisibility());
        UpdateProfilerAsyncTask.setShow(false);
    }

    @Test
    public void resumeOffersToSendAStoredCrashTrace() throws Exception {
        start(true);
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        controller.pause();
        // A crash.stacktrace file written while paused makes the next resume raise a "Crash Data"
        // alert.
        Files.write(new File(app.getFilesDir(), "crash.stacktrace").toPath(), "java.lang.IllegalStateException\n".getBytes());
        controller.resume();
        settle();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Crash Data", shadowOf(dialog).getTitle());
    }
}
