/*
 * Manages one AdMob banner and one interstitial ad on top of the base manager. The constructor
 * registers the bid network and starts SDK initialization, and `onInitialized` then builds the
 * banner and starts the first interstitial load. Interstitial progress lives in a state machine of
 * `AdState` values whose change callback is `StateChangeAdapter`, which leads to
 * `resetOnStateChange`; that method drops the held ad on entering NOT_LOADED, LOADING,
 * FAILED_TO_SHOW or CLOSED. Load and show callbacks move the state and report to the optional
 * listener, while `pause` and `resume` pass through to the banner and throttle reloads.
 */
package com.syvorio.mahjong;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.os.SystemClock;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.amazon.admob_adapter.APSAdMobCustomEvent;
import com.amazon.device.ads.AdRegistration;
import com.amazon.device.ads.DTBAdNetwork;
import com.amazon.device.ads.DTBAdNetworkInfo;
import com.amazon.device.ads.DTBAdUtil;
import com.amazon.device.ads.MRAIDPolicy;
import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdInspectorError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import app.game.AdOpenedConsumer;
import app.game.AdClosedConsumer;
import app.game.AdClickedConsumer;
import app.game.AdLoadedConsumer;
import app.game.AdFailedConsumer;

import app.util.SimpleStateMachine;
import app.util.TimeUtils;

import java.util.Map;

final class GoogleAdManager extends AdManager {
    /**
     * This is the minimum gap between automatic reloads started from resume; 0.15 hours is 9
     * minutes.
     */
    private static final long loadDelay = TimeUtils.fractionalHoursToMillis(0.15f);
    private AdView banner; // NB, ensure removeBanner method is called on activity destruction
    /**
     * Paired with `loadDelay`: `pause` marks the time, and `resume` only reloads through
     * `runIfDue`.
     */
    private final TimeUtils.ThrottledTimer retryTimer = new TimeUtils.ThrottledTimer(0, loadDelay);
    private InterstitialAd interstitial;
    private final SimpleStateMachine state;
    private boolean resumed = false;

    /** Initialize the AdManager and adds a listener.
     * NOTE, make sure {@link #release} gets called to prevent memory leak.
     * @param ctx our context
     * @param adListener listener we need to notify when ad is ready
     * @param features map handed on to the base manager
     */
    public GoogleAdManager(Context ctx, AdManager.Listener adListener, Map features) {
        super(ctx, adListener, features);
        this.banner = null;
        this.interstitial = null;
        // Starts in WAITING_INITIALISATION, so `loadAd` does nothing until `onInitialized` moves
        // the state on.
        this.state = new SimpleStateMachine(AdState.WAITING_INITIALISATION, new StateChangeAdapter(this));
        Log.i("GoogleAdManager", "GoogleAdManager: Preferring Ads from AdMob - (" + bannerWidth + ", " + bannerHeight + ")");
        this.state.setDebugEnabled(false);

        AdRegistration.getInstance("YOUR_APS_APP_ID", ctx);
        AdRegistration.setAdNetworkInfo(new DTBAdNetworkInfo(DTBAdNetwork.ADMOB));
        AdRegistration.setMRAIDSupportedVersions(new String[] {"1.0", "2.0", "3.0"});
        AdRegistration.setMRAIDPolicy(MRAIDPolicy.CUSTOM);
        AdRegistration.useGeoLocation(false);
        AdRegistration.enableLogging(false);
        AdRegistration.enableTesting(false);

        // The SDK reports back through `onInitialized`. Banner creation and the first load wait
        // for that callback.
        MobileAds.initialize(ctx, this::onInitialized);
    }

    private static void logInspectorError(AdInspectorError err) {
        Log.d("GoogleAdManager", "runAdInspector: Error - " + err);
    }

    private void onInitialized(InitializationStatus status) {
        // Applies an empty builder, that is, the SDK's default request configuration, before the
        // first request goes out.
        RequestConfiguration configuration = new RequestConfiguration.Builder().build();
        MobileAds.setRequestConfiguration(configuration);

        createBanner();

        // finish initialisation
        if (this.state.isState(AdState.WAITING_INITIALISATION)) {
            this.state.moveTo(AdState.NOT_LOADED);
            this.loadAd();
        }
    }

    /**
     * The banner is destroyed first, then the state moves to NOT_LOADED. Through
     * `resetOnStateChange`, that move drops the interstitial reference.
     */
    @Override
    void release() {
        this.removeBanner();
        this.markNotLoaded(); // drop interstitial
        super.release();
    }

