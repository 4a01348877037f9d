/*
 * Connects the app's billing layer to the Amazon in-app purchasing service. connect registers this
 * object as the purchasing listener, asks for user data, starts the purchase-updates poll and
 * posts a product-data request on the handler. Product lookups gather unprefixed SKUs in
 * pendingSkus and report prices or failures to ItemCache. A successful purchase becomes a
 * Transaction for the listener, is fulfilled and is registered with UserDataManager. Each poll
 * reads every page of purchase updates into receipts, sorts them by date and reports them as one
 * audit batch. The request methods and the response callbacks share these fields.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.amazon.device.iap.PurchasingListener;
import com.amazon.device.iap.PurchasingService;
import com.amazon.device.iap.model.FulfillmentResult;
import com.amazon.device.iap.model.Product;
import com.amazon.device.iap.model.ProductDataResponse;
import com.amazon.device.iap.model.ProductType;
import com.amazon.device.iap.model.PurchaseResponse;
import com.amazon.device.iap.model.PurchaseUpdatesResponse;
import com.amazon.device.iap.model.Receipt;
import com.amazon.device.iap.model.RequestId;
import com.amazon.device.iap.model.UserDataResponse;

import app.game.EntitlementStore;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Currency;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.util.StringUtils;

public final class AmazonBilling extends BillingBase
  implements PurchasingListener, Handler.Callback {
  /**
   * SKUs without their store prefix that still await product data; setPurchaseState adds them and
   * a product-data response removes each one it reports as available or unavailable.
   */
  private final Set pendingSkus = new HashSet();
  /**
   * The marketplace fields are filled by onUserDataResponse; while currencyCode stays empty,
   * prices are kept as text and their numeric amount is 0.0.
   */
  private String marketplace = "";
  private String storeName = "Amazon";
  private String currencyCode = "";
  private String userId = "";
  private boolean connected;
  /**
   * Receipts from every page of the current purchase-updates request; it is cleared when a new
   * request starts and after a finished batch is reported.
   */
  private final List receipts;
  /**
   * Reset flag for the first page of each poll; it is never reassigned, and follow-up pages pass
   * false.
   */
  private boolean resetPurchases = true;
  private RequestId purchaseUpdatesRequestId = null;
  private final Runnable productDataRunnable;
  private final Runnable purchaseUpdatesRunnable;
  private final Handler handler;
  private final RetryScheduler pollScheduler;
  private boolean started;

  /**
   * Sorts by purchase date, oldest first, so the audit batch lists receipts in the order they were
   * bought.
   */
  private static int compareByPurchaseDate(Receipt a, Receipt b) {
    return a.getPurchaseDate().compareTo(b.getPurchaseDate());
  }

  /**
   * Does nothing while connected. It sets connected before getUserData answers, so isReady is true
   * at once and later requests go out without waiting for the user data.
   */
  private void connect() {
    if (this.isReady()) return;
    PurchasingService.registerListener(this.appContext, this);
    this.connected = true;
    PurchasingService.getUserData();
    // Dropping every pending callback first leaves only the fresh poll and the product-data post
    // that follow, so a reconnect never queues duplicates.
    this.handler.removeCallbacksAndMessages(null);
    this.pollScheduler.reschedule();
    this.handler.postDelayed(this.productDataRunnable, 10L);
  }

  /**
   * Clearing the handler stops queued polls and product requests; the purchasing listener
   * registration is left in place.
   */
  private void disconnect() {
    this.handler.removeCallbacksAndMessages(null);
    if (this.isReady()) this.connected = false;
  }

  private void fulfill(String token) {
    PurchasingService.notifyFulfillment(token, FulfillmentResult.FULFILLED);
  }

  /**
   * Does nothing when not connected. Clearing receipts makes every poll start its page collection
   * from empty.
   */
  private void requestPurchaseUpdates() {
    if (!this.isReady()) return;
    this.receipts.clear();
    this.purchaseUpdatesRequestId = PurchasingService.getPurchaseUpdates(this.resetPurchases);
  }

  /**
   * Returns null if any JSON put fails, and every caller skips a null result.
   */
  private JSONObject unpackPurchase(Receipt receipt, boolean fromAudit) {
    try {
      JSONObject out = new JSONObject();
      out.put("isFromAudit", fromAudit);
      String sku = removeSkuPrefix(receipt.getSku());
      out.put("sku", sku);
      String uid = removeSkuPrefix(receipt.getSku());
      out.put("uid", uid);
      out.put("userId", this.prefs.getString("pAcId", "0"));
      // The token joins the store name and SKU; with marketplace US and SKU gems it reads
      // Amazon-US;gems.
      out.put("purchaseToken", this.storeName + ";" + uid);
      // For a cancelled receipt, purchaseTime holds the cancellation time.
      if (receipt.isCanceled()) {
        out.put("isCancelled", true);
        out.put("purchaseTime", receipt.getCancelDate().getTime());
      } else {
        out.put("purchaseTime", receipt.getPurchaseDate().getTime());
      }
      String orderId = receipt.getReceiptId();
      // Without a receipt id, build one from the SKU and the purchase time
      if (StringUtils.isNullOrEmpty(orderId)) {
        // This uses the raw, still-prefixed SKU; for SKU gems with purchaseTime 1700000000000 the
        // id becomes gems:1700000000000.
        orderId = receipt.getSku() + ":" + out.getLong("purchaseTime");
        out.put("hasGeneratedId", true);
      }
      out.put("orderId", orderId);
      return out;
    } catch (JSONException e) {
      Log.e("AmazonBilling", "unpackPurchase: JSON exception: " + e.getMessage());
    }
    return null;
  }

  @Override
  public boolean handleMessage(Message msg) {
    return true;
  }

  @Override
  boolean isReady() {
    return this.connected;
  }

  @Override
  public void onProductDataResponse(ProductDataResponse r) {
    ProductDataResponse.RequestStatus status = r.getRequestStatus();
    switch (status) {
      case SUCCESSFUL:
        ItemCache catalog = ItemCache.getInstance();
        // Unavailable SKUs are marked failed and dropped from pendingSkus, so the next
        // product-data request leaves them out.
        for (String unavail : r.getUnavailableSkus()) {
          unavail = removeSkuPrefix(unavail);
          catalog.putPendingStatus(unavail, 0, "failed");
          this.pendingSkus.remove(unavail);
        }
        Map<String, Product> pd = r.getProductData();
        for (String sku : pd.keySet()) {
          Product p = pd.get(sku);
          if (p != null) {
            // The map key is replaced by the product's own SKU with its prefix removed, which is
            // the form ItemCache and pendingSkus use.
            sku = removeSkuPrefix(p.getSku());
            String priceText = p.getPrice();
            double priceAmount = 0.0;
            // A numeric price is only extracted when the marketplace currency is known
            if (!this.currencyCode.isEmpty()) {
              try {
                // Everything except digits, commas and dots is removed, and a comma then becomes a
                // dot: "4,99 €" becomes 4.99. A price with both separators, such as "1,234.99",
                // becomes "1.234.99" and falls back to 0.0.
                String cleaned = priceText.replaceAll("[^,.0-9]", "").replace(',', '.');
                priceAmount = Double.parseDouble(cleaned);
              } catch (NumberFormatException e) {
                priceAmount = 0.0;
              }
            }
            catalog.putDetailsFromValues(sku, 0, priceText, priceAmount, this.currencyCode);
            this.pendingSkus.remove(sku);
          }
        }
        break;
      case FAILED:
      case NOT_SUPPORTED:
        Log.e("AmazonBilling", "onProductDataResponse: Failed - " + status);
        break;
      default:
        
    }
  }

  @Override
  public void onPurchaseResponse(PurchaseResponse purResp) {
    PurchaseResponse.RequestStatus status = purResp.getRequestStatus();
    switch (status) {
      case SUCCESSFUL:
        Receipt rec = purResp.getReceipt();
        // The request id, not the receipt id, is the key under which UserDataManager registers
        // this purchase.
        String orderId = purResp.getRequestId().toString();
        JSONArray purchaseArray = new JSONArray();
        JSONObject j = unpackPurchase(rec, false);
        // If the receipt cannot be unpacked, the method returns without reporting an error or
        // fulfilling.
        if (j == null) return;
        purchaseArray.put(j);
        String token = rec.getReceiptId();
        String state = removeSkuPrefix(rec.getSku());
        if (rec.isCanceled()) showError(this.orderId, BillingBase.BillingError.CANCELLED);
        else {
          // The order is: consume, build the Transaction from cached details, notify the listener,
          // fulfill, then register. The listener therefore hears of the purchase before the store
          // is told it was delivered.
          consumePurchase(state);
          ItemCache cat = ItemCache.getInstance();
          ItemCache.ProductDetails pd = cat.getDetailsOrFallback(state, 0);
          BillingBase.Transaction purchase = (new BillingBase.Transaction.Builder("amazon", token, pd)).setSource(this.storeName).setCountryCode(this.marketplace).setCoupon(this.signature).setReference(this.developerPayload).build(appContext);
          BillingBase.PurchaseListener ls = this.listener;
          if (ls != null) ls.onPurchase(state, purchase);
          fulfill(token);
          UserDataManager.getInstance(appContext).registerPurchases(orderId, "amazon", purchaseArray);
        }
        break;
      case FAILED:
        showError(this.orderId, BillingBase.BillingError.FAILED);
        break;
      case NOT_SUPPORTED:
        showError(this.orderId, BillingBase.BillingError.CANCELLED);
        break;
      case INVALID_SKU:
        showError(this.orderId, BillingBase.BillingError.INVALID_SKU);
        break;
      case ALREADY_PURCHASED:
        showError(this.orderId, BillingBase.BillingError.ITEM_ALREADY_OWNED);
        break;
      default:
        
    }
  }

  @Override
  public void onPurchaseUpdatesResponse(PurchaseUpdatesResponse response) {
    PurchaseUpdatesResponse.RequestStatus status = response.getRequestStatus();
    switch (status) {
      case SUCCESSFUL:
        if (!response.getReceipts().isEmpty()) {
          this.receipts.addAll(response.getReceipts());
        }

        // Keep collecting receipts until the last page has arrived
        if (response.hasMore()) {
          // Requests the next page with reset false; only the last page goes on to sort and
          // report.
          this.purchaseUpdatesRequestId = PurchasingService.getPurchaseUpdates(false);
        } else {
          Collections.sort(this.receipts, (Receipt a, Receipt b) -> compareByPurchaseDate(a, b));
          JSONArray arr = new JSONArray();
          for (Receipt rec : (List<Receipt>) this.receipts) {
            // Only entitled products reach the audit batch; receipts of other product types are
            // dropped.
            if (rec.getProductType() == ProductType.ENTITLED) {
              JSONObject j = unpackPurchase(rec, true);
              if (j != null) {
                arr.put(j);
                // Fulfillment during the audit happens only for keys that EntitlementStore tracks,
                // and only for receipts that are not cancelled.
                if (EntitlementStore.isTrackedKey(removeSkuPrefix(rec.getSku()))) {
                  if (!rec.isCanceled()) fulfill(rec.getReceiptId());
                }
              }
            }
          }
          this.receipts.clear();
          String requestId = response.getRequestId().toString();
          UserDataManager.getInstance(appContext).registerAuditResult(requestId, "amazon", arr);
          // The poll is resumed only after a complete successful batch; a failed response does not
          // call onResume.
          this.pollScheduler.onResume();
        }
        break;
      case FAILED:
      case NOT_SUPPORTED:
        Log.e("AmazonBilling", "onPurchaseUpdatesResponse: Failed - " + status);
        break;
      default:
        
    }
  }

  @Override
  public void onUserDataResponse(UserDataResponse r) {
    UserDataResponse.RequestStatus status = r.getRequestStatus();
    switch (status) {
      case SUCCESSFUL:
        this.userId = StringUtils.nullToEmpty(r.getUserData().getUserId());
        String mkt = r.getUserData().getMarketplace();
        if (mkt == null || mkt.isEmpty()) {
          this.marketplace = "";
          this.storeName = "Amazon";
        } else {
          this.marketplace = mkt;
          this.storeName = "Amazon-" + mkt;
          try {
            // The marketplace is used as a country code with an empty language, so DE gives EUR.
            // Currency.getInstance throws for codes it does not know, and the catch then leaves
            // currencyCode empty.
            Locale loc = new Locale("", mkt);
            Currency currency = Currency.getInstance(loc);
            this.currencyCode = currency.getCurrencyCode();
            if (this.currencyCode == null) this.currencyCode = "";
          } catch (Exception e) {
            this.currencyCode = "";
            Log.e("AmazonBilling", "onUserDataResponse: Failed to extract currency code");
          }
        }
        if (StringUtils.isNotEmpty(this.userId)) {
          UserDataManager.getInstance(appContext).recordEvent("amazon", false, this.userId);
        }
        // Sets connected again, since a user-data response can arrive after disconnect has cleared
        // it.
        this.connected = true;
        break;
      case FAILED:
      case NOT_SUPPORTED:
        Log.e("AmazonBilling", "onUserDataResponse: Failed - " + status);
        break;
      default:
        
    }
  }

  @Override
  void endConnection() {
    this.started = false;
    this.disconnect();
  }

  @Override
  void startConnection() {
    this.started = true;
    this.connect();
  }

  @Override
  public boolean launchPurchaseFlow(Activity activity, String sku, int responseCode, int screen, String category, String name) {
    super.launchPurchaseFlow(activity, sku, responseCode, screen, category, name);
    if (!this.isReady()) return false;
    String productId = addSkuPrefix(this.orderId);
    PurchasingService.purchase(productId);
    return true;
  }

  /**
   * Cancels any queued run of itself first, so the delayed post from connect and a direct call do
   * not both send a request.
   */
  public void requestProductData() {
    this.handler.removeCallbacks(this.productDataRunnable);
    if (this.pendingSkus.isEmpty()) return;
    ItemCache catalog = ItemCache.getInstance();
    if (!this.isReady()) {
      // While disconnected, every pending SKU is marked failed but kept in pendingSkus, so a later
      // call still asks for it.
      for (String sku : (Set<String>) this.pendingSkus) catalog.putPendingStatus(sku, 0, "failed");
      return;
    }
    Set skus = new HashSet(this.pendingSkus.size());
    for (String sku : (Set<String>) this.pendingSkus) {
      skus.add(addSkuPrefix(sku));
    }
    PurchasingService.getProductData(skus);
  }

  @Override
  public void setPurchaseState(String sku, int code) {
    // "no_ads" is added with every SKU, so its details are requested together with any other
    // lookup.
    this.pendingSkus.add(sku);
    this.pendingSkus.add("no_ads");
    if (this.isReady()) this.requestProductData();
    else ItemCache.getInstance().putPendingStatus(sku, code, "failed");
  }

  AmazonBilling(Context context, Map features, BillingBase.PurchaseListener listener) {
    super(context, features, listener);
    this.connected = false;
    this.receipts = new ArrayList();
    this.purchaseUpdatesRunnable = () -> this.requestPurchaseUpdates();
    this.productDataRunnable = this::requestProductData;
    this.started = false;
    // Handler(Callback) binds to the looper of the thread running the constructor. That looper
    // runs the poll and the product-data runnables.
    this.handler = new Handler(this);
    // The scheduler reruns requestPurchaseUpdates at the TIMEOUT_MS interval on this handler.
    this.pollScheduler = (new RetryScheduler.Builder()).setHandler(this.handler).setTask(this.purchaseUpdatesRunnable).setRetryInterval(BillingBase.TIMEOUT_MS).build();
  }
}
