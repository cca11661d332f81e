package galsavio.funny_photo_editor;

import android.view.View;
import android.view.animation.Animation;

/**
 * Animation end listener that toggles the brush opacity panel.
 *
 * <p>Pairs with {@link PanelSwapForwardListener}, which toggles the brush size panel.
 * When the animation finishes, this listener sets {@code editMode = 12}, closes
 * {@code brushSizeLayout} if it is visible, and then:
 *
 * <ul>
 *   <li>If {@code brushOpacityLayout} is invisible: makes it visible and plays the
 *       slide-in animation.</li>
 *   <li>Otherwise: plays the slide-out animation and hides it.</li>
 * </ul>
 */
class PanelSwapBackListener implements Animation.AnimationListener {

    final MainActivity activity;

    PanelSwapBackListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * editMode becomes 12 even when this call hides the panel. Closing brushSizeLayout first keeps
     * the two brush panels from being open together.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            this.activity.editMode = 12;
            if (this.activity.brushSizeLayout.getVisibility() == View.VISIBLE) {
                this.activity.brushSizeLayout.startAnimation(this.activity.slideOutAnimation);
                this.activity.brushSizeLayout.setVisibility(View.INVISIBLE);
            }
            // VISIBLE is set before the slide-in starts so the animation is drawn. On the way out,
            // the animation starts before INVISIBLE and still plays.
            if (this.activity.brushOpacityLayout.getVisibility() == View.INVISIBLE) {
                this.activity.brushOpacityLayout.setVisibility(View.VISIBLE);
                this.activity.brushOpacityLayout.startAnimation(this.activity.slideInAnimation);
            } else {
                this.activity.brushOpacityLayout.startAnimation(this.activity.slideOutAnimation);
                this.activity.brushOpacityLayout.setVisibility(View.INVISIBLE);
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
