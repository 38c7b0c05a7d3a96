/*
 * Stand-in for the Facebook SDK 3 (com.facebook.Session), a sign-in service no registry serves
 * and which is not rebuilt here. Nobody is signed in on the device unless a test's own call to
 * signIn() signs a user in, with the friends that user has; without one, opening a session ends
 * CLOSED_LOGIN_FAILED. Signing in again with another token expires the token of an open session.
 */
package com.facebook;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.facebook.model.GraphUser;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class Session {

    private static final String STATE_KEY = "com.facebook.Session.state";
    private static final String TOKEN_KEY = "com.facebook.Session.token";
    private static final String USER_KEY = "com.facebook.Session.user";

    public interface StatusCallback {
        void call(Session session, SessionState state, Exception exception);
    }

    public static final class OpenRequest {
        private StatusCallback callback;

        /**
         * The activity is ignored here; in the SDK it hosts the login screen.
         */
        public OpenRequest(Activity activity) {
        }

        public OpenRequest setCallback(StatusCallback callback) {
            this.callback = callback;
            return this;
        }
    }

    private static Session activeSession;
    private static GraphUser signedInUser;
    private static String signedInToken;
    private static List<GraphUser> signedInFriends = new ArrayList<GraphUser>();

    private SessionState state = SessionState.CREATED;
    private String accessToken;
    private GraphUser user;

    /** Signs user in on this device with accessToken; friends are the user's friends. */
    public static synchronized void signIn(GraphUser user, String accessToken, List<GraphUser> friends) {
        signedInUser = user;
        signedInToken = accessToken;
        signedInFriends = new ArrayList<GraphUser>(friends);
    }

    public static synchronized void signOut() {
        signedInUser = null;
        signedInToken = null;
        signedInFriends = new ArrayList<GraphUser>();
        activeSession = null;
    }

    public static synchronized Session getActiveSession() {
        return activeSession;
    }

    public static synchronized void setActiveSession(Session session) {
        activeSession = session;
    }

    /**
     * activity and allowLoginUI are ignored, and no login screen ever opens. The SDK may show one,
     * but here the session opens only if signIn has been called.
     */
    public static Session openActiveSession(Activity activity, boolean allowLoginUI, StatusCallback callback) {
        Session session = new Session();
        setActiveSession(session);
        session.open(callback);
        return session;
    }

    public void openForRead(OpenRequest request) {
        open(request.callback);
    }

    private void open(StatusCallback callback) {
        synchronized (Session.class) {
            if (signedInUser != null) {
                user = signedInUser;
                accessToken = signedInToken;
                state = SessionState.OPENED;
            } else {
                state = SessionState.CLOSED_LOGIN_FAILED;
            }
        }
        if (callback != null) {
            callback.call(this, state, state.isOpened() ? null : new FacebookException("Nobody is signed in"));
        }
    }

    public boolean isOpened() {
        return state.isOpened();
    }

    public boolean isClosed() {
        return state.isClosed();
    }

    public String getAccessToken() {
        return accessToken;
    }

    /** The user, while this session's token is still the one signed in (a replaced token has expired). */
    GraphUser getUser() {
        synchronized (Session.class) {
            return accessToken != null && accessToken.equals(signedInToken) ? user : null;
        }
    }

    /** The signed-in user's friends, while this session is open. */
    public List<GraphUser> getFriends() {
        synchronized (Session.class) {
            return isOpened() ? new ArrayList<GraphUser>(signedInFriends) : new ArrayList<GraphUser>();
        }
    }

    /** No login screen is started here, so no result belongs to a session. */
    public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
        return false;
    }

    public static void saveSession(Session session, Bundle bundle) {
        if (session != null && bundle != null) {
            bundle.putString(STATE_KEY, session.state.name());
            bundle.putString(TOKEN_KEY, session.accessToken);
            bundle.putString(USER_KEY, session.user == null ? null : session.user.getInnerJSONObject().toString());
        }
    }

    /** The session saveSession stored in bundle, or null when it holds none. */
    public static Session restoreSession(Context context, Object tokenCachingStrategy, StatusCallback callback, Bundle bundle) {
        // context, tokenCachingStrategy and callback are ignored here. The SDK keeps the callback
        // on the restored session to report later state changes.
        String state = bundle.getString(STATE_KEY);
        if (state == null) {
            return null;
        }
        Session session = new Session();
        session.state = SessionState.valueOf(state);
        session.accessToken = bundle.getString(TOKEN_KEY);
        String user = bundle.getString(USER_KEY);
        try {
            session.user = user == null ? null : new GraphUser(new JSONObject(user));
        } catch (JSONException e) {
            return null;
        }
        return session;
    }

    @Override
    public String toString() {
        return "Session{state=" + state + "}";
    }
}
