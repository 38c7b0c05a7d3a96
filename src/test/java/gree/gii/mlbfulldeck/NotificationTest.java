/*
 * Drives the LocalNotification bridge service and the GCM push path, and checks what reaches
 * Robolectric's shadow AlarmManager and NotificationManager. add sends one scheduling call with a
 * fixed 90-second delay and returns the status ordinal of the answer. alarms() and shown() read
 * the shadows back. Firing an alarm hands its intent to LocalNotificationReceiver, whose
 * notification appears asynchronously, so the tests use waitFor. deliver builds GCMIntentService
 * with a given intent and waits until the service stops itself, so its work is done before any
 * assertion runs.
 */
package gree.gii.mlbfulldeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.google.android.gcm.GCMRegistrar;

import gree.gii.mlbfulldeck.gcm.GCMServers;
import gree.gii.mlbfulldeck.notification.LocalNotificationReceiver;

import java.util.List;

import org.apache.cordova.api.PluginResult.Status;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

public class NotificationTest extends Host {

    private ShadowAlarmManager alarms() {
        return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
    }

    private List<Notification> shown() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    private int add(String action, String id, String message, String sound) throws Exception {
        // The arguments are built by string concatenation, so id, message and sound must hold no
        // quote or backslash.
        return call("LocalNotification", action, "[\"" + id + "\", {\"seconds\":90, \"message\":\"" + message + "\", \"sound\":\"" + sound + "\"}]").getInt("status");
    }

