package galsavio.funny_photo_editor;

import android.os.Handler;
import android.os.Looper;

import galsavio.funny_photo_editor.appopen.AdsManager;

/**
 * Rewarded-ad callbacks for FunnyImageEditingActivity, from the watch-video and the
 * download-failed dialogs alike (the same flow as RewardAdListener of the frames screen). The
 * current sticker page downloads all its stickers only if a reward was earned before the ad closed.
 */
class WatchVideoRewardListener implements AdsManager.RewardedAdListener {
    final FunnyImageEditingActivity activity;

    WatchVideoRewardListener(FunnyImageEditingActivity origin) {
        this.activity = origin;
    }

    @Override
    public void onRewardEarned() {
        activity.adPending = true;
    }

    /**
     * With no reward, the failed dialog offers another try. The waiting dialog is closed either
     * way.
     */
    @Override
    public void onRewardedAdDismissed() {
        if (activity.adPending) {
            new Handler(Looper.getMainLooper()).postDelayed(activity::refreshCurrentPage, 300);
        } else {
            activity.showDownloadFailed();
        }
        try {
            if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
                activity.loadingDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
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
            if (activity.loadingDialog != null && activity.loadingDialog.isShowing()) {
                activity.loadingDialog.dismiss();
                FunnyPhotoEditorApplication.getInstance().getAdManager().showRewardedAd();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
