/*
 * Keeps an int flag word per product id in a private SharedPreferences file, together with a
 * "timestamp" key that each write refreshes. Callers share one instance from getInstance.
 * syncEntitlements reconciles stored ids with a collection of active ids, and setEntitlementFlags
 * writes masked flags for one id. Both lock on the instance and use apply, so the change shows in
 * memory at once and reaches disk later.
 */
package app.game;

import android.content.Context;
import android.content.SharedPreferences;

import androidx.annotation.NonNull;

import app.util.StringUtils;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.stream.Collectors;

public final class EntitlementStore {
    /**
     * Volatile so that the double-checked read in getInstance sees a fully built store.
     */
    private static volatile EntitlementStore instance;

    final SharedPreferences prefs;

    private EntitlementStore(final Context context) {
        prefs = context.getSharedPreferences("EntitlementPreferences", Context.MODE_PRIVATE);
    }

    public static boolean isLegacyEntitlement(final String productId) {
        return false;
    }

    public static boolean isDeprecatedProduct(final String productId) {
        return false;
    }

    /**
     * Gives the id itself, then its dot-separated parts when isLegacyEntitlement accepts it, so
     * "a.b" would give a.b, a, b.
     */
    private List splitEntitlementKeys(final String productId) {
        List outList = new ArrayList();
        outList.add(productId);
        if (isLegacyEntitlement(productId)) {
            final String[] split;
            Collections.addAll(outList, split = productId.split("\\."));
        }
        return outList;
    }

    /**
     * Only the context from the first call opens the preferences; later calls get the same store
     * whatever context they pass.
     */
    public static EntitlementStore getInstance(final Context context) {
        if (instance == null) {
            synchronized (EntitlementStore.class) {
                if (instance == null) {
                    instance = new EntitlementStore(context);
                }
            }
        }
        return instance;
    }

    /**
     * With both checks as written the result is -4097, every bit set except 4096, so the caller's
     * flags pass through with that one bit cleared.
     */
    private static int getEntitlementFlags(final String productId) {
        return !isLegacyEntitlement(productId) && isDeprecatedProduct(productId) ? -1 : -4097;
    }

    /**
     * Splits on dots and is true if any part equals "no_ads", so "bundle.no_ads" gives true and
     * "no_ads_lite" gives false.
     */
    public static boolean hasNoAdsEntitlement(String productIds) {
        for (String productId : productIds.split("\\.")) {
            if (isNoAdsKey(productId)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Excludes the two bookkeeping keys that share the preferences file, so they never count as
     * product ids.
     */
    public static boolean isTrackedKey(@NonNull String productId) {
        return !"timestamp".equals(productId)
                && !"amazonOffset".equals(productId);
    }

    public static boolean isNoAdsKey(final String productId) {
        return "no_ads".equals(productId);
    }

    public static boolean hasEntitlementBit(final int flags) {
        return (flags & 2) == 2;
    }

    private static boolean isCatalogProduct(final String productId) {
        return StringUtils.isNotEmpty(productId);
    }

    private static boolean isNewEntitlement(final List excludedIds, final String productId) {
        return isTrackedKey(productId) && !excludedIds.contains(productId);
    }

    private static boolean isAbsentFromMap(final Map existingEntitlements, final String key) {
        return !existingEntitlements.containsKey(key);
    }

    public void setEntitlementFlags(final String productId, final int newFlags) {
        if (!isTrackedKey(productId)) {
            return;
        }
        synchronized (this) {
            final SharedPreferences.Editor editor = prefs.edit();
            for (String key : (List<String>) splitEntitlementKeys(productId)) {
                // For example, newFlags 4098 is stored as 4098 & -4097 = 2.
                editor.putInt(key, getEntitlementFlags(key) & newFlags);
            }
            editor.putLong("timestamp", System.currentTimeMillis()).apply();
        }
    }

    /**
     * Checks only that the key exists, not which flags it holds.
     */
    public boolean hasEntitlement(final String productId) {
        return isTrackedKey(productId) && prefs.contains(productId);
    }

    public void syncEntitlements(final Collection activeEntitlementIds) {
        // Drops ids that fail StringUtils.isNotEmpty before they are compared with stored keys.
        final List<String> catalogEntitlements = (List<String>) activeEntitlementIds.stream().filter(new KnownProductPredicate()).collect(Collectors.toList());
        synchronized (this) {
            final Map<String, ?> localEntitlements = (Map<String, ?>) prefs.getAll();
            // Tracked stored keys that are no longer active; timestamp and amazonOffset never land
            // here, so they survive.
            final List<String> obsolete = localEntitlements.keySet().stream().filter(new NotInListPredicate(catalogEntitlements)).collect(Collectors.toList());
            // Active ids not yet stored; ids already present keep their flags and are not reset to
            // 2.
            final List<String> incoming = catalogEntitlements.stream().filter(new NotInMapPredicate(localEntitlements)).collect(Collectors.toList());
            // An unchanged set leaves the timestamp alone. For example, stored {a, timestamp} with
            // active [a, b] gives obsolete [] and incoming [b], so only b is written.
            if (incoming.isEmpty() && obsolete.isEmpty()) {
                return;
            }
            final SharedPreferences.Editor editor = this.prefs.edit();
            for (final String key : obsolete) {
                editor.remove(key);
            }
            for (final String key : incoming) {
                editor.putInt(key, 2);
            }
            editor.putLong("timestamp", System.currentTimeMillis());
            editor.apply();
        }
    }

    /** Keeps product ids that count as catalog products. */
    private static final class KnownProductPredicate implements Predicate<String> {
        @Override
        public boolean test(final String entitlement) {
            return isCatalogProduct(entitlement);
        }
    }

    /** Keeps tracked keys that are not in the given list. */
    private static final class NotInListPredicate implements Predicate<String> {
        private final List excludedIds;

        NotInListPredicate(final List excludedIds) {
            this.excludedIds = excludedIds;
        }

        @Override
        public boolean test(@NonNull final String input) {
            return isNewEntitlement(excludedIds, input);
        }
    }

    /** Keeps keys that are not in the given map. */
    private static final class NotInMapPredicate implements Predicate<String> {
        private final Map<String, ?> existingEntitlements;

        NotInMapPredicate(final Map<String, ?> existingEntitlements) {
            this.existingEntitlements = existingEntitlements;
        }

        @Override
        public boolean test(@NonNull final String input) {
            return isAbsentFromMap(existingEntitlements, input);
        }
    }
}
