/*
 * A Consumer that forwards each SkuKey it receives to ItemCache.notifyListener, together with the
 * cache and listener captured at construction.
 */
package app.billing;

import java.util.function.Consumer;

public final class PurchaseCallback implements Consumer {
  public final ItemCache cache;
  public final ItemCache.Listener listener;

  public PurchaseCallback(ItemCache cache, ItemCache.Listener listener) {
    this.cache = cache;
    this.listener = listener;
  }

  @Override
  public final void accept(Object obj) {
    ItemCache.notifyListener(cache, listener, (SkuKey) obj);
  }
}
