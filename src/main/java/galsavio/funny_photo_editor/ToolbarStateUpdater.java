/*
 * When its animation ends, brings the paint reset, undo and redo buttons in line with the
 * PaintView stacks. A button is fully opaque and clickable when its stack has entries, and dimmed
 * to half alpha and unclickable otherwise. Reset depends on either stack being non-empty, undo on
 * the undo stack and redo on the redo stack.
 */
package galsavio.funny_photo_editor;

import android.view.animation.Animation;

class ToolbarStateUpdater implements Animation.AnimationListener {
    final MainActivity mainActivity;

    ToolbarStateUpdater(MainActivity activity) {
        this.mainActivity = activity;
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            // Reset is dimmed only when both stacks are empty. For example, 0 undo and 1 redo
            // strokes keep it enabled.
            if (this.mainActivity.paintView.undoStrokes.size() == 0 && this.mainActivity.paintView.redoStrokes.size() == 0) {
                this.mainActivity.paintResetButton.setAlpha(0.5f);
                this.mainActivity.paintResetButton.setClickable(false);
            } else {
                this.mainActivity.paintResetButton.setAlpha(1.0f);
                this.mainActivity.paintResetButton.setClickable(true);
            }
            if (this.mainActivity.paintView.undoStrokes.size() > 0) {
                this.mainActivity.paintUndoButton.setAlpha(1.0f);
                this.mainActivity.paintUndoButton.setClickable(true);
            } else {
                this.mainActivity.paintUndoButton.setAlpha(0.5f);
                this.mainActivity.paintUndoButton.setClickable(false);
            }
            // With a non-empty redo stack this branch also calls paintView.redo() and returns
            // early, so the dimming lines below run only when the redo stack is empty.
            if (this.mainActivity.paintView.redoStrokes.size() > 0) {
                this.mainActivity.paintRedoButton.setAlpha(1.0f);
                this.mainActivity.paintRedoButton.setClickable(true);
                this.mainActivity.paintView.redo();
                return;
            }
            this.mainActivity.paintRedoButton.setAlpha(0.5f);
            this.mainActivity.paintRedoButton.setClickable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
