package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for Play Billing's BillingClient (the Play Billing library is not served by any
 * registry). It answers unpaid: connecting and product queries work from the ids asked, a purchase
 * flow ends with the user cancelling, owned-item queries return nothing. Only a test's own call,
 * approveNextPurchaseForTest, lets the next purchase flow end paid. Answers come on the main thread.
 */
public class BillingClient {
    static final int OK = 0, USER_CANCELED = 1, ITEM_ALREADY_OWNED = 7;
    /** Products paid for, per application: filled only after approveNextPurchaseForTest. */
    private static final Map<Context, Map<String, Purchase>> owned = new WeakHashMap<>();
    private static boolean approveNext = false;

    private final Context context;
    private final PurchasesUpdatedListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private boolean ready = false;

    /** For tests only: the next purchase flow ends paid. */
    public static void approveNextPurchaseForTest() {
        approveNext = true;
    }

    private BillingClient(Context context, PurchasesUpdatedListener listener) {
        this.context = context.getApplicationContext();
        this.listener = listener;
    }

    private Map<String, Purchase> owned() {
        synchronized (owned) {
            Map<String, Purchase> map = owned.get(context);
            if (map == null) owned.put(context, map = new HashMap<>());
            return map;
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public boolean isReady() {
        return ready;
    }

    /**
     * Ready at once with no service to bind, so onServiceDisconnected never comes, unlike Play
     * Billing, which connects to the Play Store service.
     */
    public void startConnection(BillingClientStateListener stateListener) {
        ready = true;
        handler.post(() -> stateListener.onSetupFinished(new BillingResult(OK, "")));
    }

    public void endConnection() {
        ready = false;
    }

    /**
     * Every id gets the same USD 0.99 price and none is left out; no method here checks ready,
     * where Play Billing answers SERVICE_DISCONNECTED.
     */
    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener detailsListener) {
        List<ProductDetails> list = new ArrayList<>();
        for (QueryProductDetailsParams.Product product : params.products) {
            list.add(new ProductDetails(product.productId, 990000L, "USD", "$0.99"));
        }
        handler.post(() -> detailsListener.onSkuDetailsResponse(new BillingResult(OK, ""), list));
    }

    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        String productId = params.productDetailsParamsList.get(0).productDetails.getProductId();
        if (owned().containsKey(productId)) {
            return new BillingResult(ITEM_ALREADY_OWNED, "Item is already owned");
        }
        if (!approveNext) {
            handler.post(() -> listener.onPurchasesResponse(new BillingResult(USER_CANCELED, "User cancelled"), null));
            return new BillingResult(OK, "");
        }
        approveNext = false;
        long time = System.currentTimeMillis();
        Purchase purchase = new Purchase(productId, "order-" + time, "token-" + productId + "-" + time, time,
                new AccountIdentifiers(params.obfuscatedAccountId, params.obfuscatedProfileId));
        owned().put(purchase.getPurchaseToken(), purchase);
        owned().put(productId, purchase);
        handler.post(() -> listener.onPurchasesResponse(new BillingResult(OK, ""), Collections.singletonList(purchase)));
        return new BillingResult(OK, "");
    }

    /**
     * The params are ignored, so every owned product comes back; Play Billing returns only the
     * asked product type.
     */
    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener purchasesListener) {
        Set<Purchase> list = new HashSet<>(owned().values());
        handler.post(() -> purchasesListener.onQueryPurchasesResponse(new BillingResult(OK, ""), new ArrayList<>(list)));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener ackListener) {
        Purchase purchase = owned().get(params.purchaseToken);
        if (purchase != null) purchase.acknowledged = true;
        handler.post(() -> ackListener.onAcknowledgePurchaseResponse(new BillingResult(purchase != null ? OK : 8, "")));
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener consumeListener) {
        Purchase purchase = owned().remove(params.purchaseToken);
        if (purchase != null) owned().remove(purchase.getProducts().get(0));
        handler.post(() -> consumeListener.onConsumeResponse(new BillingResult(purchase != null ? OK : 8, ""), params.purchaseToken));
    }

    public static final class Builder {
        private final Context context;
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
            this.context = context;
        }

        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without a listener too; Play Billing's build throws then.
         */
        public BillingClient build() {
            return new BillingClient(context, listener);
        }
    }
}
