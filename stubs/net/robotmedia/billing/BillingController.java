/*
 * Stand-in for the robotmedia Android billing library (net.robotmedia.billing.BillingController)
 * over the app store, which no registry serves and which is not rebuilt here. The store answers
 * every purchase as not paid (RESULT_USER_CANCELED). Only acceptNextPayment(), which the app never
 * calls, lets it take one payment: the purchase is then signed, checked by the app's signature
 * validator, and kept as a transaction once valid.
 */
package net.robotmedia.billing;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;

import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import net.robotmedia.billing.model.Transaction;
import net.robotmedia.billing.security.ISignatureValidator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BillingController {

    public interface IConfiguration {
        byte[] getObfuscationSalt();

        String getPublicKey();
    }

    private static final String TRANSACTIONS = "transactions";
    private static final List<IBillingObserver> observers = new CopyOnWriteArrayList<IBillingObserver>();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static ISignatureValidator validator;
    private static boolean paymentAccepted = false;

    public static void registerObserver(IBillingObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    /** The library's own check with the public key is not rebuilt; the signature validator checks each purchase. */
    public static void setConfiguration(IConfiguration config) {
    }

    public static void setSignatureValidator(ISignatureValidator signatureValidator) {
        validator = signatureValidator;
    }

    /** Lets the store take the next payment; a test's own call, never the app's. */
    public static synchronized void acceptNextPayment() {
        paymentAccepted = true;
    }

    private static synchronized boolean takePayment() {
        boolean accepted = paymentAccepted;
        paymentAccepted = false;
        return accepted;
    }

    /**
     * The confirm flag is ignored, while the library uses it to confirm the purchase with the
     * store automatically.
     */
    public static void requestPurchase(final Context context, final String itemId, boolean confirm, final String developerPayload) {
        new Thread(new Runnable() {
            public void run() {
                if (!takePayment()) {
                    notifyResponse(itemId, BillingRequest.ResponseCode.RESULT_USER_CANCELED);
                    return;
                }
                notifyResponse(itemId, BillingRequest.ResponseCode.RESULT_OK);
                purchased(context, itemId, developerPayload);
            }
        }).start();
    }

    private static void purchased(Context context, final String itemId, String developerPayload) {
        Transaction transaction = new Transaction();
        transaction.orderId = UUID.randomUUID().toString();
        transaction.productId = itemId;
        transaction.packageName = context.getPackageName();
        transaction.purchaseState = Transaction.PurchaseState.PURCHASED;
        transaction.purchaseTime = System.currentTimeMillis();
        transaction.developerPayload = developerPayload;
        try {
            String signedData = new JSONObject().put("nonce", System.nanoTime()).put("orders", new JSONArray().put(toJson(transaction))).toString();
            // A plain SHA-256 digest of the data, not an RSA signature like the store's.
            String signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(signedData.getBytes("UTF-8")), Base64.NO_WRAP);
            // With no validator set, the purchase is dropped, while the library falls back to its
            // default validator over the configured public key.
            if (validator == null || !validator.validate(signedData, signature)) {
                return;
            }
            synchronized (BillingController.class) {
                JSONArray stored = new JSONArray(store(context).getString(TRANSACTIONS, "[]")).put(toJson(transaction));
                store(context).edit().putString(TRANSACTIONS, stored.toString()).commit();
            }
        } catch (Exception e) {
            return;
        }
        handler.post(new Runnable() {
            public void run() {
                for (IBillingObserver observer : observers) {
                    observer.onPurchaseStateChanged(itemId, Transaction.PurchaseState.PURCHASED);
                }
            }
        });
    }

    private static void notifyResponse(final String itemId, final BillingRequest.ResponseCode response) {
        handler.post(new Runnable() {
            public void run() {
                for (IBillingObserver observer : observers) {
                    observer.onRequestPurchaseResponse(itemId, response);
                }
            }
        });
    }

    private static JSONObject toJson(Transaction transaction) throws JSONException {
        return new JSONObject().put("orderId", transaction.orderId).put("packageName", transaction.packageName)
                .put("productId", transaction.productId).put("purchaseTime", transaction.purchaseTime)
                .put("purchaseState", transaction.purchaseState.ordinal()).put("developerPayload", transaction.developerPayload);
    }

    /** The device's store of this app's transactions. */
    private static SharedPreferences store(Context context) {
        return context.getSharedPreferences("net.robotmedia.billing", Context.MODE_PRIVATE);
    }

    /** The transactions kept for this app. */
    public static synchronized List<Transaction> getTransactions(Context context) {
        List<Transaction> result = new ArrayList<Transaction>();
        try {
            JSONArray stored = new JSONArray(store(context).getString(TRANSACTIONS, "[]"));
            for (int i = 0; i < stored.length(); i++) {
                JSONObject json = stored.getJSONObject(i);
                Transaction transaction = new Transaction();
                transaction.orderId = json.getString("orderId");
                transaction.packageName = json.getString("packageName");
                transaction.productId = json.getString("productId");
                transaction.purchaseTime = json.getLong("purchaseTime");
                transaction.purchaseState = Transaction.PurchaseState.values()[json.getInt("purchaseState")];
                transaction.developerPayload = json.optString("developerPayload", null);
                result.add(transaction);
            }
        } catch (JSONException e) {
            return result;
        }
        return result;
    }

    public static List<Transaction> getTransactions(Context context, String itemId) {
        List<Transaction> result = new ArrayList<Transaction>();
        for (Transaction transaction : getTransactions(context)) {
            if (transaction.productId.equals(itemId)) {
                result.add(transaction);
            }
        }
        return result;
    }
}
