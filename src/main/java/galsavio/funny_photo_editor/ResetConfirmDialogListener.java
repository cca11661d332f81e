/*
 * When its animation ends, shows a confirmation dialog for clearing the painting. The yes button
 * dismisses the dialog, resets the PaintView, dims and disables the undo, redo and reset buttons,
 * and zeroes the four paint stack markers. The no button only dismisses. A new Dialog is built on
 * each animation end, using the Context held in MainActivity's contextRef.
 */
package galsavio.funny_photo_editor;

import android.app.Dialog;
import android.content.Context;
import android.view.animation.Animation;
import android.widget.TextView;

class ResetConfirmDialogListener implements Animation.AnimationListener {
    final MainActivity mainActivity;

    ResetConfirmDialogListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onAnimationStart(Animation animation) {
    }

    @Override
    public void onAnimationEnd(Animation animation) {
        Dialog dialog = new Dialog((Context) mainActivity.contextRef.get());
        // Feature 1 is Window.FEATURE_NO_TITLE, so the dialog has no title bar. The transparent
        // window background leaves only the layout's own background visible.
        dialog.requestWindowFeature(1);
        if (dialog.getWindow() != null) {
            dialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
        }
        dialog.setContentView(R.layout.paint_reset_conformation_dialog);
        if (!dialog.isShowing()) {
            dialog.show();
            this.mainActivity.paintView.undoStrokes.size();
            mainActivity.paintView.redoStrokes.size();
        }
        TextView yesButton = dialog.findViewById(R.id.yes_paint_reset);
        TextView noButton = dialog.findViewById(R.id.no_paint_reset);
        // The click handlers are attached after show(); each lambda captures this dialog instance,
        // so a click dismisses the dialog it belongs to.
        yesButton.setOnClickListener(view -> {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
                mainActivity.paintView.reset();
                mainActivity.paintRedoButton.setAlpha(0.5f);
                mainActivity.paintRedoButton.setClickable(false);
                mainActivity.paintUndoButton.setAlpha(0.5f);
                mainActivity.paintUndoButton.setClickable(false);
                mainActivity.paintResetButton.setAlpha(0.5f);
                mainActivity.paintResetButton.setClickable(false);
                mainActivity.paintUndoStart = 0;
                mainActivity.paintUndoEnd = 0;
                mainActivity.paintRedoStart = 0;
                mainActivity.paintRedoEnd = 0;
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        });
        // Declining only closes the dialog; the strokes, buttons and markers are left as they
        // were.
        noButton.setOnClickListener(view -> {
            try {
                if (dialog.isShowing()) {
                    dialog.dismiss();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        });
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
