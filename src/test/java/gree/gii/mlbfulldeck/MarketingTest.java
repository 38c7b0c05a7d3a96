/*
 * Checks what the app reports for conversion tracking and whether it connects Tapjoy when it
 * starts, read back from the game server's recorded state. startAndTrack starts the app, waits for
 * the "Conversion tracking" threads and returns the server's "marketing" list, so each call adds
 * at most one entry to it. Calling server(...) before it changes the server's settings for that
 * test.
 */
package gree.gii.mlbfulldeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.tapjoy.TapjoyConnect;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class MarketingTest extends Host {

    private JSONArray startAndTrack() throws Exception {
        start(true);
        threadsDone("Conversion tracking");
        return serverState().getJSONArray("marketing");
    }

    @Test
    public void theFirstStartRegistersTheInstallAndStartsTapjoy() throws Exception {
        JSONObject payload = startAndTrack().getJSONObject(0);
        assertEquals(app.getString(R.string.marketing_public_key), payload.getString("game_public_key"));
        assertEquals("gree.gii.mlbfulldeck", payload.getString("packagename"));
        assertEquals("android" + android.os.Build.VERSION.RELEASE, payload.getString("os_version"));
        assertEquals("1", payload.getString("is_first_run"));
        assertEquals("tapjoy-app-id", TapjoyConnect.getTapjoyConnectInstance().appId);
        assertEquals("tapjoy-secret", TapjoyConnect.getTapjoyConnectInstance().secretKey);

        // Two entries now exist, and the second start is not a first run. The instance is null
        // after this start, so Tapjoy connects only on the first start.
        assertEquals("0", startAndTrack().getJSONObject(1).getString("is_first_run"));
        assertNull(TapjoyConnect.getTapjoyConnectInstance());
    }

    @Test
    public void tapjoyToggledOffIsNotConnected() throws Exception {
        server("tapjoy_toggle=false");
        assertEquals(1, startAndTrack().length());
        assertNull(TapjoyConnect.getTapjoyConnectInstance());
    }

    @Test
    public void aWrongSecretIsRefusedAndNothingRuns() throws Exception {
        server("marketing_secret_key=another-secret");
        // With a wrong secret the list stays empty, so not even the install is registered.
        assertEquals(0, startAndTrack().length());
        assertNull(TapjoyConnect.getTapjoyConnectInstance());
    }
}
