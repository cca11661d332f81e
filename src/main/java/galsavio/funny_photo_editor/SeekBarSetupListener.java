/*
 * When its animation ends, toggles the RGB seek bar panel. If the panel is visible it slides out
 * and edit mode becomes 2; otherwise it slides in and edit mode becomes 10. The opacity and top
 * seek bar panels are slid out if showing. It then rebuilds MainActivity.layoutParams, puts new
 * transformers on the red, green and blue bars, and increments panelState. Each transformer holds
 * this listener so it can reach MainActivity.
 */
package galsavio.funny_photo_editor;

import android.view.View;
import android.view.animation.Animation;
import android.widget.RelativeLayout;

class SeekBarSetupListener implements Animation.AnimationListener {
    final MainActivity mainActivity;

    SeekBarSetupListener(MainActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            if (mainActivity.opacityLayout.getVisibility() == View.VISIBLE) {
                mainActivity.opacityLayout.startAnimation(mainActivity.slideOutAnimation);
                mainActivity.opacityLayout.setVisibility(View.INVISIBLE);
            }
            if (mainActivity.rgbSeekBarLayout.getVisibility() == View.VISIBLE) {
                mainActivity.rgbSeekBarLayout.startAnimation(mainActivity.slideOutAnimation);
                mainActivity.rgbSeekBarLayout.setVisibility(View.INVISIBLE);
                mainActivity.editMode = 2;
            } else {
                mainActivity.rgbSeekBarLayout.startAnimation(mainActivity.slideInAnimation);
                mainActivity.rgbSeekBarLayout.setVisibility(View.VISIBLE);
                mainActivity.editMode = 10;
            }

            if (mainActivity.seekbarTopLayout.getVisibility() == View.VISIBLE) {
                mainActivity.seekbarTopLayout.startAnimation(mainActivity.slideOutAnimation);
                mainActivity.seekbarTopLayout.setVisibility(View.INVISIBLE);
            }

            // The panel height is read after the visibility change. For example, with layoutHeight
            // 1200 and a 300-pixel panel, the params are layoutWidth by 900 with a 300-pixel
            // bottom margin.
            int updatedHeight = mainActivity.rgbSeekBarLayout.getHeight();
            mainActivity.layoutParams = new RelativeLayout.LayoutParams(mainActivity.layoutWidth, mainActivity.layoutHeight - updatedHeight);
            mainActivity.layoutParams.setMargins(0, 0, 0, updatedHeight);
            // New transformer objects are installed on each animation end, replacing any set
            // before.
            mainActivity.redSeekBar.setNumericTransformer(new StickerParamOneTransformer(this));
            mainActivity.greenSeekBar.setNumericTransformer(new StickerParamTwoTransformer(this));
            mainActivity.blueSeekBarView.setNumericTransformer(new StickerParamThreeTransformer(this));
            mainActivity.panelState++;
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
