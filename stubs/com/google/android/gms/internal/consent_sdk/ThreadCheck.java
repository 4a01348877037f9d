// Stand-in for the consent SDK's (UMP) thread check: not the vendor's code. Forms load on the main
// thread only.
package com.google.android.gms.internal.consent_sdk;

import android.os.Looper;

public class ThreadCheck
{
    public static void requireMainThread()
    {
        if (Looper.myLooper() != Looper.getMainLooper())
        {
            throw new IllegalStateException("Must be called on the main thread");
        }
    }
}
