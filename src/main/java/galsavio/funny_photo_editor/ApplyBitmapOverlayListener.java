/*
 * When its animation ends, switches MainActivity into edit mode 3 for warping. It snapshots the
 * middle layout with the sticker and paint overlays hidden, then hands that bitmap to a WarpView,
 * which is created on the first capture and reused after that. It then slides the warp controls
 * in. All state lives in MainActivity fields that are read and written directly. If no WarpView
 * exists after the capture, the earlier mode, sticker lock and save-button visibility are put
 * back.
 */
package galsavio.funny_photo_editor;

import android.graphics.Bitmap;
import android.view.View;
import android.view.animation.Animation;

class ApplyBitmapOverlayListener implements Animation.AnimationListener {
    final MainActivity mainActivity;

    ApplyBitmapOverlayListener(MainActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            mainActivity.finishStickerEdit();
            // Mode and save-button visibility are remembered so they can be restored if no warp
            // view can be made; a missing save view counts as GONE.
            int previousEditMode = mainActivity.editMode;
            int previousSaveVisibility = mainActivity.saveImageView != null ? mainActivity.saveImageView.getVisibility() : View.GONE;
            mainActivity.editMode = 3;
            mainActivity.stickerView.setLocked(true);
            if (mainActivity.saveImageView != null) {
                mainActivity.saveImageView.setVisibility(View.GONE);
            }
            mainActivity.hasPendingEdit = true;
            MainActivity.sessionCount = 3;
            // The overlays are hidden only for the capture, so the bitmap holds the underlying
            // image alone; they are made visible again right after.
            mainActivity.stickerView.setVisibility(View.INVISIBLE);
            mainActivity.paintImageView.setVisibility(View.GONE);
            Bitmap screenBitmap = mainActivity.captureView(mainActivity.midLayout);
            mainActivity.stickerView.setVisibility(View.VISIBLE);
            mainActivity.paintImageView.setVisibility(View.VISIBLE);
            mainActivity.midLayout.invalidate();
            // A null capture leaves an existing WarpView on its previous bitmap; a first capture
            // sizes the new view to warpLayout's current width and height.
            if (mainActivity.warpView == null && screenBitmap != null) {
                mainActivity.warpView = new WarpView(mainActivity.getApplicationContext(), screenBitmap, mainActivity.warpLayout.getWidth(), mainActivity.warpLayout.getHeight());
            } else if (screenBitmap != null) {
                mainActivity.warpView.setBitmap(screenBitmap);
            }

            // No WarpView means the switch did not happen, so the saved mode, lock and visibility
            // are restored.
            if (mainActivity.warpView == null) {
                mainActivity.editMode = previousEditMode;
                mainActivity.stickerView.setLocked(false);
                if (mainActivity.saveImageView != null) {
                    mainActivity.saveImageView.setVisibility(previousSaveVisibility);
                }
            } else if (mainActivity.hasPendingEdit) {
                mainActivity.warpLayout.addView(mainActivity.warpView);
                mainActivity.warpRadiusSeekBar.setVisibility(View.VISIBLE);
                mainActivity.bottomLayout1.startAnimation(mainActivity.slideOutAnimation);
                mainActivity.bottomLayout1.setVisibility(View.INVISIBLE);
                mainActivity.warpSeekBarLayout.startAnimation(mainActivity.slideInAnimation);
                mainActivity.warpSeekBarLayout.setVisibility(View.VISIBLE);
                mainActivity.wrapLayout.startAnimation(mainActivity.slideInAnimation);
                mainActivity.wrapLayout.setVisibility(View.VISIBLE);
                // The warp tool buttons start with zoom-out dimmed to half alpha and the rest
                // fully opaque.
                mainActivity.warpClockwiseButton.setAlpha(1.0f);
                mainActivity.warpAntiClockwiseButton.setAlpha(1.0f);
                mainActivity.warpZoomOutButton.setAlpha(0.5f);
                mainActivity.warpZoomInButton.setAlpha(1.0f);
                mainActivity.warpResetButton.setAlpha(1.0f);
            }
        } catch (Exception exception) {
            // Exceptions are only printed, so fields changed before the failure keep their new
            // values.
            exception.printStackTrace();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
