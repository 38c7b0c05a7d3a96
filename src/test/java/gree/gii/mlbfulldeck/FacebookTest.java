/*
 * Tests the Facebook plugin, with Session.signIn setting the current user, token and friend list.
 * invite starts a friend picker for a result. The Picker helper catches that intent, builds the
 * activity from it and hands the finished result back to the game activity, which then shows a
 * requests dialog and answers the page's callback. Friends are narrowed by the invite's locale and
 * installed filters or by typed search text. The other tests cover login, which answers the
 * signed-in user, and a session that outlives activity recreation through saved state.
 */
package gree.gii.mlbfulldeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ListView;

import com.facebook.Session;
import com.facebook.model.GraphUser;

import gree.gii.mlbfulldeck.facebook.PickFriendsActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowDialog;

public class FacebookTest extends Host {

    /**
     * Invite options: only en_US friends without the game, plus the title and message the requests
     * dialog must show.
     */
    private static final String INVITE = "[{\"title\":\"Invite\", \"filters\":{\"locale\":[\"en_US\"], \"installed\":false}, \"dialogTitle\":\"Join\", \"dialogMessage\":\"Play with me\"}]";

    /**
     * putOpt drops the key when installed is null, so a friend can lack the flag entirely. The
     * filters treat such a friend as not having the game.
     */
    private static GraphUser user(String id, String name, String locale, Boolean installed) throws Exception {
        return new GraphUser(new JSONObject().put("id", id).put("name", name).put("locale", locale).putOpt("installed", installed));
    }

    /**
     * The player has four friends: id 1 without the game, 2 with it, 3 in another locale with no
     * flag, 4 with no flag. Ids 1 and 4 are the ones INVITE admits.
     */
    private void signIn() throws Exception {
        Session.signIn(user("100", "Pat Ace", "en_US", true), "token-100", Arrays.asList(
                user("1", "Ann Lee", "en_US", false), user("2", "Bob Ray", "en_US", true),
                user("3", "Cruz Diaz", "es_MX", null), user("4", "Dee Ann", "en_US", null)));
    }

    @Test
    public void loginAnswersTheSignedInUserOrEndsTheCall() throws Exception {
        start(true);
        JSONObject nobody = call("Facebook", "login", "[]");
        // With nobody signed in, login answers NO_RESULT and releases the callback, since
        // keepCallback is false.
        assertEquals(Status.NO_RESULT.ordinal(), nobody.getInt("status"));
        assertFalse(nobody.getBoolean("keepCallback"));

        signIn();
        JSONObject me = new JSONObject(call("Facebook", "login", "[]").getString("message"));
        assertEquals("100", me.getString("fbId"));
        assertEquals("token-100", me.getString("authToken"));
        assertEquals("Pat Ace", me.getString("userName"));
    }

    /** The page's invite call, and the friend picker it opens. */
    private class Picker {
        final String callbackId;
        final IntentForResult request;
        final PickFriendsActivity activity;
        final ListView list;

        /**
         * Sends invite and waits until the app starts an activity for a result. The picker is then
         * built from that same intent so it reads the page's options. Its list is the first
         * ListView under the window.
         */
        Picker(String options) {
            callbackId = send("Facebook", "invite", options);
            waitFor(() -> shadowOf(app).peekNextStartedActivityForResult() != null);
            request = shadowOf(app).getNextStartedActivityForResult();
            activity = Robolectric.buildActivity(PickFriendsActivity.class, request.intent).setup().get();
            list = find(activity.getWindow().getDecorView(), ListView.class);
        }

        List<String> names() {
            List<String> names = new ArrayList<String>();
            for (int i = 0; i < list.getAdapter().getCount(); i++) {
                // Each adapter item is a friend's display name.
                names.add((String) list.getAdapter().getItem(i));
            }
            return names;
        }

        /** The finished picker's result reaches the game. */
        void returnToGame() {
            // The picker must have finished with RESULT_OK; its result intent is then delivered to
            // the game activity as the system would, which lets the invite continue.
            assertTrue(activity.isFinishing());
            assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
            shadowOf(app).receiveResult(request.intent, Activity.RESULT_OK, shadowOf(activity).getResultIntent());
        }
    }

