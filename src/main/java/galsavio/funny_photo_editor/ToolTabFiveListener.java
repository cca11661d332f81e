package galsavio.funny_photo_editor;

import android.view.animation.Animation;

/**
 * Animation end listener that selects the fifth warp tool.
 * See {@link ToolTabOneListener} for the pattern description — identical structure,
 * with {@code sessionCount = 5} and {@code warpResetButton} dimmed.
 */
class ToolTabFiveListener implements Animation.AnimationListener {

    final MainActivity activity;

    ToolTabFiveListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        // sessionCount is static and shared across instances. Setting all five alphas leaves only
        // warpResetButton dimmed, whichever tool was chosen before.
        MainActivity.sessionCount = 5;
        this.activity.warpClockwiseButton.setAlpha(1.0f);
        this.activity.warpAntiClockwiseButton.setAlpha(1.0f);
        this.activity.warpZoomOutButton.setAlpha(1.0f);
        this.activity.warpZoomInButton.setAlpha(1.0f);
        this.activity.warpResetButton.setAlpha(0.5f);
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
