package galsavio.funny_photo_editor;

import galsavio.funny_photo_editor.StickerView_String.AdjustableSticker;
import galsavio.funny_photo_editor.discreteseekbar.DiscreteSeekBar;

/**
 * Numeric transformer set on {@code brightnessSeekBar} by {@link PreviewToggleListener}.
 *
 * <p>On each {@link #transform(int)} call this class:
 * <ol>
 *   <li>Checks if a sticker is currently selected in the sticker view.</li>
 *   <li>Calls {@link AdjustableSticker#setAdjustments} with the new value and the
 *       current red, green, blue and opacity values.</li>
 *   <li>Invalidates the sticker view to trigger a redraw.</li>
 * </ol>
 * The value itself is returned unchanged.
 */
class StickerSizeTransformer extends DiscreteSeekBar.NumericTransformer {

    final PreviewToggleListener toggleListener;

    StickerSizeTransformer(PreviewToggleListener toggleListener) {
        this.toggleListener = toggleListener;
    }

    /**
     * The new value becomes the brightness argument; red, green, blue and opacity are read from
     * the activity as they are now. Returning value unchanged keeps the shown number equal to the
     * progress.
     */
    @Override
    public int transform(int value) {
        try {
            // With no selection nothing happens. A selected sticker that is not an
            // AdjustableSticker fails the cast, and the catch skips the redraw.
            if (toggleListener.activity.stickerView.getCurrentSticker() != null) {
                ((AdjustableSticker)
                        toggleListener.activity.stickerView.getCurrentSticker()).setAdjustments(value,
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
