/*
 * Drives the WebView bridge service, which lays extra web views over the game, and checks their
 * placement, visibility, animation answers and errors. create sends createView for a loading page
 * at x and y 4 with a background colour and expects an immediate OK. It then loads the page and
 * expects a final NO_RESULT with keepCallback false, so one callback id receives two answers. The
 * tests then look views up by name through WebViewPlugin.getViews().
 */
package gree.gii.mlbfulldeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;

import gree.gii.mlbfulldeck.view.WebViewPlugin;

import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

public class WebViewPluginTest extends Host {

    /**
     * NEWS carries a query string, which an ordinarily named view keeps in its loaded URL.
     */
    private static final String NEWS = "file:///android_asset/www/spinner/loading.html?news";

    private WebView create(String name) throws Exception {
        String id = send("WebView", "createView", "[\"" + name + "\", {\"src\":\"" + NEWS + "\", \"x\":4, \"y\":4, \"backgroundColor\":\"#336699\"}]");
        assertEquals(Status.OK.ordinal(), answer(id).getInt("status"));
        WebView view = (WebView) WebViewPlugin.getViews().get(name);
        loadPage(view);
        JSONObject loaded = answer(id);
        assertEquals(Status.NO_RESULT.ordinal(), loaded.getInt("status"));
        assertFalse(loaded.getBoolean("keepCallback"));
        return view;
    }

    @Test
    public void createsAHiddenViewOverTheGameSizedFromTheBaseLayout() throws Exception {
        RuntimeEnvironment.setQualifiers("w960dp-h640dp-mdpi");
        start(true);
        WebView news = create("news");
        // The new view is added at index 1 of mainView, after the first child in drawing order.
        assertSame(news, ((ViewGroup) app.findViewById(R.id.mainView)).getChildAt(1));
        assertEquals(View.GONE, news.getVisibility());
        assertEquals(NEWS, shadowOf(news).getLastLoadedUrl());
        // The view is sized from the base layout: on a 960 by 640 dp screen at mdpi it comes out
        // 240 by 96 pixels, and x 4 becomes a left padding of 4.
        assertEquals(240, news.getLayoutParams().width);
        assertEquals(96, news.getLayoutParams().height);
        assertEquals(4, news.getPaddingLeft());
        assertEquals(Color.parseColor("#336699"), shadowOf(news).getBackgroundColor());

        // The name mlbSpinner is handled differently: its loaded URL drops the query string.
        assertEquals("file:///android_asset/www/spinner/loading.html", shadowOf(create("mlbSpinner")).getLastLoadedUrl());
    }

    @Test
    public void showsAndHidesWithAndWithoutAnimation() throws Exception {
        start(true);
        WebView news = create("news");
        String shown = send("WebView", "showView", "[\"news\", {\"animation\":{\"type\":\"fadeIn\", \"duration\":1}}]");
        // An animated show answers NO_RESULT once the animation ends. By then the view is visible
        // and no animation is left attached to it.
        assertEquals(Status.NO_RESULT.ordinal(), answer(shown).getInt("status"));
        assertEquals(View.VISIBLE, news.getVisibility());
        assertNull(news.getAnimation());

        // Showing a view that is already visible answers OK at once instead of NO_RESULT.
        assertEquals(Status.OK.ordinal(), call("WebView", "showView", "[\"news\", {}]").getInt("status"));

        String hidden = send("WebView", "hideView", "[\"news\", {\"animation\":{\"type\":\"slideOutFromLeft\", \"duration\":1}}]");
        answer(hidden);
        assertEquals(View.GONE, news.getVisibility());
        // Hiding a view that is already hidden likewise answers OK immediately.
        assertEquals(Status.OK.ordinal(), call("WebView", "hideView", "[\"news\", {\"animation\":{\"type\":\"fadeOut\", \"duration\":1}}]").getInt("status"));

        // The type none and an unknown type such as spin still change the view's visibility.
        answer(send("WebView", "showView", "[\"news\", {\"animation\":{\"type\":\"none\"}}]"));
        assertEquals(View.VISIBLE, news.getVisibility());
        answer(send("WebView", "hideView", "[\"news\", {\"animation\":{\"type\":\"spin\", \"duration\":1}}]"));
        assertEquals(View.GONE, news.getVisibility());
    }

    @Test
    public void viewsCreatedLaterLeaveTheFirstInReachAndAnimateApart() throws Exception {
        start(true);
        WebView news = create("news");
        WebView scores = create("scores");
        answer(send("WebView", "showView", "[\"news\"]"));
        String shown = send("WebView", "showView", "[\"scores\", {\"animation\":{\"type\":\"fadeIn\", \"duration\":1}}]");
        // Both animations are sent before either answer is read, so they run at the same time on
        // different views, and each view ends in its own state.
        String hidden = send("WebView", "hideView", "[\"news\", {\"animation\":{\"type\":\"fadeOut\", \"duration\":1}}]");
        answer(shown);
        answer(hidden);
        assertEquals(View.VISIBLE, scores.getVisibility());
        assertEquals(View.GONE, news.getVisibility());
        assertEquals(Status.NO_RESULT.ordinal(), call("WebView", "removeView", "[\"news\"]").getInt("status"));
    }

    @Test
    public void parametersLeftOutOrUnknownTakeTheDefaults() throws Exception {
        start(true);
        create("news");
        // An unparseable colour such as "blu" leaves the background colour at 0, and creation
        // still answers OK.
        assertEquals(Status.OK.ordinal(), call("WebView", "createView", "[\"blue\", {\"src\":\"" + NEWS + "\", \"backgroundColor\":\"blu\"}]").getInt("status"));
        assertEquals(0, shadowOf((WebView) WebViewPlugin.getViews().get("blue")).getBackgroundColor());
        // Without an options object, no view is created under that name.
        call("WebView", "createView", "[\"bare\"]");
        assertFalse(WebViewPlugin.getViews().has("bare"));
    }

    @Test
    public void updatesAndRemovesAView() throws Exception {
        start(true);
        WebView news = create("news");
        send("WebView", "updateView", "[\"news\", {\"src\":\"file:///android_asset/www/index.html\"}]");
        // updateView loads the new src asynchronously, so the test waits for the loaded URL to
        // change.
        waitFor(() -> "file:///android_asset/www/index.html".equals(shadowOf(news).getLastLoadedUrl()));

        assertEquals(Status.NO_RESULT.ordinal(), call("WebView", "removeView", "[\"news\"]").getInt("status"));
        JSONObject gone = call("WebView", "showView", "[\"news\"]");
        assertEquals(Status.ERROR.ordinal(), gone.getInt("status"));
        // Once removed, the name is unknown, and the error message names toggleViewVisibility
        // along with the missing view.
        assertEquals("toggleViewVisibility cannot find viewName: news", gone.getString("message"));
    }

    @Test
    public void callsWithoutAViewNameOrWithAnUnknownOneAreErrors() throws Exception {
        start(true);
        create("news");
        assertEquals(Status.ERROR.ordinal(), call("WebView", "showView", "[]").getInt("status"));
        assertEquals(Status.ERROR.ordinal(), call("WebView", "hideView", "[\"scores\"]").getInt("status"));
    }
}
