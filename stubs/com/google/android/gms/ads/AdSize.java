package com.google.android.gms.ads;

import android.content.Context;

// Stand-in for Google Mobile Ads (not served): only the members the app calls. Ads never fill.
public class AdSize {
    private final int width;
    private final int height;

    public AdSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    // The SDK's documented rule: 15% of the screen height, never below 50 dp nor above 90 dp.
    public static AdSize getCurrentOrientationAnchoredAdaptiveBannerAdSize(Context context, int width) {
        int screenHeightDp = context.getResources().getConfiguration().screenHeightDp;
        int height = Math.max(50, Math.min(90, Math.round(screenHeightDp * 0.15f)));
        return new AdSize(width, height);
    }
}
