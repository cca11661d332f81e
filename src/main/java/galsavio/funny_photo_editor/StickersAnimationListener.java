/*
 * Reacts to the end of the animation it is attached to by showing the activity's sticker panel,
 * highlighting the third option and hiding the controls panel. The start and repeat callbacks do
 * nothing.
 */
package galsavio.funny_photo_editor;

import android.view.View;
import android.view.animation.Animation;

import androidx.core.content.ContextCompat;

/**
 * Opens the sticker panel once the animation ends: the reverse of showControls.
 */
class StickersAnimationListener implements Animation.AnimationListener {
    final FunnyImageEditingActivity activity;

    StickersAnimationListener(FunnyImageEditingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            // The visibility test means the highlight colour is applied only when the panel
            // actually changes from hidden to shown.
            if (activity.stickersLayout.getVisibility() != View.VISIBLE) {
                activity.stickersLayout.setVisibility(View.VISIBLE);
                // The option stays highlighted while the panel is open.
                activity.optionThree.setBackgroundColor(ContextCompat.getColor(activity, R.color.options_selected_bg));
            }
            if (activity.controlsLayout.getVisibility() == View.VISIBLE) {
                activity.controlsLayout.setVisibility(View.GONE);
            }
        } catch (Exception e) {
            // Any failure while changing the views is printed and swallowed, so this animation
            // callback never throws.
            e.printStackTrace();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
