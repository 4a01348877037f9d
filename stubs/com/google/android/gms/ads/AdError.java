// Stand-in for Mobile Ads' ad error: not the vendor's code.
package com.google.android.gms.ads;

public class AdError
{
}
