package galsavio.funny_photo_editor;

import android.content.Intent;
import android.view.animation.Animation;

/**
 * Opens the picker for the user's own photo once the animation ends. The picked image comes back
 * to onActivityResult (9988) as "selectedImagePath" and "isPathSending".
 */
class AddImageAnimationListener implements Animation.AnimationListener {
    final FunnyImageEditingActivity activity;

    AddImageAnimationListener(FunnyImageEditingActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            Intent intent = new Intent(activity, TabSearching.class);
            // FUNNY_IMAGES makes the picker return the image instead of opening the editor.
            intent.putExtra("AwesomeEnum", StorageUtils.EditorFeature.FUNNY_IMAGES);
            activity.startActivityForResult(intent, 9988);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
