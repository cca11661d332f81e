package galsavio.funny_photo_editor;

import android.content.Context;
import android.view.View;
import android.view.animation.Animation;

import galsavio.funny_photo_editor.utilall.ColorPickerDialog;

/**
 * Animation end listener that opens the paint {@link ColorPickerDialog}.
 *
 * <p>When the animation finishes, this listener:
 * <ol>
 *   <li>Closes the brush opacity panel ({@code brushOpacityLayout}) and brush size
 *       panel ({@code brushSizeLayout}) if they are visible.</li>
 *   <li>Opens a new {@link ColorPickerDialog} with an initial color of white
 *       ({@code -1}) and a {@link ColorPickerCallback} that forwards the selected
 *       color to {@code paintView}.</li>
 * </ol>
 */
class ColorPickerOpenListener implements Animation.AnimationListener {

    final MainActivity activity;

    ColorPickerOpenListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * Both brush panels are closed before the dialog opens, so neither is left showing behind it.
     * A new dialog is built each time, always starting at -1 rather than the current brush colour.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            if (this.activity.brushOpacityLayout.getVisibility() == View.VISIBLE) {
                this.activity.brushOpacityLayout.startAnimation(this.activity.slideOutAnimation);
                this.activity.brushOpacityLayout.setVisibility(View.INVISIBLE);
            }
            if (this.activity.brushSizeLayout.getVisibility() == View.VISIBLE) {
                this.activity.brushSizeLayout.startAnimation(this.activity.slideOutAnimation);
                this.activity.brushSizeLayout.setVisibility(View.INVISIBLE);
            }
            // Any exception while building or showing the dialog is caught. The panels then stay
            // closed and no dialog appears.
            new ColorPickerDialog((Context) this.activity.contextRef.get(), -1, false, new ColorPickerCallback(this)).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }
}
