package galsavio.funny_photo_editor;

import android.view.View;
import android.view.animation.Animation;

/**
 * Animation end listener that toggles the brush size panel.
 *
 * <p>Pairs with {@link PanelSwapBackListener}, which toggles the brush opacity panel.
 * When the animation finishes, this listener sets {@code editMode = 13}, closes
 * {@code brushOpacityLayout} if it is visible, and then:
 *
 * <ul>
 *   <li>If {@code brushSizeLayout} is invisible: makes it visible and plays the slide-in animation.</li>
 *   <li>Otherwise: plays the slide-out animation and hides it.</li>
 * </ul>
 */
class PanelSwapForwardListener implements Animation.AnimationListener {

    final MainActivity activity;

    PanelSwapForwardListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * editMode becomes 13 even when this call hides the panel. Closing brushOpacityLayout first
     * keeps the two brush panels from being open together.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            this.activity.editMode = 13;
            if (this.activity.brushOpacityLayout.getVisibility() == View.VISIBLE) {
                this.activity.brushOpacityLayout.startAnimation(this.activity.slideOutAnimation);
                this.activity.brushOpacityLayout.setVisibility(View.INVISIBLE);
            }
            // VISIBLE is set before the slide-in starts so the animation is drawn. On the way out,
            // the animation starts before INVISIBLE and still plays.
            if (this.activity.brushSizeLayout.getVisibility() == View.INVISIBLE) {
                this.activity.brushSizeLayout.setVisibility(View.VISIBLE);
                this.activity.brushSizeLayout.startAnimation(this.activity.slideInAnimation);
            } else {
                this.activity.brushSizeLayout.startAnimation(this.activity.slideOutAnimation);
                this.activity.brushSizeLayout.setVisibility(View.INVISIBLE);
            }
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
