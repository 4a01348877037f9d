package app.listener;

import app.purchase.BillingResult;

import java.util.ArrayList;

/** Stand-in for the Samsung IAP ConsumeListener. */
public interface ConsumeListener {
    void onConsumePurchasedItems(BillingResult result, ArrayList statuses);
}
