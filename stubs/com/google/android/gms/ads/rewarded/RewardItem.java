package com.google.android.gms.ads.rewarded;

// Stand-in for Google Mobile Ads (not served): only the members the app calls. Ads never fill.
public interface RewardItem {
}
