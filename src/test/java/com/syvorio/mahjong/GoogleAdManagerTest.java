/*
 * Drives GoogleAdManager directly with a recording listener. After the manager is constructed and
 * the looper is idled once, the banner has been handed to the listener and one interstitial load
 * has reported, so each test starts with exactly "loaded" in events. Callbacks come through the
 * main looper, so each manager call is followed by idling before events are checked.
 */
package com.syvorio.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class GoogleAdManagerTest {
    /**
     * Records only the named callbacks; the attached banner is kept separately in banner.
     */
    private final List<String> events = new ArrayList<>();
    private View banner;
    private Activity activity;
    private GoogleAdManager manager;

    private final AdManager.Listener listener = new AdManager.Listener() {
        @Override public void onAdLoaded() { events.add("loaded"); }
        @Override public void onAdClicked() { events.add("clicked"); }
        @Override public void onAdOpened() { events.add("opened"); }
        @Override public void onAdClosed() { events.add("closed"); }
        @Override public void onAdFailed() { events.add("failed"); }
        // The attached view is kept so the test can count its children and click it.
        @Override public void onAdViewAttached(View view) { banner = view; }
    };

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new GoogleAdManager(activity, listener, new HashMap<String, String>());
        // Runs the load callbacks that construction posted, so both tests start from the same
        // single "loaded".
        idle();
    }

    private static void idle() {
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void bannerPlaceholderAndInterstitialReachTheirListenerMethods() {
        // The banner is handed over with its placeholder ad; the interstitial load reports loaded.
        assertEquals(1, ((ViewGroup) banner).getChildCount());
        assertEquals(List.of("loaded"), events);
        // Clicking the banner reports "opened", not "clicked", and nothing else is added.
        banner.performClick();
        assertEquals(List.of("loaded", "opened"), events);

        // Showing reports the dismissal as closed, and a dismissed ad is loaded again.
        events.clear();
        manager.showInterstitial(activity, false);
        idle();
        assertEquals(List.of("closed"), events);
        // Once shown, the interstitial is used up: canShow stays false until loadAd has fetched a
        // new one.
        assertFalse(manager.canShow());
        manager.loadAd();
        idle();
        assertEquals(List.of("closed", "loaded"), events);
        assertTrue(manager.canShow());
    }

    @Test
    public void interstitialShowsOnlyWhileLoadedAndUnexpired() {
        // A resume reports the ready ad again.
        manager.resume();
        // Resuming with an ad ready reports "loaded" again, without waiting for the looper.
        assertEquals(List.of("loaded", "loaded"), events);

        // A loaded ad expires after 8 minutes and is not shown.
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(9));
        // At nine minutes, past the eight-minute limit, the ad no longer counts as showable.
        assertFalse(manager.canShow());
        manager.showInterstitial(activity, false);
        idle();
        // Showing an expired ad sends nothing, not even "failed" or "closed".
        assertEquals(List.of("loaded", "loaded"), events);

        // Released, nothing reaches the listener any more.
        manager.release();
        manager.loadAd();
        idle();
        // Still two events: after release, the reload's callbacks do not reach the listener.
        assertEquals(2, events.size());
    }
}
