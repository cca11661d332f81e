package galsavio.funny_photo_editor;

import android.view.animation.Animation;

/**
 * Bounce of the hand-crop button. HandCropActivity is started as soon as the animation starts,
 * so nothing is left to do when it ends.
 */
class HandCropAnimationListener implements Animation.AnimationListener {
    HandCropAnimationListener(FunnyImageEditingActivity activity) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
