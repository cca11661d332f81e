package galsavio.funny_photo_editor;

import android.view.View;
import android.view.animation.Animation;

/**
 * Animation end listener that closes the warp panel.
 *
 * <p>When the animation finishes, this listener:
 * <ol>
 *   <li>Unlocks the sticker view ({@code stickerView.setLocked(false)}).</li>
 *   <li>Re-shows the save/preview image ({@code saveImageView}).</li>
 *   <li>Hides the radius circle ({@code warpView.showTouch = false}), hides
 *       {@code warpSeekBarLayout}, and if there is a pending edit captures
 *       {@code warpLayout} into {@code baseBitmap}.</li>
 *   <li>Clears {@code warpLayout} and shows {@code baseBitmap} in {@code imageView}.</li>
 *   <li>Hides {@code wrapLayout} and {@code warpRadiusSeekBar}.</li>
 *   <li>Shows {@code bottomLayout1} again and re-enables {@code textButton}
 *       and {@code itemsButton}.</li>
 *   <li>Sets {@code editMode = 0}.</li>
 * </ol>
 */
class CanvasResetListener implements Animation.AnimationListener {

    final MainActivity activity;

    CanvasResetListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Order matters: warpLayout is captured before removeAllViews clears it, and imageView is set
     * only after baseBitmap may have been replaced. An exception stops every later step and leaves
     * editMode unchanged.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            this.activity.stickerView.setLocked(false);
            if (this.activity.saveImageView != null) {
                this.activity.saveImageView.setVisibility(View.VISIBLE);
            }
            // invalidate makes warpView redraw without the radius circle, so the capture leaves it out.
            this.activity.warpView.showTouch = false;
            this.activity.warpView.invalidate();
            this.activity.warpSeekBarLayout.startAnimation(this.activity.slideOutAnimation);
            this.activity.warpSeekBarLayout.setVisibility(View.INVISIBLE);
            // Without a pending edit, baseBitmap stays as it is. Clearing the flag stops a second
            // close from capturing again.
            if (this.activity.hasPendingEdit) {
                this.activity.baseBitmap = this.activity.captureView(this.activity.warpLayout);
                this.activity.hasPendingEdit = false;
            }
            this.activity.warpLayout.removeAllViews();
            this.activity.imageView.setImageBitmap(this.activity.baseBitmap);
            this.activity.wrapLayout.startAnimation(this.activity.slideOutAnimation);
            this.activity.wrapLayout.setVisibility(View.INVISIBLE);
            this.activity.warpRadiusSeekBar.startAnimation(this.activity.slideOutAnimation);
            this.activity.warpRadiusSeekBar.setVisibility(View.INVISIBLE);
            this.activity.bottomLayout1.startAnimation(this.activity.slideInAnimation);
            this.activity.bottomLayout1.setVisibility(View.VISIBLE);
            // The text and items buttons become clickable again as the bottom bar returns.
            this.activity.textButton.setClickable(true);
            this.activity.itemsButton.setClickable(true);
            this.activity.editMode = 0;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
