// Stand-in for Mobile Ads' initialisation callback: not the vendor's code.
package com.google.android.gms.ads.initialization;

public interface OnInitializationCompleteListener
{
    void onInitializationComplete(InitializationStatus status);
}
