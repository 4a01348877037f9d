/*
 * Wraps PurchaseManager.keyToUid as a Function from a SkuKey to the store id built from its sku
 * field; flushPendingSkus uses it when joining ids for a product query.
 */
package app.billing;


import java.util.function.Function;

public final class SkuToUid implements Function {

    public final PurchaseManager manager;

    public SkuToUid(PurchaseManager manager) {
        this.manager = manager;
    }

    public Function andThen(Function function) {
        return Function.super.andThen(function);
    }

    @Override
    public final Object apply(Object obj) {
        return PurchaseManager.keyToUid(this.manager, (SkuKey) obj);
    }

    public Function compose(Function function) {
        return Function.super.compose(function);
    }
}
