package com.google.android.gms.ads.interstitial;

import com.google.android.gms.ads.AdLoadCallback;

// Stand-in for Google Mobile Ads (not served): only the members the app calls. Ads never fill.
public abstract class InterstitialAdLoadCallback extends AdLoadCallback<InterstitialAd> {
}
