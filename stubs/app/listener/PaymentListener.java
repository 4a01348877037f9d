package app.listener;

import app.purchase.BillingResult;
import app.purchase.Purchase2;

/** Stand-in for the Samsung IAP PaymentListener. */
public interface PaymentListener {
    void onPayment(BillingResult result, Purchase2 purchase);
}
