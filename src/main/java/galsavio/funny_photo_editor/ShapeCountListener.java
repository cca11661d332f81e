package galsavio.funny_photo_editor;

import galsavio.funny_photo_editor.PaintView.PaintView;
import galsavio.funny_photo_editor.PaintView.pojo.DrawShape;

import java.util.ArrayList;

/**
 * Callback that synchronizes paint toolbar button states whenever the
 * drawn shape history of {@link galsavio.funny_photo_editor.PaintView.PaintView} changes.
 *
 * <p>{@link #onDrawHistoryIndexChanged} is a no-op; only the sizes of the two shape
 * lists matter:
 * <ul>
 *   <li>{@code paintUndoButton} is dimmed and disabled when the undo list is empty.</li>
 *   <li>{@code paintRedoButton} is dimmed and disabled when the redo list is empty.</li>
 *   <li>{@code paintResetButton} is dimmed and disabled when both lists are empty.</li>
 * </ul>
 * Otherwise each button is shown at full opacity and enabled.
 */
class ShapeCountListener implements PaintView.DrawHistoryListener {

    final MainActivity activity;

    ShapeCountListener(MainActivity activity) {
        this.activity = activity;
    }

    /**
     * All three buttons are set on every call, so they always match the latest list sizes whatever
     * their earlier state. Half alpha with clicks off marks a disabled button.
     */
    @Override
    public void onDrawHistoryChanged(ArrayList<DrawShape> undoShapes, ArrayList<DrawShape> redoShapes) {
        try {
            if (undoShapes.size() == 0) {
                this.activity.paintUndoButton.setAlpha(0.5f);
                this.activity.paintUndoButton.setClickable(false);
            } else {
                this.activity.paintUndoButton.setAlpha(1.0f);
                this.activity.paintUndoButton.setClickable(true);
            }
            if (redoShapes.size() == 0) {
                this.activity.paintRedoButton.setAlpha(0.5f);
                this.activity.paintRedoButton.setClickable(false);
            } else {
                this.activity.paintRedoButton.setAlpha(1.0f);
                this.activity.paintRedoButton.setClickable(true);
            }
            // Reset stays usable while either list has shapes; an empty undo list with one redo
            // shape keeps reset enabled.
            if (undoShapes.size() == 0 && redoShapes.size() == 0) {
                this.activity.paintResetButton.setAlpha(0.5f);
                this.activity.paintResetButton.setClickable(false);
                // Returns early, so the enable lines below run only when at least one list has
                // shapes.
                return;
            }
            this.activity.paintResetButton.setAlpha(1.0f);
            this.activity.paintResetButton.setClickable(true);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Index changes are ignored. Only the lists passed to onDrawHistoryChanged drive the buttons.
     */
    @Override
    public void onDrawHistoryIndexChanged(int undoShapes, int redoShapes) {
    }
}
