// Stand-in for Mobile Ads' interstitial load callback: not the vendor's code.
package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.LoadAdError;

public abstract class InterstitialAdLoadCallback
{
    public void onAdLoaded(InterstitialAd interstitialAd)
    {
    }

    public void onAdFailedToLoad(LoadAdError error)
    {
    }
}
