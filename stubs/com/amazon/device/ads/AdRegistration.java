// Stand-in for Amazon Publisher Services ads (APS) registration: not the vendor's code. It keeps the
// settings it is given.
package com.amazon.device.ads;

import android.content.Context;

public class AdRegistration
{
    private static AdRegistration instance;

    private final String appId;
    private static DTBAdNetworkInfo adNetworkInfo;
    private static String[] mraidVersions;
    private static MRAIDPolicy mraidPolicy;
    private static boolean geoLocation;
    private static boolean logging;
    private static boolean testing;

    private AdRegistration(String appId)
    {
        this.appId = appId;
    }

    /**
     * The context is ignored and nothing starts: unlike the APS SDK, which initialises itself
     * here, this only keeps the first appId.
     */
    public static synchronized AdRegistration getInstance(String appId, Context context)
    {
        if (instance == null)
        {
            instance = new AdRegistration(appId);
        }
        return instance;
    }

    public static void setAdNetworkInfo(DTBAdNetworkInfo info)
    {
        adNetworkInfo = info;
    }

    public static void setMRAIDSupportedVersions(String[] versions)
    {
        mraidVersions = versions;
    }

    public static void setMRAIDPolicy(MRAIDPolicy policy)
    {
        mraidPolicy = policy;
    }

    public static void useGeoLocation(boolean enabled)
    {
        geoLocation = enabled;
    }

    public static void enableLogging(boolean enabled)
    {
        logging = enabled;
    }

    public static void enableTesting(boolean enabled)
    {
        testing = enabled;
    }
}
