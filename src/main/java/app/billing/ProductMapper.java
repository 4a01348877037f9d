/*
 * Adapts a SkuKey into a Google Play in-app product query entry through GoogleBillingManager;
 * queryPrices uses it while mapping its stream.
 */
package app.billing;

import java.util.function.Function;

public final class ProductMapper implements Function {
    public final GoogleBillingManager billing;

    public ProductMapper(GoogleBillingManager billing) {
        this.billing = billing;
    }

    @Override
    public final Object apply(Object obj) {
        return GoogleBillingManager.toProductParams(this.billing, (SkuKey) obj);
    }
}
