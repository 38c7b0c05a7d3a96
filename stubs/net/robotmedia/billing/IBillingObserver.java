/*
 * Stand-in for the robotmedia Android billing library (net.robotmedia.billing.IBillingObserver),
 * which no registry serves: what the store reports to the app.
 */
package net.robotmedia.billing;

import net.robotmedia.billing.model.Transaction;

public interface IBillingObserver {

    void onBillingChecked(boolean supported);

    void onPurchaseStateChanged(String itemId, Transaction.PurchaseState state);

    void onRequestPurchaseResponse(String itemId, BillingRequest.ResponseCode response);

    void onSubscriptionChecked(boolean supported);
}
