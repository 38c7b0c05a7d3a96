/*
 * Stand-in for the Facebook SDK 3 (com.facebook.Request), a sign-in service no registry serves: a
 * Graph request for the session's user, answered off the UI thread and delivered on it.
 */
package com.facebook;

import android.os.Handler;
import android.os.Looper;

import com.facebook.model.GraphUser;

public class Request {

    public interface GraphUserCallback {
        void onCompleted(GraphUser user, Response response);
    }

    private static final Handler handler = new Handler(Looper.getMainLooper());

    private final Session session;
    private final GraphUserCallback callback;

    private Request(Session session, GraphUserCallback callback) {
        this.session = session;
        this.callback = callback;
    }

    public static Request newMeRequest(Session session, GraphUserCallback callback) {
        return new Request(session, callback);
    }

    /**
     * No network request is made here: each user is read from local sign-in state and posted to
     * the main looper, while the SDK sends the requests to the Graph API.
     */
    public static void executeBatchAsync(final Request... requests) {
        new Thread(new Runnable() {
            public void run() {
                for (final Request request : requests) {
                    final GraphUser me = request.session.isOpened() ? request.session.getUser() : null;
                    final Response response = new Response();
                    handler.post(new Runnable() {
                        public void run() {
                            request.callback.onCompleted(me, response);
                        }
                    });
                }
            }
        }).start();
    }
}
