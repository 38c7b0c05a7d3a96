/*
 * Stand-in for the robotmedia Android billing library (net.robotmedia.billing.BillingController)
 * over the app store, which no registry serves and which is not rebuilt here. The store answers
 * every purchase as not paid (RESULT_USER_CANCELED). Only acceptNextPayment(), which the app never
 * calls, lets it take one payment: the purchase is then signed, checked by the app's signature
 * validator, and kept as a transaction once valid.
 */
package net.robotmedia.billing;

import android.content.Context;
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
import org.json.JSONObject;

public class BillingController {

    public interface IConfiguration {
        byte[] getObfuscationSalt();

        String getPublicKey();
    }

    private static final List<IBillingObserver> observers = new CopyOnWriteArrayList<IBillingObserver>();
    private static final List<Transaction> transactions = new CopyOnWriteArrayList<Transaction>();
    private static final Handler handler = new Handler(Looper.getMainLooper());
    private static IConfiguration configuration;
    private static ISignatureValidator validator;
    private static boolean paymentAccepted = false;

    public static void registerObserver(IBillingObserver observer) {
        if (!observers.contains(observer)) {
            observers.add(observer);
        }
    }

    public static void setConfiguration(IConfiguration config) {
        configuration = config;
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
            JSONObject order = new JSONObject().put("orderId", transaction.orderId).put("packageName", transaction.packageName)
                    .put("productId", itemId).put("purchaseTime", transaction.purchaseTime).put("purchaseState", 0)
                    .put("developerPayload", developerPayload);
            String signedData = new JSONObject().put("nonce", System.nanoTime()).put("orders", new JSONArray().put(order)).toString();
            String signature = Base64.encodeToString(MessageDigest.getInstance("SHA-256").digest(signedData.getBytes("UTF-8")), Base64.NO_WRAP);
            if (validator == null || !validator.validate(signedData, signature)) {
                return;
            }
        } catch (Exception e) {
            return;
        }
        transactions.add(transaction);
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

    /** The transactions kept for this app. */
    public static List<Transaction> getTransactions(Context context) {
        List<Transaction> result = new ArrayList<Transaction>();
        for (Transaction transaction : transactions) {
            if (transaction.packageName.equals(context.getPackageName())) {
                result.add(transaction);
            }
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
