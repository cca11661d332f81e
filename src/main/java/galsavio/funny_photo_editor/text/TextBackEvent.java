package galsavio.funny_photo_editor.text;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;

import androidx.appcompat.widget.AppCompatEditText;

/** The text dialog's input: tells its listener when the back key comes in while it has the keyboard. */
public class TextBackEvent extends AppCompatEditText {

    public interface OnTextBackListener {
        void onTextBackPressed();
    }

    private OnTextBackListener listener;

    public TextBackEvent(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setKeyEvent(OnTextBackListener listener) {
        this.listener = listener;
    }

    @Override
    public boolean onKeyPreIme(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_UP && listener != null) {
            listener.onTextBackPressed();
        }
        return super.onKeyPreIme(keyCode, event);
    }
}
