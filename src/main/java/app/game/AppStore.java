/*
 * Lists the app stores the game supports, each carrying rate and review switches, with a display
 * name and a lowercase query code both derived from the constant's name.
 */
package app.game;

import app.util.StringUtils;

public enum AppStore {

    GOOGLE(true, true),
    AMAZON(true, true),
    SAMSUNG(true, true);

    private final boolean rateEnabled;
    private final boolean reviewEnabled;

    AppStore(final boolean rateEnabled, final boolean reviewEnabled) {
        this.rateEnabled = rateEnabled;
        this.reviewEnabled = reviewEnabled;
    }

    public String getStoreName() {
        return StringUtils.toCamelCase(name(), false);
    }

    /**
     * The store's code in web queries, e.g. "google".
     */
    public String getCode() {
        // Locale.ROOT keeps the result the same whatever the device locale is.
        return name().toLowerCase(java.util.Locale.ROOT);
    }

    public boolean isRateEnabled() {
        return rateEnabled;
    }
}
