// Stand-in for the consent SDK's (UMP) load-and-show step: not the vendor's code. A loaded form is
// shown only while consent is required; either way the callback hears of the end.
package com.google.android.gms.internal.consent_sdk;

import android.app.Activity;

import app.consent.ConsentForm;
import app.consent.ConsentInformation;
import app.consent.ConsentSupport;

public class FormPresenter implements ConsentSupport.FormLoadedCallback
{
    private final Activity activity;
    private final ConsentForm.LoadCallback callback;

    public FormPresenter(Activity activity, ConsentForm.LoadCallback callback)
    {
        this.activity = activity;
        this.callback = callback;
    }

    @Override
    public void onConsentFormLoaded(ConsentForm consentForm)
    {
        if (ConsentSdk.getInstance(activity).getConsentInformation().getConsentStatus() == ConsentInformation.ConsentStatus.REQUIRED)
        {
            consentForm.show(activity, callback::onLoaded);
        }
        else
        {
            callback.onLoaded(null);
        }
    }
}
