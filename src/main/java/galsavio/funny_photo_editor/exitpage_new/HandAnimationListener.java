/*
 * Loops the rate dialog's hand hint while ExitActivity.rating is 0. When the hand animation ends,
 * the rating bar animates to five stars and the hand hides; 800 ms later, posted on uiHandler, the
 * bar resets and the hand plays again.
 */
package galsavio.funny_photo_editor.exitpage_new;

import android.view.View;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;

class HandAnimationListener implements Animation.AnimationListener {
    final ExitActivity exitActivity;

    HandAnimationListener(ExitActivity activity) {
        exitActivity = activity;
    }

    /**
     * Restarting handAnimation leads to another onAnimationEnd, which closes the loop. The loop
     * ends once rating is non-zero or uiHandler is cleared.
     */
    private void resetHandAnimation() {
        exitActivity.ratingBar.setRating(0.0f);
        exitActivity.handImage.startAnimation(exitActivity.handAnimation);
        exitActivity.handImage.setVisibility(View.VISIBLE);
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            if (exitActivity.rating == 0) {
                exitActivity.ratingBar.getAnimationBuilder()
                        .i(0)
                        .setInterpolator(new LinearInterpolator())
                        .setRatingTarget(5)
                        .start();
                exitActivity.handImage.setVisibility(View.INVISIBLE);

                exitActivity.uiHandler.postDelayed(() -> resetHandAnimation(), 800);
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
