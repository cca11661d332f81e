package com.google.android.gms.ads;

import android.os.Handler;
import android.os.Looper;

// Stand-in for Google Mobile Ads (not served): only the members the app calls. Ads never fill.
public abstract class AdLoadCallback<AdT> {

    public void onAdLoaded(AdT ad) {
    }

    public void onAdFailedToLoad(LoadAdError loadAdError) {
    }

    // Loads answer later on the main thread, as the SDK does; here the answer is always no fill.
    public static void postNoFill(AdLoadCallback<?> callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdFailedToLoad(LoadAdError.noFill()));
    }
}
