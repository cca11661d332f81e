package galsavio.funny_photo_editor;

import android.view.animation.Animation;

/**
 * Animation end listener that selects the third warp tool.
 * See {@link ToolTabOneListener} for the pattern description — identical structure,
 * with {@code sessionCount = 3} and {@code warpZoomOutButton} dimmed.
 */
class ToolTabThreeListener implements Animation.AnimationListener {

    final MainActivity activity;

    ToolTabThreeListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // sessionCount is static and shared across instances. Setting all five alphas leaves only
        // warpZoomOutButton dimmed, whichever tool was chosen before.
        MainActivity.sessionCount = 3;
        this.activity.warpClockwiseButton.setAlpha(1.0f);
        this.activity.warpAntiClockwiseButton.setAlpha(1.0f);
        this.activity.warpZoomOutButton.setAlpha(0.5f);
        this.activity.warpZoomInButton.setAlpha(1.0f);
        this.activity.warpResetButton.setAlpha(1.0f);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
