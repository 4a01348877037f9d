/*
 * Consumer adapter that captures a map, an ItemCache, a mapper function and a set, and hands all
 * four plus each accepted SkuKey to BillingBase.applyWithPair.
 */
package app.billing;

import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.function.Function;

public final class UidAliasDetailsConsumer implements Consumer {
   public final Map map;
   public final ItemCache itemCache;
   public final Function mapper;
   public final Set set;

   public UidAliasDetailsConsumer(Map map, ItemCache itemCache, Function mapper, Set set) {
      this.map = map;
      this.itemCache = itemCache;
      this.mapper = mapper;
      this.set = set;
   }

   public Consumer andThen(Consumer consumer) {
      return Consumer.super.andThen(consumer);
   }

   @Override
   public final void accept(Object o) {
      // The cast throws ClassCastException for anything but a SkuKey.
      BillingBase.applyWithPair(this.map, this.itemCache, this.mapper, this.set, (SkuKey) o);
   }
}
