// Stand-in for Amazon Publisher Services ads (APS) request bundles: not the vendor's code. The
// bundle carries the slot and size for the mediation adapter.
package com.amazon.device.ads;

import android.os.Bundle;

public class DTBAdUtil
{
    public static Bundle createAdMobBannerRequestBundle(String slotId, int width, int height)
    {
        final Bundle bundle = new Bundle();
        bundle.putString("slot_id", slotId);
        bundle.putInt("width", width);
        bundle.putInt("height", height);
        return bundle;
    }

    public static Bundle createAdMobInterstitialRequestBundle(String slotId)
    {
        final Bundle bundle = new Bundle();
        bundle.putString("slot_id", slotId);
        return bundle;
    }
}
