/*
 * The constructor installs the spectrum as the progress drawable and registers the bar as its own
 * listener; each progress change is turned into a colour by getColor and passed on, and the
 * tracking callbacks are forwarded unchanged.
 */
package galsavio.funny_photo_editor.text;

import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.util.AttributeSet;
import android.widget.SeekBar;

/**
 * A seek bar over a colour spectrum, black to white; the progress picks the colour under it, so
 * the far end (progress = max, 100 by default) is white.
 */
public class ColorPickerSeekBar extends SeekBar implements SeekBar.OnSeekBarChangeListener {
    /**
     * Eight stops give seven equal segments along the bar.
     */
    private static final int[] COLORS = {Color.BLACK, Color.RED, Color.YELLOW, Color.GREEN, Color.CYAN, Color.BLUE, Color.MAGENTA, Color.WHITE};

    public interface OnColorSeekbarChangeListener {
        void onColorChanged(SeekBar seekBar, int color, boolean fromUser);

        void onStartTrackingTouch(SeekBar seekBar);

        void onStopTrackingTouch(SeekBar seekBar);
    }

    private OnColorSeekbarChangeListener listener;

    public ColorPickerSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        GradientDrawable spectrum = new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT, COLORS);
        // An 8 dp corner radius, converted to pixels.
        spectrum.setCornerRadius(8 * getResources().getDisplayMetrics().density);
        setProgressDrawable(spectrum);
        setOnSeekBarChangeListener(this);
    }

    public void setOnColorSeekbarChangeListener(OnColorSeekbarChangeListener listener) {
        this.listener = listener;
    }

    /** The spectrum's colour at the current progress. */
    int getColor() {
        // Maps progress onto 0..7 along the stops: with min 0, max 100 and progress 50, position
        // is 50 * 7 / 100 = 3.5, so i = 3 and f = 0.5, mixing green and cyan into rgb(0, 255,
        // 128). A range whose max is not above min gives 0, which is black.
        float position = getMax() > getMin() ? (getProgress() - getMin()) * (COLORS.length - 1f) / (getMax() - getMin()) : 0;
        // At progress = max the position is 7; clamping i to 6 keeps i + 1 inside the array, and f
        // = 1 then yields white.
        int i = Math.min((int) position, COLORS.length - 2);
        float f = position - i;
        int a = COLORS[i], b = COLORS[i + 1];
        return Color.rgb(Math.round(Color.red(a) + (Color.red(b) - Color.red(a)) * f),
                Math.round(Color.green(a) + (Color.green(b) - Color.green(a)) * f),
                Math.round(Color.blue(a) + (Color.blue(b) - Color.blue(a)) * f));
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (listener != null) listener.onColorChanged(this, getColor(), fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        if (listener != null) listener.onStartTrackingTouch(this);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) listener.onStopTrackingTouch(this);
    }
}
