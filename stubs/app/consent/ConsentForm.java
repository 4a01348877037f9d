// Stand-in for the consent SDK's (UMP) consent form: not the vendor's code. Showing it gives
// consent where it was required and reports the form dismissed, with no error.
package app.consent;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;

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
        new Handler(Looper.getMainLooper()).post(() -> {
            if (information.consentStatus == ConsentInformation.ConsentStatus.REQUIRED)
            {
                information.consentStatus = ConsentInformation.ConsentStatus.OBTAINED;
            }
            listener.onConsentFormDismissed(null);
        });
    }
}
