package com.google.android.gms.ads;

// Stand-in for Google Mobile Ads (not served): only the members the app calls. Ads never fill.
public class LoadAdError extends AdError {
    // Code 3 is the SDK's "no fill".
    static final int ERROR_CODE_NO_FILL = 3;

    public LoadAdError(int code, String message, String domain) {
        super(code, message, domain);
    }

    // The one outcome of every load here, as the SDK reports an empty auction.
    public static LoadAdError noFill() {
        return new LoadAdError(ERROR_CODE_NO_FILL, "No fill.", "com.google.android.gms.ads");
    }
}
