// Stand-in for Amazon Publisher Services ads (APS) mediation adapter: not the vendor's code. Only its
// class names the network extras of an ad request.
package com.amazon.admob_adapter;

public class APSAdMobCustomEvent
{
}
