// Stand-in for Amazon Publisher Services ads (APS) mediation networks: not the vendor's code.
package com.amazon.device.ads;

public enum DTBAdNetwork
{
    ADMOB
}
