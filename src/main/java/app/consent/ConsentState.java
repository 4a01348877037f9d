package app.consent;

import android.content.Context;

/**
 * The consent state of this process: load starts the consent information request as the
 * application starts, and onboarding asks whether that request has answered.
 */
public final class ConsentState {
    private static ConsentState instance;

    private boolean ready;

    public static synchronized ConsentState load(final Context context) {
        final ConsentState state = new ConsentState();
        instance = state;
        ConsentSupport.requestConsentInfoUpdate(context.getApplicationContext(),
            form -> state.ready = true, error -> state.ready = true);
        return state;
    }

    public static synchronized ConsentState getInstance(final Context context) {
        return instance != null ? instance : load(context);
    }

    /**
     * True once the request has answered, with success or failure.
     */
    public boolean isReady() {
        return ready;
    }
}
