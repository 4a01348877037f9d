/*
 * Names feature switches stored as strings in SharedPreferences, each with a key and its allowed
 * values; the first listed value is the default when nothing is stored under the key.
 */
package app.game;

import android.content.SharedPreferences;

public enum FeatureFlag {

    FB_LOGIN("fbLogin", "true|false"),
    FB_SHARE("fbShare", "photo|story|squareStory|false"),
    ANIMATE_TRANSITION("animateTransition", "true|false|native");

    private final String key;
    private final String[] options;

    FeatureFlag(final String key, final String optionsStr) {
        this.key = key;
        // split takes a regex, so the bar is escaped; "true|false|native" gives three options.
        this.options = optionsStr.split("\\|");
    }

    public String getKey() {
        return key;
    }

    public String[] getOptions() {
        return options;
    }

    public boolean isEnabled(final SharedPreferences prefs) {
        return !prefs.getString(key, options[0]).equals("false");
    }

    public boolean matchesValue(final SharedPreferences prefs, final String value) {
        return prefs.getString(key, options[0]).equals(value);
    }

}
