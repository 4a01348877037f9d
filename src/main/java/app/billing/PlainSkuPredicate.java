/*
 * Predicate that passes a SkuKey when its isPlainSku is true; any other argument throws
 * ClassCastException. The and, negate and or overrides only call the interface defaults.
 */
package app.billing;

import java.util.function.Predicate;

public final class PlainSkuPredicate implements Predicate {
   public Predicate and(Predicate predicate) {
      return Predicate.super.and(predicate);
   }

   public Predicate negate() {
      return Predicate.super.negate();
   }

   public Predicate or(Predicate predicate) {
      return Predicate.super.or(predicate);
   }

   @Override
   public final boolean test(Object o) {
      return ((SkuKey) o).isPlainSku();
   }
}
