package galsavio.funny_photo_editor.ads;

import android.app.Activity;
import android.content.Context;

import galsavio.funny_photo_editor.FunnyPhotoEditorApplication;
import galsavio.funny_photo_editor.appopen.AdsManager;

// The splash's static names for the application's one AdsManager.
public class AdManager {

    private static AdsManager adsManager() {
        return FunnyPhotoEditorApplication.getInstance().getAdsManager();
    }

    // Requests the ads, the splash interstitial among them (AdsManager skips a repeat within ten seconds).
    public static void init(Context context) {
        adsManager().initializeAds();
    }

    public static boolean isAdLoaded() {
        return adsManager().isSplashInterstitialLoaded();
    }

    // id 0 is the splash interstitial; without one the listener still runs.
    public static void showInterstitial(Activity activity, AdsManager.AdClosedListener listener, int id) {
        adsManager().showInterstitial(listener, id);
    }
}
