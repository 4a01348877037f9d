package app.billing;

import java.util.function.Function;

public final class PriceInfoMapper implements Function {
    public final GoogleBillingManager billing;

    public PriceInfoMapper(GoogleBillingManager billing) {
        this.billing = billing;
    }

    @Override
    public Object apply(Object input) {
        // input must be the billing library's ProductDetails type, or the cast throws.
        return GoogleBillingManager.priceInfoOf(billing, (com.android.billingclient.api.ProductDetails) input);
    }
}