    /**
     * With an ad already LOADED, this only tells the listener again. From CLOSED, which is also
     * where a failed load ends, it resets to NOT_LOADED and retries. Any other state (waiting,
     * loading, showing, on screen, failed to show) returns without a request.
     */
    @Override
    void loadAd() {
        if (this.state.isState(AdState.LOADED)) {
            this.listener.ifPresent(new AdLoadedConsumer());
            return;
        }

        if (this.state.isState(AdState.CLOSED)) {
            this.state.moveTo(AdState.NOT_LOADED);
        }

        if (!this.state.isState(AdState.NOT_LOADED)) {
            // if we are already loading or shown, bail
            return;
        }

        // Entering LOADING drops any held interstitial. When there is no context, the state stays
        // LOADING and no request is sent.
        this.state.moveTo(AdState.LOADING);

        if (context == null) {
            return;
        }

        AdRequest.Builder reqBuilder = new AdRequest.Builder();
        // Amazon Bid Network

        Bundle bundle = DTBAdUtil.createAdMobInterstitialRequestBundle(
            "YOUR_APS_INTERSTITIAL_SLOT_ID");
        // Attaches the bid network's slot bundle so its custom event can take part in the AdMob
        // request.
        reqBuilder.addNetworkExtrasBundle(APSAdMobCustomEvent.class, bundle);
        final AdRequest adRequest = reqBuilder.build();

        String interstitialUnitId = "YOUR_ADMOB_INTERSTITIAL_UNIT_ID";
        InterstitialAd.load(context, interstitialUnitId, adRequest, new InterstitialAdLoadCallback() {
            @Override
            public void onAdLoaded(InterstitialAd interstitialAd) {
                // The interstitialAd reference will be null until
                // an ad is loaded.
                state.moveTo(AdState.LOADED);
                interstitial = interstitialAd;
                listener.ifPresent(new AdLoadedConsumer());
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // CLOSED clears the ad, and it lets the next `loadAd` call start over.
                state.moveTo(AdState.CLOSED);
                listener.ifPresent(new AdFailedConsumer());
            }
        });
    }

    /**
     * Restarting the throttle here means a quick pause and resume cannot trigger a reload sooner
     * than `loadDelay` after the pause.
     */
    @Override
    void pause() {
        this.resumed = false;
        if (this.banner != null) {
            this.banner.pause();
        }
        // Restarts the reload delay from the moment of pausing.
        this.retryTimer.markNow();
    }

    /**
     * Re-announces an ad that is LOADED and still held. From NOT_LOADED, it reloads only if the
     * throttle allows.
     */
    @Override
    void resume() {
        this.resumed = true;
        if (this.banner != null) {
            this.banner.resume();
        }
        if (this.state.isStateSatisfied(AdState.LOADED, this::isInterstitialReady)) {
            this.listener.ifPresent(new AdLoadedConsumer());
        }
        else if (this.state.isState(AdState.NOT_LOADED)) {
            this.retryTimer.runIfDue(this::reloadAd);
        }
    }

    @Override
    public boolean isBannerReady() {
        return true;
    }

    @Override
    void openAdInspector() {
        MobileAds.openAdInspector(context, GoogleAdManager::logInspectorError);
    }

    /**
     * Does nothing unless `canShow` finds a LOADED state with a held ad.
     */
    @Override
    void showInterstitial(Activity activity, final boolean immersive) {
        if (!this.canShow()) {
            return;
        }

        // SHOWING does not clear `interstitial`, so the reference is still valid for the calls
        // below.
        this.state.moveTo(AdState.SHOWING);
        // The callback is set before `show` so that every display event is caught. Dismissal ends
        // in CLOSED, ready for reload.
        this.interstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                state.moveTo(AdState.CLOSED);
                listener.ifPresent(new AdClosedConsumer());
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError err) {
                // The ad never appears, so it is closed as far as the listener goes.
                listener.ifPresent(new AdClosedConsumer());
                // FAILED_TO_SHOW is not CLOSED, so `loadAd` returns early until the state changes
                // again.
                state.moveTo(AdState.FAILED_TO_SHOW);
            }

