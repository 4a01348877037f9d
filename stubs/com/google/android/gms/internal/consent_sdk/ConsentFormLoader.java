// Stand-in for the consent SDK's (UMP) form loader: not the vendor's code. Where the consent
// information is not yet known it is updated first (from the device); a form loads where the
// information makes one available, else the load fails.
package com.google.android.gms.internal.consent_sdk;

import android.os.Handler;
import android.os.Looper;

import app.consent.ConsentForm;
import app.consent.ConsentInformation;
import app.consent.ConsentSupport;
import app.consent.FormError;

public class ConsentFormLoader
{
    private final ConsentInformation information;

    ConsentFormLoader(ConsentInformation information)
    {
        this.information = information;
    }

    public void load(ConsentSupport.FormLoadedCallback onLoaded, ConsentSupport.FormFailedCallback onFailed)
    {
        new Handler(Looper.getMainLooper()).post(() -> {
            if (information.getConsentStatus() == ConsentInformation.ConsentStatus.UNKNOWN)
            {
                information.update(0);
            }
            if (information.isConsentFormAvailable())
            {
                onLoaded.onConsentFormLoaded(new ConsentForm(information));
            }
            else
            {
                onFailed.onFormFailed(new FormError(1, "No consent form for this region"));
            }
        });
    }
}
