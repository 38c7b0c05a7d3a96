/*
 * Drives the InAppBilling plugin, which must be set up with a transaction callback id before
 * purchases. makePurchase answers ERROR unless BillingController.acceptNextPayment was called
 * first. A paid purchase is posted for validation to the configured game URL's iap/validate path.
 * Only after that background step does it appear in getPendingTransactions.
 */
package gree.gii.mlbfulldeck;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import gree.gii.mlbfulldeck.utility.PreferencesManager;
import gree.gii.mlbfulldeck.utility.Utility;

import net.robotmedia.billing.BillingController;

import org.apache.cordova.api.PluginResult.Status;
import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

public class BillingTest extends Host {

    /**
     * The page's request, one product id; the validated and pending records carry it spelled with
     * "items" and in lower case, as the assertions expect.
     */
    private static final String DIAMONDS = "[{\"productId\":\"gree.gii.mlbfulldeck.item.Baseball_Diamond_120\"}]";

    private void setup() throws Exception {
        JSONObject answer = call("InAppBilling", "setup", "[{\"transCallbackId\":\"t1\"}]");
        assertEquals(Status.OK.ordinal(), answer.getInt("status"));
        assertEquals("In app purchase is enabled on this device", answer.getString("message"));
    }

    @Test
    public void theStoreAnswersUnpaid() throws Exception {
        start(true);
        setup();
        JSONObject answer = call("InAppBilling", "makePurchase", DIAMONDS);
        assertFalse(answer.getBoolean("success"));
        assertEquals(Status.ERROR.ordinal(), answer.getInt("status"));
        // An unpaid purchase leaves the pending list an empty JSON array.
        assertEquals("[]", call("InAppBilling", "getPendingTransactions", "[]").get("message").toString());
    }

    @Test
    public void aPaidPurchaseIsValidatedByTheGameServerAndPending() throws Exception {
        start(true);
        // Pointing the game URL at a sub-path proves validation requests are built from this
        // preference: the server logs "/staging/iap/validate".
        PreferencesManager.setPreference(Constants.Preferences.PREFS_GAME_URL, SERVER + "/staging", app);
        setup();
        BillingController.acceptNextPayment();
        JSONObject answer = call("InAppBilling", "makePurchase", DIAMONDS);
        assertEquals(Status.OK.ordinal(), answer.getInt("status"));
        assertEquals("RESULT_OK", answer.getString("message"));

        // The transaction is stored only once validation finishes in the background, so the
        // server's purchase log is read after that.
        waitFor(() -> !BillingController.getTransactions(app).isEmpty());
        JSONObject validated = serverState().getJSONArray("purchases").getJSONObject(0);
        assertEquals("/staging/iap/validate", validated.getString("path"));
        assertEquals(Utility.toSHA1("player@example.com"), validated.getString("userId"));
        assertTrue(validated.getString("orderdata").contains("\"productId\":\"gree.gii.mlbfulldeck.items.baseball_diamond_120\""));

        JSONArray pending = (JSONArray) call("InAppBilling", "getPendingTransactions", "[]").get("message");
        assertEquals(1, pending.length());
        assertEquals("gree.gii.mlbfulldeck.items.baseball_diamond_120", pending.getJSONObject(0).getString(Constants.Application.BILLING_PRODUCT_ID));
    }

    @Test
    public void setupNeedsATransactionCallbackAndTheOtherCallsAnswerAsBefore() throws Exception {
        start(true);
        // Setup without transCallbackId fails to parse. requestProductsData never answers, which
        // assertNoAnswer checks once plugin threads are done. updateTransaction still answers OK.
        assertEquals(Status.JSON_EXCEPTION.ordinal(), call("InAppBilling", "setup", "[{}]").getInt("status"));
        assertNoAnswer(send("InAppBilling", "requestProductsData", "[]"));
        assertEquals(Status.OK.ordinal(), call("InAppBilling", "updateTransaction", "[]").getInt("status"));
    }
}
