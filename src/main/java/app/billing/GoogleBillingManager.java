/*
 * Connects the app to Google Play Billing for one-time in-app products. It keeps a BillingClient
 * connected, loads product prices into ItemCache, launches purchases, and turns completed or
 * audited purchases into JSON records for UserDataManager. startConnection must come first: it
 * builds the client and starts a connect scheduler, and a successful setup then starts the
 * purchase audit, the consume cycle and a price query. Library callbacks copy their lists and hand
 * the work to ThreadUtils.execute. Retries and delayed tasks run on one main-looper Handler, whose
 * queue is cleared on disconnect and on setup.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.Log;

import com.android.billingclient.api.AccountIdentifiers;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.ProductDetails;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.QueryProductDetailsParams;

import app.game.GamePrefs;

import java.util.stream.Collectors;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.StringUtils;
import app.util.ThreadUtils;
import app.util.TimeUtils;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.ConsumeResponseListener;
import com.android.billingclient.api.ConsumeParams;
import com.android.billingclient.api.QueryPurchasesParams;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.ProductDetailsResponseListener;

public final class GoogleBillingManager extends BillingBase implements Handler.Callback, PurchasesUpdatedListener, ProductDetailsResponseListener, ConsumeResponseListener {
    /**
     * Delay between consume retries, which is 5 seconds converted to milliseconds.
     */
    private static final long CONSUME_RETRY_INTERVAL = TimeUtils.secondsToMillis(5);
    /**
     * Maps library response codes to BillingError values for user-facing errors. Lookups go
     * through mapResponseCode, so any code without an entry becomes FAILED.
     */
    private static final Map RESPONSE_CODE_MAP = new HashMap();
    static {
        RESPONSE_CODE_MAP.put(1, BillingError.CANCELLED);
        RESPONSE_CODE_MAP.put(2, BillingError.SERVICE_UNAVAILABLE);
        RESPONSE_CODE_MAP.put(3, BillingError.SERVICE_UNAVAILABLE);
        RESPONSE_CODE_MAP.put(4, BillingError.FAILED);
        RESPONSE_CODE_MAP.put(5, BillingError.FAILED);
        RESPONSE_CODE_MAP.put(6, BillingError.FAILED);
        RESPONSE_CODE_MAP.put(7, BillingError.ITEM_ALREADY_OWNED);
        RESPONSE_CODE_MAP.put(8, BillingError.ITEM_NOT_OWNED);
    }
    private final RetryScheduler auditQueue;
    /**
     * Null until connect builds it, and null again after disconnect; isReady checks for that null
     * before asking the client.
     */
    private BillingClient billingClient2;
    private final RetryScheduler connectQueue;
    /**
     * The wanted connection state, set by startConnection and endConnection rather than by client
     * readiness. Reconnects are scheduled only while it is true.
     */
    private boolean connected = false;
    private final Map consumablePurchases = new HashMap();
    private final RetryScheduler consumeQueue;
    private final Handler handler = new Handler(Looper.getMainLooper(), this);
    /**
     * Holds purchase tokens waiting to be consumed. consumeNext passes each entry on as a token,
     * and onConsumeResult removes it on success.
     */
    private final Set pendingSkus = new HashSet();
    /**
     * ProductDetails keyed by product id with the prefix removed. onSkuDetails fills it, and
     * pricing and purchase launch read from it.
     */
    private final Map skuDetailsMap = new HashMap();
    private final Runnable connectTask;
    private final Runnable auditTask;
    private final Runnable pricesTask;
    private final Runnable consumeTask;

    /**
     * Each scheduler wraps one task on the main-thread handler. The audit scheduler retries after
     * TIMEOUT_MS, the consume scheduler after CONSUME_RETRY_INTERVAL, and the connect scheduler
     * uses its builder default.
     */
    GoogleBillingManager(Context context, Map map, PurchaseListener listener) {
        super(context, map, listener);
        this.connectTask = this::startClientConnection;
        this.auditTask = this::queryPurchases;
        this.pricesTask = this::queryPrices;
        this.consumeTask = this::consumeNext;
        this.connectQueue = new RetryScheduler.Builder().setHandler(this.handler).setTask(this.connectTask).build();
        this.auditQueue = new RetryScheduler.Builder().setHandler(this.handler).setTask(this.auditTask).setRetryInterval(TIMEOUT_MS).build();
        this.consumeQueue = new RetryScheduler.Builder().setHandler(this.handler).setTask(this.consumeTask).setRetryInterval(CONSUME_RETRY_INTERVAL).build();
    }

    /**
     * Static bridges that let the helper function objects reach private methods: ProductMapper
     * calls toProductParams and SkuConsumer calls consumeToken.
     */
    public static QueryProductDetailsParams.Product toProductParams(GoogleBillingManager googleBillingManager, SkuKey skuKey) {
        return googleBillingManager.buildProductParams(skuKey);
    }

    public static void consumeToken(GoogleBillingManager googleBillingManager, String token) {
        googleBillingManager.consume(token);
    }

    /**
     * Exposes toPriceInfo to code outside this class.
     */
    public static ItemCache.ProductDetails priceInfoOf(GoogleBillingManager googleBillingManager, ProductDetails productDetails) {
        return googleBillingManager.toPriceInfo(productDetails);
    }

    /**
     * A nonzero code leaves the token pending and asks the consume scheduler to retry. On success
     * the scheduler resumes, and the token leaves both pendingSkus and consumablePurchases, so the
     * next run picks another token.
     */
    private void onConsumeResult(BillingResult billingResult, String token) {
        if (billingResult.getResponseCode() != 0) {
            logError("onConsumeResponse: failed to consume item", billingResult);
            this.consumeQueue.retry();
            return;
        }
        this.consumeQueue.onResume();
        this.pendingSkus.remove(token);
        this.consumablePurchases.remove(token);
    }

    private void consume(String token) {
        this.billingClient2.consumeAsync(ConsumeParams.newBuilder().setPurchaseToken(token).build(), this);
    }

    private QueryProductDetailsParams.Product buildProductParams(SkuKey skuKey) {
        // Queries use the prefixed id with the "inapp" type; onSkuDetails strips the prefix again
        // when storing results.
        return QueryProductDetailsParams.Product.newBuilder().setProductId(addSkuPrefix(skuKey.sku)).setProductType("inapp").build();
    }

    /**
     * Does nothing unless startConnection has set connected. A ready client is ended first, and
     * stopping then rescheduling the connect scheduler restarts its startClientConnection attempts
     * on the newly built client.
     */
    private void connect() {
        if (!this.connected) {
            return;
        }
        if (isReady()) {
            disconnect();
        }
        this.billingClient2 = BillingClient.newBuilder(this.appContext).enablePendingPurchases().setListener(this).build();
        this.connectQueue.stop();
        this.connectQueue.reschedule();
    }

    private void disconnect() {
        // Drops every queued task on the handler, including a delayed price query, before the
        // client reference is cleared.
        this.handler.removeCallbacksAndMessages(null);
        if (isReady()) {
            this.billingClient2.endConnection();
        }
        this.billingClient2 = null;
    }

    private BillingError mapResponseCode(int i) {
        // Example: code 7 maps to ITEM_ALREADY_OWNED, while an unlisted code such as 12 falls
        // through to FAILED.
        if (RESPONSE_CODE_MAP.containsKey(i)) {
            return (BillingError) RESPONSE_CODE_MAP.get(i);
        }
        return BillingError.FAILED;
    }

    @Override
    boolean isReady() {
        BillingClient billingClient = this.billingClient2;
        return billingClient != null && billingClient.isReady();
    }

    private void consumeNext() {
        // With no tokens left, the consume scheduler is told to resume. Otherwise limit(1)
        // consumes only one token per run, and onConsumeResult decides whether to retry or clear
        // it.
        if (this.pendingSkus.isEmpty()) {
            this.consumeQueue.onResume();
            return;
        }
        this.pendingSkus.stream().limit(1).forEach(new SkuConsumer(this));
    }

    @Override
    void startConnection() {
        this.connected = true;
        connect();
    }

    @Override
    void endConnection() {
        // Clearing the flag before disconnecting keeps onServiceDisconnected from scheduling a
        // reconnect.
        this.connected = false;
        disconnect();
    }

    private void startClientConnection() {
        this.billingClient2.startConnection(new BillingClientStateListener() {
            @Override
            public void onSetupFinished(BillingResult billingResult) {
                // On success the handler queue is cleared before the audit and consume schedulers
                // are re-armed, so stale tasks are dropped but the new ones survive. Prices are
                // then fetched 10 ms later. A failed setup is only logged here.
                if (billingResult.getResponseCode() == 0) {
                    GoogleBillingManager.this.connectQueue.onResume();
                    GoogleBillingManager.this.handler.removeCallbacksAndMessages(null);
                    GoogleBillingManager.this.auditQueue.reschedule();
                    GoogleBillingManager.this.consumeQueue.reschedule();
                    GoogleBillingManager.this.handler.postDelayed(GoogleBillingManager.this.pricesTask, 10);
                    return;
                }
                GoogleBillingManager.this.logError("initialise: Connection failed", billingResult);
            }

            @Override
            public void onServiceDisconnected() {
                // Reconnects only while a connection is still wanted; after endConnection the flag
                // is false and the client stays down.
                GoogleBillingManager.this.handler.removeCallbacksAndMessages(null);
                if (GoogleBillingManager.this.connected) {
                    GoogleBillingManager.this.connectQueue.stop();
                    GoogleBillingManager.this.connectQueue.reschedule();
                }
            }
        });
    }

    private ItemCache.ProductDetails toPriceInfo(ProductDetails productDetails) {
        // Products without a one-time offer get ItemCache.FALLBACK_DETAILS. Example: 1990000
        // micros becomes a price amount of 1.99.
        ProductDetails.OneTimePurchaseOfferDetails offer = productDetails.getOneTimePurchaseOfferDetails();
        if (offer == null) {
            return ItemCache.FALLBACK_DETAILS;
        }
        return new ItemCache.ProductDetails(offer.getFormattedPrice(), offer.getPriceAmountMicros() / 1E06, offer.getPriceCurrencyCode());
    }

    private void acknowledgeIfNeeded(Purchase purchase) {
        // Acknowledges only purchases in state 1 that are not yet acknowledged, and only while the
        // client is ready. If the client is not ready the call is skipped, and a later audit
        // passes the purchase here again.
        if (purchase.getPurchaseState() != 1) {
            return;
        }
        if (!purchase.isAcknowledged()) {
            if (isReady()) {
                AcknowledgePurchaseParams params = AcknowledgePurchaseParams.newBuilder().setPurchaseToken(purchase.getPurchaseToken()).build();
                this.billingClient2.acknowledgePurchase(params, billingResult -> onAcknowledged(billingResult));
            }
        }
    }

    private void onAcknowledged(BillingResult billingResult) {
        if (billingResult.getResponseCode() != 0) {
            logError("acknowledge: failed to acknowledge purchase", billingResult);
        }
    }

    private void queryPurchases() {
        // Skipped entirely when the client is not ready.
        if (!isReady()) {
            return;
        }
        QueryPurchasesParams build = QueryPurchasesParams.newBuilder().setProductType("inapp").build();
        this.billingClient2.queryPurchasesAsync(build, (billingResult, list) -> onAuditResult(billingResult, list));
    }

    private void logError(String message, BillingResult billingResult) {
        int responseCode = billingResult.getResponseCode();
        String debugMessage = billingResult.getDebugMessage();
        // Example: message "x" with code 6 and an empty debug message logs "x - 6"; with debug
        // text "y" the line becomes "x - 6 y".
        Log.e("GoogleBilling", StringUtils.isNullOrEmpty(debugMessage) ? String.format(Locale.US, "%1$s - %2$s", new Object[]{message, Integer.valueOf(responseCode)}) : String.format(Locale.US, "%1$s - %2$s %3$s", new Object[]{message, Integer.valueOf(responseCode), debugMessage}));
    }

    private void onAuditResult(BillingResult billingResult, List list) {
        if (billingResult.getResponseCode() != 0) {
            logError("requestAudit: failed", billingResult);
            return;
        }
        // Takes a copy of the list before handing the work to ThreadUtils.execute.
        final ArrayList arrayList = new ArrayList(list);
        ThreadUtils.execute(() -> auditPurchases(arrayList));
    }

    /**
     * Builds the JSON record sent to UserDataManager; z is stored as isFromAudit. Only the first
     * product is used. A purchase with no products, or a JSON error, yields null.
     */
    private JSONObject unpackPurchase(Purchase purchase, boolean z) {
        try {
            if (purchase.getProducts().isEmpty()) {
                return null;
            }
            JSONObject jSONObject = new JSONObject();
            jSONObject.put("isFromAudit", z);
            String removeSkuPrefix = removeSkuPrefix((String) purchase.getProducts().get(0));
            jSONObject.put("sku", removeSkuPrefix);
            jSONObject.put("purchaseToken", purchase.getPurchaseToken());
            jSONObject.put("purchaseTime", purchase.getPurchaseTime());
            // userId starts from the stored preference and is replaced by the decoded account
            // identifier whenever decodePacked returns a value.
            jSONObject.put("userId", this.prefs.getString("pAcId", "0"));
            AccountIdentifiers a = purchase.getAccountIdentifiers();
            if (a != null) {
                String decodePacked = decodePacked(a.getObfuscatedAccountId());
                if (decodePacked != null) {
                    jSONObject.put("userId", decodePacked);
                }
                // extractPurchaseComponents writes into the same object, so the uid check below
                // sees any uid it set; without one, the sku stands in.
                extractPurchaseComponents(a.getObfuscatedProfileId(), jSONObject);
            }
            if (!jSONObject.has("uid")) {
                jSONObject.put("uid", removeSkuPrefix);
            }
            String b = purchase.getOrderId();
            // With no order id, one is built from sku and purchase time, and hasGeneratedId flags
            // it. Example: sku "gems" at time 12345 gives "gems:12345".
            if (StringUtils.isNullOrEmpty(b)) {
                b = removeSkuPrefix + ":" + purchase.getPurchaseTime();
                jSONObject.put("hasGeneratedId", true);
            }
            jSONObject.put("orderId", b);
            return jSONObject;
        } catch (JSONException e) {
            Log.e("GoogleBilling", "unpackPurchase: JSON exception: " + e.getMessage());
            return null;
        }
    }

    private void auditPurchases(ArrayList arrayList) {
        // Collects every state 1 purchase, including ones already acknowledged, into one audit
        // batch registered under "google", then resumes the audit scheduler.
        JSONArray jSONArray = new JSONArray();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            Purchase purchase = (Purchase) it.next();
            if (purchase.getPurchaseState() == 1) {
                jSONArray.put(unpackPurchase(purchase, true));
                acknowledgeIfNeeded(purchase);
            }
        }
        UserDataManager.getInstance(this.appContext).registerAuditResult(null, "google", jSONArray);
        this.auditQueue.onResume();
    }

    @Override
    public void onSkuDetailsResponse(BillingResult billingResult, List list) {
        // Both the error path and the success path run through ThreadUtils.execute; the success
        // list is copied first.
        if (billingResult.getResponseCode() != 0) {
            ThreadUtils.execute(() -> onPricesError(billingResult));
            return;
        }
        final ArrayList arrayList = new ArrayList(list);
        ThreadUtils.execute(() -> onSkuDetails(arrayList));
    }

    public void queryPrices() {
        // Removing any queued pricesTask first keeps a delayed query from repeating this one.
        this.handler.removeCallbacks(this.pricesTask);
        if (this.pendingItems.isEmpty()) {
            return;
        }
        // Without a ready client, all pending items are failed at once instead of waiting for a
        // connection.
        if (!isReady()) {
            ItemCache.getInstance().failPending(this.pendingItems);
            return;
        }
        // distinct drops SkuKeys that compare equal, and ProductMapper turns each remaining key
        // into a prefixed in-app product entry.
        List list = (List) this.pendingItems.stream().distinct().map(new ProductMapper(this)).collect(Collectors.toList());
        this.billingClient2.queryProductDetailsAsync(QueryProductDetailsParams.newBuilder().setProductList(list).build(), this);
    }

    private void onPricesError(BillingResult billingResult) {
        logError("getPrices: failed to get price", billingResult);
        ItemCache.getInstance().failPending(this.pendingItems);
        // Pending items are failed, then the query is retried after 60000 ms, which is one minute.
        this.handler.postDelayed(this.pricesTask, 60000);
    }

    private void onSkuDetails(ArrayList arrayList) {
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            ProductDetails productDetails = (ProductDetails) it.next();
            // Stored by plain sku so that setPurchaseState and launchPurchaseFlow can look details
            // up by the sku they receive.
            String sku = removeSkuPrefix(productDetails.getProductId());
            this.skuDetailsMap.put(sku, productDetails);
        }
        processPendingItems(this.skuDetailsMap, new PriceInfoMapper(this));
    }

    @Override
    public void onPurchasesResponse(BillingResult billingResult, List list) {
        // A nonzero code is reported as a purchase error, and a success with a null list does
        // nothing.
        if (billingResult.getResponseCode() != 0) {
            ThreadUtils.execute(() -> onPurchaseError(billingResult));
        } else if (list != null) {
            final ArrayList arrayList = new ArrayList(list);
            ThreadUtils.execute(() -> onPurchasesUpdated(arrayList));
        }
    }

    @Override
    public void onConsumeResponse(BillingResult billingResult, String token) {
        ThreadUtils.execute(() -> onConsumeResult(billingResult, token));
    }

    private void onPurchaseError(BillingResult billingResult) {
        logError("onPurchasesUpdated: failed", billingResult);
        // The library code is mapped to a BillingError and shown against the current orderId.
        showError(this.orderId, mapResponseCode(billingResult.getResponseCode()));
    }

    private void onPurchasesUpdated(ArrayList arrayList) {
        JSONArray jSONArray = new JSONArray();
        Iterator it = arrayList.iterator();
        while (it.hasNext()) {
            Purchase purchase = (Purchase) it.next();
            // Only state 1 purchases that unpack into JSON are recorded, consumed, reported and
            // acknowledged; uid and freeImages are read from the unpacked record.
            if (purchase.getPurchaseState() == 1) {
                JSONObject unpackPurchase = unpackPurchase(purchase, false);
                if (unpackPurchase != null) {
                    jSONArray.put(unpackPurchase);
                    String optString = unpackPurchase.optString("uid");
                    int optInt = unpackPurchase.optInt("freeImages");
                    consumePurchase(optString);
                    // discountPercent compares the details for this freeImages count with the
                    // entry for count 0. getDetailsOrFallback supplies a substitute when the first
                    // is not cached.
                    ItemCache.ProductDetails detailsOrFallback = ItemCache.getInstance().getDetailsOrFallback(optString, optInt);
                    ItemCache.ProductDetails details = ItemCache.getInstance().getDetails(optString, 0);
                    BillingBase.Transaction build = new BillingBase.Transaction.Builder("google", purchase.getOrderId(), detailsOrFallback).setDiscount(detailsOrFallback.discountPercent(details)).setCoupon(this.signature).setReference(this.developerPayload).build(this.appContext);
                    if (this.listener != null) {
                        this.listener.onPurchase(optString, build);
                    }
                    acknowledgeIfNeeded(purchase);
                }
            }
        }
        // All recorded purchases go to UserDataManager in one batch, even when the batch is empty.
        UserDataManager.getInstance(this.appContext).registerPurchases(null, "google", jSONArray);
    }

    @Override
    public void setPurchaseState(String str, int i) {
        ItemCache instance = ItemCache.getInstance();
        // When i is 0 and details are cached, the price is stored at once and no query runs.
        // Example: setPurchaseState("gems", 0) after a price fetch returns here.
        if (i == 0) {
            ProductDetails productDetails = (ProductDetails) this.skuDetailsMap.get(str);
            if (productDetails != null) {
                instance.putDetails(str, i, toPriceInfo(productDetails));
                return;
            }
        }
        // Otherwise the sku is queued at count 0 only when i is 0. noAdsSku is added until
        // "no_ads" details exist, so queries keep trying to price it.
        if (i == 0) {
            this.pendingItems.add(new SkuKey(str, 0));
        }
        if (!this.skuDetailsMap.containsKey("no_ads")) {
            this.pendingItems.add(this.noAdsSku);
        }
        // A ready client queries now, replacing any delayed query; without one, the item is marked
        // "failed" in ItemCache.
        if (isReady()) {
            this.handler.removeCallbacks(this.pricesTask);
            queryPrices();
            return;
        }
        instance.putPendingStatus(str, i, "failed");
    }

    @Override
    public boolean launchPurchaseFlow(Activity activity, String str, int i, int i2, String str2, String str3) {
        // The base class runs first, even when the purchase cannot start.
        super.launchPurchaseFlow(activity, str, i, i2, str2, str3);
        if (!isReady()) {
            return false;
        }
        BillingResult billingResult;
        ProductDetails productDetails = (ProductDetails) this.skuDetailsMap.get(str);
        // Details must already be cached by a price query, so a sku that was never priced cannot
        // be bought.
        if (productDetails == null) {
            Log.e("GoogleBilling", "requestPurchase: Failed, Sku Details not found");
            return false;
        }
        String string = GamePrefs.getPrefs(this.appContext).getString("pAcId", "0");
        // The profile id carries uid, coinsSpent and freeImages with their values, joined with
        // ","; uid and freeImages are the keys onPurchasesUpdated reads from the unpacked
        // purchase.
        String join = StringUtils.join(",", "uid", str, "coinsSpent", Integer.valueOf(i), "freeImages", Integer.valueOf(i2));
        List singletonList = Collections.singletonList(BillingFlowParams.ProductDetailsParams.newBuilder().setProductDetails(productDetails).build());
        BillingFlowParams a = BillingFlowParams.newBuilder().setProductDetailsParamsList(singletonList).setObfuscatedAccountId(encodePacked(string)).setObfuscatedProfileId(encodePacked(join)).build();
        billingResult = this.billingClient2.launchBillingFlow(activity, a);
        // A failed launch is logged and shown to the user as a mapped BillingError.
        if (billingResult.getResponseCode() != 0) {
            logError("requestPurchase: failed", billingResult);
            showError(this.orderId, mapResponseCode(billingResult.getResponseCode()));
            return false;
        }
        return true;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Every message is reported as handled without any action, since the class posts Runnables
        // to the handler rather than messages.
        return true;
    }
}
