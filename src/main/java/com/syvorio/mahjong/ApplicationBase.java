/*
 * Application entry point. On creation it installs preference defaults, loads the catalogue and
 * starts its refresh, sets up analytics, runs per-version preference migrations, loads consent
 * state and registers as the billing purchase listener. Purchases are reported to analytics. The
 * static instance is assigned in onCreate, so getInstance returns null before that.
 */
package com.syvorio.mahjong;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;

import app.analytics.Analytics;
import app.billing.BillingBase;
import app.billing.BillingManager;
import app.consent.ConsentState;
import app.game.EntitlementStore;
import app.game.GamePrefs;

import java.io.File;

public class ApplicationBase extends android.app.Application implements BillingBase.PurchaseListener {
    public Analytics analytics;

    private static ApplicationBase instance;

    private final String versionName = "8.6";
    /**
     * Stored under "versionCode" once migrations finish; each migration step runs for every
     * version above the stored one up to this value.
     */
    private final int versionCode = 77;

    private ConsentState tracker;
    private SharedPreferences preferences;

    public static ApplicationBase getInstance() {
        return instance;
    }

    /**
     * Every loop walks v from the stored version plus one up to versionCode, running the case for
     * each version crossed. On a fresh install the missing value defaults to versionCode, so no
     * step runs. Example: a stored 50 runs 51 through 77, deleting the files-directory catalogue
     * at 51.
     */
    private void upgradePreferences() {
        final SharedPreferences preferences = this.preferences;

        for (int v = preferences.getInt("versionCode", versionCode) + 1; v <= versionCode; ++v) {
            switch (v) {
                case 51:
                    File folder = getFilesDir();

                    if (folder != null && new File(folder, "catalogue.json").delete()) {
                        Log.i("ApplicationBase", "postUpgradeChanges: deleted legacy catalogue.json file");
                    }
                    break;
                default:
                    break;
            }
        }

        // Each flavor's loop re-reads the same stored version, which is still the old one because
        // it is written only at the end.
        switch (AppConfig.flavor) {
            case POCKET_PRO:
            case POCKET_GENIUS:
            case POCKET_SHISEN:
            case POCKET_OLYMPICS:
                for (int v = preferences.getInt("versionCode", versionCode) + 1; v <= versionCode; ++v) {
                    switch (v) {
                        case 3: {
                            // Converts the old boolean into the "background" string; a missing
                            // boolean counts as true and gives "RANDOM".
                            boolean picture = preferences.getBoolean("picture_backgrounds", true);

                            preferences.edit()
                                    .remove("picture_backgrounds")
                                    .putString("background", picture ? "RANDOM": "background_baize")
                                    .apply();
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            case MAHJONG_GENIUS:
                for (int v = preferences.getInt("versionCode", versionCode) + 1; v <= versionCode; ++v) {
                    switch (v) {
                        case 6:
                            // Records the flavor name as the game type for users upgrading past
                            // this version.
                            preferences.edit()
                                    .putString("game_type", AppConfig.flavor.name())
                                    .apply();
                            break;
                        case 12: {
                            boolean picture = preferences.getBoolean("picture_backgrounds", true);

                            preferences.edit()
                                    .remove("picture_backgrounds")
                                    .putString("background", picture ? "RANDOM": "background_baize")
                                    .apply();
                            break;
                        }
                        default:
                            break;
                    }
                }
                break;
            case MAHJONG_OLYMPICS:
                for (int v = preferences.getInt("versionCode", versionCode) + 1; v <= versionCode; ++v) {
                    switch (v) {
                        case 7:
                            preferences.edit()
                                    .putString("game_type", AppConfig.flavor.name())
                                    .apply();
                            break;
                        default:
                            break;
                    }
                }
                break;
            case SHISEN_SHO:
                for (int v = preferences.getInt("versionCode", versionCode) + 1; v <= versionCode; ++v) {
                    switch (v) {
                        case 8:
                            preferences.edit()
                                    .putString("game_type", AppConfig.flavor.name())
                                    .apply();
                            break;
                        default:
                            break;
                    }
                }
                break;
            default:
                break;
        }


        // Written last, after every loop has read the old value; the -1 default makes a fresh
        // install record the version too.
        if (versionCode != preferences.getInt("versionCode", -1)) {
            preferences.edit()
                    .putInt("versionCode", versionCode)
                    .putString("versionName", versionName)
                    .apply();
        }
    }

    /**
     * Both flags are set before the purchase event is logged. "purchaser" is set for every SKU, but
     * "has_ads" is cleared only for SKUs carrying the no-ads entitlement.
     */
    @Override
    public void onPurchase(final String skuId, BillingBase.Transaction transaction) {
        // Set for every purchase, before any no-ads check.
        analytics.setUserProperty("purchaser", String.valueOf(true));

        if (EntitlementStore.hasNoAdsEntitlement(skuId)) {
            analytics.setUserProperty("has_ads", String.valueOf(false));
        }
        Bundle params = new Bundle();
        params.putString("item_id", skuId);
        params.putString("transaction_id", transaction.transactionId);
        analytics.logEvent("purchase", params);
    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Assigned first so that code running later in onCreate can reach getInstance.
        instance = this;

        preferences = PreferenceManager.getDefaultSharedPreferences(this);
        GamePrefs.applyDefaults(preferences);

        // Loads synchronously and syncs feature flags into preferences; it throws if no valid
        // catalogue exists, which aborts startup.
        AppCatalogue.getInstance(this);
        // The download runs on its own thread while the rest of onCreate continues.
        AppCatalogue.refreshAsync(this);
        analytics = Analytics.getInstance(this);

        upgradePreferences();

        tracker = ConsentState.load(this);

        BillingManager.getInstance(this).setListener(this);
    }
}
