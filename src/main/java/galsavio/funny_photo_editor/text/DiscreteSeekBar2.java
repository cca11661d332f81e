/*
 * The parent registers the bar as its own SeekBar listener, so these overrides receive every
 * event. Progress changes reach the parent's NumericTransformer first and then the typed listener,
 * while tracking events go only to the listener.
 */
package galsavio.funny_photo_editor.text;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.SeekBar;

import galsavio.funny_photo_editor.discreteseekbar.DiscreteSeekBar;

/** The text dialog's seek bar: a DiscreteSeekBar whose listener is typed to it. */
public class DiscreteSeekBar2 extends DiscreteSeekBar {

    public interface OnProgressChangeListener {
        void onProgressChanged(DiscreteSeekBar2 seekBar, int value, boolean fromUser);

        void onStartTrackingTouch(DiscreteSeekBar2 seekBar);

        void onStopTrackingTouch(DiscreteSeekBar2 seekBar);
    }

    private OnProgressChangeListener listener;

    public DiscreteSeekBar2(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setOnProgressChangeListener(OnProgressChangeListener listener) {
        this.listener = listener;
    }

    @Override
    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Without this super call, the NumericTransformer set on the parent would stop hearing
        // progress changes.
        super.onProgressChanged(seekBar, progress, fromUser);
        if (listener != null) listener.onProgressChanged(this, progress, fromUser);
    }

    @Override
    public void onStartTrackingTouch(SeekBar seekBar) {
        // The parent's tracking callbacks are empty, so no super call is needed here.
        if (listener != null) listener.onStartTrackingTouch(this);
    }

    @Override
    public void onStopTrackingTouch(SeekBar seekBar) {
        if (listener != null) listener.onStopTrackingTouch(this);
    }
}
