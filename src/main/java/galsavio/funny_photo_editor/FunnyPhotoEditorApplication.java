package galsavio.funny_photo_editor;

import android.app.Application;

import consent.ConsentHelper;
import galsavio.funny_photo_editor.appopen.AdsManager;

public class FunnyPhotoEditorApplication extends Application {
    private static FunnyPhotoEditorApplication instance;
    private final AdSettings adSettings = new AdSettings();
    private ConsentHelper consentManager;
    private AdsManager adsManager;

    public static FunnyPhotoEditorApplication getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        consentManager = new ConsentHelper(this);
        // Made once for the whole process: it follows the activities and the app's foreground state.
        adsManager = new AdsManager(this);
    }

    // The screens reach the one AdsManager under three names.
    public AdsManager getAdsManager() {
        return adsManager;
    }

    public AdsManager getAdManager() {
        return adsManager;
    }

    public AdsManager getAppComponent() {
        return adsManager;
    }

    public ConsentHelper getConsentManager() {
        return consentManager;
    }

    // The ad settings, under the names the screens use. Nothing in the app fetches remote settings,
    // so none count as loaded and the screens keep their own defaults (a reward before premium items).
    public AdSettings getAdsSettings() {
        return adSettings;
    }

    public AdSettings getAdSettings() {
        return adSettings;
    }

    public AdSettings getConfig() {
        return adSettings;
    }

    public boolean hasAdSettings() {
        return false;
    }

    public boolean isConfigLoaded() {
        return false;
    }

    // Interstitials are due whenever ads are on.
    public boolean shouldShowInterstitial() {
        return adSettings.isAdsEnabled();
    }

    public static class AdSettings {
        public boolean isAdsEnabled() {
            return true;
        }

        public boolean isRewardRequired() {
            return true;
        }

        public boolean isVideoRequired() {
            return isRewardRequired();
        }

        public boolean isRewardAdRequired() {
            return isRewardRequired();
        }
    }
}
