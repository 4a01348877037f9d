package app.listener;

import app.purchase.BillingResult;

import java.util.ArrayList;

/** Stand-in for the Samsung IAP OwnedProductsListener. */
public interface OwnedProductsListener {
    void onGetOwnedProducts(BillingResult result, ArrayList ownedPurchases);
}
