/*
 * Exercises the Auth plugin through the page bridge against the stub server. signIn is the shared
 * step, and it asserts on each of the three places a session must agree: the answer, the app's
 * saved last user and the server's user record. Each Google account on the device gets its own
 * user id, the SHA-1 of the account name. Bad arguments, a server expecting another consumer
 * secret and a stopped server must all answer errors and leave no saved user.
 */
package gree.gii.mlbfulldeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;

import gree.gii.mlbfulldeck.auth.AuthUser;
import gree.gii.mlbfulldeck.utility.Utility;

import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;

public class AuthTest extends Host {

    /**
     * Authenticates with a ten-second timeout. It checks that the status is OK, that both tokens
     * equal those of the persisted last logged-in user, and that the server's record under that
     * user id holds the same access token. Returns the token object so callers can compare users.
     */
    private JSONObject signIn() throws Exception {
        JSONObject answer = call("Auth", "authenticate", "[{\"timeout\":\"10\"}]");
        assertEquals(Status.OK.ordinal(), answer.getInt("status"));
        JSONObject tokens = answer.getJSONObject("message");
        AuthUser saved = AuthUser.lastLoggedInUser(app);
        assertEquals(tokens.getString("access_token"), saved.accessToken);
        assertEquals(tokens.getString("access_secret"), saved.accessSecret);
        assertEquals(saved.userId, tokens.getString("giraffeUserId"));
        assertEquals(tokens.getString("access_token"), serverState().getJSONObject("users").getJSONObject(saved.userId).getString("access_token"));
        return tokens;
    }

    @Test
    public void signsEachPlayerInAndRegistersTheirPushToken() throws Exception {
        start(true);
        JSONObject first = signIn();
        assertEquals(Utility.toSHA1("player@example.com"), first.getString("giraffeUserId"));
        // The first sign-in starts a service, but Robolectric only records started services. The
        // test therefore builds and runs the service itself, then waits until the server holds a
        // push token under the first user's id.
        waitFor(() -> shadowOf(app).peekNextStartedService() != null);
        Robolectric.buildService(GCMIntentService.class, shadowOf(app).getNextStartedService()).create().startCommand(0, 1);
        waitFor(() -> {
            try {
                return serverState().getJSONObject("push_tokens").has(first.getString("giraffeUserId"));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        });

        AccountManager accounts = AccountManager.get(app);
        // Swapping the device's only account makes the next sign-in derive a new user id, and the
        // server must issue a new access token for it.
        shadowOf(accounts).removeAllAccounts();
        shadowOf(accounts).addAccount(new Account("rookie@example.com", "com.google"));
        JSONObject second = signIn();
        assertEquals(Utility.toSHA1("rookie@example.com"), second.getString("giraffeUserId"));
        assertNotEquals(first.getString("access_token"), second.getString("access_token"));
    }

    @Test
    public void refusedSignInsAndBadCallsAreErrors() throws Exception {
        start(true);
        // A timeout that does not parse as a number fails with JSON_EXCEPTION and this exact
        // message, and an action the plugin lacks answers INVALID_ACTION.
        JSONObject badTimeout = call("Auth", "authenticate", "[{\"timeout\":\"ten\"}]");
        assertEquals(Status.JSON_EXCEPTION.ordinal(), badTimeout.getInt("status"));
        assertEquals("Parse 'timeout' error.", badTimeout.getString("message"));
        assertEquals(Status.INVALID_ACTION.ordinal(), call("Auth", "logout", "[]").getInt("status"));

        server("consumer_secret=another-secret");
        // Both refused sign-ins answer ERROR, and afterwards no user is saved.
        assertEquals(Status.ERROR.ordinal(), call("Auth", "authenticate", "[{\"timeout\":\"10\"}]").getInt("status"));
        stopServer();
        assertEquals(Status.ERROR.ordinal(), call("Auth", "authenticate", "[{\"timeout\":\"10\"}]").getInt("status"));
        assertNull(AuthUser.lastLoggedInUser(app));
    }
}
