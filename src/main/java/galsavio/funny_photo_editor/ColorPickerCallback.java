package galsavio.funny_photo_editor;

import galsavio.funny_photo_editor.utilall.ColorPickerDialog;

/**
 * Callback invoked when the user selects a color in the paint {@link ColorPickerDialog}.
 *
 * <p>On selection it:
 * <ol>
 *   <li>Calls {@code paintView.setColor(color)} to set the new brush color.</li>
 *   <li>Calls {@code paintView.setOpacity(paintOpacity)} to re-apply the current opacity.</li>
 * </ol>
 */
class ColorPickerCallback implements ColorPickerDialog.OnColorSelectedListener {

    final ColorPickerOpenListener openListener;

    ColorPickerCallback(ColorPickerOpenListener openListener) {
        this.openListener = openListener;
    }

    /**
     * Opacity is applied after the colour, so paintOpacity is the last value set on the brush. If
     * setColor throws, the catch skips setOpacity.
     */
    @Override
    public void onColorSelected(ColorPickerDialog dialog, int color) {
        try {
            this.openListener.activity.paintView.setColor(color);
            this.openListener.activity.paintView.setOpacity(this.openListener.activity.paintOpacity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
