/*
 * Wraps PurchaseManager.productInfoOf as a Function turning a store ProductInfo into
 * ItemCache.ProductDetails, which onGetProducts passes to processPendingItems; apply throws
 * ClassCastException for other argument types.
 */
package app.billing;

import app.purchase.ProductInfo;


import java.util.function.Function;

public final class ProductInfoMapper implements Function {

    public final PurchaseManager manager;

    public ProductInfoMapper(PurchaseManager manager) {
        this.manager = manager;
    }

    public Function andThen(Function function) {
        return Function.super.andThen(function);
    }

    @Override
    public final Object apply(Object obj) {
        return PurchaseManager.productInfoOf(this.manager, (ProductInfo) obj);
    }

    public Function compose(Function function) {
        return Function.super.compose(function);
    }
}
