// Stand-in for the consent SDK's (UMP) internal entry point: not the vendor's code. One per process,
// holding the consent information and the form loader.
package com.google.android.gms.internal.consent_sdk;

import android.content.Context;

import app.consent.ConsentInformation;

public class zza
{
    private static zza instance;

    private final ConsentInformation information = new ConsentInformation();
    private final zzbn formLoader = new zzbn(information);

    public static synchronized zza a(Context context)
    {
        if (instance == null)
        {
            instance = new zza();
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
