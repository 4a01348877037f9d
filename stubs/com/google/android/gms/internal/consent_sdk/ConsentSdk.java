// Stand-in for the consent SDK's (UMP) internal entry point: not the vendor's code. One per
// application (so one per process; under Robolectric each test has its own), holding the
// application's consent information and the form loader.
package com.google.android.gms.internal.consent_sdk;

import android.content.Context;

import app.consent.ConsentInformation;

public class ConsentSdk
{
    private static ConsentSdk instance;

    private final Context application;
    private final ConsentInformation information;
    private final ConsentFormLoader formLoader;

    private ConsentSdk(Context context)
    {
        application = context;
        information = new ConsentInformation(context);
        formLoader = new ConsentFormLoader(information);
    }

    public static synchronized ConsentSdk getInstance(Context context)
    {
        if (instance == null || instance.application != context.getApplicationContext())
        {
            instance = new ConsentSdk(context.getApplicationContext());
        }
        return instance;
    }

    public ConsentInformation getConsentInformation()
    {
        return information;
    }

    public ConsentFormLoader getFormLoader()
    {
        return formLoader;
    }
}
