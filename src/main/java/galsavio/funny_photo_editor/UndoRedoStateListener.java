/*
 * Once the animation ends, it reads the sizes of paintView's undoStrokes and redoStrokes and sets
 * the alpha and clickability of the reset, undo and redo buttons from them. Any exception is
 * printed and swallowed, so buttons not yet updated keep their previous state.
 */
package galsavio.funny_photo_editor;

import android.view.animation.Animation;

/**
 * Animation end listener that updates the paint undo, redo and reset buttons from
 * the current undo and redo lists of {@code paintView}.
 */
class UndoRedoStateListener implements Animation.AnimationListener {

    final MainActivity activity;

    UndoRedoStateListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            // Reset stays enabled while either list holds a stroke; for example, zero undo strokes
            // and two redo strokes give full alpha and a clickable reset button.
            if(this.activity.paintView.undoStrokes.size()==0 && this.activity.paintView.redoStrokes.size()==0){
                this.activity.paintResetButton.setAlpha(0.5f);
                this.activity.paintResetButton.setClickable(false);
            }else{
                this.activity.paintResetButton.setAlpha(1.0f);
                this.activity.paintResetButton.setClickable(true);
            }
            if(this.activity.paintView.undoStrokes.size()>0){
                this.activity.paintUndoButton.setAlpha(1.0f);
                this.activity.paintUndoButton.setClickable(true);
                // refreshHistory runs only when at least one undo stroke exists, after the undo
                // button has been enabled.
                this.activity.paintView.refreshHistory();
            }else{
                this.activity.paintUndoButton.setAlpha(0.5f);
                this.activity.paintUndoButton.setClickable(false);
            }
            // Redo depends on its own list alone, whatever the undo count is.
            if(this.activity.paintView.redoStrokes.size()>0) {
                this.activity.paintRedoButton.setAlpha(1.0f);
                this.activity.paintRedoButton.setClickable(true);
            }else{
                this.activity.paintRedoButton.setAlpha(0.5f);
                this.activity.paintRedoButton.setClickable(false);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
