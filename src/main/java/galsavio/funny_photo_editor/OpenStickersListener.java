/*
 * After its animation ends, closes sticker editing on MainActivity and starts StickersActivity for
 * a result. It uses request code 777, the code the result comes back with in MainActivity's
 * activity-result callback.
 */
package galsavio.funny_photo_editor;

import android.content.Intent;
import android.view.animation.Animation;

class OpenStickersListener implements Animation.AnimationListener {
    final MainActivity mainActivity;

    OpenStickersListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        mainActivity.finishStickerEdit();
        Intent stickersIntent = new Intent(this.mainActivity.getApplicationContext(), StickersActivity.class);
        mainActivity.startActivityForResult(stickersIntent, 777);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
