/*
 * Keeps a process-wide cache of product price details keyed by SkuKey, plus a second map of
 * pending lookup states for keys not yet priced. getDetails returns cached details, or asks the
 * weakly held BillingManager to query the product and records a "pending" entry so repeat calls do
 * not query again. The billing side later stores details with putDetails or putDetailsFromValues,
 * which also drop the pending entry, or marks keys failed. Both maps are guarded by the lock on
 * the products map.
 */
package app.billing;

import java.util.Objects;

import app.util.StringUtils;

import java.lang.ref.WeakReference;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public final class ItemCache {
    /**
     * Returned by getDetailsOrFallback when nothing is cached, so that method never returns null.
     */
    public static final ProductDetails FALLBACK_DETAILS = new ProductDetails("$0.0", 0.0, "USD");
    private final Map products = new HashMap();
    private final Map pending = new HashMap();
    /**
     * Held weakly, so the cache does not keep the billing manager alive; requestRefresh treats a
     * cleared reference as a failure.
     */
    private WeakReference listener = new WeakReference(null);

    public static void putPending(ItemCache cache, PendingEntry entry, SkuKey key) {
        cache.storePending(entry, key);
    }

    public static SkuKey copyKey(SkuKey key) {
        return cloneKey(key);
    }

    public static void notifyListener(ItemCache cache, Listener listener, SkuKey key) {
        listener.onItemUpdated(key.uidAlias, key.freeImages);
    }

    public static ItemCache getInstance() {
        return Holder.get();
    }

    /**
     * The copy is built from uidAlias alone, so both its sku and uidAlias equal the original's
     * uidAlias; a key whose alias differs from its sku does not equal its copy.
     */
    private static SkuKey cloneKey(SkuKey key) {
        return new SkuKey(key.uidAlias, key.freeImages);
    }

    private void storePending(PendingEntry entry, SkuKey key) {
        this.pending.put(key, entry);
    }

    /**
     * Returns "failed" if there is no manager, without recording anything. Returns the stored
     * status of a live pending entry, or records a new "pending" entry and starts a query. An
     * expired entry is removed and reported as "failed", so the next call starts a fresh query.
     */
    private String requestRefresh(SkuKey key) {
        BillingManager manager = (BillingManager) this.listener.get();
        if (manager == null) {
            return "failed";
        }
        synchronized (this.products) {
            PendingEntry existing = (PendingEntry) this.pending.get(key);
            if (existing != null) {
                if (existing.isExpired()) {
                    this.pending.remove(key);
                    return "failed";
                }
                return existing.status;
            }
            PendingEntry created = new PendingEntry("pending");
            this.pending.put(key, created);
        }
        // Sent after the lock is released; the entry recorded above makes concurrent callers for
        // the same key return its status instead of querying again.
        manager.queryProduct(key.uidAlias, key.freeImages);
        return "pending";
    }

    public ProductDetails getDetails(String sku, int freeImages) {
        SkuKey key = new SkuKey(sku, freeImages);
        synchronized (this.products) {
            if (this.products.containsKey(key)) {
                return (ProductDetails) this.products.get(key);
            }
        }
        requestRefresh(key);
        return null;
    }

    public ProductDetails getDetailsOrFallback(String sku, int freeImages) {
        SkuKey key = new SkuKey(sku, freeImages);
        ProductDetails details;
        synchronized (this.products) {
            details = (ProductDetails) this.products.get(key);
        }
        return details == null ? FALLBACK_DETAILS : details;
    }

    public void failPending(Collection keys) {
        synchronized (this.products) {
            // One entry object is shared by every key, so they all expire together from the same
            // timestamp.
            PendingEntry entry = new PendingEntry("failed");
            keys.stream().map(new KeyCopier()).forEach(new PendingEntryWriter(this, entry));
        }
    }

    public void putDetails(String sku, int freeImages, ProductDetails details) {
        SkuKey key = new SkuKey(sku, freeImages);
        synchronized (this.products) {
            this.products.put(key, details);
            this.pending.remove(key);
        }
    }

    public void putDetailsFromValues(String sku, int freeImages, String title, double price, String currency) {
        SkuKey key = new SkuKey(sku, freeImages);
        ProductDetails details = new ProductDetails(title, price, currency);
        synchronized (this.products) {
            this.products.put(key, details);
            this.pending.remove(key);
        }
    }

    public void setListener(BillingManager manager) {
        this.listener = new WeakReference(manager);
    }

    public void putPendingStatus(String sku, int freeImages, String status) {
        SkuKey key = new SkuKey(sku, freeImages);
        synchronized (this.products) {
            this.pending.put(key, new PendingEntry(status));
        }
    }

    private ItemCache() {
    }

    public static final class ProductDetails {
        public final String title;
        public double price;
        public String currency;

        ProductDetails(String title, double price, String currency) {
            this.title = title;
            this.price = price;
            this.currency = currency;
        }

        /**
         * Returns this price as a percentage of the other price, rounded to two decimals: 3.0
         * against 4.0 gives 300.0 / 4.0 = 75.0. Returns 0 when other is null, when this price is
         * not lower, or when the currencies are empty or differ.
         */
        public double discountPercent(ProductDetails other) {
            if (other != null && !(this.price >= other.price) && !StringUtils.isNullOrEmpty(this.currency) && Objects.equals(this.currency, other.currency)) {
                return Math.round(((this.price * 100.0d) / other.price) * 100.0d) / 100.0d;
            }
            return 0.0d;
        }
    }

    public interface Listener {
        void onItemUpdated(String sku, int freeImages);
    }

    final static class PendingEntry {
        final long createdAt = System.currentTimeMillis();
        String status;

        PendingEntry(String status) {
            this.status = status;
        }

        // Pending requests expire after one minute, any other status after two.
        boolean isExpired() {
            boolean isPending = this.status.equals("pending");
            boolean expired = false;
            if (isPending) {
                return System.currentTimeMillis() - this.createdAt > 60000 ? true : expired;
            }
            return System.currentTimeMillis() - this.createdAt > 120000 ? true : expired;
        }
    }

    private abstract static class Holder {
        private static final ItemCache INSTANCE = new ItemCache();

        static ItemCache get() {
            return INSTANCE;
        }
    }
}
