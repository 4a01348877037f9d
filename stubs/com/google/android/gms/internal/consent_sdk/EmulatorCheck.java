// Stand-in for the consent SDK's (UMP) emulator check: not the vendor's code. An emulator counts as
// a test device when asked to.
package com.google.android.gms.internal.consent_sdk;

import android.os.Build;

public class EmulatorCheck
{
    public static boolean isTestDevice(boolean emulatorIsTestDevice)
    {
        return emulatorIsTestDevice && (Build.FINGERPRINT.startsWith("generic") || Build.HARDWARE.contains("goldfish")
            || Build.HARDWARE.contains("ranchu"));
    }
}
