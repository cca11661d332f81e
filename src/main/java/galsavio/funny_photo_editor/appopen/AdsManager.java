/*
 * Loads and shows Google Mobile Ads for the app: one app-open ad, a splash interstitial and an
 * editor interstitial, one rewarded ad, and two cached native ad slots, plus native ads handed
 * straight to a caller's listener. The constructor registers the manager for every activity's
 * lifecycle and for the process lifecycle. Activity starts keep currentActivity pointing at the
 * screen ads are shown on, and process start tries to show or fetch the app-open ad. A private
 * SharedPreferences file stores timestamps across restarts, and a one-minute cooldown shared by
 * the app-open ad and both interstitials is checked against them. Closing an app-open ad that was
 * shown over SplashActivity moves the user on to LauncherActivity.
 */
package galsavio.funny_photo_editor.appopen;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.ProcessLifecycleOwner;

import galsavio.funny_photo_editor.FunnyPhotoEditorApplication;
import galsavio.funny_photo_editor.LauncherActivity;
import galsavio.funny_photo_editor.R;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdLoader;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.VideoOptions;
import com.google.android.gms.ads.appopen.AppOpenAd;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.gms.ads.nativead.MediaView;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdOptions;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.ads.rewarded.RewardItem;
import com.google.android.gms.ads.rewarded.RewardedAd;
import com.google.android.gms.ads.rewarded.RewardedAdLoadCallback;

import nativeads.NativeAdLoader;

import network.NetworkUtils;

import java.util.Collections;
import java.util.Date;
import java.util.List;

import listeners.NativeAdLoadedListener;

/**
 * Holds every loaded ad object and the flags that gate showing it. All callbacks write these
 * fields, and every full-screen show call uses currentActivity as its host.
 */
public class AdsManager implements DefaultLifecycleObserver, Application.ActivityLifecycleCallbacks {


    /**
     * The cached app-open ad. It is null until a load succeeds and is set back to null after the
     * ad is dismissed or fails to show.
     */
    private AppOpenAd appOpenAd = null;
    /**
     * True from the moment AppOpenAd.load is called until either load callback runs. It stops
     * loadAppOpenAd from sending a second request while one is pending.
     */
    private boolean appOpenLoading;
    /**
     * Raised just before the app-open ad is shown and cleared in its dismiss and failure
     * callbacks. While it is true, onActivityStarted leaves currentActivity alone and
     * showFullScreenAdIfAvailable only loads.
     */
    private boolean appOpenAdShowing = false;
    /**
     * Interstitial used by showInterstitial with id 0. It is dropped after dismissal or a show
     * failure and is not reloaded there.
     */
    private InterstitialAd splashInterstitial;
    /**
     * Interstitial used by showInterstitial with id 1. After dismissal it is reloaded only while
     * the app is in the foreground.
     */
    private InterstitialAd editorInterstitial;


    /**
     * Epoch milliseconds of the last successful app-open load. isAppOpenAdFresh compares against
     * it, and 0 means never loaded.
     */
    private long appOpenAdLoadedTime = 0;
    private FunnyPhotoEditorApplication application;
    /**
     * The last started activity, which hosts every full-screen ad. It is cleared when that
     * activity is destroyed.
     */
    private Activity currentActivity;
    /**
     * Receives the rewarded ad's events. It is set to null after a dismissal or show failure, so
     * the caller must set it again before the next rewarded show.
     */
    private RewardedAdListener rewardListener;
    private RewardedAd rewardedAd;


    private boolean rewardedLoading;
    /**
     * True from the moment the rewarded ad is displayed until it is dismissed. onStart checks it
     * so an app-open ad is not stacked on top.
     */
    private boolean rewardedAdShowing;
    /**
     * Only stored and returned by this class.
     */
    private AdSize bannerSize;

    /**
     * Follows the process start and stop events. The editor interstitial's dismiss callback reads
     * it to decide whether to reload.
     */
    private boolean appInForeground;

