// Stand-in for Mobile Ads' initialisation result: not the vendor's code.
package com.google.android.gms.ads.initialization;

public class InitializationStatus
{
}
