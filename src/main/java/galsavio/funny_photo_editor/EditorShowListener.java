/*
 * When its animation ends, enters paint editing as edit mode 7. Sticker editing is closed and
 * locked, the save button and first bottom bar are hidden, and the brush size panel slides in. The
 * PaintView's undo and redo stacks are copied into new undoShapes and redoShapes lists, and their
 * sizes are stored as start markers. The reset, undo and redo buttons are enabled or dimmed from
 * those sizes. The PaintView is shown for drawing only when the paint options panel was INVISIBLE.
 */
package galsavio.funny_photo_editor;

import android.view.View;
import android.view.animation.Animation;

import java.util.ArrayList;

class EditorShowListener implements Animation.AnimationListener {
    final MainActivity mainActivity;

    EditorShowListener(MainActivity activity) {
        this.mainActivity = activity;

    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            mainActivity.finishStickerEdit();
            mainActivity.editMode = 7;
            mainActivity.stickerView.setLocked(true);
            if (mainActivity.saveImageView != null) {
                mainActivity.saveImageView.setVisibility(View.GONE);
            }
            mainActivity.bottomLayout1.startAnimation(mainActivity.slideOutAnimation);
            mainActivity.bottomLayout1.setVisibility(View.INVISIBLE);

            if (mainActivity.brushSizeLayout.getVisibility() == View.INVISIBLE) {
                mainActivity.brushSizeLayout.setVisibility(View.VISIBLE);
                mainActivity.brushSizeLayout.startAnimation(mainActivity.slideInAnimation);
            }
            // New lists are made on each entry, so the copies hold the stacks as they were at this
            // point; strokes added to the PaintView later do not appear in them.
            mainActivity.undoShapes = new ArrayList<>();
            mainActivity.redoShapes = new ArrayList<>();
            mainActivity.paintUndoStart = mainActivity.paintView.undoStrokes.size();
            mainActivity.paintRedoStart = mainActivity.paintView.redoStrokes.size();
            mainActivity.undoShapes.addAll(mainActivity.paintView.undoStrokes);
            mainActivity.redoShapes.addAll(mainActivity.paintView.redoStrokes);
            // Reset is enabled when either stack has entries. For example, 0 undo and 2 redo
            // strokes leave reset at full alpha and clickable while undo is dimmed and
            // unclickable.
            if (mainActivity.paintView.undoStrokes.size() == 0 && mainActivity.paintView.redoStrokes.size() == 0) {
                mainActivity.paintResetButton.setAlpha(0.5f);
                mainActivity.paintResetButton.setClickable(false);
            } else {
                mainActivity.paintResetButton.setAlpha(1.0f);
                mainActivity.paintResetButton.setClickable(true);
            }
            if (mainActivity.paintView.undoStrokes.size() > 0) {
                mainActivity.paintUndoButton.setAlpha(1.0f);
                mainActivity.paintUndoButton.setClickable(true);
            } else {
                mainActivity.paintUndoButton.setAlpha(0.5f);
                mainActivity.paintUndoButton.setClickable(false);
            }
            if (mainActivity.paintView.redoStrokes.size() > 0) {
                mainActivity.paintRedoButton.setAlpha(1.0f);
                mainActivity.paintRedoButton.setClickable(true);
            } else {
                mainActivity.paintRedoButton.setAlpha(0.5f);
                mainActivity.paintRedoButton.setClickable(false);
            }
            // An INVISIBLE options panel means editing is not open yet; paintImageView is cleared
            // while the live PaintView is shown and set to editing.
            if (mainActivity.paintOptionsLayout.getVisibility() == View.INVISIBLE) {
                mainActivity.paintImageView.setImageResource(0);
                mainActivity.paintOptionsLayout.setVisibility(View.VISIBLE);
                mainActivity.paintOptionsLayout.startAnimation(mainActivity.slideInAnimation);
                mainActivity.paintView.editing = true;
                mainActivity.paintView.setVisibility(View.VISIBLE);
                mainActivity.paintView.invalidate();
            }
        } catch (Exception exception) {
            // Exceptions are printed and swallowed, so a failure part way leaves the earlier steps
            // applied.
            exception.printStackTrace();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
