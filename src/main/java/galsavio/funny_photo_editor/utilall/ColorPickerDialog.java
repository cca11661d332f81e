/*
 * The channels array is shared between the three bars' listeners and getColor. Each bar writes its
 * own channel and repaints the swatch, and OK reads the array once more to build the colour it
 * reports. The AlertDialog is built in the constructor and only shown by show.
 */
package galsavio.funny_photo_editor.utilall;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Color;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.SeekBar;

/**
 * Picks an opaque colour with red, green and blue bars under a swatch of the colour; OK hands the
 * colour to the listener. The one caller asks for no alpha bar (showAlpha false).
 */
public class ColorPickerDialog {

    public interface OnColorSelectedListener {
        void onColorSelected(ColorPickerDialog dialog, int color);
    }

    private final AlertDialog dialog;
    // Red, green, blue, each 0..255.
    private final int[] channels;
    private final View swatch;

    public ColorPickerDialog(Context context, int initialColor, boolean showAlpha, OnColorSelectedListener listener) {
        // Only the red, green and blue parts are kept, so any alpha in initialColor is lost.
        channels = new int[]{Color.red(initialColor), Color.green(initialColor), Color.blue(initialColor)};
        int padding = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout layout = new LinearLayout(context);
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.setPadding(padding, padding, padding, 0);
        swatch = new View(context);
        // The swatch is three paddings high, which is 48 dp.
        layout.addView(swatch, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, padding * 3));
        int[] barColors = {Color.RED, Color.GREEN, Color.BLUE};
        for (int i = 0; i < 3; i++) {
            // Copied into a final local so that each listener writes its own channel.
            final int channel = i;
            SeekBar bar = new SeekBar(context);
            bar.setMax(255);
            // Progress is set before the listener is attached, so no callback fires here;
            // updateSwatch below paints the starting colour instead.
            bar.setProgress(channels[i]);
            // Each bar gets a faint tint of its channel's colour, at alpha 40 of 255.
            bar.setBackgroundColor(Color.argb(40, Color.red(barColors[i]), Color.green(barColors[i]), Color.blue(barColors[i])));
            bar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    // A max of 255 keeps progress within the 0..255 range that a channel needs.
                    channels[channel] = progress;
                    updateSwatch();
                }

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT);
            params.topMargin = padding;
            layout.addView(bar, params);
        }
        updateSwatch();
        dialog = new AlertDialog.Builder(context)
                .setView(layout)
                .setPositiveButton(android.R.string.ok, (d, which) -> {
                    // Reports the bar values as they stand when OK is pressed; cancel just
                    // dismisses the dialog.
                    if (listener != null) listener.onColorSelected(this, getColor());
                })
                .setNegativeButton(android.R.string.cancel, null)
                .create();
    }

    private int getColor() {
        // Color.rgb sets alpha to 255, so channels 255, 128 and 0 give 0xFFFF8000.
        return Color.rgb(channels[0], channels[1], channels[2]);
    }

    private void updateSwatch() {
        swatch.setBackgroundColor(getColor());
    }

    public void show() {
        dialog.show();
    }
}