    private boolean resumeAdsEnabled;
    /**
     * The "appOpenAd" preference file. It holds "adsCalledTime" for the initialisation cooldown
     * and "fullScreenAdsShownTime" for the cooldown between full-screen ads.
     */
    private SharedPreferences prefs;
    /**
     * Holder for the newest native ad from the funny_native unit. It is null until the first load
     * and after clearCachedNativeAds.
     */
    private NativeAdLoader funnyNativeHolder;
    /**
     * Same as funnyNativeHolder, but for the share_native unit.
     */
    private NativeAdLoader shareNativeHolder;

    /**
     * True while an interstitial is on screen, set by the interstitials' shown and dismiss
     * callbacks. onStart checks it before showing an app-open ad.
     */
    private boolean fullScreenAdShowing;

    /**
     * Registers for lifecycle events first so that activity starts are tracked from the beginning.
     * prefs must exist before initializeAds runs, because that method reads it. Any exception is
     * printed and swallowed, which can leave the object only partly set up.
     */
    public AdsManager(FunnyPhotoEditorApplication application) {
        try {
            this.application = application;
            application.registerActivityLifecycleCallbacks(this);
            ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
            prefs = application.getSharedPreferences("appOpenAd", Context.MODE_PRIVATE);
            if (application.getAdsSettings().isAdsEnabled()) {
                initializeAds();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Returns early if an editor interstitial is already held. A failed load resets the field to
     * null, so the next call requests again.
     */
    private void loadEditorInterstitial() {
        if (isEditorInterstitialLoaded()) return;

        InterstitialAdLoadCallback adLoadCallback =
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        editorInterstitial = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        editorInterstitial = null;
                    }
                };

        AdRequest adRequest = buildAdRequest();
        InterstitialAd.load(application, application.getString(R.string.editor_wall_id), adRequest, adLoadCallback);
    }

    /**
     * A plain request with no extras. The interstitial, app-open and rewarded loads all use it.
     */
    private AdRequest buildAdRequest() {
        return new AdRequest.Builder().build();
    }

    private boolean isEditorInterstitialLoaded() {
        if (editorInterstitial == null) {
            return false;
        }
        return true;
    }

    /**
     * Destroys the previously held native ad before storing the new one, so only one ad from this
     * unit stays alive. On the first call it creates the holder instead.
     */
    private void setFunnyNativeAd(NativeAd nativeAd) {
        try {
            if (funnyNativeHolder != null) {
                funnyNativeHolder.getNativeAd().destroy();
            } else
                funnyNativeHolder = new NativeAdLoader();
            funnyNativeHolder.setNativeAd(nativeAd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same replace-and-destroy step as setFunnyNativeAd, for the share slot.
     */
    private void setShareNativeAd(NativeAd nativeAd) {
        try {
            if (shareNativeHolder != null) {
                shareNativeHolder.getNativeAd().destroy();
            } else
                shareNativeHolder = new NativeAdLoader();
            shareNativeHolder.setNativeAd(nativeAd);

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The one-element array lets the delayed lambda reach the captured activity. Nulling it after
     * finish drops that reference.
     */
    private static void finishActivity(final Activity[] savedActivity) {
        savedActivity[0].finish();
        savedActivity[0] = null;
    }

    /**
     * Wraps the caller's listener so that an exception thrown in its code is printed rather than
     * passed back into the SDK's load callback.
     */
    private static void notifyNativeAdLoaded(NativeAdLoadedListener adLoadedListener, NativeAd nativeAd) {
        try {
            adLoadedListener.onNativeAdLoaded(nativeAd);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The item's type and amount are ignored. The listener is only told that a reward was earned.
     */
    private void onRewardEarned(@NonNull final RewardItem rewardItem) {

        if (rewardListener != null)
            rewardListener.onRewardEarned();
    }

    /**
     * Acts only when the current activity's local class name is exactly "SplashActivity". It
     * starts LauncherActivity and finishes the splash screen 2000 ms later on the main looper, so
     * the launcher is already opening when the splash closes. It is called after the app-open ad
     * closes or fails, and when the cooldown stops the ad from showing.
     */
    private void openLauncherAfterSplash() {
        try {
            if (currentActivity != null && currentActivity.getLocalClassName().equals("SplashActivity")) {
                final Activity[] savedActivity = {currentActivity};
                Intent i = new Intent(currentActivity, LauncherActivity.class);
                currentActivity.startActivity(i);

                new Handler(Looper.getMainLooper()).postDelayed(() -> finishActivity(savedActivity), 2000);

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Adds muted-video options to a builder that already carries a forNativeAd handler, then sends
     * one request. Load failures are ignored, so the slot keeps whatever ad it already held.
     */
    private void loadNativeAd(AdLoader.Builder builder) {

        try {
            VideoOptions videoOptions = new VideoOptions.Builder().setStartMuted(true).build();
            NativeAdOptions adOptions = new NativeAdOptions.Builder().setVideoOptions(videoOptions).build();
            builder.withNativeAdOptions(adOptions);

            AdLoader adLoader = builder.withAdListener(new AdListener() {
                @Override
                public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                }
            }).build();

            adLoader.loadAd(new AdRequest.Builder().build());

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Callers check isAppOpenAdAvailable first, so appOpenAd is expected to be non-null here. If
     * there is no current activity nothing happens and the ad stays cached.
     */
    private void showAppOpenAd() {


        try {
            if (currentActivity != null) {
                // The callback is attached before show so that every outcome clears the ad and
                // lets a splash screen continue.
                appOpenAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                    @Override
                    public void onAdDismissedFullScreenContent() {
                        try {
                            // Dismissal clears the ad, starts loading a replacement, and stamps
                            // fullScreenAdsShownTime. That stamp starts the one-minute cooldown
                            // for the next app-open ad and for both interstitials.
                            openLauncherAfterSplash();
                            appOpenAd = null;
                            appOpenAdShowing = false;
                            loadAppOpenAd();

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.putLong("fullScreenAdsShownTime", (new Date()).getTime());
                            editor.apply();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }

                    @Override
                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                        try {
                            // A failed show does not stamp the time, so no cooldown starts.
                            appOpenAdShowing = false;
                            appOpenAd = null;
                            loadAppOpenAd();

                            openLauncherAfterSplash();
                        } catch (Exception e) {
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onAdShowedFullScreenContent() {

                    }
                });
                // Raised before show so that activities started while the ad is up do not replace
                // currentActivity.
                appOpenAdShowing = true;
                appOpenAd.show(currentActivity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Returns true while fewer than cdHours hours have passed since lastShownTime. For example,
     * cdHours 0.002778 gives 3600000 × 0.002778 = 10000.8 ms. A lastShownTime of 0 makes the
     * difference the full epoch time, so the result is false.
     */
    public boolean isAdsCooldownActive(double cdHours, long lastShownTime) {

        double dateDifference = (new Date()).getTime() - lastShownTime;
        return dateDifference < 3600000.0d * cdHours;
    }

    /**
     * Uses integer milliseconds. For hours = 4 the limit is 14,400,000 ms, and a loaded time of 0
     * only passes on a clock near the epoch.
     */
    private boolean isAppOpenAdFresh(long hours) {

        long dateDifference = (new Date()).getTime() - appOpenAdLoadedTime;
        long numMilliSecondsPerHour = 3600000;
        return (dateDifference < (numMilliSecondsPerHour * hours));
    }
    public void loadAppOpenAd() {
        // Already loading or holding a fresh ad, no need to fetch another.
        if (appOpenLoading || isAppOpenAdAvailable()) {
            return;
        }
        // Raised before the request so that a second call made while it is pending returns early.
        // Both callbacks lower it.
        appOpenLoading = true;


        AdRequest request = buildAdRequest();
        AppOpenAd.load(application, application.getString(R.string.app_open_id), request, new AppOpenAd.AppOpenAdLoadCallback() {
            @Override
            public void onAdLoaded(final AppOpenAd ad) {
                super.onAdLoaded(ad);
                try {
                    appOpenAd = ad;
                    // The load time is recorded here so that isAppOpenAdAvailable treats the ad as
                    // stale after four hours.
                    appOpenAdLoadedTime = (new Date()).getTime();
                    appOpenLoading = false;

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdFailedToLoad(LoadAdError loadAdError) {
                super.onAdFailedToLoad(loadAdError);
                // appOpenAd is left as it was, and the lowered flag lets the next call retry.
                appOpenLoading = false;
            }
        });
    }

    /**
     * Same pattern as the editor load: it skips when an ad is held and sets the field to null on
     * failure so a later call retries.
     */
    public void loadSplashInterstitial() {
        if (isSplashInterstitialLoaded()) return;

        InterstitialAdLoadCallback adLoadCallback =
                new InterstitialAdLoadCallback() {
                    @Override
                    public void onAdLoaded(InterstitialAd interstitialAd) {
                        splashInterstitial = interstitialAd;
                    }

                    @Override
                    public void onAdFailedToLoad(LoadAdError loadAdError) {
                        splashInterstitial = null;
                    }
                };

        AdRequest adRequest = buildAdRequest();
        InterstitialAd.load(application, application.getString(R.string.splash_wall_id), adRequest, adLoadCallback);
    }

    public AdSize getBannerSize() {

        return bannerSize;
    }

    /**
     * Returns null until the first funny native ad has loaded, or after clearCachedNativeAds.
     */
    public NativeAdLoader getFunnyNativeAd() {
        return funnyNativeHolder;
    }

    public NativeAdLoader getShareNativeAd() {
        return shareNativeHolder;
    }

    /**
     * An ad counts as available only if it is held and was loaded less than four hours ago. A
     * stale ad is therefore reported as missing, and loadAppOpenAd will fetch a replacement over
     * it.
     */
    public boolean isAppOpenAdAvailable() {
        if (appOpenAd == null) {
            return false;
        }

        return isAppOpenAdFresh(4);
    }

    public boolean isRewardedLoading() {
        return rewardedLoading;
    }

    public boolean isRewardedAdLoaded() {
        if (rewardedAd == null) {
            return false;
        }
        return true;
    }

    public boolean isSplashInterstitialLoaded() {
        if (splashInterstitial == null) {
            return false;
        }
        return true;
    }

    /**
     * Only stored and returned here. initializeAds always sets it to false.
     */
    public boolean isResumeAdsEnabled() {
        return resumeAdsEnabled;
    }

    /**
     * Starts five independent asynchronous loads and returns straight away. The app-open ad is not
     * among them; it is fetched from onStart and showFullScreenAdIfAvailable. An exception in one
     * call skips the loads after it.
     */
    public void loadAllAds() {
        try {
            loadSplashInterstitial();
            loadEditorInterstitial();
            loadFunnyNativeAd();
            loadShareNativeAd();
            loadRewardedAd();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each call sends a new request without checking for an existing ad. A successful result
     * replaces and destroys the ad held before.
     */
    public void loadFunnyNativeAd() {
        try {
            AdLoader.Builder builder = new AdLoader.Builder(application, application.getString(R.string.funny_native)).forNativeAd((NativeAd nativeAd) -> {
                setFunnyNativeAd(nativeAd);
            });
            loadNativeAd(builder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Sends a request only when no rewarded ad is held. On success it notifies the listener's
     * onAdLoaded, if a listener is set.
     */
    public void loadRewardedAd() {
        try {
            if (rewardedAd == null) {
                rewardedLoading = true;
                RewardedAd.load(application, application.getString(R.string.rewarded_video_ad),
                        buildAdRequest(), new RewardedAdLoadCallback() {
                            @Override
                            public void onAdLoaded(RewardedAd ad) {
                                try {
                                    rewardedLoading = false;
                                    rewardedAd = ad;
                                    if (rewardListener != null)
                                        rewardListener.onAdLoaded();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            @Override
                            public void onAdFailedToLoad(LoadAdError loadAdError) {
                                try {
                                    rewardedAd = null;
                                    rewardedLoading = false;

                                    // When the device is offline or ads are disabled, the failure
                                    // is silent and the listener hears nothing.
                                    if (!NetworkUtils.isNetworkAvailable(application) || !application.getAdsSettings().isAdsEnabled()) {
                                        return;
                                    }

                                    // Grant the reward anyway when the ad could not be loaded while online
                                    if (rewardListener != null) {
                                        rewardListener.onRewardEarned();
                                        rewardListener.onRewardedAdDismissed();
                                    }
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        });

            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as loadFunnyNativeAd, for the share_native unit.
     */
    public void loadShareNativeAd() {
        try {
            AdLoader.Builder builder = new AdLoader.Builder(application, application.getString(R.string.share_native)).forNativeAd((NativeAd nativeAd) -> {
                setShareNativeAd(nativeAd);

            });
            loadNativeAd(builder);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Binds the asset views by their fixed ids and does nothing when ads are disabled. Each
     * optional asset (body, call to action, icon) is hidden when the ad lacks it and filled and
     * shown otherwise. A view missing from the layout is skipped.
     */
    public void populateNativeAdView(NativeAd nativeAd, NativeAdView adView) {
        try {
            if (application.getAdsSettings().isAdsEnabled()) {

                MediaView mediaView = adView.findViewById(R.id.ad_media);
                adView.setMediaView(mediaView);
                adView.setHeadlineView(adView.findViewById(R.id.ad_headline));
                adView.setBodyView(adView.findViewById(R.id.ad_body));
                adView.setCallToActionView(adView.findViewById(R.id.ad_call_to_action));
                adView.setIconView(adView.findViewById(R.id.ad_app_icon));

                if (adView.getHeadlineView() != null)
                    ((TextView) adView.getHeadlineView()).setText(nativeAd.getHeadline());


                // Example: a null body with a body view present hides the view. A non-null body
                // with the view present makes it visible and sets its text.
                if (nativeAd.getBody() == null && adView.getBodyView() != null)
                    adView.getBodyView().setVisibility(View.GONE);
                else {
                    if (adView.getBodyView() != null) {
                        adView.getBodyView().setVisibility(View.VISIBLE);
                        ((TextView) adView.getBodyView()).setText(nativeAd.getBody());
                    }
                }

                if (nativeAd.getCallToAction() == null && adView.getCallToActionView() != null)
                    adView.getCallToActionView().setVisibility(View.GONE);
                else {
                    if (adView.getCallToActionView() != null) {
                        adView.getCallToActionView().setVisibility(View.VISIBLE);
                        ((Button) adView.getCallToActionView()).setText(nativeAd.getCallToAction());
                    }
                }


                if (nativeAd.getIcon() == null && adView.getIconView() != null)
                    adView.getIconView().setVisibility(View.GONE);
                else {
                    if (adView.getIconView() != null) {
                        ((ImageView) adView.getIconView()).setImageDrawable(nativeAd.getIcon().getDrawable());
                        adView.getIconView().setVisibility(View.VISIBLE);
                    }
                }

                // Images that MediaView adds get adjustViewBounds, so they keep their aspect ratio
                // when sized by the layout.
                mediaView.setOnHierarchyChangeListener(new ViewGroup.OnHierarchyChangeListener() {
                    @Override
                    public void onChildViewAdded(View parent, View child) {

                        if (child instanceof ImageView) {
                            ImageView imageView = (ImageView) child;
                            imageView.setAdjustViewBounds(true);
                        }
                    }

                    @Override
                    public void onChildViewRemoved(View parent, View child) {

                    }
                });

                // Called last, after every asset view has been assigned, so the SDK registers the
                // ad against the complete view.
                adView.setNativeAd(nativeAd);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Each loaded ad goes straight to the listener and is not stored here, so the caller owns and
     * must destroy it. Failures are ignored, and nothing is requested when ads are disabled.
     */
    public void loadNativeAdWithListener(int adLayout, String id, NativeAdLoadedListener adLoadedListener) {

        try {
            if (application.getAdsSettings().isAdsEnabled()) {
                AdLoader.Builder builder = new AdLoader.Builder(application, id).forNativeAd(nativeAd ->
                        notifyNativeAdLoaded(adLoadedListener, nativeAd));

                VideoOptions videoOptions =
                        new VideoOptions.Builder()
                                .setStartMuted(true)
                                .build();

                NativeAdOptions adOptions = new NativeAdOptions.Builder()
                        .setVideoOptions(videoOptions)
                        .build();
                builder.withNativeAdOptions(adOptions);


                AdLoader adLoader = builder.withAdListener(new AdListener() {
                    @Override
                    public void onAdFailedToLoad(@NonNull LoadAdError loadAdError) {
                    }
                }).build();

                // The test-device configuration is global to MobileAds, so it also applies to
                // every later request from this class.
                List<String> testDeviceIds = Collections.singletonList(application.getString(R.string.test_device));
                RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
                MobileAds.setRequestConfiguration(configuration);

                adLoader.loadAd(new AdRequest.Builder().build());
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs when the process comes to the foreground. It shows or fetches an app-open ad unless an
     * interstitial or rewarded ad is on screen, there is no current activity, that activity is
     * SplashActivity, ShareActivity or FunnyCameraPhoto, or ads are disabled.
     */
    @Override
    public void onStart(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStart(owner);
        appInForeground = true;
        if (!fullScreenAdShowing && !rewardedAdShowing && currentActivity != null &&
                !currentActivity.getLocalClassName().equals("SplashActivity")
                && !currentActivity.getLocalClassName().equals("ShareActivity") && !currentActivity.getLocalClassName().equals("FunnyCameraPhoto") && application.getAdsSettings().isAdsEnabled()) {
            showFullScreenAdIfAvailable();
        }
    }

    /**
     * Drops both holders so the getters return null until the next load. The ads themselves are
     * not destroyed here.
     */
    public void clearCachedNativeAds() {
        try {
            if (funnyNativeHolder != null) {
                funnyNativeHolder = null;
            }
            if (shareNativeHolder != null) {
                shareNativeHolder = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Sets the test devices first, then loads all ads unless this method already loaded them
     * within about 10 s. The timestamp is written before the loads start. Example: on first launch
     * "adsCalledTime" is 0, the cooldown is inactive, and loading goes ahead.
     */
    public void initializeAds() {
        try {
            List<String> testDeviceIds = Collections.singletonList(application.getString(R.string.test_device));
            RequestConfiguration configuration = new RequestConfiguration.Builder().setTestDeviceIds(testDeviceIds).build();
            MobileAds.setRequestConfiguration(configuration);

            long lastShownTime = prefs.getLong("adsCalledTime", 0);

            // 0.002778 hours is about ten seconds
            if (!isAdsCooldownActive(0.002778d, lastShownTime)) {

                SharedPreferences.Editor editor = prefs.edit();
                editor.putLong("adsCalledTime", (new Date()).getTime());
                editor.apply();

                loadAllAds();
            }

            // Runs on both paths, including when the cooldown skipped loading.
            setResumeAdsEnabled(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onStop(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onStop(owner);
        // Read later by the editor interstitial's dismiss callback to decide whether to reload.
        appInForeground = false;

    }

    public void setBannerSize(AdSize adSize) {

        bannerSize = adSize;
    }

    /**
     * Passing true resets "fullScreenAdsShownTime" to 0, so the next cooldown check measures from
     * the epoch and finds no cooldown. Passing false leaves the stored time unchanged.
     */
    public void setResumeAdsEnabled(boolean resumeAdsEnabled) {
        if (resumeAdsEnabled) {
            SharedPreferences.Editor editor = prefs.edit();
            editor.putLong("fullScreenAdsShownTime", 0);
            editor.apply();
        }

        this.resumeAdsEnabled = resumeAdsEnabled;
    }

    public void setRewardListener(RewardedAdListener rewardListener) {
        this.rewardListener = rewardListener;
    }

    /**
     * If no fresh ad is held, or one is already showing, it only starts a load (when ads are
     * enabled); nothing is shown and the launcher is not opened. Otherwise it shows the ad unless
     * the one-minute cooldown holds. For example, a last show 30 s ago is within 0.01667 × 3600000
     * = 60012 ms, so the launcher opens without an ad.
     */
    public void showFullScreenAdIfAvailable() {

        if (appOpenAdShowing || !isAppOpenAdAvailable()) {
            if (application.getAdsSettings().isAdsEnabled()) {
                loadAppOpenAd();
            }
        } else {
            try {
                long lastShownTime = prefs.getLong("fullScreenAdsShownTime", 0);

                // 0.01667 hours is about one minute
                if (!isFullScreenCooldownActive(0.01667d, lastShownTime)) {
                    showAppOpenAd();
                } else {
                    openLauncherAfterSplash();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }


        }
    }

    /**
     * id 0 shows the splash interstitial and id 1 the editor interstitial. Any other id shows
     * nothing and never calls the listener. For ids 0 and 1, onAdClosed runs on a newly started
     * background thread when ads are disabled, the cooldown is active, the ad is not loaded, or it
     * is dismissed or fails to show. UI work in the listener therefore has to be posted to the
     * main thread.
     */
    public void showInterstitial(AdClosedListener listener, int id) {
        try {
            if (!application.getAdsSettings().isAdsEnabled()) {
                if (listener != null)
                    new Thread(listener::onAdClosed).start();
                return;
            }

            long lastShownTime = prefs.getLong("fullScreenAdsShownTime", 0);

            if (!isFullScreenCooldownActive(0.01667d, lastShownTime)) {

                if (id == 0) {
                    if (!isSplashInterstitialLoaded()) {
                        if (listener != null)
                            new Thread(listener::onAdClosed).start();
                        return;
                    }

                    splashInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            try {
                                fullScreenAdShowing = false;
                                if (listener != null)
                                    new Thread(listener::onAdClosed).start();
                                // Stamping the dismissal time starts the shared one-minute
                                // cooldown for the app-open ad and for both interstitials.
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putLong("fullScreenAdsShownTime", (new Date()).getTime());
                                editor.apply();
                                // The callback is detached and the reference dropped, and the
                                // splash ad is not reloaded here.
                                splashInterstitial.setFullScreenContentCallback(null);
                                splashInterstitial = null;
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            try {
                                // Drop the reference so the ad isn't shown a second time.
                                splashInterstitial = null;
                                if (listener != null)
                                    new Thread(listener::onAdClosed).start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            // Set only once the ad is actually on screen, so a failed show never
                            // raises it.
                            fullScreenAdShowing = true;
                        }
                    });

                    // Shown over whichever activity started last.
                    splashInterstitial.show(currentActivity);


                } else if (id == 1) {
                    if (!isEditorInterstitialLoaded()) {
                        if (listener != null)
                            new Thread(() -> listener.onAdClosed()).start();
                        return;
                    }
                    editorInterstitial.setFullScreenContentCallback(new FullScreenContentCallback() {
                        @Override
                        public void onAdDismissedFullScreenContent() {
                            try {
                                fullScreenAdShowing = false;
                                if (listener != null)
                                    new Thread(listener::onAdClosed).start();
                                SharedPreferences.Editor editor = prefs.edit();
                                editor.putLong("fullScreenAdsShownTime", (new Date()).getTime());
                                editor.apply();

                                // Drop the reference so the ad isn't shown a second time.
                                editorInterstitial.setFullScreenContentCallback(null);
                                editorInterstitial = null;
                                // Fetches a replacement only while the app is visible.
                                if (appInForeground)
                                    loadEditorInterstitial();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                        @Override
                        public void onAdFailedToShowFullScreenContent(AdError adError) {
                            try {
                                // Drop the reference so the ad isn't shown a second time.
                                editorInterstitial = null;
                                if (listener != null)
                                    new Thread(listener::onAdClosed).start();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }

                        }

                        @Override
                        public void onAdShowedFullScreenContent() {
                            fullScreenAdShowing = true;
                        }
                    });

                    editorInterstitial.show(currentActivity);
                }
            } else {
                if (listener != null)
                    new Thread(listener::onAdClosed).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Does nothing when no rewarded ad is held. Otherwise the listener receives onRewardedAdShown,
     * then onRewardEarned through the reward callback, then onRewardedAdDismissed. The listener is
     * cleared after a dismissal or show failure, and a new ad starts loading in both cases.
     */
    public void showRewardedAd() {
        if (rewardedAd == null) {
            return;
        }
        rewardedAd.setFullScreenContentCallback(new FullScreenContentCallback() {
            @Override
            public void onAdDismissedFullScreenContent() {
                try {
                    rewardedAdShowing = false;
                    if (rewardListener != null) {
                        rewardListener.onRewardedAdDismissed();
                        rewardListener = null;
                    }
                    rewardedAd.setFullScreenContentCallback(null);
                    rewardedAd = null;
                    loadRewardedAd();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void onAdFailedToShowFullScreenContent(AdError adError) {
                // A failed show is reported as a dismissal, with no reward granted, and loading of
                // a new ad begins.
                if (rewardListener != null) {
                    rewardListener.onRewardedAdDismissed();
                    rewardListener = null;
                }
                rewardedAd = null;
                loadRewardedAd();
            }

            @Override
            public void onAdShowedFullScreenContent() {
                rewardedAdShowing = true;
                if (rewardListener != null)
                    rewardListener.onRewardedAdShown();
            }
        });

        // The reward callback runs separately from the dismiss callback, so onRewardEarned reaches
        // the listener before it is cleared on dismissal.
        rewardedAd.show(currentActivity, rewardItem -> onRewardEarned(rewardItem));
    }

    @Override
    public void onActivityCreated(@NonNull Activity activity, @Nullable Bundle savedInstanceState) {

    }

    @Override
    public void onActivityDestroyed(@NonNull Activity activity) {
        // Destroying the current activity clears currentActivity unless its local class name
        // contains "google".
        if (activity == currentActivity && !activity.getLocalClassName().contains("google")) {
            currentActivity = null;
        }

    }

    @Override
    public void onActivityPaused(@NonNull Activity activity) {

    }

    @Override
    public void onActivityResumed(@NonNull Activity activity) {

    }

    @Override
    public void onActivitySaveInstanceState(@NonNull Activity activity, @NonNull Bundle outState) {

    }

    /**
     * currentActivity follows every started activity, except while the app-open ad is showing.
     */
    @Override
    public void onActivityStarted(@NonNull Activity activity) {
        try {
            if (!appOpenAdShowing) {
                currentActivity = activity;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityStopped(@NonNull Activity activity) {

    }

    /**
     * Same formula as isAdsCooldownActive, in double arithmetic. Example: 0.01667 h gives 60012
     * ms, so a lastShownTime of 0 always passes.
     */
    private boolean isFullScreenCooldownActive(double cdHours, long lastShownTime) {
        double dateDifference = (new Date()).getTime() - lastShownTime;
        return dateDifference < 3600000.0d * cdHours;
    }

    /**
     * The remaining process callbacks only delegate to the interface defaults; onStart and onStop
     * are the only ones with behaviour.
     */
    @Override
    public void onCreate(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onCreate(owner);
    }

    @Override
    public void onResume(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onResume(owner);
    }

    @Override
    public void onPause(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onPause(owner);
    }

    @Override
    public void onDestroy(@NonNull LifecycleOwner owner) {
        DefaultLifecycleObserver.super.onDestroy(owner);
    }

    /**
     * onAdLoaded fires when a load succeeds and onRewardedAdShown when the ad appears.
     * onRewardEarned fires on a reward, or on a load failure while online with ads enabled.
     * onRewardedAdDismissed fires after a dismissal, a show failure, or that same online load
     * failure.
     */
    public interface RewardedAdListener {
        void onRewardEarned();

        void onRewardedAdDismissed();


        void onAdLoaded();

        void onRewardedAdShown();
    }

    /**
     * onAdClosed is always invoked on a new background thread, never on the main thread.
     */
    public interface AdClosedListener {
        void onAdClosed();
    }


}
