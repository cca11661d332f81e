package galsavio.funny_photo_editor;

import android.os.Handler;
import android.os.Looper;

import galsavio.funny_photo_editor.appopen.AdsManager;

/**
 * Rewarded-ad callbacks for FunnyGifsActivity, from the download-failed and the watch-video
 * dialogs alike (the same flow as RewardAdListener of the frames screen). The pending gif
 * downloads only if a reward was earned before the ad closed.
 */
class RetryRewardCallback implements AdsManager.RewardedAdListener {
    final FunnyGifsActivity activity;

    RetryRewardCallback(FunnyGifsActivity origin) {
        this.activity = origin;
    }

    @Override
    public void onRewardEarned() {
        activity.pendingReward = true;
    }

    /**
     * With no reward, the failed dialog opens again. The waiting dialog is closed either way.
     */
    @Override
    public void onRewardedAdDismissed() {
        if (activity.pendingReward) {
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

    private void retry() {
        if (activity.pendingGifUrl != null) {
            activity.setCurrentGif((String) activity.pendingGifUrl);
            activity.startDownload();
        }
    }

    @Override
    public void onRewardedAdShown() {
    }

    /**
     * Shows the ad only if the user is still on the waiting dialog.
     */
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
