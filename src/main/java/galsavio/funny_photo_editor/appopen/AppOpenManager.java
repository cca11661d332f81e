/*
 * Shows an app-open ad when the app process comes back to the foreground, and loads a new ad
 * whenever none can be shown. Activity callbacks track the visible non-"google" activity as the
 * host. The process ON_START event calls tryShowAd, which limits shows with a counter and
 * timestamp kept in SharedPreferences. The loaded ad counts as usable only for four hours after
 * loadedTime. Splash-screen hand-off is handled by launchMainFromSplash and the pendingSplashAd
 * flag.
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
import android.util.Log;

import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleObserver;
import androidx.lifecycle.OnLifecycleEvent;
import androidx.lifecycle.ProcessLifecycleOwner;

import galsavio.funny_photo_editor.FunnyPhotoEditorApplication;
import galsavio.funny_photo_editor.LauncherActivity;
import galsavio.funny_photo_editor.R;
import galsavio.funny_photo_editor.utils.AppStatus;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.appopen.AppOpenAd;

import java.util.Date;

public class AppOpenManager implements LifecycleObserver, Application.ActivityLifecycleCallbacks {
    final SharedPreferences prefs;
    /**
     * Static, so the flag is shared by every instance; this class reads it but never writes it.
     */
    static boolean isShowingAd = false;
    private AppOpenAd.AppOpenAdLoadCallback loadCallback;
    private boolean pendingSplashAd;
    AppOpenAd loadedAd = null;
    private final FunnyPhotoEditorApplication application;
    private Activity currentActivity;
    int shownCount = 0;
    long loadedTime = 0;
    private String lastGoogleActivity;

    /**
     * Registers for both activity and process lifecycle events, so each instance must be created
     * once, with the application.
     */
    public AppOpenManager(FunnyPhotoEditorApplication application) {
        this.application = application;
        this.application.registerActivityLifecycleCallbacks(this);
        ProcessLifecycleOwner.get().getLifecycle().addObserver(this);
        prefs = application.getSharedPreferences("appOpenAd", Context.MODE_PRIVATE);
    }

    private AdRequest createAdRequest() {
        return new AdRequest.Builder().build();
    }

    final void launchMainFromSplash() {
        try {
            if (currentActivity != null && currentActivity.getLocalClassName().equals("activity.SplashActivity")) {
                // The one-element array lets the delayed lambda clear its reference to the splash
                // activity after finishing it.
                Activity[] pendingFinishActivity = {currentActivity};
                Intent intent = new Intent(currentActivity, LauncherActivity.class);
                currentActivity.startActivity(intent);
                // The splash activity is finished 2000 ms after the launcher starts, which keeps
                // it on screen during the transition.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    pendingFinishActivity[0].finish();
                    pendingFinishActivity[0] = null;
                }, 2000);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showAd() {
        try {
            if (currentActivity != null) {
                ShowAdCallback fullScreenContentCallback = new ShowAdCallback(this);
                // Callers reach this only after isAdAvailable returned true, so loadedAd is
                // non-null here.
                loadedAd.show(currentActivity, fullScreenContentCallback);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityStarted(Activity activity) {
        // Activities whose local class name contains "google" are only recorded, so the ad is
        // never hosted on them and currentActivity keeps the app's own screen.
        if (activity.getLocalClassName().contains("google")) {
            lastGoogleActivity = activity.getLocalClassName();
        } else {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (activity.getLocalClassName().contains("google")) {
            lastGoogleActivity = activity.getLocalClassName();
        } else {
            currentActivity = activity;
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle bundle) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
        // Clears the host only when the destroyed activity is the current one and its local
        // class name does not contain "google".
        if (activity == currentActivity && !activity.getLocalClassName().contains("google")) {
            currentActivity = null;
        }
    }


    @OnLifecycleEvent(Lifecycle.Event.ON_START)
    public void onStart() {
        // Process ON_START fires when the app returns to the foreground; the splash screen is
        // skipped here because it triggers its own ad flow.
        if (!AppStatus.isAppOpenAdSuppressed()) {
            if (currentActivity != null && !currentActivity.getLocalClassName().equals("activity.SplashActivity"))
                tryShowAd();
        }
    }

    public boolean isAdAvailable() {
        // Both conditions are required: an ad loaded more than four hours ago is treated as
        // unavailable and gets replaced by loadAd.
        return loadedAd != null && isLoadedWithinHours(4);
    }

    public boolean isSplashAdPending() {
        return pendingSplashAd;
    }

    public void tryShowAd() {

        // Reset on every call, so the flag stays true only when this call hit the cap while the
        // splash screen was the host.
        this.pendingSplashAd = false;
        if (!isShowingAd && isAdAvailable()) {
            shownCount = prefs.getInt("adShownTimes", 0);
            if (shownCount < 2) {
                showAd();
            } else if (shownCount >= 2) {
                // after two shows, wait half an hour before showing again
                boolean isLastShownLessThanHour = isLastShownWithinHours(0.5, prefs.getLong("adShownTime", 0));
                if (!isLastShownLessThanHour) {
                    shownCount = 0;
                    SharedPreferences.Editor editor = prefs.edit();
                    editor.putInt("adShownTimes", shownCount);
                    editor.putLong("adShownTime", 0);
                    editor.apply();
                    showAd();
                    return;
                } else if (currentActivity != null && currentActivity.getLocalClassName().equals("activity.SplashActivity")) {
                    this.pendingSplashAd = true;
                }
            }
        } else {
            // Reached when an ad is already showing or none is usable; loading here prepares an ad
            // for the next foreground event.
            Log.d("AppOpenManager", "Can not show ad.");
            loadAd();
        }
    }

    public void loadAd() {

        // Skips the request while a fresh ad is still held, so repeated calls never replace a
        // valid ad.
        if (isAdAvailable()) {
            return;
        }
        loadCallback = new AdLoadCallback(this);
        AdRequest request = createAdRequest();
        AppOpenAd.load(application, application.getString(R.string.app_open_id), request, 1, loadCallback);
    }

    private boolean isLoadedWithinHours(long numHours) {
        long dateDifference = (new Date()).getTime() - this.loadedTime;
        long numMilliSecondsPerHour = 3600000L;
        // For 4 hours the limit is 4 × 3,600,000 = 14,400,000 ms. With loadedTime still 0, the
        // difference is the whole epoch time, so the check fails.
        return (dateDifference < numMilliSecondsPerHour * numHours);
    }

    private boolean isLastShownWithinHours(double numHours, long lastTime) {
        long dateDifference = (new Date()).getTime() - lastTime;
        long numMilliSecondsPerHour = 3600000L;
        // The product is a double, so fractional hours such as 0.5 work without truncation.
        return (dateDifference < numMilliSecondsPerHour * numHours);
    }
}
