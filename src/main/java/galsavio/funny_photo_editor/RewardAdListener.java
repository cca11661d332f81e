/*
 * Forwards rewarded-ad events to FunnyFramesActivity through its package-visible fields and
 * methods. On dismissal, a set rewardPending starts startDownload 300 ms later for the frame in
 * selectedFrameUrl, while an unset one opens the download-failed dialog. The loading dialog is
 * closed in both cases. onAdLoaded shows the ad only while the loading dialog is still open.
 */
package galsavio.funny_photo_editor;

import android.os.Handler;
import android.os.Looper;

import galsavio.funny_photo_editor.appopen.AdsManager;

/**
 * Listener for ads opened from the watch-video and the download-failed dialogs alike. The
 * download starts only if a reward was earned before the ad closed.
 */
class RewardAdListener implements AdsManager.RewardedAdListener {
    final FunnyFramesActivity activity;

    RewardAdListener(FunnyFramesActivity origin) {
        this.activity = origin;
    }

    @Override
    public void onRewardEarned() {
        activity.rewardPending = true;
    }

    @Override
    public void onRewardedAdDismissed() {
        if (activity.rewardPending) {
            new Handler(Looper.getMainLooper()).postDelayed(() -> retry(), 300);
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

    /**
     * Does nothing when no frame has been selected.
     */
    private void retry() {
        if (activity.selectedFrameUrl != null) {
            activity.startDownload();
        }
    }

    @Override
    public void onRewardedAdShown() {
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
