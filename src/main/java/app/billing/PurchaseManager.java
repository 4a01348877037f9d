/*
 * Connects the game's billing flow to a store BillingClient: it loads product prices into
 * ItemCache, launches payments, consumes completed purchases and reports owned items as
 * entitlements. startConnection and endConnection set the active flag and create or release the
 * client. While connected, two RetryScheduler instances on the shared handler periodically query
 * owned purchases and retry consumption. Price requests collect in pendingItems and go out as one
 * comma-joined query from flushPendingSkus, whose result fills the products map. Purchase and
 * audit results become JSON records handed to UserDataManager, which updates entitlements.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import app.client.BillingClient;

import app.game.GamePrefs;

import app.listener.ConsumeListener;
import app.listener.OwnedProductsListener;
import app.listener.PaymentListener;
import app.listener.ProductsListener;

import app.purchase.BillingResult;
import app.purchase.OwnedPurchase;
import app.purchase.ProductInfo;
import app.purchase.Purchase2;
import app.purchase.PurchaseStatus;

import app.util.StringUtils;
import app.util.TimeUtils;

import java.util.TimeZone;
import java.util.stream.Collectors;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class PurchaseManager extends BillingBase implements Handler.Callback, OwnedProductsListener, PaymentListener, ConsumeListener, ProductsListener {
    private static final long RETRY_DELAY = TimeUtils.secondsToMillis(15);
    /**
     * Parses store purchase dates in the fixed time zone set below; both unpack methods share it.
     */
    private static final SimpleDateFormat DATE_FORMAT = new SimpleDateFormat("yyyy.MM.dd HH:mm:ss", Locale.getDefault());

    static {
        DATE_FORMAT.setTimeZone(TimeZone.getTimeZone("Europe/London"));
    }

    private final String storeName = "Samsung";
    private BillingClient billingClient3 = null;
    /**
     * Store ProductInfo keyed by item id with the SKU prefix removed; filled by onGetProducts and
     * looked up by sku in setPurchaseState and launchPurchaseFlow.
     */
    private final Map products = new HashMap();
    private final Map purchases = new HashMap();
    /**
     * Holds purchase ids: onConsumePurchasedItems removes entries by getPurchaseId, and
     * runAuditRefresh sends the remaining ones for consumption.
     */
    private final Set unconsumedSkus = new HashSet();
    private boolean connected = false;
    private final Runnable ownedQueryTask = () -> queryOwnedPurchases();
    private final Runnable flushTask = this::flushPendingSkus;
    private final Runnable auditTask = () -> runAuditRefresh();
    /**
     * Uses this as its Callback; handleMessage absorbs plain Messages, while posted Runnables such
     * as flushTask and the schedulers' tasks still run.
     */
    private final Handler handler = new Handler(this);
    /**
     * onGetOwnedProducts calls onResume on success, which resets the backoff and returns to the
     * regular interval; without that call each run backs off further.
     */
    private final RetryScheduler ownedRefresh = new RetryScheduler.Builder().setHandler(this.handler).setTask(this.ownedQueryTask).setRetryInterval(BillingBase.TIMEOUT_MS).build();
    private final RetryScheduler auditRefresh = new RetryScheduler.Builder().setHandler(this.handler).setTask(this.auditTask).setRetryInterval(RETRY_DELAY).build();
    private boolean active;

    public static String keyToUid(PurchaseManager manager, SkuKey key) {
        return manager.lookupUid(key);
    }

    public static ItemCache.ProductDetails productInfoOf(PurchaseManager manager, ProductInfo info) {
        return manager.toDetails(info);
    }

    PurchaseManager(Context context, Map map, BillingBase.PurchaseListener purchaseListener) {
        super(context, map, purchaseListener);
    }

    private void onPurchaseHandled(Purchase2 status) {
        if (isReady()) {
        }
    }

    /**
     * With nothing to consume, onResume puts auditRefresh back on its 15-second interval, because
     * resumedAt is set after the run began and the reschedule that follows the run takes the
     * regular path. If the client is not ready, onCancel does nothing and the scheduler backs off.
     * Otherwise all remaining ids go out in one comma-joined consume call, answered by
     * onConsumePurchasedItems.
     */
    private void runAuditRefresh() {
        if (this.unconsumedSkus.isEmpty()) {
            this.auditRefresh.onResume();
            return;
        } else if (!isReady()) {
            this.auditRefresh.onCancel();
            return;
        } else {
            this.billingClient3.consumePurchases((String) this.unconsumedSkus.stream().collect(Collectors.joining(",")), this);
            return;
        }
    }

    private void disconnect() {
        // Also cancels both schedulers' posted refreshes and any queued flush, since they all
        // share this handler.
        this.handler.removeCallbacksAndMessages(null);
        if (isReady()) {
            this.billingClient3.release();
            this.billingClient3 = null;
            this.connected = false;
        }
    }

    private ItemCache.ProductDetails toDetails(ProductInfo info) {
        String title = info.getPriceString();
        Double price = info.getPrice();
        String currency = info.getCurrency();
        return new ItemCache.ProductDetails(title, price, currency);
    }

    /**
     * Removes a queued flushTask first, so a direct call does not send a second query later. If
     * not connected, every pending key is marked "failed" in ItemCache. If connected, noAdsSku is
     * added and one query is sent. Its ids come from each key's sku via lookupUid and are
     * deduplicated, so keys that differ only in freeImages or alias, such as (a,0) and (a,5),
     * yield one id.
     */
    public void flushPendingSkus() {
        this.handler.removeCallbacks(this.flushTask);
        if (this.pendingItems.isEmpty()) {
            return;
        }
        ItemCache cache = ItemCache.getInstance();
        if (!isReady()) {
            for (SkuKey key : (Set<SkuKey>) this.pendingItems) {
                cache.putPendingStatus(key.uidAlias, key.freeImages, "failed");
            }
            return;
        }
        this.pendingItems.add(this.noAdsSku);
        this.billingClient3.queryProducts((String) this.pendingItems.stream().map(new SkuToUid(this)).distinct().collect(Collectors.joining(",")), this);
    }

    private void connect() {
        if (!this.active) {
            return;
        }
        if (isReady()) {
            return;
        }
        this.connected = true;
        // Drops callbacks left from an earlier connection before both schedulers start and a flush
        // of queued price requests is posted 10 ms later.
        this.handler.removeCallbacksAndMessages(null);
        this.billingClient3 = BillingClient.create(this.appContext);
        this.ownedRefresh.reschedule();
        this.auditRefresh.reschedule();
        this.handler.postDelayed(this.flushTask, 10);
    }

    private String lookupUid(SkuKey key) {
        return addSkuPrefix(key.sku);
    }

    private void queryOwnedPurchases() {
        if (!isReady()) {
            return;
        }
        this.billingClient3.queryOwnedItems("all", this);
    }

    /**
     * Builds the record that registerAuditResult reads. uid falls back to the unprefixed sku when
     * extractPurchaseComponents set none from the pass-through data. Returns null after logging if
     * any JSON step throws.
     */
    private JSONObject unpackAuditEntry(OwnedPurchase entry) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("isFromAudit", true);
            jsonData.put("userId", this.prefs.getString("pAcId", "0"));
            String productId = removeSkuPrefix(entry.getItemId());
            jsonData.put("sku", productId);
            extractPurchaseComponents(entry.getPassThrough(), jsonData);
            if (!jsonData.has("uid")) {
                jsonData.put("uid", productId);
            }
            jsonData.optString("uid");
            jsonData.put("purchaseToken", entry.getPurchaseId());
            try {
                // An unparseable date is replaced by the current time; a parsed time of zero or
                // below leaves purchaseTime unset.
                Date date = DATE_FORMAT.parse(entry.getPurchaseDate());
                long oTime = date == null ? System.currentTimeMillis() : date.getTime();
                if (oTime > 0) {
                    jsonData.put("purchaseTime", oTime);
                }
            } catch (Exception e) {
                jsonData.put("purchaseTime", System.currentTimeMillis());
            }
            // Without a purchase id, orderId becomes itemId:purchaseTime (item x at 1000 ms gives
            // "x:1000") and hasGeneratedId marks it. If purchaseTime was left unset, getLong
            // throws and the method returns null.
            String orderId = entry.getPurchaseId();
            if (StringUtils.isNullOrEmpty(orderId)) {
                orderId = entry.getItemId() + ":" + jsonData.getLong("purchaseTime");
                jsonData.put("hasGeneratedId", true);
            }
            jsonData.put("orderId", orderId);
            return jsonData;
        } catch (JSONException jsonException) {
            Log.e("SamsungBilling", "unpackAuditEntry: JSON exception: " + jsonException.getMessage());
            return null;
        }
    }

    /**
     * Same record as unpackAuditEntry but with isFromAudit false; onPayment reads uid and
     * freeImages from it.
     */
    private JSONObject unpackPurchase(Purchase2 status) {
        try {
            JSONObject jsonData = new JSONObject();
            jsonData.put("isFromAudit", false);
            jsonData.put("userId", this.prefs.getString("pAcId", "0"));
            String productId = removeSkuPrefix(status.getItemId());
            jsonData.put("sku", productId);
            extractPurchaseComponents(status.getPassThrough(), jsonData);
            if (!jsonData.has("uid")) {
                jsonData.put("uid", productId);
            }
            jsonData.put("purchaseToken", status.getPurchaseId());
            try {
                Date date = DATE_FORMAT.parse(status.getPurchaseDate());
                long oTime = date == null ? System.currentTimeMillis() : date.getTime();
                if (oTime > 0) {
                    jsonData.put("purchaseTime", oTime);
                }
            } catch (Exception e) {
                jsonData.put("purchaseTime", System.currentTimeMillis());
            }
            String orderId = status.getPurchaseId();
            if (StringUtils.isNullOrEmpty(orderId)) {
                orderId = status.getItemId() + ":" + jsonData.getLong("purchaseTime");
                jsonData.put("hasGeneratedId", true);
            }
            jsonData.put("orderId", orderId);
            return jsonData;
        } catch (JSONException jsonException) {
            Log.e("SamsungBilling", "unpackPurchase: JSON exception: " + jsonException.getMessage());
            return null;
        }
    }

    private void cacheProductDetails(ItemCache cache, String sku, int freeImages, ProductInfo info) {
        String title = info.getPriceString();
        Double price = info.getPrice();
        String currency = info.getCurrency();
        cache.putDetailsFromValues(sku, freeImages, title, price, currency);
    }

    @Override
    public void onGetProducts(BillingResult result, ArrayList list) {
        if (result != null) {
            if (result.getErrorCode() == 0) {
                if (list != null) {
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        ProductInfo info = (ProductInfo) it.next();
                        this.products.put(removeSkuPrefix(info.getItemId()), info);
                    }
                    processPendingItems(this.products, new ProductInfoMapper(this));
                    return;
                }
                return;
            }
            Log.e("SamsungBilling", "onGetProducts: Error response returned - " + result.getErrorMessage());
            ItemCache.getInstance().failPending(this.pendingItems);
            return;
        }
        Log.e("SamsungBilling", "onGetProducts: NULL response returned");
        ItemCache.getInstance().failPending(this.pendingItems);
    }

    @Override
    public void onPayment(BillingResult result, Purchase2 status) {
        if (result != null) {
            int rc = result.getErrorCode();
            // -1013 and -1011 skip the switch, and -1009 and -1008 break out of it, so all four
            // end in the SERVICE_UNAVAILABLE report below. -1003 reports ITEM_ALREADY_OWNED, 0
            // completes the purchase, and any other code reports FAILED. A null result is ignored.
            if (rc != -1013 && rc != -1011) {
                switch (rc) {
                    case -1009:
                    case -1008:
                        break;
                    case -1003:
                        showError(this.orderId, BillingError.ITEM_ALREADY_OWNED);
                        return;
                    case 0:
                        if (status != null) {
                            JSONArray details = new JSONArray();
                            JSONObject entry = unpackPurchase(status);
                            if (entry != null) {
                                details.put(entry);
                                String sku = entry.optString("uid");
                                int freeImages = entry.optInt("freeImages");
                                consumePurchase(sku);
                                ItemCache cache = ItemCache.getInstance();
                                // The paid price falls back to zero-priced details. The base price
                                // for 0 free images may be null, which makes discountPercent
                                // return 0; that miss also starts a price query.
                                ItemCache.ProductDetails productDetails = cache.getDetailsOrFallback(sku, freeImages);
                                ItemCache.ProductDetails baseDetails = cache.getDetails(sku, 0);
                                Transaction transaction = new Transaction.Builder("samsung", status.getPaymentId(), productDetails).setDiscount(productDetails.discountPercent(baseDetails)).setCoupon(this.signature).setReference(this.developerPayload).build(this.appContext);
                                if (this.listener != null) {
                                    this.listener.onPurchase(sku, transaction);
                                }
                                onPurchaseHandled(status);
                                UserDataManager.getInstance(this.appContext).registerPurchases((String) null, "samsung", details);
                                return;
                            }
                            return;
                        }
                        Log.e("SamsungBilling", "onPayment: NULL status returned");
                        return;
                    default:
                        showError(this.orderId, BillingError.FAILED);
                        Log.e("SamsungBilling", "onPayment: Error Code: - " + rc + " - " + result.getErrorMessage());
                        return;
                }
            }
            showError(this.orderId, BillingError.SERVICE_UNAVAILABLE);
            Log.e("SamsungBilling", "onPayment: Error Code: - " + rc + " - " + result.getErrorMessage());
        }
    }

    @Override
    public void onGetOwnedProducts(BillingResult result, ArrayList list) {
        if (result != null) {
            // A non-zero code leaves ownedRefresh on its backoff path, since only success calls
            // onResume. Entries that fail to unpack are left out of the audit list.
            if (result.getErrorCode() == 0 && list != null) {
                JSONArray combined = new JSONArray();
                Iterator it = list.iterator();
                while (it.hasNext()) {
                    JSONObject entry = unpackAuditEntry((OwnedPurchase) it.next());
                    if (entry != null) {
                        combined.put(entry);
                    }
                }
                UserDataManager.getInstance(this.appContext).registerAuditResult((String) null, "samsung", combined);
                this.ownedRefresh.onResume();
            }
        } else {
            Log.e("SamsungBilling", "onGetOwnedProducts: NULL status returned");
        }
    }

    @Override
    public void onConsumePurchasedItems(BillingResult result, ArrayList list) {
        String sku;
        if (result != null) {
            int rc = result.getErrorCode();
            if (rc == 0) {
                if (list != null) {
                    Iterator it = list.iterator();
                    while (it.hasNext()) {
                        PurchaseStatus consumed = (PurchaseStatus) it.next();
                        // Status 0 and codes 1 to 4 drop the id from both collections, so it is
                        // not retried. Any other status keeps it for the next audit run, and every
                        // non-zero status is logged.
                        int consumeStatus = consumed.getStatusCode();
                        if (consumeStatus != 0) {
                            switch (consumeStatus) {
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                    sku = consumed.getPurchaseId();
                                    this.unconsumedSkus.remove(sku);
                                    this.purchases.remove(sku);
                                    break;
                            }
                            Log.e("SamsungBilling", "onConsumePurchasedItems: Failed - " + consumed.getStatusString());
                        } else {
                            sku = consumed.getPurchaseId();
                            this.unconsumedSkus.remove(sku);
                            this.purchases.remove(sku);
                        }
                    }
                    return;
                }
                Log.e("SamsungBilling", "onConsumePurchasedItems: NULL list returned");
                return;
            }
            Log.e("SamsungBilling", "onConsumePurchasedItems: Error Code: - " + rc + " - " + result.getErrorMessage());
        }
    }

    @Override
    public boolean handleMessage(Message message) {
        return true;
    }

    @Override
    boolean isReady() {
        return this.connected && this.billingClient3 != null;
    }

    @Override
    void startConnection() {
        this.active = true;
        connect();
    }

    @Override
    void endConnection() {
        this.active = false;
        disconnect();
    }

    @Override
    public void setPurchaseState(String sku, int freeImages) {
        ItemCache cache = ItemCache.getInstance();
        if (freeImages == 0) {
            ProductInfo info = (ProductInfo) this.products.get(sku);
            if (info != null) {
                cacheProductDetails(cache, sku, 0, info);
                return;
            }
        }
        if (freeImages == 0) {
            this.pendingItems.add(new SkuKey(sku, 0));
        }
        if (isReady()) {
            this.handler.removeCallbacks(this.flushTask);
            flushPendingSkus();
            return;
        }
        cache.putPendingStatus(sku, freeImages, "failed");
    }

    @Override
    public boolean launchPurchaseFlow(Activity activity, String sku, int price, int freeImages, String coupon, String uid) {
        super.launchPurchaseFlow(activity, sku, price, freeImages, coupon, uid);
        if (!isReady()) {
            return false;
        }
        // Needs product details already fetched under this sku; otherwise no payment starts.
        ProductInfo info = (ProductInfo) this.products.get(sku);
        if (info == null) {
            Log.e("SamsungBilling", "requestPurchase: Failed, Sku Details not found");
            return false;
        }
        // The pass-through carries uid, userId, coinsSpent and freeImages pairs; uid and
        // freeImages are the fields onPayment reads from the unpacked purchase record.
        this.billingClient3.launchPayment(info.getItemId(), encodePacked(StringUtils.join(",", "uid", sku, "userId", GamePrefs.getPrefs(this.appContext).getString("pAcId", ""), "coinsSpent", price, "freeImages", freeImages)), this);
        return true;
    }
}
