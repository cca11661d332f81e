package com.google.android.gms.ads;

// Stand-in for Google Mobile Ads (not served): only the members the app calls. Ads never fill.
public class MobileAds {
    // No ad is requested from a server here, so the test devices matter to nothing.
    public static void setRequestConfiguration(RequestConfiguration configuration) {
    }
}
