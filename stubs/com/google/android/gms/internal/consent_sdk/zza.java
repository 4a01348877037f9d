// Stand-in for the consent SDK's (UMP) internal entry point: not the vendor's code. One per
// application (so one per process; under Robolectric each test has its own), holding the
// application's consent information and the form loader.
package com.google.android.gms.internal.consent_sdk;

import android.content.Context;

import app.consent.ConsentInformation;

public class zza
{
    private static zza instance;

    private final Context application;
    private final ConsentInformation information;
    private final zzbn formLoader;

    private zza(Context context)
    {
        application = context;
        information = new ConsentInformation(context);
        formLoader = new zzbn(information);
    }

    public static synchronized zza a(Context context)
    {
        if (instance == null || instance.application != context.getApplicationContext())
        {
            instance = new zza(context.getApplicationContext());
        }
        return instance;
    }

    public ConsentInformation b()
    {
        return information;
    }

    public zzbn c()
    {
        return formLoader;
    }
}
