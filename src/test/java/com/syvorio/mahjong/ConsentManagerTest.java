/*
 * Checks how the consent singleton and the ad-manager factory react to stored state: an owned
 * "no_ads" entitlement, and the IABTCF consent keys in the game preferences. Both process-wide
 * singletons are cleared through reflection before each test, ahead of building a fresh Activity,
 * and cleared again after each test. Listener callbacks go into one shared list, so a test can
 * assert that nothing reached the listener at all.
 */
package com.syvorio.mahjong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.os.Looper;
import android.view.View;

import app.game.EntitlementStore;
import app.game.GamePrefs;
import app.util.AdServingPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class ConsentManagerTest {
    /**
     * Holds a string for each plain callback and the View itself for onAdViewAttached, which is
     * why the element type is Object.
     */
    private final List<Object> events = new ArrayList<>();
    private Activity activity;

    private final AdManager.Listener listener = new AdManager.Listener() {
        @Override public void onAdLoaded() { events.add("loaded"); }
        @Override public void onAdClicked() { events.add("clicked"); }
        @Override public void onAdOpened() { events.add("opened"); }
        @Override public void onAdClosed() { events.add("closed"); }
        @Override public void onAdFailed() { events.add("failed"); }
        @Override public void onAdViewAttached(View view) { events.add(view); }
    };

    @Before
    public void setUp() {
        // Runs before each test as well as after it, so the singletons start empty even if an
        // earlier test class left them filled.
        forgetStores();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
    }

    /** Both stores are process-wide: each test starts, and leaves, fresh ones. */
    @After
    public void forgetStores() {
        // The static fields are named as strings, so renaming them in ConsentManager or
        // EntitlementStore breaks these tests only at run time, not at compile time.
        ReflectionHelpers.setStaticField(ConsentManager.class, "instance", null);
        ReflectionHelpers.setStaticField(EntitlementStore.class, "instance", null);
    }

    private static void idle() {
        // Runs the tasks that loadAd and showInterstitial posted to the main looper, so the
        // empty-events assertion also covers callbacks that are posted rather than called inline.
        Shadows.shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void noAdsOwnedGivesNoAdsAndSkipsConsent() {
        // The entitlement is recorded before the consent singleton is first created in this test.
        EntitlementStore.getInstance(activity).syncEntitlements(List.of("no_ads"));
        ConsentManager consent = ConsentManager.getInstance(activity);
        assertTrue(consent.getAdServingStatus().isAdsRemoved());
        assertFalse(consent.isTrialActive());

        // With ads removed, the factory returns NullAdManager, and loading or showing through it
        // sends nothing to the listener, even after idling.
        AdManager manager = AdManagerFactory.create(activity, listener, new HashMap<String, String>());
        assertTrue(manager instanceof AdManager.NullAdManager);
        manager.loadAd();
        manager.showInterstitial(activity, false);
        idle();
        assertTrue(events.isEmpty());

        List<Boolean> results = new ArrayList<>();
        // The answer arrives without any idling, so it is delivered inline; the list holds exactly
        // one true, and isInfoUpdated stays false, so no consent information was requested.
        consent.checkAndRequestConsent(activity, results::add);
        assertEquals(List.of(true), results);
        assertFalse(consent.isInfoUpdated());
    }

    @Test
    public void storedConsentAnswersDecideWhichAdsServe() {
        ConsentManager consent = ConsentManager.getInstance(activity);
        // With gdprApplies set to 1 and no purpose-consent string stored yet, the status is
        // CANNOT_REQUEST and the factory falls back to NullAdManager.
        GamePrefs.getPrefs(activity).edit().putInt("IABTCF_gdprApplies", 1).commit();
        assertEquals(AdServingPolicy.Status.CANNOT_REQUEST, consent.getAdServingStatus());
        assertTrue(AdManagerFactory.create(activity, listener, new HashMap<String, String>())
                instanceof AdManager.NullAdManager);

        // Consent to the first purpose alone, "1000", is enough for LIMITED_ADS and for a real
        // GoogleAdManager.
        GamePrefs.getPrefs(activity).edit().putString("IABTCF_PurposeConsents", "1000").commit();
        assertEquals(AdServingPolicy.Status.LIMITED_ADS, consent.getAdServingStatus());
        assertTrue(consent.getAdServingStatus().isPersonalisable());
        assertTrue(AdManagerFactory.create(activity, listener, new HashMap<String, String>())
                instanceof GoogleAdManager);

        // The same ConsentManager instance reports the new status right after the commit, so
        // getAdServingStatus rereads the preferences on each call rather than caching them.
        GamePrefs.getPrefs(activity).edit().putString("IABTCF_PurposeConsents", "1111").commit();
        assertEquals(AdServingPolicy.Status.PERSONALISED_ADS, consent.getAdServingStatus());
    }
}
