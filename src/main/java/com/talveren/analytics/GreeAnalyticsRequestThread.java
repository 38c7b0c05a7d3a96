/*
 * Runs one daemon thread that uploads stored analytics events to the server. Each pass reads all
 * stored events and bundles those from the first row's session with the session JSON and common
 * info. The bundle is signed with a SHA-256 token and posted as the form field data. On a 200
 * reply that reports no errors, the sent rows and orphan sessions are deleted, and this repeats
 * until the table is empty or a send fails. Between passes the thread blocks on a static monitor,
 * and wakeUp, setNetworkAvailable, setSendEnabled and forceStop notify it.
 */
package com.talveren.analytics;

import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.talveren.analytics.db.GreeAnalyticsDBConstants;
import com.talveren.analytics.db.GreeAnalyticsDBProvider;
import com.talveren.analytics.db.GreeAnalyticsDBProxy;
import com.talveren.analytics.util.GreeAnalyticsHttpManager;
import com.talveren.analytics.util.Utils;

import java.io.UnsupportedEncodingException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TimeZone;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GreeAnalyticsRequestThread extends Thread {

    /**
     * Ids of the rows put into the last payload by getEvents; sendRequest deletes exactly these
     * after a success, so generateJson must run before each sendRequest.
     */
    private ArrayList<Integer> eventsIds;
    /**
     * Set by wakeUp; run sleeps 250 ms for as long as it keeps being set again, so a burst of new
     * events goes out in one send.
     */
    private boolean newEvents = false;
    private Boolean running = false;
    private static GreeAnalyticsRequestThread instance;
    /**
     * Milliseconds to wait after a failed send before retrying; the default is ten minutes.
     */
    private static long interval = 10 * 60 * 1000;
    /**
     * Once serverErrors exceeds this, run stops sending and waits with no timeout until notified;
     * with 3, the fourth consecutive failure triggers it.
     */
    private static int maximumRetries = 3;
    /**
     * Count of consecutive failed requests; sendRequest sets it back to zero on any 200 reply.
     */
    private int serverErrors = 0;
    private boolean sendEnabled = true;
    private boolean networkAvailable = true;
    private Context context;
    private static final Object objMutex = new Object();

    private static final int STATE_OK = 0;
    private static final int STATE_CONNECTION_FAILED = 1;
    private static final int STATE_SERVER_FAILED = 2;
    /**
     * When false, wakeUp still records newEvents but does not notify, so a timed wait runs its
     * full length; waitFor sets it from its awake argument.
     */
    private boolean canBeWakedUp = true;
    /**
     * Set by a notify and cleared by waitFor, so a notify sent while the loop was busy still ends
     * its next wait.
     */
    private boolean notified = false;

    /**
     * constructor *
     */
    protected GreeAnalyticsRequestThread(Context contx) {
        super();
        // As a daemon, the thread does not keep the process alive on its own.
        setDaemon(true);
        setActivity(contx);
        // The provider is set up here, before run issues its first query.
        GreeAnalyticsDBProvider.initInstance(contx);
    }

    /**
     * Starts a fresh thread only when none exists or the previous one has ended, for example after
     * forceStop; otherwise it only swaps the context.
     */
    protected static void initInstance(Context contx) {
        if (instance == null || !instance.isAlive()) {
            instance = new GreeAnalyticsRequestThread(contx);
            instance.start();
        } else {
            instance.setActivity(contx);
        }
    }

    private void setActivity(Context contx) {
        context = contx;
    }

    public void resetRetries() {
        serverErrors = 0;
    }

    public static GreeAnalyticsRequestThread getInstance() {
        return instance;
    }

    /**
     * Clears running first, then notifies, so a blocked waitFor returns and the loop exits once
     * its current step ends.
     */
    public void forceStop() {
        running = false;
        synchronized (objMutex) {
            newEvents = false;
            notified = true;
            objMutex.notify();
        }
    }

    public void wakeUp() {
        synchronized (objMutex) {
            newEvents = true;
            if (canBeWakedUp) {
                notified = true;
                objMutex.notify();
            }
        }
    }

    @Override
    public void run() {
        running = true;
        long intervalEspera;
        int state;
        // Counts exceptions over the thread's whole life, not consecutive ones; the third one
        // stops the thread.
        int fatalErrors = 0;

        while (running) {
            Cursor cursor = null;
            try {

                int conteo = 0;

                // After the network is seen as down, it is checked again at the start of every
                // pass.
                if (!networkAvailable) {
                    networkAvailable = isNetworkAvailable();
                }

                // If any of these holds, the thread blocks until some notify rather than polling.
                if (!sendEnabled || !networkAvailable || serverErrors > maximumRetries) {
                    if (!networkAvailable) {
                        Log.d("GreeAnalyticsRequest", "No available connection.");
                    }
                    waitFor(0, false);
                } else {
                    // Debounce: each 250 ms sleep restarts if wakeUp fires again in the meantime.
                    while (newEvents) {
                        newEvents = false;
                        sleep(250);
                    }

                    state = STATE_OK;
                    cursor = getStoredEvents();
                    conteo = cursor.getCount();

                    Log.d("GreeAnalyticsRequest", "Network available. Events to be sent:" + conteo);

                    // Each iteration sends one session's events. The cursor is closed before the
                    // network call and requeried after it, because a successful send deletes rows.
                    // A failed send ends the loop and leaves its rows for a later pass.
                    while (running && conteo > 0 && state == STATE_OK) {
                        JSONObject json = generateJson(cursor);
                        cursor.close();
                        state = sendRequest(json, GreeAnalyticsCore.getInstance().getEncriptionKey());
                        cursor = getStoredEvents();
                        conteo = cursor.getCount();
                    }
                    cursor.close();

                    // After a server failure, wait interval ms before retrying; otherwise the
                    // table is empty or the loop was stopped, so waitFor(0) blocks until the next
                    // notify.
                    if (networkAvailable) {
                        if (state == STATE_SERVER_FAILED) {
                            intervalEspera = interval;
                        } else {
                            intervalEspera = 0;
                        }
                        waitFor(intervalEspera, true);
                    }
                }

            } catch (Exception e) {
                Log.e(getClass().getName(), "Error running thread: " + e.getMessage(), e);
                if (cursor != null && !cursor.isClosed()) {
                    cursor.close();
                }
                fatalErrors++;
                if (fatalErrors >= 3) {
                    Log.e(getClass().getName(), "Error running thread with 3 fatal error. RequestThread stoped!!!");
                    forceStop();
                }
            }
        }
    }

    protected Cursor getStoredEvents() {
        return GreeAnalyticsDBProxy.getEvents();
    }

    protected boolean isNetworkAvailable() {
        return Utils.isNetworkAvailable(context);
    }

    public void setNetworkAvailable(boolean networkAvailable) {
        this.networkAvailable = networkAvailable;
        wakeUp();
    }

    /**
     * Returns STATE_SERVER_FAILED for a transport exception, a non-200 reply, a missing entity or
     * a body that reports errors, and STATE_OK otherwise.
     */
    protected int sendRequest(JSONObject json, String encriptionKey) throws JSONException, UnsupportedEncodingException {

        HttpResponse response = null;
        HttpPost request = new HttpPost(getAnalyticsUrl());

        Log.d("GreeAnalyticsRequest", "Sending request to:" + getAnalyticsUrl() + " with body: data=" + json);

        List<BasicNameValuePair> nvps = new ArrayList<BasicNameValuePair>();
        nvps.add(new BasicNameValuePair("data", json.toString()));

        UrlEncodedFormEntity entity = new UrlEncodedFormEntity(nvps, "UTF-8");
        request.setEntity(entity);

        try {
            response = GreeAnalyticsHttpManager.execute(request);
        } catch (Exception e) {
            Log.d(getClass().getName(), "Error executing request: " + e.getMessage(), e);
        }

        // A missing response, status line or entity counts the same as a bad status, and each of
        // them increments serverErrors.
        if (response == null || response.getStatusLine() == null || response.getStatusLine().getStatusCode() != HttpStatus.SC_OK || response.getEntity() == null) {
            Log.w("GreeAnalyticsRequest", "Request failed. Retries: " + serverErrors);
            serverErrors++;
            return STATE_SERVER_FAILED;
        } else {
            Log.d("GreeAnalyticsRequest", "Request succeeded with response 200");
            // The count is reset before the body is checked, so a 200 whose body reports errors
            // does not count toward maximumRetries.
            resetRetries();
        }

        if (noServerError(response.getEntity())) {
            GreeAnalyticsDBProxy.deleteEvents(eventsIds);
            GreeAnalyticsDBProxy.cleanOrphanSessions(GreeAnalyticsCore.getInstance().getCurrentSessionId());
        } else {
            return STATE_SERVER_FAILED;
        }

        return STATE_OK;
    }

    /**
     * True only when the body parses as JSON and "errors" is a number ≤ 0. For example,
     * {"errors":0} gives true, while {"errors":2,"error_details":["a","b"]} logs both details and
     * gives false. A missing "errors" key makes get throw, so the catch returns false.
     */
    private boolean noServerError(HttpEntity httpEntity) {
        String response = null;
        boolean noError = false;
        try {
            response = EntityUtils.toString(httpEntity);
            JSONObject jsonResponse = new JSONObject(response);
            Object errors = jsonResponse.get("errors");
            if (errors == null || Integer.parseInt(errors.toString()) <= 0) {
                noError = true;
            } else {
                StringBuffer errorMsg = new StringBuffer("There were errors processing sent data:");
                if (jsonResponse.get("error_details") != null) {
                    JSONArray msgs = jsonResponse.getJSONArray("error_details");
                    for (int i = 0; i < msgs.length(); i++) {
                        errorMsg.append("\n");
                        errorMsg.append(msgs.get(i).toString());
                    }
                } else {
                    errorMsg.append(response);
                }
                Log.w("GreeAnalyticsRequest", errorMsg.toString());
            }
        } catch (Exception e) {
            Log.w("GreeAnalyticsRequest", "Unable to parse response: " + response, e);
        }
        return noError;
    }

    /**
     * A value ≤ 0 waits until notified. A positive value waits at most that many ms. A timeout or
     * a spurious wakeup just starts another pass. A notify sent since the last wait returns at once.
     */
    protected void waitFor(long intervalEspera, boolean awake) throws InterruptedException {
        synchronized (objMutex) {
            if (intervalEspera <= 0) {
                if (!notified) objMutex.wait();
                canBeWakedUp = true;
            } else {
                if (!notified) objMutex.wait(intervalEspera);
                // A timed wait adopts the caller's awake flag, while an untimed wait always
                // re-enables wakeUp notifies.
                canBeWakedUp = awake;
            }
            // Cleared after every wait, so one notify ends at most one wait.
            notified = false;
        }
    }

    /**
     * The payload goes out as a string, and the token is the SHA-256 of that same unmodified
     * object's string followed by the game secret, so the receiver can hash the payload field it
     * gets.
     */
    protected JSONObject generateJson(Cursor eventsCursor) throws JSONException, NoSuchAlgorithmException, UnsupportedEncodingException {

        GreeAnalyticsCore core = GreeAnalyticsCore.getInstance();

        JSONObject JSON = new JSONObject();
        JSON.put("api_key", core.getApiKey());
        JSON.put("game_public_key", core.getGameKey());
        JSON.put("test", core.getTest());
        JSON.put("log_data", generateLogDataJson(eventsCursor));
        JSON.put("nonce", generateNonce());
        JSON.put("time_stamp", generateTimeStamp());

        JSONObject root = new JSONObject();
        root.put("payload", JSON.toString());
        root.put("token", generateToken(JSON, GreeAnalyticsCore.getInstance().getGameSecret()));

        return root;
    }

    private String generateTimeStamp() {
        // Formats the current time in GMT, with the zone name appended by the zzz pattern.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss zzz");
        sdf.setTimeZone(TimeZone.getTimeZone("GMT"));
        String utcTime = sdf.format(new Date());
        return utcTime;
    }

    private String generateToken(JSONObject json, String gameSecret) throws NoSuchAlgorithmException, UnsupportedEncodingException {
        String hash = json.toString() + gameSecret;
        String token = Utils.SHA("SHA-256", hash);
        return token;
    }

    private String generateNonce() {
        return Utils.generateNonce(64);
    }

    /**
     * Starts from the common info, then copies every session field on top, so session keys
     * override common keys with the same name; "events" is added last.
     */
    protected JSONObject generateLogDataJson(Cursor eventsCursor) throws JSONException {

        JSONArray events = new JSONArray();
        String sessionId = getEvents(eventsCursor, events);
        // Se genera el primer objeto, común y de la sesión
        JSONObject logData = new JSONObject(getCommonInfo());
        // Datos de la sesión
        JSONObject sessionJson = getSessionInfo(sessionId);

        @SuppressWarnings("unchecked")
        Iterator<String> it = sessionJson.keys();
        String name;
        while (it.hasNext()) {
            name = it.next().toString();
            // Se añaden al logData los parámetros de la sesión
            logData.put(name, sessionJson.get(name));
        }

        // Se añade el array de eventos al logData
        logData.put("events", events);

        // Se devuelve la cadena Json generada.
        return logData;
    }

    /**
     * Reads only the first matching session row. With no match, the read from the empty cursor
     * throws, and run counts that as a fatal error.
     */
    protected JSONObject getSessionInfo(String sessionId) throws JSONException {
        Cursor sessionCursor = GreeAnalyticsDBProxy.getSession(sessionId);
        int jsonIndex = sessionCursor.getColumnIndex(GreeAnalyticsDBConstants.Session.COLUMN_NAME_JSON_SESSION);
        String jsonInfo;

        sessionCursor.moveToFirst();
        jsonInfo = sessionCursor.getString(jsonIndex);
        sessionCursor.close();
        return new JSONObject(jsonInfo);
    }

    protected HashMap<String, Object> getCommonInfo() {
        return GreeAnalyticsCore.getCommonInfo();
    }

    /**
     * Keeps only rows whose session_id matches the first row's. For example, rows in sessions A,
     * B, A yield both A events and return A, and B goes out in a later pass. The cursor must be
     * non-empty, which run ensures by checking the count first.
     */
    protected String getEvents(Cursor cursor, JSONArray events) throws JSONException {

        eventsIds = new ArrayList<Integer>();

        int idIndex = cursor.getColumnIndex(GreeAnalyticsDBConstants.Event._ID);
        int sessionIdIndex = cursor.getColumnIndex(GreeAnalyticsDBConstants.Event.COLUMN_NAME_SESSION_ID);
        int jsonIndex = cursor.getColumnIndex(GreeAnalyticsDBConstants.Event.COLUMN_NAME_JSON_EVENT);

        int id;
        String sessionId;
        String json;

        cursor.moveToFirst();
        String firstSessionId = cursor.getString(sessionIdIndex);

        for (int i = 0; i < cursor.getCount(); i++) {
            cursor.moveToPosition(i);
            id = cursor.getInt(idIndex);
            sessionId = cursor.getString(sessionIdIndex);
            json = cursor.getString(jsonIndex);

            // Se guardan los eventos que tengan el mismo 'session_id'
            if (firstSessionId.equals(sessionId)) {
                events.put(new JSONObject(json));
                this.eventsIds.add(Integer.valueOf(id));
            }
        }

        // Devuelve el 'session_id' de los elementos enviados
        return firstSessionId;
    }

    /**
     * Takes minutes and stores milliseconds; for example, 5 becomes 300000.
     */
    public static void setInterval(int interval) {
        GreeAnalyticsRequestThread.interval = interval * 60 * 1000;
    }

    public static void setMaximumRetries(int maximumRetries) {
        GreeAnalyticsRequestThread.maximumRetries = maximumRetries;
    }

    public static int getInterval() {
        // The division is already integer division, so the value truncates to whole minutes; for
        // example, 90000 ms gives 1.
        return Math.round(GreeAnalyticsRequestThread.interval / (60 * 1000));
    }

    public static int getMaximumRetries() {
        return maximumRetries;
    }

    public static String getAnalyticsUrl() {
        return GreeAnalyticsCore.getServerUrl();
    }

    public void setSendEnabled(boolean sendEnabled) {
        this.sendEnabled = sendEnabled;
        wakeUp();
    }

    /**
     * Replaces only the static reference; any thread already running keeps going.
     */
    public static void setInstance(GreeAnalyticsRequestThread instance) {
        GreeAnalyticsRequestThread.instance = instance;
    }

    public static void resetInstance() {
        GreeAnalyticsRequestThread.instance = null;
    }
}
