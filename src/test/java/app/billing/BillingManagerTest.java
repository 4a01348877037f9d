/*
 * Runs the "No ads" purchase through BillingManager on each store backend under Robolectric. Each
 * test stores a market, connects, and checks three things: broadcast user messages, SKUs reported
 * to the purchase listener, and the EntitlementStore flag. Singletons and the ItemCache maps are
 * wiped around each test so no state carries over. Every asynchronous step is followed by settle,
 * because results arrive on both the main looper and the worker thread.
 */
package app.billing;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import androidx.lifecycle.ProcessLifecycleOwner;

import app.game.EntitlementStore;
import app.game.GamePrefs;
import app.notice.Notifier;
import app.util.ThreadUtils;

import com.syvorio.mahjong.R;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** The "No ads" purchase on each backend, chosen by the "installMarket" preference, through BillingManager. */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class BillingManagerTest {
    private final List<String> messages = new ArrayList<>();
    private final List<String> purchases = new ArrayList<>();
    private final BillingBase.PurchaseListener listener = (sku, transaction) -> purchases.add(sku);
    private final BroadcastReceiver receiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            messages.add(intent.getStringExtra("message"));
        }
    };
    private Application application;

    @Before
    public void setUp() throws Exception {
        application = RuntimeEnvironment.getApplication();
        forgetSingletons();
        // The ItemCache instance is kept, but its products and pending maps are emptied by
        // reflection, so no product or pending purchase from an earlier test is found.
        for (String name : new String[]{"products", "pending"}) {
            Field field = ItemCache.class.getDeclaredField(name);
            field.setAccessible(true);
            ((Map<?, ?>) field.get(ItemCache.getInstance())).clear();
        }
        // Only USER_INFO broadcasts reach the receiver, and their "message" extras are what the
        // tests compare against string resources.
        Notifier.register(application, receiver, Notifier.Action.USER_INFO);
    }

    @After
    public void tearDown() throws Exception {
        Notifier.unregister(application, receiver);
        forgetSingletons();
    }

    /** The singletons outlive a test: each test, and each class after this one, starts afresh. */
    private static void forgetSingletons() throws Exception {
        for (Class<?> type : new Class<?>[]{BillingManager.class, UserDataManager.class, EntitlementStore.class}) {
            Field field = type.getDeclaredField("instance");
            field.setAccessible(true);
            field.set(null, null);
        }
    }

    /** Runs the main looper and the billing worker until both are quiet. */
    private void settle() throws InterruptedException {
        // Three rounds, since work can pass between threads: worker tasks may post to the main
        // looper, which may queue more worker tasks. Each round idles the looper for one second of
        // virtual time, then queues a marker on the worker; the worker runs tasks in order, so the
        // marker counting down means earlier tasks have finished. The five-second wait fails the
        // test rather than hanging it.
        for (int i = 0; i < 3; i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
            CountDownLatch done = new CountDownLatch(1);
            ThreadUtils.execute(done::countDown);
            assertTrue(done.await(5, TimeUnit.SECONDS));
        }
    }

    private BillingManager connect(String market) throws InterruptedException {
        // commit writes synchronously, so the market is stored before BillingManager is created on
        // the next line.
        GamePrefs.getPrefs(application).edit().putString(GamePrefs.KEY_INSTALL_MARKET, market).commit();
        BillingManager manager = BillingManager.getInstance(application);
        manager.setListener(listener);
        manager.onStart(ProcessLifecycleOwner.get());
        settle();
        assertTrue(manager.isConnected());
        return manager;
    }

    private void buyNoAds(String market, Runnable approveNextPurchase) throws InterruptedException {
        BillingManager manager = connect(market);
        manager.queryProduct("no_ads", 0);
        settle();

        // The first launch happens before any approval: it must produce only the billing_failed
        // message, no listener call and no entitlement.
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        String failed = application.getString(R.string.billing_failed);
        manager.launchPurchase(activity, "no_ads", 0, 0, "Menu", "");
        settle();
        assertEquals(List.of(failed), messages);
        assertTrue(purchases.isEmpty());
        assertFalse(EntitlementStore.getInstance(application).hasEntitlement("no_ads"));

        // The backend's test hook runs before the second launch, which then reports the SKU, shows
        // the success message and grants the entitlement.
        approveNextPurchase.run();
        messages.clear();
        manager.launchPurchase(activity, "no_ads", 0, 0, "Menu", "");
        settle();
        assertEquals(List.of("no_ads"), purchases);
        assertEquals(List.of(application.getString(R.string.billing_no_ads_success)), messages);
        assertTrue(EntitlementStore.getInstance(application).hasEntitlement("no_ads"));

        // Buying again once owned fails with billing_failed, and purchases stays at one entry, so
        // a repeat is not reported to the listener.
        messages.clear();
        manager.launchPurchase(activity, "no_ads", 0, 0, "Menu", "");
        settle();
        assertEquals(List.of(failed), messages);
        assertEquals(1, purchases.size());
    }

    /**
     * Each backend test passes its own client's approveNextPurchaseForTest hook to the shared
     * scenario.
     */
    @Test
    public void googleBuysNoAds() throws InterruptedException {
        buyNoAds("google", com.android.billingclient.api.BillingClient::approveNextPurchaseForTest);
    }

    @Test
    public void amazonBuysNoAds() throws InterruptedException {
        buyNoAds("amazon", com.amazon.device.iap.PurchasingService::approveNextPurchaseForTest);
    }

    @Test
    public void samsungBuysNoAds() throws InterruptedException {
        buyNoAds("samsung", app.client.BillingClient::approveNextPurchaseForTest);
    }

    @Test
    public void auditOwningNothingRevokesNoAds() throws InterruptedException {
        // The flag is set directly with no purchase behind it; connecting to the google backend,
        // which owns nothing, must clear the entitlement.
        EntitlementStore.getInstance(application).setEntitlementFlags("no_ads", 2);
        connect("google");
        assertFalse(EntitlementStore.getInstance(application).hasEntitlement("no_ads"));
    }
}
