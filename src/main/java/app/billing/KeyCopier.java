package app.billing;

import java.util.function.Function;

/**
 * Stream adapter that turns each SkuKey into a copy keyed by its uid alias, through
 * ItemCache.copyKey.
 */
public final class KeyCopier implements Function {
    @Override
    public final Object apply(Object obj) {
        return ItemCache.copyKey((SkuKey) obj);
    }
}
