/*
 * Reacts to the end of the animation it listens to by asking the activity to show its text dialog.
 * The start and repeat callbacks do nothing.
 */
package galsavio.funny_photo_editor;

import android.view.animation.Animation;

/**
 * Opens the text dialog once the animation ends.
 */
class TextAnimationListener implements Animation.AnimationListener {
    final FunnyImageEditingActivity activity;

    TextAnimationListener(FunnyImageEditingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // Because this runs on end, the dialog appears only after the animation finishes.
        activity.showTextDialog();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
