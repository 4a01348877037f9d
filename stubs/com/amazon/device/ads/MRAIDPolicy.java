// Stand-in for Amazon Publisher Services ads (APS) MRAID policy: not the vendor's code.
package com.amazon.device.ads;

public enum MRAIDPolicy
{
    CUSTOM
}
