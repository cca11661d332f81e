/*
 * When its animation ends, makes the preview features layout visible if it was GONE and shows only
 * the text background panel. textBackgroundLayout and textBackgroundView become VISIBLE, while the
 * font, text colour and text size layouts and views are set to GONE. Listeners A, B and C do the
 * same for the other three panels, so after any of them runs exactly one layout-and-view pair of
 * the four is visible. The background colour list is then wired up.
 */
package galsavio.funny_photo_editor;

import android.view.View;
import android.view.animation.Animation;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;

class ToolGroupDListener implements Animation.AnimationListener {
    final MainActivity mainActivity;

    ToolGroupDListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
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
            this.mainActivity.textColorLayout.setVisibility(View.GONE);
            this.mainActivity.fontColorView.setVisibility(View.GONE);
            this.mainActivity.textSizeLayout.setVisibility(View.GONE);
            this.mainActivity.textSizeView.setVisibility(View.GONE);
            this.mainActivity.textBackgroundLayout.setVisibility(View.VISIBLE);
            this.mainActivity.textBackgroundView.setVisibility(View.VISIBLE);
            // Each call sets a new horizontal GridLayoutManager with a span count of 2, which for
            // horizontal orientation means two rows that scroll sideways. The shared colorAdapter
            // is then attached again.
            this.mainActivity.backgroundColorRecycler.setLayoutManager(new GridLayoutManager(this.mainActivity.getApplicationContext(), 2, LinearLayoutManager.HORIZONTAL, false));
            this.mainActivity.backgroundColorRecycler.setAdapter(this.mainActivity.colorAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
