package com.amazon.device.iap;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserData;
import com.amazon.device.iap.model.UserDataResponse;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * Stand-in for Amazon IAP's PurchasingService (the Amazon IAP library is not served by any
 * registry). It answers unpaid: user data and product data come from what is asked, a purchase
 * ends FAILED (the user cancelled), purchase updates list nothing. Only a test's own call,
 * approveNextPurchaseForTest, lets the next purchase end paid. Answers come on the main thread.
 */
public final class PurchasingService {
    /** Receipts paid for, per application: filled only after approveNextPurchaseForTest. */
    private static final Map<Context, Map<String, Receipt>> owned = new WeakHashMap<>();
    private static boolean approveNext = false;
    private static Context context;
    private static PurchasingListener listener;
    private static final Handler handler = new Handler(Looper.getMainLooper());

    private PurchasingService() {
    }

    /** For tests only: the next purchase ends paid. */
    public static void approveNextPurchaseForTest() {
        approveNext = true;
    }

    private static Map<String, Receipt> owned() {
        synchronized (owned) {
            Map<String, Receipt> map = owned.get(context);
            if (map == null) owned.put(context, map = new HashMap<>());
            return map;
        }
    }

    public static void registerListener(Context ctx, PurchasingListener purchasingListener) {
        context = ctx.getApplicationContext();
        listener = purchasingListener;
    }

    public static RequestId getUserData() {
        RequestId id = new RequestId();
        // The user id is empty and the marketplace is the device locale's country, whereas Amazon
        // returns the signed-in user's id and Appstore marketplace.
        UserData data = new UserData("", Locale.getDefault().getCountry());
        handler.post(() -> listener.onUserDataResponse(new UserDataResponse(id, UserDataResponse.RequestStatus.SUCCESSFUL, data)));
        return id;
    }

    public static RequestId getProductData(Set<String> skus) {
        RequestId id = new RequestId();
        Map<String, Product> products = new HashMap<>();
        // Every sku gets the same fixed price and none is reported unavailable, unlike Amazon,
        // which returns catalogue prices and lists unknown skus.
        for (String sku : skus) products.put(sku, new Product(sku, "$0.99"));
        handler.post(() -> listener.onProductDataResponse(new ProductDataResponse(id, ProductDataResponse.RequestStatus.SUCCESSFUL, products, new HashSet<>())));
        return id;
    }

    public static RequestId purchase(String sku) {
        RequestId id = new RequestId();
        PurchaseResponse response;
        if (owned().containsKey(sku)) {
            response = new PurchaseResponse(id, PurchaseResponse.RequestStatus.ALREADY_PURCHASED, null);
        } else if (approveNext) {
            approveNext = false;
            Receipt receipt = new Receipt("receipt-" + sku + "-" + System.currentTimeMillis(), sku, new Date());
            owned().put(sku, receipt);
            response = new PurchaseResponse(id, PurchaseResponse.RequestStatus.SUCCESSFUL, receipt);
        } else {
            response = new PurchaseResponse(id, PurchaseResponse.RequestStatus.FAILED, null);
        }
        handler.post(() -> listener.onPurchaseResponse(response));
        return id;
    }

    /**
     * The reset flag is ignored and all receipts come in one page (hasMore false), where Amazon
     * pages results and honours reset.
     */
    public static RequestId getPurchaseUpdates(boolean reset) {
        RequestId id = new RequestId();
        ArrayList<Receipt> receipts = new ArrayList<>(owned().values());
        handler.post(() -> listener.onPurchaseUpdatesResponse(new PurchaseUpdatesResponse(id, PurchaseUpdatesResponse.RequestStatus.SUCCESSFUL, receipts, false)));
        return id;
    }

    /**
     * Empty body: nothing is reported, unlike Amazon, which records the fulfillment.
     */
    public static void notifyFulfillment(String receiptId, FulfillmentResult result) {
    }
}
