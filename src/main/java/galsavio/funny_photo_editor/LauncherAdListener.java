/*
 * Handles rewarded-ad events for LauncherActivity. When an ad loads while the loading dialog is
 * open, it closes the dialog and shows the ad. Earning the reward sets adInFlight, and on
 * dismissal that flag chooses between starting downloadImage and showing the download-failed
 * dialog.
 */
package galsavio.funny_photo_editor;

import android.os.Handler;
import android.os.Looper;

import galsavio.funny_photo_editor.appopen.AdsManager;

class LauncherAdListener implements AdsManager.RewardedAdListener {

    final LauncherActivity activity;

    LauncherAdListener(LauncherActivity launcherActivity) {
        this.activity = launcherActivity;
    }

    private void openMainScreen() {
        activity.downloadImage();
    }

    @Override
    public void onRewardedAdShown() {

    }

    @Override
    public void onRewardEarned() {
        activity.adInFlight = true;
    }

    @Override
    public void onRewardedAdDismissed() {
        if (activity.adInFlight) {
            // downloadImage runs 300 ms later on the main thread, after this callback has
            // returned.
            new Handler(Looper.getMainLooper()).postDelayed(this::openMainScreen, 300);
        } else {
            activity.showDownloadFailedDialog();
        }
        try {
            if (activity.loadVideoDialog != null && activity.loadVideoDialog.isShowing()) {
                activity.loadVideoDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAdLoaded() {
        try {
            // The ad is shown only while the loading dialog is still open, so a load that arrives
            // after the dialog has closed shows nothing.
            if (activity.loadVideoDialog != null && activity.loadVideoDialog.isShowing()) {
                activity.loadVideoDialog.dismiss();
                FunnyPhotoEditorApplication.getInstance().getAdsManager().showRewardedAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