    @Test
    public void anAddedNotificationShowsWhenItsAlarmFires() throws Exception {
        start(true);
        long before = System.currentTimeMillis();
        assertEquals(Status.OK.ordinal(), add("addNotification", "energy", "Energy full", "ding.ogg"));
        ScheduledAlarm alarm = alarms().peekNextScheduledAlarm();
        assertEquals(AlarmManager.RTC_WAKEUP, alarm.type);
        // The trigger time is checked as a window, 90000 ms after the clock readings taken before
        // and after the call, because the exact moment the plugin read the clock is unknown.
        assertTrue(alarm.triggerAtTime >= before + 90000 && alarm.triggerAtTime <= System.currentTimeMillis() + 90000);
        assertEquals(new ComponentName(app, LocalNotificationReceiver.class), shadowOf(alarm.operation).getSavedIntent().getComponent());

        alarms().fireAlarm(alarm);
        waitFor(() -> !shown().isEmpty());
        Notification notification = shown().get(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals("Energy full", shadowOf(notification).getContentText());
        // The sound "ding.ogg" becomes the raw resource "ding": the extension is dropped and the
        // app package's raw folder is used.
        assertEquals(Uri.parse("android.resource://gree.gii.mlbfulldeck/raw/ding"), notification.sound);

        // With an empty sound no custom URI is set, and the default-sound flag is used instead.
        // The wait below checks the text at index 0 because the earlier notification is still
        // listed.
        assertEquals(Status.OK.ordinal(), add("addNotification", "other", "Come back", ""));
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        waitFor(() -> "Come back".equals(shadowOf(shown().get(0)).getContentText()));
        assertNull(shown().get(0).sound);
        assertTrue((shown().get(0).defaults & Notification.DEFAULT_SOUND) != 0);
    }

    @Test
    public void addingAgainReplacesAndCancellingRemoves() throws Exception {
        start(true);
        add("addNotification", "energy", "Energy full", "");
        add("addNotification", "energy", "Energy really full", "");
        // Adding the same id again replaces the pending alarm instead of adding a second one, and
        // the later message is the one that shows.
        assertEquals(1, alarms().getScheduledAlarms().size());
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        waitFor(() -> !shown().isEmpty());
        assertEquals("Energy really full", shadowOf(shown().get(0)).getContentText());

        add("addNotification", "energy", "Energy full", "");
        assertEquals(Status.OK.ordinal(), call("LocalNotification", "cancelNotification", "[\"energy\"]").getInt("status"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // Five distinct ids give five alarms, and cancelAllNotifications must reach every one of
        // them, not only the last one added.
        for (String id : new String[] {"energy", "playersEnergy", "facilityBuild", "facilityCoins", "other"}) {
            add("addNotification", id, "Ready", "");
        }
        assertEquals(5, alarms().getScheduledAlarms().size());
        assertEquals(Status.OK.ordinal(), call("LocalNotification", "cancelAllNotifications", "[]").getInt("status"));
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void queuedNotificationsAreScheduledWhenTheQueueIsEmptied() throws Exception {
        start(true);
        add("queueNotification", "energy", "Energy full", "");
        add("queueNotification", "facilityBuild", "Stadium built", "");
        // Queued notifications schedule nothing until emptyNotificationQueue runs, and then all of
        // them are scheduled at once.
        assertTrue(alarms().getScheduledAlarms().isEmpty());
        assertEquals(Status.OK.ordinal(), call("LocalNotification", "emptyNotificationQueue", "[]").getInt("status"));
        assertEquals(2, alarms().getScheduledAlarms().size());

        // The first emptying cleared the queue, so a second emptyNotificationQueue after
        // cancelling schedules nothing again.
        call("LocalNotification", "cancelAllNotifications", "[]");
        call("LocalNotification", "emptyNotificationQueue", "[]");
        assertTrue(alarms().getScheduledAlarms().isEmpty());
    }

    @Test
    public void badNotificationsScheduleAndShowNothing() throws Exception {
        start(true);
        // Leaving out the sound key fails the call with JSON_EXCEPTION, and nothing is scheduled.
        assertEquals(Status.JSON_EXCEPTION.ordinal(), call("LocalNotification", "addNotification", "[\"energy\", {\"seconds\":90, \"message\":\"Energy full\"}]").getInt("status"));
        // "lives" schedules nothing even though every key is present, unlike the ids used
        // elsewhere in this class. send returns without waiting for an answer, so pluginsDone
        // waits for the plugin before the alarm check.
        send("LocalNotification", "addNotification", "[\"lives\", {\"seconds\":90, \"message\":\"Lives full\", \"sound\":\"\"}]");
        pluginsDone();
        assertTrue(alarms().getScheduledAlarms().isEmpty());

        // An empty message still schedules an alarm, but firing it shows nothing. settle is used
        // here because there is no condition to wait for.
        add("addNotification", "energy", "", "");
        alarms().fireAlarm(alarms().peekNextScheduledAlarm());
        settle();
        assertTrue(shown().isEmpty());
    }

    private ServiceController<GCMIntentService> deliver(Intent intent) {
        ServiceController<GCMIntentService> service = Robolectric.buildService(GCMIntentService.class, intent).create().startCommand(0, 1);
        waitFor(() -> shadowOf(service.get()).isStoppedBySelf());
        return service;
    }

    @Test
    public void aSignedInPlayersPushTokenIsRegisteredWithTheGameServer() throws Exception {
        start(true);
        // Registering before sign-in gives GCMRegistrar a token, but the token is not registered
        // on the server because no player is known yet.
        GCMRegistrar.register(app, app.getString(R.string.gcm_sender_id));
        deliver(shadowOf(app).getNextStartedService());
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));

        String userId = call("Auth", "authenticate", "[{\"timeout\":\"10\"}]").getJSONObject("message").getString("giraffeUserId");
        // Signing in starts another service. Delivering it registers the token, which the server
        // then stores under the player's giraffeUserId.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        deliver(shadowOf(app).getNextStartedService());
        assertTrue(GCMRegistrar.isRegisteredOnServer(app));
        assertTrue(GCMServers.isUpdated(app));
        assertEquals(GCMRegistrar.getRegistrationId(app), serverState().getJSONObject("push_tokens").getString(userId));

        stopServer();
        server(); // a new game server, which has never seen this player
        // Registering again against the new server leaves isRegisteredOnServer false, so the flag
        // follows the current server and does not persist from the earlier one.
        GCMRegistrar.register(app, app.getString(R.string.gcm_sender_id));
        deliver(shadowOf(app).getNextStartedService());
        assertFalse(GCMRegistrar.isRegisteredOnServer(app));
    }

    @Test
    public void aPushMessageShowsANotification() throws Exception {
        start(true);
        // A RECEIVE intent carries message and sound extras. As with local notifications,
        // cheer.ogg maps to raw/cheer.
        Intent message = new Intent("com.google.android.c2dm.intent.RECEIVE").putExtra("message", "Your team won").putExtra("sound", "cheer.ogg");
        deliver(message);
        Notification notification = shown().get(0);
        assertEquals(app.getString(R.string.app_name), shadowOf(notification).getContentTitle());
        assertEquals("Your team won", shadowOf(notification).getContentText());
        assertEquals(Uri.parse("android.resource://gree.gii.mlbfulldeck/raw/cheer"), notification.sound);
    }
}
