package app.consent;

import android.content.Context;

/**
 * The consent state of this process: loaded once at application start and asked by onboarding
 * whether the user's consent decision is settled.
 */
public final class ConsentState {
    private static ConsentState instance;

    private final ConsentInformation consentInformation;

    private ConsentState(final Context context) {
        consentInformation = ConsentSupport.getConsentInformation(context);
    }

    public static synchronized ConsentState load(final Context context) {
        instance = new ConsentState(context.getApplicationContext());
        return instance;
    }

    public static synchronized ConsentState getInstance(final Context context) {
        return instance != null ? instance : load(context);
    }

    /**
     * True unless a consent is required and not yet given.
     */
    public boolean isReady() {
        return consentInformation.getConsentStatus() != ConsentInformation.ConsentStatus.REQUIRED;
    }
}
