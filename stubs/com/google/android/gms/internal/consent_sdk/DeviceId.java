// Stand-in for the consent SDK's (UMP) device id: not the vendor's code. The id that test device
// lists name.
package com.google.android.gms.internal.consent_sdk;

import android.content.Context;
import android.provider.Settings;

public class DeviceId
{
    public static String get(Context context)
    {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
