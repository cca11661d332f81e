package com.google.android.gms.ads;

// Stand-in for Google Mobile Ads (not served): only the members the app calls. Ads never fill.
public abstract class AdListener {

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }
}
