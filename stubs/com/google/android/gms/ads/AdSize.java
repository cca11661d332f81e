package com.google.android.gms.ads;

import android.content.Context;

// Stand-in for Google Mobile Ads (not served): only the members the app calls. Ads never fill.
public class AdSize {
    // The app only keeps the size; no banner is shown here, so nothing reads it.
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        return new AdSize();
    }
}
