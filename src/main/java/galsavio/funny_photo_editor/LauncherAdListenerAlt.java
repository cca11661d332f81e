/*
 * Listens for rewarded-ad events on behalf of LauncherActivity. A loaded ad is shown only if the
 * activity's loading dialog is still open, and that dialog is closed first. The reward callback
 * sets adInFlight, and on dismissal that flag either schedules downloadImage or shows the
 * download-failed dialog.
 */
package galsavio.funny_photo_editor;

import android.os.Handler;
import android.os.Looper;

import galsavio.funny_photo_editor.appopen.AdsManager;

class LauncherAdListenerAlt implements AdsManager.RewardedAdListener {

    final LauncherActivity activity;

    LauncherAdListenerAlt(LauncherActivity launcherActivity) {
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
        // This flag is what onRewardedAdDismissed checks to decide whether the download runs.
        activity.adInFlight = true;
    }

    @Override
    public void onRewardedAdDismissed() {
        if (activity.adInFlight) {
            // Runs downloadImage on the main looper 300 ms after the dismissal.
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
            if (activity.loadVideoDialog != null && activity.loadVideoDialog.isShowing()) {
                activity.loadVideoDialog.dismiss();
                FunnyPhotoEditorApplication.getInstance().getAdsManager().showRewardedAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
