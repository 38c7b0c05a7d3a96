/*
 * Base for all these Robolectric tests. Before each test it makes sure the stub server runs with
 * the settings the test asked for. start clears static state an earlier app left behind, grants
 * the manifest's permissions and an account, then builds the game activity. Page calls enter
 * through the Cordova bridge with send. Only waitFor runs the main looper, and it records every
 * javascript: URL the main view loads; answer then picks the Cordova callback for a call id out of
 * that record. Callbacks therefore surface only inside waitFor, settle, call or answer.
 */
package gree.gii.mlbfulldeck;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.Application;
import android.content.Context;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.os.AsyncTask;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.facebook.Session;
import com.talveren.analytics.GreeAnalyticsRequestThread;
import com.tapjoy.TapjoyConnect;

import gree.gii.mlbfulldeck.analytics.AnalyticsManager;
import gree.gii.mlbfulldeck.utility.dialog.AlertDialogManager;
import gree.gii.mlbfulldeck.utility.dialog.ProgressDialogManager;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Field;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.robotmedia.billing.BillingController;

import org.apache.commons.io.IOUtils;
import org.apache.cordova.CordovaWebView;
import org.json.JSONObject;
import org.json.JSONTokener;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;

/**
 * The host's part in the tests: the stub server, a started MLBFullDeck as the system starts it, and
 * the page's calls through the Cordova bridge with the answers that reach the page.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class Host {

    static final String SERVER = "http://localhost:28480";
    /**
     * Matches a bridge answer: group 1 is Success or Error, group 2 the quoted callback id and
     * group 3 the result JSON. DOTALL lets a message span lines. For example,
     * javascript:cordova.callbackSuccess("Auth0",{"status":1});
     */
    private static final Pattern ANSWER = Pattern.compile("javascript:cordova\\.callback(Success|Error)\\((\".*?\"),(.*)\\);", Pattern.DOTALL);
    /**
     * Static so one server process serves many tests. serverSettings holds the space-joined
     * arguments it was started with.
     */
    private static Process server;
    private static String serverSettings;
    /**
     * The counter is appended to the service name, so callback ids stay unique across tests in the
     * JVM ("Auth0", "Auth1", and so on).
     */
    private static int calls = 0;

    protected ActivityController<MLBFullDeck> controller;
    protected MLBFullDeck app;
    /**
     * Javascript URLs recorded but not yet taken by an answer. lastSeen is the URL checked after
     * the previous task.
     */
    private final List<String> page = new ArrayList<String>();
    private String lastSeen;

    @Before
    public void runServer() throws Exception {
        // The debug memory read-out's task never ends; its own test turns it on.
        com.talveren.marketing.Constants.DEBUG = false;
        server();
    }

    @After
    public void closeApp() {
        if (app != null) {
            app.finish();
        }
    }

    /** Runs the stub server with these settings, restarting it when it runs with others. */
    protected static void server(String... settings) throws Exception {
        // Settings are compared as one joined string, so the same arguments in the same order
        // reuse the running process.
        String wanted = String.join(" ", settings);
        if (server != null && server.isAlive() && wanted.equals(serverSettings)) {
            return;
        }
        // With no settings and no process of its own, a server already answering the state URL is
        // used as it is.
        if (server == null && settings.length == 0) {
            try {
                serverState();
                return; // one started by hand (README)
            } catch (Exception notRunning) {
                // start one below
            }
        }
        stopServer();
        List<String> command = new ArrayList<String>(Arrays.asList("python3", "stubs/server/stub_server.py"));
        command.addAll(Arrays.asList(settings));
        // Errors append to a log file. Reading stdout's first line blocks until the server
        // announces it is listening or exits, which yields null. The shutdown hook kills the
        // process if the JVM ends first.
        server = new ProcessBuilder(command).redirectError(ProcessBuilder.Redirect.appendTo(new File("target/stub_server.log"))).start();
        serverSettings = wanted;
        Process started = server;
        Runtime.getRuntime().addShutdownHook(new Thread(started::destroy));
        String line = new BufferedReader(new InputStreamReader(started.getInputStream())).readLine();
        assertTrue("stub server did not start (is port 28480 taken?)", line != null && line.contains("listening"));
    }

    protected static void stopServer() throws InterruptedException {
        if (server != null) {
            server.destroy();
            // Waiting for the exit frees the port before a new server binds it.
            server.waitFor();
            server = null;
        }
    }

    /** What the stub server holds. */
    protected static JSONObject serverState() throws Exception {
        // Throws when no server answers, which server() uses as its probe.
        return new JSONObject(IOUtils.toString(new URL(SERVER + "/stub/state"), "UTF-8"));
    }

    /** Starts the app as the launcher does, on a device with the manifest's permissions, a Google account and external storage. */
    protected MLBFullDeck start(boolean online) throws Exception {
        freshProcess();
        Application application = RuntimeEnvironment.getApplication();
        // Every permission the manifest requests is granted.
        shadowOf(application).grantPermissions(application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        shadowOf(AccountManager.get(application)).addAccount(new Account("player@example.com", "com.google"));
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Offline means the device reports no active network.
        if (!online) {
            shadowOf((ConnectivityManager) application.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        }
        // setup runs the activity through its launch lifecycle, and settle then lets its first
        // background work and UI posts complete.
        controller = Robolectric.buildActivity(MLBFullDeck.class).setup();
        app = controller.get();
        settle();
        return app;
    }

    /** What a new process would not have: the app's static state and threads left by an earlier start. */
    private static void freshProcess() throws Exception {
        // Threads still running AppWebViewClient code from an earlier start, such as a load
        // timeout, are interrupted and joined for up to five seconds so they cannot act on the
        // next app.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            for (StackTraceElement frame : thread.getStackTrace()) {
                if (frame.getClassName().startsWith(AppWebViewClient.class.getName())) {
                    thread.interrupt();
                    thread.join(5000);
                    break;
                }
            }
        }
        AlertDialogManager.hideDialog();
        ProgressDialogManager.isVisible = false;
        AnalyticsManager.hasInitialized = AnalyticsManager.hasStarted = AnalyticsManager.forceStart = false;
        if (GreeAnalyticsRequestThread.getInstance() != null) {
            GreeAnalyticsRequestThread.getInstance().forceStop();
        }
        GreeAnalyticsRequestThread.resetInstance();
        // These singletons are nulled by reflection so the next start builds them afresh. The
        // billing observer list is emptied so finished activities get no callbacks.
        for (String name : new String[] {"com.talveren.analytics.GreeAnalyticsCore.instance",
                "com.talveren.analytics.db.GreeAnalyticsDBProvider.instance",
                "gree.gii.mlbfulldeck.facebook.FacebookPlugin.facebookManager",
                "gree.gii.mlbfulldeck.billing.InAppBillingManager.mInstance",
                "gree.gii.mlbfulldeck.view.WebViewPlugin.webViewManager"}) {
            staticField(name).set(null, null);
        }
        staticField(TapjoyConnect.class.getName() + ".instance").set(null, null);
        ((List<?>) staticField(BillingController.class.getName() + ".observers").get(null)).clear();
        Session.signOut();
    }

    private static Field staticField(String name) throws Exception {
        // Splits at the last dot into class and field: "a.b.C.instance" gives class a.b.C and
        // field instance.
        int dot = name.lastIndexOf('.');
        Field field = Class.forName(name.substring(0, dot)).getDeclaredField(name.substring(dot + 1));
        field.setAccessible(true);
        return field;
    }

    /** Waits for the app's queued background work (AsyncTask's serial queue) and the UI thread. */
    protected void settle() {
        // The marker runs only after every task queued on the serial executor before it, because
        // that executor runs tasks one at a time in order. Meanwhile waitFor keeps draining the UI
        // thread those tasks post to.
        CountDownLatch done = new CountDownLatch(1);
        AsyncTask.SERIAL_EXECUTOR.execute(done::countDown);
        waitFor(() -> done.getCount() == 0);
    }

    /** Runs the UI thread's tasks, noting the JavaScript each sends to the page, until condition holds. */
    protected void waitFor(BooleanSupplier condition) {
        // Twenty-second limit, after which the test fails with "timed out".
        long end = System.currentTimeMillis() + 20000;
        ShadowLooper looper = shadowOf(Looper.getMainLooper());
        while (true) {
            // The condition is read before the looper is drained, so even after it holds, the
            // tasks already queued still run once more before returning.
            boolean done = condition.getAsBoolean();
            while (!looper.isIdle()) {
                looper.runOneTask();
                // Recording after each single task catches every javascript: URL even when several
                // load in one drain, since the shadow keeps only the last one.
                if (app != null && app.appView != null) {
                    String url = shadowOf(app.appView).getLastLoadedUrl();
                    if (url != lastSeen && url != null && url.startsWith("javascript:")) {
                        page.add(url);
                    }
                    lastSeen = url;
                }
            }
            if (done) {
                return;
            }
            assertTrue("timed out", System.currentTimeMillis() < end);
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The page calls service.action with args (a JSON array) through the bridge; returns the callback id. */
    protected String send(String service, String action, String args) {
        // The same exec call the page's script makes, with the args passed as the JSON text the
        // page would send.
        String callbackId = service + (calls++);
        CordovaWebView.Bridge bridge = (CordovaWebView.Bridge) shadowOf(app.appView).getJavascriptInterface(CordovaWebView.BRIDGE_NAME);
        bridge.exec(service, action, callbackId, args);
        return callbackId;
    }

    /** Waits until no plugin call is running. */
    protected void pluginsDone() {
        // Plugin work runs on threads whose names begin "Cordova plugin", so none being alive
        // means every call has finished.
        threadsDone("Cordova plugin");
    }

    /** Waits until no thread whose name starts with name is running. */
    protected void threadsDone(String name) {
        waitFor(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(t -> t.getName().startsWith(name)));
    }

    /** send, then the first answer that reaches the page. */
    protected JSONObject call(String service, String action, String args) {
        return answer(send(service, action, args));
    }

    /** The next answer for callbackId to reach the page: status, message, keepCallback and success. */
    protected JSONObject answer(String callbackId) {
        JSONObject[] found = new JSONObject[1];
        // The one-element array lets the lambda hand its match out.
        waitFor(() -> (found[0] = take(callbackId)) != null);
        return found[0];
    }

    /** Once the plugin calls are done, nothing has reached the page for callbackId. */
    protected void assertNoAnswer(String callbackId) {
        pluginsDone();
        assertNull(take(callbackId));
    }

    private JSONObject take(String callbackId) {
        // Scans recorded loads oldest first and removes the first answer for callbackId. A kept
        // callback's repeated answers are therefore returned one per call, in order.
        for (Iterator<String> it = page.iterator(); it.hasNext();) {
            Matcher m = ANSWER.matcher(it.next());
            try {
                // Group 2 is decoded as a JSON string before comparing, so escaped ids compare by
                // value.
                if (m.matches() && callbackId.equals(new JSONTokener(m.group(2)).nextValue())) {
                    it.remove();
                    // success is true only for callbackSuccess.
                    return new JSONObject(m.group(3)).put("success", m.group(1).equals("Success"));
                }
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
        return null;
    }

    /** The web engine's part: the page view last loaded starts and finishes. */
    protected static void loadPage(WebView view) {
        // Robolectric's WebView loads nothing, so the start and finish callbacks a real engine
        // sends for the last URL are replayed here.
        String url = shadowOf(view).getLastLoadedUrl();
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
    }

    /** The text of every TextView under view, in layout order. */
    protected static List<String> texts(View view) {
        // Collects depth-first, a view's own text before its children's.
        List<String> texts = new ArrayList<String>();
        if (view instanceof TextView) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
