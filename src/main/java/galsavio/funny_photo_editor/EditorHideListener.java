/*
 * When its animation ends, leaves paint editing. The PaintView is flattened into a bitmap shown in
 * paintImageView and then hidden, the sticker view is unlocked and edit mode returns to 0. Brush
 * panels that are showing slide out, the paint options panel goes away and the first bottom bar
 * slides back in.
 */
package galsavio.funny_photo_editor;

import android.view.View;
import android.view.animation.Animation;

class EditorHideListener implements Animation.AnimationListener {
    final MainActivity mainActivity;

    EditorHideListener(MainActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        mainActivity.paintUndoEnd=mainActivity.paintView.undoStrokes.size();
        mainActivity.paintRedoEnd=mainActivity.paintView.redoStrokes.size();
        // Editing is switched off and a redraw requested before getBitmap is called, and this
        // order is kept.
        mainActivity.paintView.editing = false;
        mainActivity.paintView.invalidate();
        mainActivity.paintedBitmap = mainActivity.paintView.getBitmap(true);
        mainActivity.paintImageView.setImageBitmap(mainActivity.paintedBitmap);
        mainActivity.paintView.setVisibility(View.GONE);
        mainActivity.stickerView.setLocked(false);
        mainActivity.editMode = 0;
        if (mainActivity.saveImageView != null) {
            mainActivity.saveImageView.setVisibility(View.VISIBLE);
        }

        // The brush size and opacity panels slide out only if visible, so a panel that is already
        // hidden is not animated again.
        if (mainActivity.brushSizeLayout.getVisibility() == View.VISIBLE) {
            mainActivity.brushSizeLayout.startAnimation(mainActivity.slideOutAnimation);
            mainActivity.brushSizeLayout.setVisibility(View.INVISIBLE);
        }

        if (mainActivity.brushOpacityLayout.getVisibility() == View.VISIBLE) {
            mainActivity.brushOpacityLayout.startAnimation(mainActivity.slideOutAnimation);
            mainActivity.brushOpacityLayout.setVisibility(View.INVISIBLE);
        }
        mainActivity.paintOptionsLayout.setVisibility(View.INVISIBLE);
        mainActivity.paintOptionsLayout.startAnimation(mainActivity.slideOutAnimation);
        mainActivity.bottomLayout1.setVisibility(View.VISIBLE);
        mainActivity.bottomLayout1.startAnimation(mainActivity.slideInAnimation);
        // All four paint stack markers end at 0, the same values ResetConfirmDialogListener sets
        // after a reset.
        mainActivity.paintUndoStart=0;
        mainActivity.paintUndoEnd=0;
        mainActivity.paintRedoStart=0;
        mainActivity.paintRedoEnd=0;
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
