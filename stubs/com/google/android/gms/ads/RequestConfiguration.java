// Stand-in for Mobile Ads' request configuration: not the vendor's code.
package com.google.android.gms.ads;

public class RequestConfiguration
{
    public static class Builder
    {
        public RequestConfiguration build()
        {
            return new RequestConfiguration();
        }
    }
}
