/*
 * Keeps a single NativeAd in one field; getNativeAd returns null until setNativeAd has stored one.
 */
package nativeads;

import com.google.android.gms.ads.nativead.NativeAd;

// Holds one preloaded native ad.
public class NativeAdLoader {
    private NativeAd nativeAd;

    public NativeAd getNativeAd() {
        return nativeAd;
    }

    public void setNativeAd(NativeAd nativeAd) {
        this.nativeAd = nativeAd;
    }
}
