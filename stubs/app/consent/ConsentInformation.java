// Stand-in for the consent SDK's (UMP) consent information: not the vendor's code. No consent is
// required: an info update answers NOT_REQUIRED and ads may then be requested.
package app.consent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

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

    ConsentStatus consentStatus = ConsentStatus.UNKNOWN;
    private PrivacyOptionsRequirementStatus privacyStatus = PrivacyOptionsRequirementStatus.UNKNOWN;

    public ConsentStatus getConsentStatus()
    {
        return consentStatus;
    }

    public PrivacyOptionsRequirementStatus getPrivacyOptionsRequirementStatus()
    {
        return privacyStatus;
    }

    /** A form can be loaded once the info has been updated. */
    public boolean isConsentFormAvailable()
    {
        return consentStatus != ConsentStatus.UNKNOWN;
    }

    /** Whether ads may be requested: consent is not required or has been given. */
    public boolean canRequestAds()
    {
        return consentStatus == ConsentStatus.NOT_REQUIRED || consentStatus == ConsentStatus.OBTAINED;
    }

    /** Answers on the main thread: no consent is required here. */
    public void requestInfoUpdate(Activity activity, ConsentRequest request,
                                  OnConsentInfoUpdateSuccessListener success,
                                  OnConsentInfoUpdateFailureListener failure)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (consentStatus != ConsentStatus.OBTAINED)
            {
                consentStatus = ConsentStatus.NOT_REQUIRED;
            }
            privacyStatus = PrivacyOptionsRequirementStatus.NOT_REQUIRED;
            success.onConsentInfoUpdateSuccess();
        });
    }
}
