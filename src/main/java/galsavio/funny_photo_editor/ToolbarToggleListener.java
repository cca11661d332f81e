package galsavio.funny_photo_editor;

import android.view.View;
import android.view.animation.Animation;

/**
 * Animation end listener that toggles the opacity panel ({@code opacityLayout}).
 *
 * <p>When the animation finishes it first closes {@code seekbarTopLayout} and, when
 * {@code panelState} is non-zero, {@code rgbSeekBarLayout} if they are visible. Then:
 *
 * <ul>
 *   <li><b>Panel hidden, or first call ({@code pendingCount == 0}):</b>
 *       sets {@code editMode = 11}, makes {@code opacityLayout} visible and slides it in.</li>
 *   <li><b>Otherwise, if the panel is visible:</b>
 *       sets {@code editMode = 2} and slides {@code opacityLayout} out.</li>
 * </ul>
 *
 * <p>Finally it sets {@link StickerAlphaTransformer} on the opacity seekbar and
 * increments {@code pendingCount}.
 */
class ToolbarToggleListener implements Animation.AnimationListener {

    final MainActivity activity;

    ToolbarToggleListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The other panels are closed first, so only the opacity panel can be open when this ends.
     * This method has no catch, so an exception propagates to the caller.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if (this.activity.seekbarTopLayout.getVisibility() == View.VISIBLE) {
            this.activity.seekbarTopLayout.startAnimation(this.activity.slideOutAnimation);
            this.activity.seekbarTopLayout.setVisibility(View.INVISIBLE);
        }
        if (this.activity.panelState != 0 && this.activity.rgbSeekBarLayout.getVisibility() == View.VISIBLE) {
            this.activity.rgbSeekBarLayout.startAnimation(this.activity.slideOutAnimation);
            this.activity.rgbSeekBarLayout.setVisibility(View.GONE);
        }
        // pendingCount == 0 forces the show branch on the first call, whatever the panel's
        // visibility.
        if (this.activity.opacityLayout.getVisibility() == View.INVISIBLE ||
                this.activity.opacityLayout.getVisibility() == View.GONE ||
                this.activity.pendingCount == 0) {
            this.activity.editMode = 11;
            this.activity.opacityLayout.setVisibility(View.VISIBLE);
            this.activity.opacityLayout.startAnimation(this.activity.slideInAnimation);
        } else if (this.activity.opacityLayout.getVisibility() == View.VISIBLE) {
            this.activity.editMode = 2;
            // The animation starts before INVISIBLE is set, so the slide-out still plays; a
            // running animation keeps the view drawn until it ends.
            this.activity.opacityLayout.startAnimation(this.activity.slideOutAnimation);
            this.activity.opacityLayout.setVisibility(View.INVISIBLE);
        }
        // A new transformer is set on every call, replacing the previous one.
        this.activity.opacitySeekBar.setNumericTransformer(new StickerAlphaTransformer(this));
        // Counts every call, so only the first call takes the forced-show path.
        this.activity.pendingCount++;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
