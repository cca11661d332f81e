/*
 * When its animation ends, makes the preview features layout visible if it was GONE and shows only
 * the text colour panel. textColorLayout and fontColorView become VISIBLE, while the font, text
 * size and text background layouts and views are set to GONE. Listeners A, C and D do the same for
 * the other three panels, so after any of them runs exactly one layout-and-view pair of the four
 * is visible.
 */
package galsavio.funny_photo_editor;

import android.view.View;
import android.view.animation.Animation;

class ToolGroupBListener implements Animation.AnimationListener {
    final MainActivity mainActivity;

    ToolGroupBListener(MainActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            // Only GONE is checked, so a preview layout that is INVISIBLE stays INVISIBLE.
            if (this.mainActivity.previewFeaturesLayout.getVisibility() == View.GONE) {
                this.mainActivity.previewFeaturesLayout.setVisibility(View.VISIBLE);
            }
            this.mainActivity.fontTypeView.setVisibility(View.GONE);
            this.mainActivity.fontLayout.setVisibility(View.GONE);
            this.mainActivity.textColorLayout.setVisibility(View.VISIBLE);
            this.mainActivity.fontColorView.setVisibility(View.VISIBLE);
            this.mainActivity.textSizeLayout.setVisibility(View.GONE);
            this.mainActivity.textSizeView.setVisibility(View.GONE);
            this.mainActivity.textBackgroundLayout.setVisibility(View.GONE);
            this.mainActivity.textBackgroundView.setVisibility(View.GONE);
        } catch (Exception e) {
            // Exceptions are only printed; visibilities set before the failure keep their new
            // values.
            e.printStackTrace();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
