/*
 * Base class for ad providers. It holds a context, an optional listener, flags parsed from the
 * "adsConfigSettings" feature, and the banner size and acceleration setting, which are read from
 * resources when it is built. Subclasses implement loading, pause, resume and interstitials.
 * Release drops the context and the listener. NullAdManager is the variant whose operations all do
 * nothing.
 */
package com.syvorio.mahjong;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.util.Log;
import android.view.View;

import java.util.Optional;

import java.util.EnumSet;
import java.util.Map;

public abstract class AdManager {
    public interface Listener {
        void onAdLoaded();
        void onAdClicked();
        void onAdOpened();
        void onAdClosed();
        void onAdFailed();
        void onAdViewAttached(View view);
    }

    protected enum AdFlag {
        BANNER_NO_ACCELERATION;

        /**
         * Removes all whitespace, splits on '|', and keeps the parts that exactly equal an enum
         * constant name. The match is case-sensitive and unknown names are dropped. Null input
         * gives an empty set. Example: " BANNER_NO_ACCELERATION | other" becomes
         * {BANNER_NO_ACCELERATION}.
         */
        static EnumSet<AdFlag> parseFlags(String flags) {
            final EnumSet<AdFlag> set = EnumSet.noneOf(AdFlag.class);

            if (flags != null) {
                for (String flag : flags.replaceAll("\\s", "").split("\\|")) {
                    for (AdFlag value : AdFlag.values()) {
                        if (value.name().equals(flag)) {
                            Log.i("AdManager", "buildSet: adding " + value);

                            set.add(value);
                            break;
                        }
                    }
                }
            }

            return set;
        }
    }

    Context context;
    Optional<Listener> listener;
    final EnumSet<AdFlag> flags;
    final int bannerWidth;
    final int bannerHeight;
    final boolean useAcceleration;

    AdManager(Context context, Listener listener, Map<String, String> features) {
        this.context = context;
        // A null listener becomes an empty Optional, so callers can use ifPresent instead of null
        // checks.
        this.listener = Optional.ofNullable(listener);
        // The features map itself must be non-null; a missing key only yields an empty flag set.
        this.flags = AdFlag.parseFlags(features.get("adsConfigSettings"));

        final Resources resources = context.getResources();

        bannerWidth = resources.getDimensionPixelSize(R.dimen.banner_width);
        bannerHeight = resources.getDimensionPixelSize(R.dimen.banner_height);
        useAcceleration = resources.getBoolean(R.bool.use_animation_acceleration);
    }

    abstract void loadAd();
    abstract void pause();
    abstract void resume();
    abstract void showInterstitial(Activity activity, boolean immersive);

    /**
     * Clears both references; NullAdManager calls this through super, and overrides elsewhere need
     * to do the same.
     */
    void release() {
        context = null;
        this.listener = Optional.empty();
    }

    void openAdInspector() {
    }

    public boolean isBannerReady() {
        return false;
    }

    static final class NullAdManager extends AdManager {
        public NullAdManager(Context context, Listener listener, Map<String, String> features) {
            super(context, listener, features);
        }

        @Override
        void loadAd() {
        }

        @Override
        void pause() {
        }

        @Override
        void resume() {
        }

        @Override
        void showInterstitial(Activity activity, boolean immersive) {
        }

        @Override
        void release() {
            super.release();
        }
    }
}
