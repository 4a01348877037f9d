// Stand-in for the consent SDK's (UMP) consent information: not the vendor's code. Consent and
// privacy options are REQUIRED where the request config's debug geography (1: in the region) or,
// without one, the device's locale puts the device in the EEA or the UK; NOT_REQUIRED elsewhere.
// A consent given on the form (OBTAINED) stays; the statuses are kept in the stand-in's own
// preferences file across launches.
package app.consent;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

import java.util.Set;

import consent.ConsentRequest;

public class ConsentInformation
{
    public enum ConsentStatus { UNKNOWN, REQUIRED, NOT_REQUIRED, OBTAINED }

    public enum PrivacyOptionsRequirementStatus { UNKNOWN, REQUIRED, NOT_REQUIRED }

    public interface OnConsentInfoUpdateSuccessListener
    {
        void onConsentInfoUpdateSuccess();
    }

    public interface OnConsentInfoUpdateFailureListener
    {
        void onConsentInfoUpdateFailure(FormError error);
    }

    /** The EEA (the EU, Iceland, Liechtenstein, Norway) and the UK. */
    private static final Set<String> CONSENT_REGION = Set.of("AT", "BE", "BG", "HR", "CY", "CZ",
        "DK", "EE", "FI", "FR", "DE", "GR", "HU", "IE", "IT", "LV", "LT", "LU", "MT", "NL", "PL",
        "PT", "RO", "SK", "SI", "ES", "SE", "IS", "LI", "NO", "GB");

    private final Context context;
    private final SharedPreferences store;
    ConsentStatus consentStatus;
    private PrivacyOptionsRequirementStatus privacyStatus;

    public ConsentInformation(Context context)
    {
        this.context = context;
        store = context.getSharedPreferences("consent_stand_in", Context.MODE_PRIVATE);
        consentStatus = ConsentStatus.valueOf(store.getString("consentStatus", "UNKNOWN"));
        privacyStatus = PrivacyOptionsRequirementStatus.valueOf(
            store.getString("privacyStatus", "UNKNOWN"));
    }

    public ConsentStatus getConsentStatus()
    {
        return consentStatus;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus()
    {
        return privacyStatus;
    }

    /** The form is there where privacy options are required. */
    public boolean isConsentFormAvailable()
    {
        return privacyStatus == PrivacyOptionsRequirementStatus.REQUIRED;
    }

    /**
     * Ads may be requested once the information is known; where consent is still missing, the
     * IAB TCF answers in the default preferences (none until the form is answered) limit them.
     */
    public boolean canRequestAds()
    {
        return consentStatus != ConsentStatus.UNKNOWN;
    }

    /** Answers on the main thread. */
    public void requestInfoUpdate(Activity activity, ConsentRequest request,
                                  OnConsentInfoUpdateSuccessListener success,
                                  OnConsentInfoUpdateFailureListener failure)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            update(request.getDebugGeography());
            success.onConsentInfoUpdateSuccess();
        });
    }

    /** Decides both statuses: debugGeography 1 is in the region, 0 leaves it to the locale. */
    public void update(int debugGeography)
    {
        final String country =
            context.getResources().getConfiguration().getLocales().get(0).getCountry();
        final boolean required =
            debugGeography != 0 ? debugGeography == 1 : CONSENT_REGION.contains(country);

        if (!required)
        {
            consentStatus = ConsentStatus.NOT_REQUIRED;
        }
        else if (consentStatus != ConsentStatus.OBTAINED)
        {
            consentStatus = ConsentStatus.REQUIRED;
        }
        privacyStatus = required ? PrivacyOptionsRequirementStatus.REQUIRED
            : PrivacyOptionsRequirementStatus.NOT_REQUIRED;
        save();
    }

    void save()
    {
        store.edit().putString("consentStatus", consentStatus.name())
            .putString("privacyStatus", privacyStatus.name()).apply();
    }
}
