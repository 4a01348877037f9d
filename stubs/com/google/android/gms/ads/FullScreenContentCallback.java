// Stand-in for Mobile Ads' full-screen ad callback: not the vendor's code.
package com.google.android.gms.ads;

public abstract class FullScreenContentCallback
{
    public void onAdDismissedFullScreenContent()
    {
    }

    public void onAdFailedToShowFullScreenContent(AdError error)
    {
    }

    public void onAdShowedFullScreenContent()
    {
    }
}
