package app.billing;

import j$.util.function.Predicate$_CC;

import java.util.function.Predicate;

public final class ConsumablePurchasePredicate implements Predicate {
   public Predicate and(Predicate predicate) {
      return Predicate$_CC.$default$and(this, predicate);
   }

   public Predicate negate() {
      return Predicate$_CC.$default$negate(this);
   }

   public Predicate or(Predicate predicate) {
      return Predicate$_CC.$default$or(this, predicate);
   }

   @Override
   public final boolean test(Object o) {
      return ((PurchaseRecord) o).isConsumable();
   }
}
