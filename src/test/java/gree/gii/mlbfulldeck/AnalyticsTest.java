/*
 * Robolectric tests of analytics against the test server. A page start opens a session, the page's
 * events are stored, and they are then sent as one batch per session and deleted once accepted.
 * stored counts the local events and batches reads what the server recorded. The cases cover a
 * normal upload, waiting while offline until a connectivity broadcast, a backlog larger than one
 * SQLite statement can bind, a rejected answer that keeps the events, and an event sent before any
 * session exists.
 */
package gree.gii.mlbfulldeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.ConnectivityManager;

import com.talveren.analytics.db.GreeAnalyticsDBConstants;
import com.talveren.analytics.db.GreeAnalyticsDBConstants.Event;
import com.talveren.analytics.db.GreeAnalyticsDBProvider;
import com.talveren.analytics.db.GreeAnalyticsDBProxy;

import gree.gii.mlbfulldeck.analytics.AnalyticsManager;
import gree.gii.mlbfulldeck.utility.Utility;

import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class AnalyticsTest extends Host {

    /**
     * The arguments as the page sends them: an event name, then its parameters as a JSON string
     * inside the JSON array.
     */
    private static final String LEVEL_UP = "[\"level_up\", \"{\\\"IS_BUYER\\\":1,\\\"JOIN_DATE\\\":\\\"2026-01-02\\\",\\\"level\\\":3,\\\"team\\\":\\\"Red Sox\\\"}\"]";

    private static int stored() {
        Cursor events = GreeAnalyticsDBProxy.getEvents();
        int count = events.getCount();
        // Closed right away because waitFor calls this repeatedly, and each poll would otherwise
        // leave a cursor open.
        events.close();
        return count;
    }

    private JSONArray batches() {
        try {
            return serverState().getJSONArray("analytics");
        } catch (Exception e) {
            // Wrapped as an AssertionError so the lambdas passed to waitFor can use this without
            // declaring checked exceptions.
            throw new AssertionError(e);
        }
    }

    /** The game page starts loading, which starts the session; then the page sends two events, one after the other, the second without parameters. */
    private void playSession() {
        shadowOf(app.appView).getWebViewClient().onPageStarted(app.appView, "file:///android_asset/www/index.html", null);
        // An event sent before the session starts is not stored, so the test waits here first.
        waitFor(() -> AnalyticsManager.hasStarted);
        call("Analytics", "event", LEVEL_UP);
        call("Analytics", "event", "[\"card_played\"]");
    }

    @Test
    public void eventsReachTheCollectorInOneSessionBatch() throws Exception {
        start(true);
        playSession();
        // The wait needs both conditions: the batch has reached the server and the local copies
        // have been deleted.
        waitFor(() -> batches().length() > 0 && stored() == 0);

        JSONObject batch = batches().getJSONObject(0);
        // The buyer flag and the join date, sent as event parameters in upper-case keys, come out
        // as batch fields in lower case.
        assertEquals("1", batch.getString("is_buyer"));
        assertEquals("2026-01-02", batch.getString("join_date"));
        // The player id arrives as a SHA-1 hash, not in clear.
        assertEquals(Utility.toSHA1("player@example.com"), batch.getString("player_id"));
        JSONArray events = batch.getJSONArray("events");
        // Three events: the session's own _start event and the two the page sent.
        assertEquals(3, events.length());
        assertEquals("_start", events.getJSONObject(0).getString("_type"));
        JSONObject levelUp = events.getJSONObject(1);
        assertEquals("level_up", levelUp.getString("_type"));
        // Parameter values arrive form-encoded, with a space turned into a plus sign and numbers
        // turned into strings.
        assertEquals("Red+Sox", levelUp.getJSONObject("_data").getString("team"));
        assertEquals("3", levelUp.getJSONObject("_data").getString("level"));
        assertEquals("card_played", events.getJSONObject(2).getString("_type"));
        for (int i = 0; i < 3; i++) {
            // _seq counts 1, 2, 3 within the session, and _time_delta is never negative.
            assertEquals(i + 1, events.getJSONObject(i).getLong("_seq"));
            assertTrue(events.getJSONObject(i).getLong("_time_delta") >= 0);
        }
    }

    @Test
    public void eventsWaitForTheCollectorUntilTheThreadIsWoken() throws Exception {
        start(true);
        // With the server down, all three events stay stored.
        stopServer();
        playSession();
        assertEquals(3, stored());

        server();
        // The connectivity broadcast wakes the sending thread, and the test waits only after
        // sending it.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> batches().length() > 0 && stored() == 0);
        assertEquals(3, batches().getJSONObject(0).getJSONArray("events").length());
    }

    @Test
    public void moreEventsThanOneStatementMayBindAllGoOut() throws Exception {
        start(true);
        stopServer();
        playSession();
        // What a long offline period left: sessions with more events in all than SQLite binds in one
        // statement (32766 here), the last session alone too.
        String[] offline = {"monday", "tuesday", "wednesday"};
        for (String session : offline) {
            // Three extra sessions with empty payloads, for the rows below to belong to.
            GreeAnalyticsDBProxy.addSession(1, session, new JSONObject());
        }
        SQLiteDatabase db = GreeAnalyticsDBProvider.getInstance().getWritableDatabase();
        // One transaction keeps the 33002 inserts fast.
        db.beginTransaction();
        for (int i = 0; i < 33002; i++) {
            ContentValues event = new ContentValues();
            // Math.min(i, 2) gives monday and tuesday one event each and wednesday the other
            // 33000, so wednesday alone is over the 32766 bind limit.
            event.put(Event.COLUMN_NAME_SESSION_ID, offline[Math.min(i, 2)]);
            event.put(Event.COLUMN_NAME_JSON_EVENT, "{\"_type\":\"card_played\"}");
            event.put(Event.COLUMN_NAME_PRIORITY, GreeAnalyticsDBConstants.PRIORITY_MEDIUM);
            db.insert(Event.TABLE_NAME, null, event);
        }
        db.setTransactionSuccessful();
        db.endTransaction();

        server();
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> stored() == 0);
        // The batch at index 3 holds all 33000 of wednesday's events in a single batch.
        assertEquals(33000, batches().getJSONObject(3).getJSONArray("events").length());
        Cursor sessions = GreeAnalyticsDBProxy.getSessions();
        // Of the four sessions, only one row is left once everything has been sent.
        assertEquals(1, sessions.getCount());
        sessions.close();
    }

    @Test
    public void anAnswerWithErrorsKeepsTheEvents() throws Exception {
        // The server is configured with a different game secret, so it rejects the app's batches.
        server("analytics_game_secret=another-secret");
        start(true);
        playSession();
        waitFor(() -> {
            try {
                return serverState().getInt("analytics_rejected") > 0;
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });
        // A rejected upload deletes nothing, and all three events remain stored.
        assertEquals(3, stored());
    }

    @Test
    public void anEventBeforeAnySessionIsNotStored() throws Exception {
        start(true);
        // The call still answers OK even though nothing is stored.
        assertEquals(Status.OK.ordinal(), call("Analytics", "event", LEVEL_UP).getInt("status"));
        assertEquals(0, stored());
    }
}
