// Stand-in for Amazon Publisher Services ads (APS) network info: not the vendor's code.
package com.amazon.device.ads;

public class DTBAdNetworkInfo
{
    private final DTBAdNetwork network;

    public DTBAdNetworkInfo(DTBAdNetwork network)
    {
        this.network = network;
    }
}
