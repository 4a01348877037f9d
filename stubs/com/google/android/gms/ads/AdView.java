// Stand-in for Mobile Ads' banner view: not the vendor's code. A load shows a plain placeholder ad
// and reports it loaded; clicking it reports it opened.
package com.google.android.gms.ads;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.TextView;

public class AdView extends FrameLayout
{
    private String adUnitId;
    private AdSize adSize;
    private AdListener adListener = new AdListener() {};

    public AdView(Context context)
    {
        super(context);
        // Any click here reports opened; the real view reports opens from actual ad interaction.
        setOnClickListener(view -> adListener.onAdOpened());
    }

    public void setAdUnitId(String adUnitId)
    {
        this.adUnitId = adUnitId;
    }

    public void setAdSize(AdSize adSize)
    {
        this.adSize = adSize;
    }

    public void setAdListener(AdListener adListener)
    {
        this.adListener = adListener;
    }

    public void loadAd(AdRequest request)
    {
        // The request, unit id and size are ignored and loading never fails, unlike Mobile Ads,
        // which throws unless size and unit id are set first.
        new Handler(Looper.getMainLooper()).post(() -> {
            final TextView placeholder = new TextView(getContext());
            placeholder.setText("Ad");
            placeholder.setGravity(Gravity.CENTER);
            placeholder.setTextColor(Color.BLACK);
            placeholder.setBackgroundColor(Color.LTGRAY);
            removeAllViews();
            addView(placeholder, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
            adListener.onAdLoaded();
        });
    }

    /**
     * Both do nothing here; the real pause and resume stop and restart the ad.
     */
    public void pause()
    {
    }

    public void resume()
    {
    }

    public void destroy()
    {
        removeAllViews();
    }
}
