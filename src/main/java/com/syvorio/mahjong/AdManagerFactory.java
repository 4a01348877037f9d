/*
 * Picks the AdManager for the current consent. It returns the ad-serving subclass when the consent
 * manager's ad-serving status allows LIMITED_ADS, and otherwise the NullAdManager, which does
 * nothing.
 */
package com.syvorio.mahjong;

import android.content.Context;

import app.util.AdServingPolicy;

import java.util.Map;

public abstract class AdManagerFactory {
    public static AdManager create(Context context, AdManager.Listener listener,
                                   Map<String, String> features) {
        final ConsentManager consentManager = ConsentManager.getInstance(context);

        if (consentManager.getAdServingStatus().allows(AdServingPolicy.Status.LIMITED_ADS)) {
            return new GoogleAdManager(context, listener, features);
        }
        else {
            return new AdManager.NullAdManager(context, listener, features);
        }
    }
}
