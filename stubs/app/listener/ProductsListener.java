package app.listener;

import app.purchase.BillingResult;

import java.util.ArrayList;

/** Stand-in for the Samsung IAP ProductsListener. */
public interface ProductsListener {
    void onGetProducts(BillingResult result, ArrayList products);
}
