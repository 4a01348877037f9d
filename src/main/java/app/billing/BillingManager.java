/*
 * Process-wide singleton that picks one store-specific BillingBase when it is built, then sends
 * product queries and purchase launches to it. It observes the process lifecycle, starting the
 * provider's connection on ON_START and ending it on ON_STOP. Purchase results come back through
 * onPurchase and are posted to the main thread for a single listener. That listener is held
 * through a weak reference, so a screen that is gone is not kept alive.
 */
package app.billing;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleEventObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import app.game.GamePrefs;
import app.util.ThreadUtils;

import com.syvorio.mahjong.AppCatalogue;

import java.lang.ref.WeakReference;

public final class BillingManager implements BillingBase.PurchaseListener, LifecycleEventObserver {
  private static volatile BillingManager instance;
  private final Handler mainHandler;
  private final Context appContext;
  /**
   * Starts empty, and is replaced by setListener. A result that arrives after its listener has
   * been collected is dropped.
   */
  private WeakReference listenerRef = new WeakReference(null);
  private BillingBase billingProvider;
  private BillingBase.Transaction pendingResult = null;

  private BillingManager(Context context) {
    // The singleton keeps only the application context, so it never holds on to an Activity passed
    // in.
    this.appContext = context.getApplicationContext();
    ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
    this.mainHandler = new Handler(Looper.getMainLooper());
    this.initBillingProvider();
    ItemCache.getInstance().setListener(this);
  }

  private void notifyPurchase(String sku, BillingBase.Transaction result) {
    BillingBase.PurchaseListener listener = (BillingBase.PurchaseListener)this.listenerRef.get();
    if (listener != null) listener.onPurchase(sku, result);

  }

  private void requestProductDetailsOnMain(String sku, int freeImages) {
    this.billingProvider.setPurchaseState(sku, freeImages);
  }

  // The process lifecycle connects billing on start and ends it on stop.
  @Override
  public void onStateChanged(LifecycleOwner owner, Lifecycle.Event event) {
    if (event == Lifecycle.Event.ON_START) this.onStart(owner);
    else if (event == Lifecycle.Event.ON_STOP) this.onStop(owner);
  }

  public void onStop(LifecycleOwner owner) {
    this.billingProvider.endConnection();
  }

  @Override
  public void onPurchase(String sku, BillingBase.Transaction result) {
    ThreadUtils.runOnMainThread(() -> this.notifyPurchase(sku, result));
  }

  public void onStart(LifecycleOwner owner) {
    this.billingProvider.startConnection();
  }

  public boolean isConnected() {
    return this.billingProvider.isReady();
  }

  /**
   * Double-checked locking: the volatile field lets callers skip the lock once the instance is
   * set, and the second check stops two threads from each building an instance.
   */
  public static BillingManager getInstance(Context context) {
    if (instance == null) {
      synchronized(BillingManager.class) {
        if (instance == null) {
          instance = new BillingManager(context);
        }
      }
    }

    return instance;
  }

  // Picks the billing backend for the store the app was installed from
  private void initBillingProvider() {
    AppCatalogue catalogue = AppCatalogue.getInstance(this.appContext);
    String marketType = GamePrefs.getInstallMarket(appContext);
    // Any install market other than the two named cases, including an unknown one, gets the
    // default provider.
    switch (marketType) {
      case "amazon":
        billingProvider = new AmazonBilling(appContext, catalogue.getFeatures(), this);
        break;
      case "samsung":
        billingProvider = new PurchaseManager(appContext, catalogue.getFeatures(), this);
        break;
      default:
        billingProvider = new GoogleBillingManager(appContext, catalogue.getFeatures(), this);
    }
  }

  public void setListener(BillingBase.PurchaseListener listener) {
    listenerRef = new WeakReference(listener);
  }

  public void queryProduct(String sku, int freeImages) {
    // Posting to the main-looper handler means the provider's setPurchaseState always runs on the
    // main thread, whatever thread calls this.
    mainHandler.post(() -> this.requestProductDetailsOnMain(sku, freeImages));
  }

  public boolean launchPurchase(Activity activity, String sku, int responseCode, int screenId, String trackId, String complex) {
    // Returns the provider's result; the Amazon provider returns false without contacting the
    // store when it is not connected.
    return this.billingProvider.launchPurchaseFlow(activity, sku, responseCode, screenId, trackId, complex);
  }
}
