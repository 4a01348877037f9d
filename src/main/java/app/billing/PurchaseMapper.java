package app.billing;

import java.util.function.Function;

public final class PurchaseMapper implements Function {
    public final GoogleBillingManager owner;

    public PurchaseMapper(GoogleBillingManager jobClient) {
        owner = jobClient;
    }

    @Override
    public Object apply(Object input) {
        // input must be the billing library's ProductDetails type, or the cast throws.
        return GoogleBillingManager.priceInfoOf(owner, (com.android.billingclient.api.ProductDetails) input);
    }
}
