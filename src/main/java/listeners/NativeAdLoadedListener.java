/*
 * Callback that receives a loaded Google Mobile Ads NativeAd.
 */
package listeners;

import com.google.android.gms.ads.nativead.NativeAd;

public interface NativeAdLoadedListener {
    void onNativeAdLoaded(NativeAd nativeAd);
}
