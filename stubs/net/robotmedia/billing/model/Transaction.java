/*
 * Stand-in for the robotmedia Android billing library (net.robotmedia.billing.model.Transaction),
 * which no registry serves: one purchase the store recorded.
 */
package net.robotmedia.billing.model;

public class Transaction {

    public enum PurchaseState { PURCHASED, CANCELLED, REFUNDED, EXPIRED }

    public String orderId;
    public String productId;
    public String packageName;
    public PurchaseState purchaseState;
    public long purchaseTime;
    public String developerPayload;

    @Override
    public String toString() {
        return "Transaction{orderId=" + orderId + ", productId=" + productId + ", purchaseState=" + purchaseState + "}";
    }
}