    /**
     * Depth-first search that checks the view itself first and returns the first match of the
     * type, or null when none is found.
     */
    private static <T extends View> T find(View view, Class<T> type) {
        if (type.isInstance(view)) {
            return type.cast(view);
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            T found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    @Test
    public void invitesTheFriendsPickedToJoin() throws Exception {
        start(true);
        signIn();
        Picker picker = new Picker(INVITE);
        assertTrue(texts(picker.activity.getWindow().getDecorView()).contains("Invite"));
        assertEquals(Arrays.asList("Ann Lee", "Dee Ann"), picker.names());
        // Rows 0 and 1 are friends 1 and 4. The first Button confirms, and the requests dialog
        // must list them as "To: 1,4"; its first Button sends.
        picker.list.performItemClick(null, 0, 0);
        picker.list.performItemClick(null, 1, 1);
        find(picker.activity.getWindow().getDecorView(), Button.class).performClick();
        picker.returnToGame();

        waitFor(() -> ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing());
        Dialog requests = ShadowDialog.getLatestDialog();
        assertTrue(texts(requests.getWindow().getDecorView()).containsAll(Arrays.asList("Join", "Play with me", "To: 1,4")));
        find(requests.getWindow().getDecorView(), Button.class).performClick();

        // The answer carries the player's own profile plus the picked ids in pick order.
        JSONObject sent = answer(picker.callbackId).getJSONObject("message");
        assertEquals("100", sent.getString("fbId"));
        assertEquals("token-100", sent.getString("authToken"));
        assertEquals("Pat Ace", sent.getString("userName"));
        JSONArray invitees = sent.getJSONArray("invitees");
        assertEquals(Arrays.asList("1", "4"), Arrays.asList(invitees.getString(0), invitees.getString(1)));
    }

    @Test
    public void backInThePickerSendsTheUserWithoutInvitees() throws Exception {
        start(true);
        signIn();
        Picker picker = new Picker(INVITE);
        // Back still finishes with RESULT_OK, and the answer has the profile but no invitees key.
        picker.activity.onBackPressed();
        picker.returnToGame();
        JSONObject sent = answer(picker.callbackId).getJSONObject("message");
        assertEquals("100", sent.getString("fbId"));
        assertFalse(sent.has("invitees"));
    }

    @Test
    public void aProfileRequestWithAnExpiredTokenAnswersAnError() throws Exception {
        start(true);
        signIn();
        Picker picker = new Picker(INVITE);
        // Replacing the session token while the picker is open makes the profile request made on
        // return fail, and the page gets ERROR with this message.
        Session.signIn(user("100", "Pat Ace", "en_US", true), "token-101", new ArrayList<GraphUser>());
        picker.activity.onBackPressed();
        picker.returnToGame();
        JSONObject failed = answer(picker.callbackId);
        assertEquals(Status.ERROR.ordinal(), failed.getInt("status"));
        assertEquals("me request failed", failed.getString("message"));
    }

    @Test
    public void thePickerFiltersByInstalledAndLocaleOrBySearchText() throws Exception {
        start(true);
        signIn();
        Picker defaults = new Picker("[{\"title\":\"Invite\"}]");
        // Without dialog options the picker falls back to the app's title string, and without
        // filters only the friend who has the game is left out (friends 1, 3 and 4).
        assertTrue(texts(defaults.activity.getWindow().getDecorView()).contains(app.getString(R.string.facebook_friend_picker_title)));
        assertEquals(Arrays.asList("Ann Lee", "Cruz Diaz", "Dee Ann"), defaults.names());

        EditText search = find(defaults.activity.getWindow().getDecorView(), EditText.class);
        // Search ignores case and matches anywhere in the name, so "ANN" finds friends 1 and 4. It
        // also bypasses the filters: "bob" lists friend 2, who was hidden by default.
        search.setText("ANN");
        assertEquals(Arrays.asList("Ann Lee", "Dee Ann"), defaults.names());
        search.setText("bob");
        assertEquals(Arrays.asList("Bob Ray"), defaults.names());
    }

    @Test
    public void theSessionSurvivesTheActivityBeingRecreated() throws Exception {
        start(true);
        signIn();
        call("Facebook", "login", "[]");
        Bundle saved = new Bundle();
        // The running activity's state is saved and the active session cleared. A new activity
        // created from that bundle must reopen the session with the same token.
        controller.saveInstanceState(saved);

        Session.setActiveSession(null);
        Robolectric.buildActivity(MLBFullDeck.class).create(saved);
        assertTrue(Session.getActiveSession().isOpened());
        assertEquals("token-100", Session.getActiveSession().getAccessToken());
    }
}
