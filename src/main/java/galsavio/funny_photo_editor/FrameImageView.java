package galsavio.funny_photo_editor;

import android.annotation.SuppressLint;
import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

/**
 * The photo window of a frame. Shows a "+" until a photo is stored; a tap on a stored photo asks
 * the host activity (a PhotoRemoveListener) to remove it.
 */
public class FrameImageView extends ImageView {

    public interface PhotoRemoveListener {
        void onRemoveRequested();
    }

    // True while the window holds a photo.
    private boolean stored;
    // True while a press that began on this view is going on.
    private boolean touched;

    public FrameImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public boolean getStoredBoolean() {
        return stored;
    }

    public void setStoredBoolean(boolean stored) {
        this.stored = stored;
    }

    // False drops a press still in progress, so the tap that picked the photo cannot remove it.
    public void setTouchBoolean(boolean touched) {
        this.touched = touched;
    }

    @Override
    @SuppressLint("ClickableViewAccessibility")
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                touched = true;
                break;
            case MotionEvent.ACTION_UP:
                if (touched && stored && getContext() instanceof PhotoRemoveListener) {
                    ((PhotoRemoveListener) getContext()).onRemoveRequested();
                }
                touched = false;
                break;
            case MotionEvent.ACTION_CANCEL:
                touched = false;
                break;
            default:
        }
        return super.onTouchEvent(event);
    }
}
