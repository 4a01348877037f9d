// Stand-in for Mobile Ads' ad inspector error: not the vendor's code.
package com.google.android.gms.ads;

public class AdInspectorError
{
}
