/*
 * Animation listener that, once its animation ends, closes any sticker editing on the shared
 * MainActivity and then opens the text dialog; the start and repeat callbacks do nothing.
 */
package galsavio.funny_photo_editor;

import android.view.animation.Animation;

class ActionAfterAnimationListener implements Animation.AnimationListener {
    final MainActivity mainActivity;

    ActionAfterAnimationListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        mainActivity.finishStickerEdit();
        mainActivity.showTextDialog();
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
