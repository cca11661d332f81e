package com.google.android.gms.ads;

// Stand-in for Google Mobile Ads (not served): only the members the app calls. Ads never fill.
public class LoadAdError extends AdError {
    // The one outcome of every load here, as the SDK reports an empty auction.
    public static LoadAdError noFill() {
        return new LoadAdError();
    }
}
