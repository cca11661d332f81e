package galsavio.funny_photo_editor;

import android.view.animation.Animation;

/**
 * Animation end listener that selects the second warp tool.
 * See {@link ToolTabOneListener} for the pattern description — identical structure,
 * with {@code sessionCount = 2} and {@code warpAntiClockwiseButton} dimmed.
 */
class ToolTabTwoListener implements Animation.AnimationListener {

    final MainActivity activity;

    ToolTabTwoListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * sessionCount is static and shared across instances. Setting all five alphas leaves only
     * warpAntiClockwiseButton dimmed, whichever tool was chosen before.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        MainActivity.sessionCount = 2;
        this.activity.warpClockwiseButton.setAlpha(1.0f);
        this.activity.warpAntiClockwiseButton.setAlpha(0.5f);
        this.activity.warpZoomOutButton.setAlpha(1.0f);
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
