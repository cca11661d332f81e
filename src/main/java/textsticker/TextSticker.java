package textsticker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.Layout;
import android.text.Spanned;
import android.text.StaticLayout;
import android.text.TextPaint;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

import galsavio.funny_photo_editor.StickerView_String.Sticker;

/**
 * A sticker that draws styled text (its spans carry the colour) in a typeface, size and shadow,
 * over the background the text dialog chose, at that background's alpha.
 */
public class TextSticker extends Sticker {
    private final Context context;
    private final TextPaint paint = new TextPaint(TextPaint.ANTI_ALIAS_FLAG);
    private Layout.Alignment alignment = Layout.Alignment.ALIGN_CENTER;
    private Spanned text;
    private int textSize, shadowColor;
    private boolean multiline;
    private TextStickerState state;
    private StaticLayout layout;
    private Drawable background;

    public TextSticker(Context context, int width, int height, int textSize) {
        this.context = context;
        this.width = Math.max(1, width);
        this.height = Math.max(1, height);
        this.textSize = textSize;
    }

    @Override
    public boolean isText() {
        return true;
    }

    public void setTypeface(Typeface typeface) {
        paint.setTypeface(typeface);
    }

    public void setAlignment(Layout.Alignment alignment) {
        this.alignment = alignment;
    }

    public void setShadow(float radius, float dx, float dy, int color) {
        shadowColor = color;
        paint.setShadowLayer(radius, dx, dy, color);
    }

    public int getShadowColor() {
        return shadowColor;
    }

    /** Size in sp, as the dialog's preview shows it. */
    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    /** Wraps the text at the sticker's width; otherwise it stays on its lines as typed. */
    public void setMultiline(boolean multiline) {
        this.multiline = multiline;
    }

    public void setDraggable(boolean draggable) {
        this.draggable = draggable;
    }

    public void setSpannedText(Spanned text) {
        this.text = text;
    }

    public void setState(TextStickerState state) {
        this.state = state;
    }

    public TextStickerState getState() {
        return state;
    }

    /** Lays the text out and loads the background; call after the setters. */
    public void build() {
        paint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, textSize, context.getResources().getDisplayMetrics()));
        CharSequence source = text != null ? text : "";
        int layoutWidth = multiline ? width : Math.max(1, (int) Math.ceil(Layout.getDesiredWidth(source, paint)));
        layout = StaticLayout.Builder.obtain(source, 0, source.length(), paint, layoutWidth)
                .setAlignment(alignment).setIncludePad(false).build();
        height = Math.max(height, layout.getHeight());
        background = null;
        // Index 0 is the dialog's "no colour" swatch: no background.
        if (state != null && state.getBackgroundIndex() != 0) {
            // The dialog's table: even index = colour "colorN", odd = drawable "colorgradientN", N = index / 2 + 1.
            int index = state.getBackgroundIndex();
            boolean plain = index % 2 == 0;
            int id = context.getResources().getIdentifier((plain ? "color" : "colorgradient") + (index / 2 + 1),
                    plain ? "color" : "drawable", context.getPackageName());
            if (id != 0) {
                background = plain ? new ColorDrawable(ContextCompat.getColor(context, id)) : ContextCompat.getDrawable(context, id).mutate();
                background.setAlpha(state.getBackgroundAlpha());
            }
        }
    }

    @Override
    protected void drawContent(Canvas canvas) {
        if (layout == null) build();
        if (background != null) {
            background.setBounds(0, 0, width, height);
            background.draw(canvas);
        }
        canvas.save();
        canvas.translate((width - layout.getWidth()) / 2f, (height - layout.getHeight()) / 2f);
        layout.draw(canvas);
        canvas.restore();
    }
}
