package app.billing;

import app.purchase.ProductInfo;

import j$.util.function.Function$_CC;

import java.util.function.Function;

public final class ProductInfoMapper implements Function {

    public final PurchaseManager manager;

    public ProductInfoMapper(PurchaseManager manager) {
        this.manager = manager;
    }

    public Function andThen(Function function) {
        return Function$_CC.$default$andThen(this, function);
    }

    @Override
    public final Object apply(Object obj) {
        return PurchaseManager.productInfoOf(this.manager, (ProductInfo) obj);
    }

    public Function compose(Function function) {
        return Function$_CC.$default$compose(this, function);
    }
}
