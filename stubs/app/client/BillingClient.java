/*
 * Answers every call by posting to a main-looper handler. Product queries list each non-empty id
 * at one fixed price. A payment ends cancelled, with code 1, unless approveNextPurchaseForTest was
 * called first. Only items paid that way are listed as owned and can be consumed; they are kept
 * per application context in a weak map.
 */
package app.client;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import app.listener.ConsumeListener;
import app.listener.OwnedProductsListener;
import app.listener.PaymentListener;
import app.listener.ProductsListener;
import app.purchase.BillingResult;
import app.purchase.OwnedPurchase;
import app.purchase.ProductInfo;
import app.purchase.Purchase2;
import app.purchase.PurchaseStatus;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;
import java.util.WeakHashMap;

import org.json.JSONObject;

/**
 * Stand-in for the Samsung IAP client (the Samsung IAP library is not served by any registry).
 * It answers unpaid: product queries work from the ids asked, a payment ends with the user
 * cancelling (error 1), owned-item queries return nothing. Only a test's own call,
 * approveNextPurchaseForTest, lets the next payment end paid. Answers come on the main thread.
 */
public final class BillingClient {
    /** Payments made, per application: filled only after approveNextPurchaseForTest. */
    private static final Map<Context, Map<String, Purchase2>> owned = new WeakHashMap<>();
    private static boolean approveNext = false;

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());

    private BillingClient(Context context) {
        this.context = context.getApplicationContext();
    }

    /** For tests only: the next payment ends paid. */
    public static void approveNextPurchaseForTest() {
        approveNext = true;
    }

    public static BillingClient create(Context context) {
        return new BillingClient(context);
    }

    private Map<String, Purchase2> owned() {
        synchronized (owned) {
            Map<String, Purchase2> map = owned.get(context);
            if (map == null) owned.put(context, map = new HashMap<>());
            return map;
        }
    }

    public void release() {
    }

    public void queryProducts(String itemIds, ProductsListener listener) {
        ArrayList<ProductInfo> list = new ArrayList<>();
        for (String itemId : itemIds.split(",")) {
            if (!itemId.isEmpty()) list.add(new ProductInfo(itemId, "$0.99", 0.99, "USD"));
        }
        handler.post(() -> listener.onGetProducts(new BillingResult(0, ""), list));
    }

    public void queryOwnedItems(String type, OwnedProductsListener listener) {
        ArrayList<OwnedPurchase> list = new ArrayList<>();
        for (Purchase2 p : owned().values()) {
            list.add(new OwnedPurchase(p.getItemId(), p.getPassThrough(), p.getPurchaseId(), p.getPurchaseDate()));
        }
        handler.post(() -> listener.onGetOwnedProducts(new BillingResult(0, ""), list));
    }

    public void launchPayment(String itemId, String passThrough, PaymentListener listener) {
        BillingResult result;
        Purchase2 purchase = null;
        if (owned().containsKey(itemId)) {
            result = new BillingResult(-1003, "Item already owned");
        } else if (approveNext) {
            approveNext = false;
            SimpleDateFormat format = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.US);
            format.setTimeZone(TimeZone.getTimeZone("Europe/London"));
            long time = System.currentTimeMillis();
            purchase = new Purchase2(itemId, passThrough, "purchase-" + itemId + "-" + time, "payment-" + time, format.format(new Date(time)));
            owned().put(itemId, purchase);
            result = new BillingResult(0, "");
        } else {
            result = new BillingResult(1, "Payment cancelled");
        }
        Purchase2 paid = purchase;
        handler.post(() -> listener.onPayment(result, paid));
    }

    public void consumePurchases(String purchaseIds, ConsumeListener listener) {
        ArrayList<PurchaseStatus> list = new ArrayList<>();
        for (String purchaseId : purchaseIds.split(",")) {
            boolean found = owned().values().removeIf(p -> p.getPurchaseId().equals(purchaseId));
            JSONObject json = new JSONObject();
            try {
                json.put("mPurchaseId", purchaseId).put("mStatusCode", found ? 0 : 1)
                        .put("mStatusString", found ? "Consumed" : "Not owned");
            } catch (Exception ignored) {
            }
            list.add(new PurchaseStatus(json.toString()));
        }
        handler.post(() -> listener.onConsumePurchasedItems(new BillingResult(0, ""), list));
    }
}
