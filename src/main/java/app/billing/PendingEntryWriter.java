package app.billing;

import java.util.function.Consumer;

/**
 * Stream adapter that stores the captured pending entry under each SkuKey, through
 * ItemCache.putPending.
 */
public final class PendingEntryWriter implements Consumer {
    public final ItemCache cache;
    public final ItemCache.PendingEntry entry;

    public PendingEntryWriter(ItemCache cache, ItemCache.PendingEntry entry) {
        this.cache = cache;
        this.entry = entry;
    }

    @Override
    public final void accept(Object obj) {
        ItemCache.putPending(this.cache, this.entry, (SkuKey) obj);
    }
}
