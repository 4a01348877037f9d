// Stand-in for Mobile Ads' interstitial: not the vendor's code. A load answers with a plain
// placeholder ad; showing it reports it shown, then dismissed.
package com.google.android.gms.ads.interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.FullScreenContentCallback;

public class InterstitialAd
{
    private final String adUnitId;
    private FullScreenContentCallback callback = new FullScreenContentCallback() {};
    private boolean immersiveMode;

    InterstitialAd(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public static void load(Context context, String adUnitId, AdRequest request, InterstitialAdLoadCallback loadCallback)
    {
        // The context and request are ignored, and loading always succeeds, so onAdFailedToLoad is
        // never called.
        new Handler(Looper.getMainLooper()).post(() -> loadCallback.onAdLoaded(new InterstitialAd(adUnitId)));
    }

    public void setFullScreenContentCallback(FullScreenContentCallback callback)
    {
        this.callback = callback;
    }

    public void setImmersiveMode(boolean immersiveMode)
    {
        this.immersiveMode = immersiveMode;
    }

    public void show(Activity activity)
    {
        // Dismissal follows at once here; a real interstitial waits for the user to close its
        // full-screen activity.
        new Handler(Looper.getMainLooper()).post(() -> {
            callback.onAdShowedFullScreenContent();
            callback.onAdDismissedFullScreenContent();
        });
    }
}
