/*
 * A Consumer that treats each received string as a purchase token and starts consuming it through
 * GoogleBillingManager, as consumeNext requires.
 */
package app.billing;

import java.util.function.Consumer;

public final class SkuConsumer implements Consumer {
    public final GoogleBillingManager billing;

    public SkuConsumer(GoogleBillingManager billing) {
        this.billing = billing;
    }

    @Override
    public final void accept(Object obj) {
        GoogleBillingManager.consumeToken(this.billing, (String) obj);
    }
}
