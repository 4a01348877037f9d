// Stand-in for Mobile Ads' load error: not the vendor's code.
package com.google.android.gms.ads;

public class LoadAdError extends AdError
{
}
