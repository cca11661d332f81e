package galsavio.funny_photo_editor;

import galsavio.funny_photo_editor.StickerView_String.AdjustableSticker;
import galsavio.funny_photo_editor.discreteseekbar.DiscreteSeekBar;

/**
 * Numeric transformer set on {@code opacitySeekBar} by {@link ToolbarToggleListener}.
 *
 * <p>On each {@link #transform(int)} call, if a sticker is selected, this class applies
 * {@link AdjustableSticker#setAdjustments} to it using:
 * <ul>
 *   <li><b>Brightness</b> from {@code brightnessSeekBar}</li>
 *   <li><b>Red, Green, Blue</b> from the current {@code redValue/greenValue/blueValue}</li>
 *   <li><b>Opacity/alpha</b> from {@code opacitySeekBar}</li>
 * </ul>
 * and redraws the sticker view. The value itself is returned unchanged.
 */
class StickerAlphaTransformer extends DiscreteSeekBar.NumericTransformer {

    final ToolbarToggleListener toggleListener;

    StickerAlphaTransformer(ToolbarToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    /**
     * Called for each value the seekbar shows. The sticker gets opacitySeekBar's current progress,
     * and value is returned unchanged as the shown number.
     */
    @Override
    public int transform(int value) {
        try {
            // With no selection nothing happens. A selected sticker that is not an
            // AdjustableSticker fails the cast, and the catch leaves it and the view unchanged.
            if (toggleListener.activity.stickerView.getCurrentSticker() != null) {
                ((AdjustableSticker)
                        toggleListener.activity.stickerView.getCurrentSticker()).setAdjustments(
                        toggleListener.activity.brightnessSeekBar.getProgress(),
                        toggleListener.activity.redValue,
                        toggleListener.activity.greenValue,
                        toggleListener.activity.blueValue,
                        toggleListener.activity.opacitySeekBar.getProgress());
                toggleListener.activity.stickerView.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
