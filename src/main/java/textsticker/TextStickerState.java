package textsticker;

/** What the text dialog was set to when a text sticker was made, so editing it can restore the dialog. */
public class TextStickerState {
    private int textSize, fontIndex, textColor, textColorOpacity, shadowOpacity, shadowRadius;
    private int backgroundIndex, backgroundAlpha = 255;
    private boolean backgroundEnabled;
    private String text;

    // The size and alpha are not restored to the dialog, so they are not kept.
    public void setWidth(int width) {
    }

    public void setHeight(int height) {
    }

    public int getTextSize() {
        return textSize;
    }

    public void setTextSize(int textSize) {
        this.textSize = textSize;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getFontIndex() {
        return fontIndex;
    }

    public void setFontIndex(int fontIndex) {
        this.fontIndex = fontIndex;
    }

    public int getTextColor() {
        return textColor;
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
    }

    /** The text colour bar's progress. */
    public int getTextColorOpacity() {
        return textColorOpacity;
    }

    public void setTextColorOpacity(int textColorOpacity) {
        this.textColorOpacity = textColorOpacity;
    }

    /** The shadow colour bar's progress. */
    public int getShadowOpacity() {
        return shadowOpacity;
    }

    public void setShadowOpacity(int shadowOpacity) {
        this.shadowOpacity = shadowOpacity;
    }

    /** The shadow bar's progress (0..100; the offset drawn is a tenth of it). */
    public int getShadowRadius() {
        return shadowRadius;
    }

    public void setShadowRadius(int shadowRadius) {
        this.shadowRadius = shadowRadius;
    }

    /** Index into the dialog's 40 backgrounds: even = plain colour, odd = gradient. */
    public int getBackgroundIndex() {
        return backgroundIndex;
    }

    public void setBackgroundIndex(int backgroundIndex) {
        this.backgroundIndex = backgroundIndex;
    }

    /** True when the background is a plain colour (an even index). */
    public boolean isBackgroundEnabled() {
        return backgroundEnabled;
    }

    public void setBackgroundEnabled(boolean backgroundEnabled) {
        this.backgroundEnabled = backgroundEnabled;
    }

    public int getBackgroundAlpha() {
        return backgroundAlpha;
    }

    public void setBackgroundAlpha(int backgroundAlpha) {
        this.backgroundAlpha = backgroundAlpha;
    }

    public void setAlpha(float alpha) {
    }
}
