/*
 * Numeric transformer for blueSeekBarView that pushes colour changes to the selected sticker and
 * returns the displayed number unchanged. Each call reads the bar's current progress instead of
 * the value argument and divides it by 128 into blueValue, so 128 gives 1.0 and 64 gives 0.5. It
 * then applies brightness, all three channel values and opacity, and redraws.
 */
package galsavio.funny_photo_editor;

import galsavio.funny_photo_editor.StickerView_String.AdjustableSticker;
import galsavio.funny_photo_editor.discreteseekbar.DiscreteSeekBar;

class StickerParamThreeTransformer extends DiscreteSeekBar.NumericTransformer {
    final SeekBarSetupListener parent;

    StickerParamThreeTransformer(SeekBarSetupListener seekBarSetupListener) {
        this.parent = seekBarSetupListener;
    }

    @Override
    public int transform(int value) {
        try {
            // With no current sticker nothing is applied; a sticker that is not an
            // AdjustableSticker throws ClassCastException, which is caught and printed.
            if (this.parent.mainActivity.stickerView.getCurrentSticker() != null) {
                this.parent.mainActivity.blueValue = (float) this.parent.mainActivity.blueSeekBarView.getProgress() / 128.0f;
                ((AdjustableSticker) this.parent.mainActivity.stickerView.getCurrentSticker()).setAdjustments(this.parent.mainActivity.brightnessSeekBar.getProgress(), this.parent.mainActivity.redValue, this.parent.mainActivity.greenValue, this.parent.mainActivity.blueValue, this.parent.mainActivity.opacitySeekBar.getProgress());
                this.parent.mainActivity.stickerView.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return value;
    }
}
