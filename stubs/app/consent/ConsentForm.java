// Stand-in for the consent SDK's (UMP) consent form: not the vendor's code. Showing it shows a
// plain dialog the user answers, consent or do not consent; the answer sets the status OBTAINED
// and is stored as a consent platform stores it, IABTCF_gdprApplies and IABTCF_PurposeConsents
// (all ten purposes given, or none) in the default preferences. The form then reports dismissed,
// with no error.
package app.consent;

import android.app.Activity;
import android.app.AlertDialog;
import android.preference.PreferenceManager;

public class ConsentForm
{
    public interface LoadCallback
    {
        void onLoaded(FormError error);
    }

    public interface OnConsentFormDismissedListener
    {
        void onConsentFormDismissed(FormError error);
    }

    private final ConsentInformation information;

    public ConsentForm(ConsentInformation information)
    {
        this.information = information;
    }

    public void show(Activity activity, OnConsentFormDismissedListener listener)
    {
        new AlertDialog.Builder(activity)
            .setTitle("Consent (stand-in form)")
            .setMessage("May this app and its ad partners use your data to personalise ads?")
            .setPositiveButton("Consent", (dialog, which) -> answer(activity, true, listener))
            .setNegativeButton("Do not consent",
                (dialog, which) -> answer(activity, false, listener))
            .setCancelable(false)
            .show();
    }

    private void answer(Activity activity, boolean consent, OnConsentFormDismissedListener listener)
    {
        PreferenceManager.getDefaultSharedPreferences(activity).edit()
            .putInt("IABTCF_gdprApplies", 1)
            .putString("IABTCF_PurposeConsents", consent ? "1111111111" : "0000000000")
            .apply();
        information.consentStatus = ConsentInformation.ConsentStatus.OBTAINED;
        information.save();
        listener.onConsentFormDismissed(null);
    }
}
