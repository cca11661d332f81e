/*
 * After its animation ends, closes sticker editing on MainActivity and starts FunnyGifsActivity
 * for a result. It uses request code 200, the code the result comes back with in MainActivity's
 * activity-result callback.
 */
package galsavio.funny_photo_editor;

import android.content.Intent;
import android.view.animation.Animation;

class OpenGifsListener implements Animation.AnimationListener {
    final MainActivity mainActivity;

    OpenGifsListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        mainActivity.finishStickerEdit();
        Intent funnyGifsIntent = new Intent(this.mainActivity.getApplicationContext(), FunnyGifsActivity.class);
        mainActivity.startActivityForResult(funnyGifsIntent, 200);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
