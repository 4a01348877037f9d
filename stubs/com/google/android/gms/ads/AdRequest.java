// Stand-in for Mobile Ads' ad request: not the vendor's code. It carries the network extras.
package com.google.android.gms.ads;

import android.os.Bundle;

import java.util.HashMap;
import java.util.Map;

public class AdRequest
{
    private final Map<Class<?>, Bundle> networkExtras;

    AdRequest(Builder builder)
    {
        this.networkExtras = new HashMap<>(builder.networkExtras);
    }

    public static class Builder
    {
        private final Map<Class<?>, Bundle> networkExtras = new HashMap<>();

        public Builder addNetworkExtrasBundle(Class<?> adapterClass, Bundle extras)
        {
            networkExtras.put(adapterClass, extras);
            return this;
        }

        public AdRequest build()
        {
            return new AdRequest(this);
        }
    }
}
