/*
 * A test that builds a TextSticker the way the editors do, adds it to a 300×100 StickerViewString
 * and checks the rendered pixels. The text is spanned red, and the state picks a background colour
 * by index. Build must run after the state is set or changed, and a second build with index 0 must
 * leave no background box behind the text.
 */
package textsticker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Typeface;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import galsavio.funny_photo_editor.StickerView_String.StickerViewString;
import galsavio.funny_photo_editor.text.FontAdapter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(application = Application.class)
public class TextStickerTest {

    /** Built as the editors build it: the text is drawn in its span colour over the chosen background at its alpha, or over none. */
    @Test
    public void drawsTextInItsColourOverTheChosenBackground() {
        Context context = RuntimeEnvironment.getApplication();
        // A wide glyph repeated three times gives enough solid stroke to count red pixels.
        Spannable text = new SpannableString("WWW");
        text.setSpan(new ForegroundColorSpan(Color.RED), 0, 3, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        TextStickerState state = new TextStickerState();
        state.setBackgroundIndex(2); // the second plain colour
        state.setBackgroundAlpha(255);
        TextSticker sticker = new TextSticker(context, 300, 100, 40);
        sticker.setMultiline(true);
        // Font index 1 from the app's assets.
        sticker.setTypeface(Typeface.createFromAsset(context.getAssets(), FontAdapter.getFontPath(1)));
        sticker.setSpannedText(text);
        sticker.setState(state);
        // Build uses the settings made above.
        sticker.build();

        StickerViewString view = new StickerViewString(context, null);
        // The view has the same size as the sticker.
        view.layout(0, 0, 300, 100);
        view.addSticker(sticker);
        view.clearSelection();
        Bitmap out = Bitmap.createBitmap(300, 100, Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(out));

        // The expected colour is the resource named color2, looked up by name. The comparison
        // forces both alphas to ff, so only RGB has to match.
        int background = context.getColor(context.getResources().getIdentifier("color2", "color", context.getPackageName()));
        assertEquals(Color.rgb(Color.red(background), Color.green(background), Color.blue(background)), out.getPixel(2, 2) | 0xff000000);
        int red = 0;
        // Only exactly pure-red pixels count, because anti-aliased glyph edges blend with the
        // background; more than 200 means the text really was drawn in its span colour.
        for (int x = 0; x < 300; x++) {
            for (int y = 0; y < 100; y++) {
                if (out.getPixel(x, y) == Color.RED) red++;
            }
        }
        assertTrue("red text pixels: " + red, red > 200);

        // Index 0 is the dialog's "no colour" swatch: no box behind the text.
        state.setBackgroundIndex(0);
        // Built again so that the new index is used.
        sticker.build();
        // Cleared first because draw paints over the bitmap's old contents, which would otherwise
        // still show the earlier background.
        out.eraseColor(Color.TRANSPARENT);
        view.draw(new Canvas(out));
        assertEquals(Color.TRANSPARENT, out.getPixel(2, 2));
    }
}
