/*
 * Keeps one lazily created FirebaseAnalytics wrapper per process; logEvent and setUserProperty
 * pass their arguments straight to it.
 */
package app.analytics;

import android.content.Context;
import android.os.Bundle;

import com.google.firebase.analytics.FirebaseAnalytics;

public class Analytics {
    private static Analytics instance;
    private final FirebaseAnalytics firebase;

    private Analytics(Context context) {
        firebase = FirebaseAnalytics.getInstance(context);
    }

    public static synchronized Analytics getInstance(Context context) {
        if (instance == null) {
            // The application context is kept so the singleton holds no activity; once the
            // instance exists, later calls ignore their context.
            instance = new Analytics(context.getApplicationContext());
        }
        return instance;
    }

    public void logEvent(String name, Bundle params) {
        firebase.logEvent(name, params);
    }

    public void setUserProperty(String name, String value) {
        firebase.setUserProperty(name, value);
    }
}
