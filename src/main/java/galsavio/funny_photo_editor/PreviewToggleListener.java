package galsavio.funny_photo_editor;

import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

/**
 * Animation end listener that toggles {@code seekbarTopLayout}.
 *
 * <p>When the animation finishes it first closes {@code opacityLayout} and, when
 * {@code panelState} is non-zero, {@code rgbSeekBarLayout} if they are visible. Then:
 *
 * <ul>
 *   <li><b>seekbarTopLayout invisible:</b> animates it in, makes it visible and
 *       sets {@code editMode = 9}.</li>
 *   <li><b>Otherwise:</b> animates it out, makes it invisible and sets {@code editMode = 2}.</li>
 * </ul>
 *
 * <p>It then rebuilds {@code layoutParams2} from the layout size minus the height of
 * {@code seekbarTopLayout}, with that height as bottom margin, and sets
 * {@link StickerSizeTransformer} on {@code brightnessSeekBar}.
 */
class PreviewToggleListener implements Animation.AnimationListener {

    final MainActivity activity;

    PreviewToggleListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * The opacity panel is closed, and the RGB panel too when panelState is non-zero, so of these
     * three only the seekbar top panel can be open afterwards.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            if (this.activity.opacityLayout.getVisibility() == View.VISIBLE) {
                this.activity.opacityLayout.startAnimation(this.activity.slideOutAnimation);
                this.activity.opacityLayout.setVisibility(View.INVISIBLE);
            }
            if (this.activity.panelState != 0 && this.activity.rgbSeekBarLayout.getVisibility() == View.VISIBLE) {
                this.activity.rgbSeekBarLayout.startAnimation(this.activity.slideOutAnimation);
                this.activity.rgbSeekBarLayout.setVisibility(View.GONE);
            }
            // Only INVISIBLE counts as hidden here; any other visibility takes the hide branch.
            if (this.activity.seekbarTopLayout.getVisibility() == View.INVISIBLE) {
                this.activity.seekbarTopLayout.startAnimation(this.activity.slideInAnimation);
                this.activity.seekbarTopLayout.setVisibility(View.VISIBLE);
                this.activity.editMode = 9;
            } else {
                // The slide-out starts before INVISIBLE is set, so it still plays while the view
                // is hidden.
                this.activity.seekbarTopLayout.startAnimation(this.activity.slideOutAnimation);
                this.activity.seekbarTopLayout.setVisibility(View.INVISIBLE);
                this.activity.editMode = 2;
            }
            // getHeight returns the last laid-out height, so it reads the same whether the panel
            // was just shown or just hidden.
            int warpHeight = this.activity.seekbarTopLayout.getHeight();
            // For example, a layoutHeight of 1600 and a 200 px panel give a height of 1600 - 200 =
            // 1400 px with a 200 px bottom margin.
            this.activity.layoutParams2 = new RelativeLayout.LayoutParams(
                    this.activity.layoutWidth, this.activity.layoutHeight - warpHeight);
            this.activity.layoutParams2.setMargins(0, 0, 0, warpHeight);
            // A fresh transformer replaces the previous one on each call.
            this.activity.brightnessSeekBar.setNumericTransformer(new StickerSizeTransformer(this));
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
