package galsavio.funny_photo_editor;

import android.view.animation.Animation;

/**
 * Animation end listener that selects the first warp tool.
 *
 * <p>Each of the five warp tool listeners sets the static
 * {@code MainActivity.sessionCount} to its own number (1 to 5), dims its own
 * button to half alpha and sets the other buttons to full alpha.
 *
 * <p>This one sets {@code sessionCount = 1} and dims {@code warpClockwiseButton}.
 */
class ToolTabOneListener implements Animation.AnimationListener {

    final MainActivity activity;

    ToolTabOneListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * sessionCount is static, so the choice is shared by every MainActivity instance. All five
     * alphas are set, so exactly one button ends at half alpha whatever was selected before.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        MainActivity.sessionCount = 1;
        this.activity.warpClockwiseButton.setAlpha(0.5f);
        this.activity.warpAntiClockwiseButton.setAlpha(1.0f);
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