            @Override
            public void onAdShowedFullScreenContent() {
                state.moveTo(AdState.ON_SCREEN);
            }
        });
        this.interstitial.setImmersiveMode(immersive);
        this.interstitial.show(activity);
    }

    boolean canShow() {
        return this.state.isStateSatisfied(AdState.LOADED, this::hasInterstitial);
    }

    private boolean hasInterstitial() {
        return this.interstitial != null;
    }

    /**
     * Passes the banner as it is now. It is null before `createBanner` runs and after
     * `removeBanner`.
     */
    void attachBanner(AdManager.Listener listener) {
        listener.onAdViewAttached(this.banner);
    }

    /**
     * Only the entered state matters here. LOADED, SHOWING, ON_SCREEN and WAITING_INITIALISATION
     * keep the held ad.
     */
    void resetOnStateChange(final AdState oldValue, final AdState newValue) {
        switch (newValue) {
            case NOT_LOADED:
            case LOADING:
            case FAILED_TO_SHOW:
            case CLOSED:
                this.interstitial = null;
                break;
            default:
                break;
        }
    }

    private boolean isInterstitialReady() {
        return this.interstitial != null;
    }

    private void reloadAd() {
        this.loadAd();
    }

    //------------------------------ Banner Methods

    protected void createBanner() {
        // Without a context no banner is built, and `banner` stays null.
        if (context == null) {
            return;
        }
        this.banner = new AdView(context);

        this.banner.setAdUnitId("YOUR_ADMOB_BANNER_UNIT_ID");
        // The choice of `useAcceleration` selects the 320x50 banner, otherwise the 728x90
        // leaderboard. The bid bundle sizes below follow the same choice.
        this.banner.setAdSize(useAcceleration ? AdSize.BANNER : AdSize.LEADERBOARD);

        FrameLayout.LayoutParams params =
                new FrameLayout.LayoutParams(bannerWidth, bannerHeight, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        this.banner.setLayoutParams(params);

        this.banner.setAdListener(new AdListener() {
            @Override
            public void onAdClosed() {
                super.onAdClosed();
            }

            @Override
            public void onAdFailedToLoad(LoadAdError adError) {
                super.onAdFailedToLoad(adError);
                listener.ifPresent(new AdFailedConsumer());
            }

            @Override
            public void onAdLoaded() {
                super.onAdLoaded();
            }

            @Override
            public void onAdOpened() {
                listener.ifPresent(new AdOpenedConsumer());
            }
        });

        // The listener receives the view before its load starts, so it can place the view at once.
        this.listener.ifPresent(new BannerConsumer(this));

        AdRequest.Builder reqBuilder = new AdRequest.Builder();
        final Bundle bundle;
        if (useAcceleration) {
            // Amazon Bid Network
            bundle = DTBAdUtil.createAdMobBannerRequestBundle("YOUR_APS_BANNER_SLOT_ID", 320, 50);
        }
        else {
            // Amazon Bid Network
            bundle = DTBAdUtil.createAdMobBannerRequestBundle("", 728, 90);
        }
        reqBuilder.addNetworkExtrasBundle(APSAdMobCustomEvent.class, bundle);
        this.banner.loadAd(reqBuilder.build());
    }

    void removeBanner() {
        if (this.banner != null) {
            // Detaches the view from any parent before destroying it, then clears the field, so
            // repeated calls do nothing.
            final ViewGroup parent = (ViewGroup) this.banner.getParent();
            if (parent != null) {
                parent.removeView(this.banner);
            }
            this.banner.setVisibility(View.INVISIBLE);
            this.banner.destroy();
            this.banner = null;
        }
    }

    void markNotLoaded() {
        this.state.moveTo(AdState.NOT_LOADED);
    }

    /**
     * Each lifetime is in milliseconds, and zero means the state never expires.
     */
    enum AdState implements SimpleStateMachine.State {
        WAITING_INITIALISATION(0),
        NOT_LOADED(0), // waiting for request to load ad
        LOADING(AdState.AdStateLifetimes.getLoadingLifetime()), // ad is being loaded
        LOADED(AdState.AdStateLifetimes.getLoadedLifetime()), // ad is ready to be displayed
        SHOWING(AdState.AdStateLifetimes.getShowingLifetime()), // marker state for ad displaying
        FAILED_TO_SHOW(AdState.AdStateLifetimes.getShowingLifetime()), // marker state for ad failing
        ON_SCREEN(0), // ad has displayed until it is removed
        CLOSED(AdState.AdStateLifetimes.getClosedLifetime()); // ad has been closed and needs to be overwritten.

        private final long lifetime;

        AdState(long lifetime) {
            this.lifetime = lifetime;
        }

        /**
         * The lifetimes sit in a nested holder because enum constant arguments cannot read the
         * enum's own non-constant static fields. Those fields are only initialized after the
         * constants. Values in minutes: loading 4, loaded 8, showing 2, closed 5.
         */
        private static abstract class AdStateLifetimes {
            private static final long loadedLifetime  = TimeUtils.fractionalMinutesToMillis(8);
            private static final long loadingLifetime = TimeUtils.fractionalMinutesToMillis(4);
            private static final long showingLifetime = TimeUtils.fractionalMinutesToMillis(2);
            private static final long closedLifetime  = TimeUtils.fractionalMinutesToMillis(5);

            static long getLoadingLifetime() {
                return loadingLifetime;
            }

            static long getLoadedLifetime() {
                return loadedLifetime;
            }

            static long getShowingLifetime() {
                return showingLifetime;
            }

            static long getClosedLifetime() {
                return closedLifetime;
            }
        }

        /**
         * A state entered at `entered` stays valid until `entered + lifetime`. For LOADING entered
         * at 1,000,000 ms, with a lifetime of 240,000 ms, it holds while the clock reads at most
         * 1,240,000. A zero lifetime is always valid.
         */
        @Override
        public boolean isValid(long entered) {
            return !hasLifetime() || (entered + lifetime) >= SystemClock.elapsedRealtime();
        }

        public boolean hasLifetime() {
            return lifetime != 0;
        }

        /**
         * Every state names NOT_LOADED as its fallback.
         */
        @Override
        public AdState getFallback() {
            return NOT_LOADED;
        }
    }
}
