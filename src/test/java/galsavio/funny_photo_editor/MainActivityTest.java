/*
 * Drives the free editor through Robolectric: before each test a 600 x 400 JPEG, red on the left
 * and blue on the right, is handed to TabSearching as a crop result, and MainActivity is built
 * from the intent TabSearching then starts for result. Each test acts on the editor with helpers
 * that click views, dispatch synthetic touches and advance the main looper with Album.idle. Each
 * then reads back editor state (editMode, sticker list, paint strokes, warp arrays) or pixels
 * captured from the views. Picker screens go through openPicker, which records the started request
 * in the shared field pick, and returnFrom, which replays that request's result, so the two must
 * be called in that order. Tests that download packs start ContentServer first and poll with
 * waitFor until the worker thread has written the files.
 */
package galsavio.funny_photo_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;

import galsavio.funny_photo_editor.StickerView_String.AdjustableSticker;
import galsavio.funny_photo_editor.StickerView_String.Sticker;
import galsavio.funny_photo_editor.StickerView_String.StickerGeometry;
import galsavio.funny_photo_editor.media.Media;
import galsavio.funny_photo_editor.text.DiscreteSeekBar2;
import textsticker.TextSticker;
import textsticker.TextStickerState;

/** Jobs of the free editor, each from MainActivity opened on a real picture as the gallery crop opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
// mdpi keeps the GIF small enough to encode quickly.
@Config(qualifiers = "w411dp-h891dp-mdpi")
// The JDK's own TLS reaches the content stand-in that serves the packs to download.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class MainActivityTest {
    /**
     * The editor under test, rebuilt by openOnAPhoto before every test, so no state carries
     * between tests.
     */
    private MainActivity editor;
    /**
     * The last picker request started by openPicker; returnFrom needs it to route the result back
     * to the editor under the same request code.
     */
    private ShadowActivity.IntentForResult pick;

    /** A 600 x 400 JPEG, red left half and blue right half, cropped in the gallery screen (TabSearching). */
    @Before
    public void openOnAPhoto() throws Exception {
        Album.open();
        // The blue rectangle covers x 300 to 600, so each colour fills exactly half, and the 600 x
        // 400 size gives the 3:2 shape checked later.
        Bitmap photo = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        Paint blue = new Paint();
        blue.setColor(Color.BLUE);
        new Canvas(photo).drawRect(300, 0, 600, 400, blue);
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "cropped.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            // Quality 95 JPEG shifts colours slightly, which is why pixel checks go through
            // assertColor with a tolerance.
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        Intent gallery = new Intent(RuntimeEnvironment.getApplication(), TabSearching.class);
        gallery.putExtra("AwesomeEnum", StorageUtils.EditorFeature.FUNNY_EDITOR);
        TabSearching tabs = Robolectric.buildActivity(TabSearching.class, gallery).setup().get();
        // The crop screen (request 203) hands back the cropped picture; TabSearching opens the editor on it.
        shadowOf(tabs).callOnActivityResult(203, Activity.RESULT_OK, new Intent().putExtra("CROP_IMAGE_EXTRA_RESULT_URI", Uri.fromFile(file)));
        // The editor gets exactly the intent and extras TabSearching chose, not one built by the
        // test.
        editor = Robolectric.buildActivity(MainActivity.class, shadowOf(tabs).getNextStartedActivityForResult().intent).setup().get();
        // Gives posted loading work time to finish before a test reads the image views.
        Album.idle(500);
    }

    @Test
    public void loadsThePhotoFittedToItsShape() {
        // The displayed bitmap keeps the photo's own 600 x 400 size; only the view around it is
        // reshaped.
        Bitmap shown = ((BitmapDrawable) editor.imageView.getDrawable()).getBitmap();
        assertEquals(600, shown.getWidth());
        assertEquals(400, shown.getHeight());
        // The image area takes the photo's 3:2 shape.
        assertEquals(1.5, editor.midLayout.getWidth() / (double) editor.midLayout.getHeight(), 0.01);
        // Sampling at a quarter and three quarters of the width lands well inside each half, away
        // from the blurred JPEG border.
        Bitmap screen = editor.captureView(editor.midLayout);
        assertColor(Color.RED, screen.getPixel(screen.getWidth() / 4, screen.getHeight() / 2));
        assertColor(Color.BLUE, screen.getPixel(screen.getWidth() * 3 / 4, screen.getHeight() / 2));
    }

    @Test
    public void addsPictureStickersFromTheStickerScreenBundledAndDownloaded() throws Exception {
        // The pack download later in this test needs the content server running before the sticker
        // screen asks for packs.
        ContentServer.start();
        // Row 0 is the "Beards" title, 1-8 the bundled beards, 9-12 the packs to download.
        Sticker bundled = addPictureSticker();
        // Averaging corner points 0 and 3 (indices 0, 1 and 6, 7) gives the middle of the sticker,
        // as the other tests also do.
        float[] c = StickerGeometry.corners(bundled);
        assertColor(Color.rgb(131, 19, 19), stickerPixel((c[0] + c[6]) / 2, (c[1] + c[7]) / 2));

        StickersActivity screen = openPicker(R.id.items, StickersActivity.class, 777);
        RecyclerView grid = screen.findViewById(R.id.stickersRecyclerView);
        // Row 9 is the first downloadable pack; tapping it raises the confirmation dialog whose
        // "yes" starts the download.
        pickIn(grid, 9, R.id.sticker_img_v);
        ShadowDialog.getLatestDialog().findViewById(R.id.stickerDownloadConformationYes).performClick();
        File pack = new File(StorageUtils.getStoragePath(editor) + "/Funny Photo Editor/.beard/beard4.png");
        // The wait ends only when the file has bytes and the download progress dialog is gone, so
        // the grid has been rebuilt before the next pick.
        waitFor(() -> pack.length() > 0 && !downloadShowing());
        // The pack tile became its four stickers; the first one is picked.
        pickIn(grid, 9, R.id.sticker_img_v);
        returnFrom(screen);
        // Two stickers: the bundled one added first and the downloaded one.
        assertEquals(2, editor.stickerView.getStickers().size());
        Sticker downloaded = editor.stickerView.getStickers().get(1);
        // The new sticker's width matches beard1.png decoded from the pack folder, which ties it
        // to the pack's first file.
        assertEquals(BitmapFactory.decodeFile(new File(pack.getParent(), "beard1.png").getPath()).getWidth(), downloaded.getWidth());
    }

    @Test
    public void addsAnimatedGifStickersFromTheGifScreenBundledAndDownloaded() throws Exception {
        ContentServer.start();
        // Bundled gifs fill rows 0-11 and 13-18 (an ad row at 12): row 14 is gif 13, which has 7 frames.
        AdjustableSticker bundled = addGifSticker(14);
        // The bundled GIF at row 14 arrives as an animated sticker that keeps every one of its 7
        // frames.
        assertTrue(bundled.animated);
        assertEquals(7, bundled.frameCount);

        FunnyGifsActivity screen = openPicker(R.id.gif_layout, FunnyGifsActivity.class, 200);
        RecyclerView packs = screen.findViewById(R.id.grid_anim);
        // Row 19 is the first pack to download (8 frames, free).
        pickIn(packs, 19, R.id.gif_img);
        ShadowDialog.getLatestDialog().findViewById(R.id.stickerDownloadConformationYes).performClick();
        // This file's presence with content is the signal that the pack at row 19 has been
        // downloaded.
        File preview = new File(StorageUtils.getStoragePath(editor) + "/Funny Photo Editor/.MyGifs/gif_26/1.gif");
        waitFor(() -> preview.length() > 0 && !downloadShowing());
        pickIn(packs, 19, R.id.gif_img);
        returnFrom(screen);
        // Count of two: the bundled GIF added first plus the downloaded one, which is at index 1.
        assertEquals(2, editor.stickerView.getStickers().size());
        AdjustableSticker downloaded = (AdjustableSticker) editor.stickerView.getStickers().get(1);
        assertTrue(downloaded.animated);
        assertEquals(8, downloaded.frameCount);
    }

    @Test
    public void movesScalesRotatesFlipsAndDeletesASticker() {
        Sticker sticker = addPictureSticker();
        float[] c = StickerGeometry.corners(sticker);
        float cx = (c[0] + c[6]) / 2, cy = (c[1] + c[7]) / 2;
        // Dragging from the middle moves the sticker, so every corner should shift by the same 60,
        // 40.
        drag(editor.stickerView, cx, cy, cx + 60, cy + 40);
        float[] moved = StickerGeometry.corners(sticker);
        assertEquals(c[0] + 60, moved[0], 1);
        assertEquals(c[1] + 40, moved[1], 1);

        // The bottom-right handle turns the sticker a quarter clockwise and makes it 1.5 times as big.
        float mx = cx + 60, my = cy + 40, vx = moved[6] - mx, vy = moved[7] - my;
        // The target is the middle plus the handle vector turned a quarter and stretched by 1.5;
        // with a vector of (50, 30) the finger ends at (-45, 75) from the middle, the same vector
        // turned clockwise on screen, where y grows downward.
        drag(editor.stickerView, moved[6], moved[7], mx - 1.5f * vy, my + 1.5f * vx);
        float[] turned = StickerGeometry.corners(sticker);
        // The edge from corner 0 to corner 1 must grow by the same 1.5 factor, within 2 px.
        assertEquals(1.5 * Math.hypot(moved[2] - moved[0], moved[3] - moved[1]), Math.hypot(turned[2] - turned[0], turned[3] - turned[1]), 2);
        // That edge now points at 90 degrees, straight down the screen, after the quarter turn.
        assertEquals(90, Math.toDegrees(Math.atan2(turned[3] - turned[1], turned[2] - turned[0])), 1);

        // Tapping at corner 1 mirrors the sticker; tapping at corner 0 deletes it, and with no
        // sticker left the editor returns to mode 0.
        tapAt(editor.stickerView, turned[2], turned[3]);
        assertTrue(StickerGeometry.mirrored(sticker));
        tapAt(editor.stickerView, turned[0], turned[1]);
        assertTrue(editor.stickerView.getStickers().isEmpty());
        assertEquals(0, editor.editMode);
    }

    @Test
    public void adjustsBrightnessColourAndOpacityOfAPictureSticker() {
        Sticker sticker = addPictureSticker();
        float[] c = StickerGeometry.corners(sticker);
        float cx = (c[0] + c[6]) / 2, cy = (c[1] + c[7]) / 2;
        // Pixel read before any adjustment, the baseline for the brightness and colour checks.
        int before = stickerPixel(cx, cy);
        tapAt(editor.stickerView, cx, cy);
        // Tapping a sticker selects it, putting the editor in mode 2; the adjustment buttons then
        // switch to modes 9, 11 and 10.
        assertEquals(2, editor.editMode);

        tap(R.id.bright);
        assertEquals(9, editor.editMode);
        editor.brightnessSeekBar.setProgress(60);
        int brighter = stickerPixel(cx, cy);
        // Brighter means the summed channels at the same point rose.
        assertTrue(Color.red(brighter) + Color.green(brighter) + Color.blue(brighter) > Color.red(before) + Color.green(before) + Color.blue(before));

        tap(R.id.opacity);
        assertEquals(11, editor.editMode);
        editor.opacitySeekBar.setProgress(128);
        // stickerPixel captures the sticker layer alone, so the read alpha follows the opacity bar
        // almost one to one.
        assertEquals(128, Color.alpha(stickerPixel(cx, cy)), 2);

        // Brightness opens again straight from the opacity bar.
        tap(R.id.bright);
        assertEquals(9, editor.editMode);
        assertEquals(View.VISIBLE, editor.seekbarTopLayout.getVisibility());

        tap(R.id.color);
        assertEquals(10, editor.editMode);
        // Red times 0 leaves only the brightness shift in the red channel.
        editor.redSeekBar.setProgress(0);
        // The red bar at 0 removes the original red, so what remains is only what brightness 60
        // added earlier, within 3.
        assertEquals(Color.red(brighter) - Color.red(before), Color.red(stickerPixel(cx, cy)), 3);
        // The sticker keeps its settings in an array: brightness 60 at index 0, red 0 at index 1,
        // opacity 128 at index 4.
        float[] stored = ((AdjustableSticker) sticker).getAdjustments();
        assertEquals(60, stored[0], 0);
        assertEquals(0, stored[1], 0);
        assertEquals(128, stored[4], 0);
    }

    @Test
    public void addsATextStickerWithFontColourShadowSizeAndBackground() {
        Dialog dialog = openTextDialog("Hello");
        tapIn(dialog, R.id.text_font_Image_view);
        RecyclerView fonts = dialog.findViewById(R.id.font_recycler_view);
        // Picking font row 2 is checked below as fontIndex 2.
        fonts.findViewHolderForAdapterPosition(2).itemView.performClick();
        tapIn(dialog, R.id.textColorImageview);
        ((SeekBar) dialog.findViewById(R.id.text_color_seekbar)).setProgress(30);
        ((SeekBar) dialog.findViewById(R.id.shadow_color_seekbar)).setProgress(60);
        ((DiscreteSeekBar2) dialog.findViewById(R.id.shadow_Seekbar)).setProgress(40);
        tapIn(dialog, R.id.textSizeImageview);
        ((DiscreteSeekBar2) dialog.findViewById(R.id.textSize_seekbar)).setProgress(45);
        tapIn(dialog, R.id.textBackgroundColorImageview);
        RecyclerView swatches = dialog.findViewById(R.id.BackgroundColor_recycler_view);
        // Each plain swatch shows its own colour.
        assertNotEquals(swatchFilter(swatches, 2), swatchFilter(swatches, 4));
        // The preview shows the picked colour behind the text, and swatch 0 takes it away.
        ImageView box = dialog.findViewById(R.id.background_color_text_preview);
        View preview = dialog.findViewById(R.id.preview_text);
        swatches.findViewHolderForAdapterPosition(4).itemView.findViewById(R.id.backgroundImage).performClick();
        // Gives the dialog time to lay out the box before its position is read.
        Album.idle(300);
        int[] boxAt = new int[2], textAt = new int[2];
        box.getLocationInWindow(boxAt);
        preview.getLocationInWindow(textAt);
        // The colour box sits at the same window position and width as the preview text, so it
        // lies exactly behind it.
        assertEquals(Arrays.toString(textAt), Arrays.toString(boxAt));
        assertEquals(preview.getWidth(), box.getWidth());
        Bitmap shown = Bitmap.createBitmap(box.getWidth(), box.getHeight(), Bitmap.Config.ARGB_8888);
        box.draw(new Canvas(shown));
        // Swatch 4 is expected to paint the box in the app's color3 resource.
        assertColor(RuntimeEnvironment.getApplication().getColor(R.color.color3), shown.getPixel(box.getWidth() / 2, box.getHeight() / 2));
        swatches.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.backgroundImage).performClick();
        // Swatch 0 leaves a fully transparent background.
        assertEquals(0, Color.alpha(((ColorDrawable) box.getBackground()).getColor()));
        swatches.findViewHolderForAdapterPosition(3).itemView.findViewById(R.id.backgroundImage).performClick();
        ((SeekBar) dialog.findViewById(R.id.seekbar_background_color)).setProgress(128);
        // Final choice is swatch 3 at alpha 128, which the stored state below records.
        applyText(dialog);

        // Applying closes the dialog and adds exactly one text sticker.
        assertFalse(dialog.isShowing());
        assertEquals(1, editor.stickerView.getStickers().size());
        TextSticker sticker = (TextSticker) editor.stickerView.getStickers().get(0);
        TextStickerState state = sticker.getState();
        assertEquals("Hello", state.getText());
        assertEquals(2, state.getFontIndex());
        assertNotEquals(Color.WHITE, state.getTextColor());
        assertEquals(30, state.getTextColorOpacity());
        assertEquals(60, state.getShadowOpacity());
        assertEquals(40, state.getShadowRadius());
        assertEquals(45, state.getTextSize());
        assertEquals(3, state.getBackgroundIndex());
        assertEquals(128, state.getBackgroundAlpha());
        assertNotEquals(Color.WHITE, sticker.getShadowColor());
    }

    @Test
    public void editsATextSticker() {
        applyText(openTextDialog("Hello"));
        Sticker first = editor.stickerView.getStickers().get(0);
        float[] c = StickerGeometry.corners(first);
        // Tapping the middle of a text sticker reopens the text dialog pre-filled with its text.
        tapAt(editor.stickerView, (c[0] + c[6]) / 2, (c[1] + c[7]) / 2);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        EditText input = dialog.findViewById(R.id.text_enter);
        assertEquals("Hello", input.getText().toString());
        input.setText("Goodbye");
        applyText(dialog);

        assertEquals(1, editor.stickerView.getStickers().size());
        TextSticker edited = (TextSticker) editor.stickerView.getStickers().get(0);
        // Editing swaps in a new sticker object instead of changing the old one, yet keeps its
        // top-left corner within half a pixel.
        assertNotSame(first, edited);
        assertEquals("Goodbye", edited.getState().getText());
        float[] e = StickerGeometry.corners(edited);
        assertEquals(c[0], e[0], 0.5);
        assertEquals(c[1], e[1], 0.5);
    }

    @Test
    public void paintsWithSizeOpacityAndColourThenUndoRedoClearOkAndBackAsks() {
        tap(R.id.paint);
        // Mode 7 is the paint session.
        assertEquals(7, editor.editMode);
        tap(R.id.paint_brush_size);
        ((SeekBar) editor.findViewById(R.id.paint_brush_size_seek)).setProgress(20);
        tap(R.id.paint_opacity);
        ((SeekBar) editor.findViewById(R.id.paint_brush_opacity)).setProgress(128);
        tap(R.id.paint_color);
        AlertDialog picker = (AlertDialog) ShadowDialog.getLatestDialog();
        pickBlue(picker);
        int w = editor.paintView.getWidth(), h = editor.paintView.getHeight();
        // A horizontal stroke across the middle, from 20% to 80% of the width, is recorded as one
        // undo stroke.
        drag(editor.paintView, w * 0.2f, h / 2f, w * 0.8f, h / 2f);
        assertEquals(1, editor.paintView.undoStrokes.size());

        tap(R.id.paint_undo);
        assertEquals(0, editor.paintView.undoStrokes.size());
        assertEquals(1, editor.paintView.redoStrokes.size());
        // After undo the stroke is gone from the paint bitmap, and redo brings it back in pure
        // blue.
        assertEquals(0, Color.alpha(editor.paintView.getBitmap(true).getPixel(w / 2, h / 2)));
        tap(R.id.paint_redo);
        assertEquals(1, editor.paintView.undoStrokes.size());
        assertEquals(255, Color.blue(editor.paintView.getBitmap(true).getPixel(w / 2, h / 2)));
        tap(R.id.paint_reset);
        // Confirming the reset empties both the undo and the redo stacks.
        ShadowDialog.getLatestDialog().findViewById(R.id.yes_paint_reset).performClick();
        assertEquals(0, editor.paintView.undoStrokes.size() + editor.paintView.redoStrokes.size());

        drag(editor.paintView, w * 0.2f, h / 2f, w * 0.8f, h / 2f);
        tap(R.id.paint_ok);
        assertEquals(0, editor.editMode);
        Bitmap painted = ((BitmapDrawable) editor.paintImageView.getDrawable()).getBitmap();
        int stroke = painted.getPixel(w / 2, h / 2);
        // Opacity 128 and the blue picked before the reset still apply to the new stroke once OK
        // merges it into paintImageView.
        assertEquals(128, Color.alpha(stroke), 2);
        assertEquals(255, Color.blue(stroke));
        assertEquals(0, Color.red(stroke));
        // 20 px wide: painted 7 px off the line, clear 15 px off it.
        assertTrue(Color.alpha(painted.getPixel(w / 2, h / 2 + 7)) > 0);
        assertEquals(0, Color.alpha(painted.getPixel(w / 2, h / 2 + 15)));

        // A second session left with back asks; "no" drops what this session drew.
        tap(R.id.paint);
        drag(editor.paintView, w * 0.2f, h * 0.3f, w * 0.8f, h * 0.3f);
        // Two strokes: the one kept by OK in the first session plus the new one.
        assertEquals(2, editor.paintView.undoStrokes.size());
        editor.onBackPressed();
        ShadowDialog.getLatestDialog().findViewById(R.id.no_paint_changes).performClick();
        // Answering "no" removes only the new stroke and leaves paint mode.
        assertEquals(1, editor.paintView.undoStrokes.size());
        assertEquals(0, editor.editMode);
    }

    @Test
    public void warpsRestoresThenDoneKeepsItAndBackDiscardsIt() {
        tap(R.id.warp);
        // Mode 3 is the warp session; its view is placed inside warpLayout.
        assertEquals(3, editor.editMode);
        WarpView warp = editor.warpView;
        assertSame(editor.warpLayout, warp.getParent());
        editor.warpRadiusSeekBar.setProgress(100);
        // The radius bar writes the static warpRadius directly, so progress 100 means a radius of
        // 100.
        assertEquals(100, MainActivity.warpRadius, 0.01);
        float x = warp.getWidth() / 2f, y = warp.getHeight() / 2f;

        tap(R.id.warp_clockwise);
        drag(warp, x - 40, y, x + 40, y);
        // A clockwise drag moves the mesh offsets away from the source mesh; after reset a drag
        // puts them back equal to it.
        assertFalse(Arrays.equals(MainActivity.warpOffsetsX, MainActivity.warpSourceMesh));
        tap(R.id.warp_reset);
        drag(warp, x - 40, y, x + 40, y);
        assertTrue(Arrays.equals(MainActivity.warpOffsetsX, MainActivity.warpSourceMesh));

        tap(R.id.warp_anti_clockwise);
        drag(warp, x - 40, y, x + 40, y);
        // The image shown before done, compared later with the warped result.
        Bitmap before = ((BitmapDrawable) editor.imageView.getDrawable()).getBitmap();
        tap(R.id.warp_done);
        assertEquals(0, editor.editMode);
        Bitmap kept = ((BitmapDrawable) editor.imageView.getDrawable()).getBitmap();
        // Done makes the stored baseBitmap the shown image.
        assertSame(editor.baseBitmap, kept);
        // Around the red/blue border the colours are swirled into each other.
        assertTrue(differs(editor.captureView(editor.midLayout), before));

        tap(R.id.warp);
        tap(R.id.warp_zoom_in);
        drag(warp, x - 40, y, x + 40, y);
        // Back during a second session throws that warp away: the image stays the one kept by done
        // and warpLayout is emptied.
        editor.onBackPressed();
        assertEquals(0, editor.editMode);
        assertSame(kept, ((BitmapDrawable) editor.imageView.getDrawable()).getBitmap());
        assertEquals(0, editor.warpLayout.getChildCount());
    }

    @Test
    public void savesAStillImageToTheAlbumThenShares() throws Exception {
        Sticker sticker = addPictureSticker();
        float[] c = StickerGeometry.corners(sticker);
        tap(R.id.save_image);
        // Saving starts the share screen and writes exactly one JPEG into the album.
        ShadowActivity.IntentForResult share = Album.nextStarted(editor);
        assertEquals(ShareActivity.class.getName(), share.intent.getComponent().getClassName());
        assertEquals(1, Album.names().size());
        assertTrue(Album.names().get(0).endsWith(".jpg"));
        // The saved file is read back through the Media object passed to the share screen.
        Bitmap saved = BitmapFactory.decodeByteArray(albumBytes(share.intent), 0, albumBytes(share.intent).length);
        // The picture is saved at the size of the image area on screen, not the photo's 600 x 400.
        assertEquals(editor.midLayout.getWidth(), saved.getWidth());
        assertEquals(editor.midLayout.getHeight(), saved.getHeight());
        assertColor(Color.RED, saved.getPixel(5, saved.getHeight() / 2));
        assertColor(Color.BLUE, saved.getPixel(saved.getWidth() - 5, saved.getHeight() / 2));
        // The sticker is in the picture, without the selection handles.
        assertColor(Color.rgb(131, 19, 19), saved.getPixel((int) (c[0] + c[6]) / 2, (int) (c[1] + c[7]) / 2));
        // Two pixels inside corner 0 still show the photo, so nothing is drawn at that corner.
        assertColor(Color.RED, saved.getPixel((int) c[0] + 2, (int) c[1] + 2));
    }

    @Test
    public void savesAnAnimatedGifWhenAStickerHasSeveralFrames() throws Exception {
        // Row 0 of the GIF screen is a bundled animated GIF.
        AdjustableSticker gif = addGifSticker(0);
        assertTrue(gif.animated);

        tap(R.id.save_image);
        // Encoding runs on a background thread; the share screen follows once the GIF is in the album.
        for (int i = 0; i < 600 && Album.names().isEmpty(); i++) {
            Album.idle(20);
            Thread.sleep(50);
        }
        ShadowActivity.IntentForResult share = Album.nextStarted(editor);
        assertEquals(ShareActivity.class.getName(), share.intent.getComponent().getClassName());
        assertTrue(Album.names().get(0).endsWith(".gif"));
        GifFrames frames = new GifFrames(albumBytes(share.intent));
        // The encoded GIF holds one frame more than the sticker has.
        assertEquals(gif.frameCount + 1, frames.frames.size());
        assertEquals(editor.midLayout.getWidth(), frames.width);
        assertEquals(editor.midLayout.getHeight(), frames.height);
        // The photo stays under every frame, and the sticker changes from frame to frame.
        Bitmap first = frames.frames.get(0), second = frames.frames.get(1);
        assertColor(Color.RED, first.getPixel(5, frames.height / 2));
        assertColor(Color.BLUE, second.getPixel(frames.width - 5, frames.height / 2));
        // The two frames must differ, so the animation reached the output.
        assertFalse(first.sameAs(second));
    }

    @Test
    public void leavesTheEditorStepByStepWithBack() {
        Sticker sticker = addPictureSticker();
        float[] c = StickerGeometry.corners(sticker);
        // Selecting the sticker (mode 2) then opening brightness (mode 9) builds two levels for
        // back to unwind.
        tapAt(editor.stickerView, (c[0] + c[6]) / 2, (c[1] + c[7]) / 2);
        tap(R.id.bright);
        assertEquals(9, editor.editMode);
        editor.onBackPressed();
        assertEquals(2, editor.editMode);
        // First back closes the brightness bar and returns to selection; the second returns to
        // mode 0 with the main toolbar shown; only the third finishes the activity.
        assertEquals(View.INVISIBLE, editor.seekbarTopLayout.getVisibility());
        editor.onBackPressed();
        assertEquals(0, editor.editMode);
        assertEquals(View.VISIBLE, editor.bottomLayout1.getVisibility());
        assertFalse(editor.isFinishing());
        editor.onBackPressed();
        assertTrue(editor.isFinishing());
    }

    /** Taps the editor's button and opens the picker screen it asks for, as Android would. */
    private <T extends Activity> T openPicker(int button, Class<T> type, int requestCode) {
        tap(button);
        // Stores the request so returnFrom can send the picker's result to the matching request.
        pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(type.getName(), pick.intent.getComponent().getClassName());
        // The sticker screen is asked for with request code 777, the GIF screen with 200.
        assertEquals(requestCode, pick.requestCode);
        T screen = Robolectric.buildActivity(type, pick.intent).setup().get();
        // Lets the picker's list load before a test scrolls it.
        Album.idle(100);
        return screen;
    }

    /** Hands the picker's result back to the editor. */
    private void returnFrom(Activity screen) {
        // The picker must have finished itself after a pick; its result code and intent are then
        // delivered to the editor.
        assertTrue(screen.isFinishing());
        shadowOf(editor).receiveResult(pick.intent, shadowOf(screen).getResultCode(), shadowOf(screen).getResultIntent());
        Album.idle(300);
    }

    private static void pickIn(RecyclerView grid, int position, int viewId) {
        // findViewHolderForAdapterPosition returns null for rows not laid out, so the list is
        // scrolled first and the looper run for layout.
        grid.scrollToPosition(position);
        Album.idle(100);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
        Album.idle(10);
    }

    private static boolean downloadShowing() {
        // True only while the latest dialog is showing and contains the download progress bar.
        Dialog dialog = ShadowDialog.getLatestDialog();
        return dialog != null && dialog.isShowing() && dialog.findViewById(R.id.progressbar_gif_download) != null;
    }

    /** Runs the main looper in step with the clock while a worker thread downloads. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 300 rounds of 50 ms looper time and 20 ms real sleep, so both the worker thread
        // and posted UI work can progress.
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            Album.idle(50);
            Thread.sleep(20);
        }
        Album.idle(100);
        // A final idle flushes work posted at the end, then the condition must hold or the test
        // fails.
        assertTrue(done.getAsBoolean());
    }

    /** A bundled beard from the sticker screen. */
    private Sticker addPictureSticker() {
        StickersActivity screen = openPicker(R.id.items, StickersActivity.class, 777);
        // Row 1 is the first bundled beard, since row 0 is the title.
        pickIn(screen.findViewById(R.id.stickersRecyclerView), 1, R.id.sticker_img_v);
        returnFrom(screen);
        // Expects exactly one sticker, so it only suits an editor with none yet.
        assertEquals(1, editor.stickerView.getStickers().size());
        return editor.stickerView.getStickers().get(0);
    }

    /** A bundled GIF from the GIF screen. */
    private AdjustableSticker addGifSticker(int row) throws InterruptedException {
        FunnyGifsActivity screen = openPicker(R.id.gif_layout, FunnyGifsActivity.class, 200);
        RecyclerView grid = screen.findViewById(R.id.grid_anim);
        // Waits until the first tile's GIF has loaded, so the grid is filled before a row is
        // picked.
        waitFor(() -> ((ImageView) grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.gif_img)).getDrawable() != null);
        pickIn(grid, row, R.id.gif_img);
        returnFrom(screen);
        // Returns the first sticker, which assumes the editor had none before.
        return (AdjustableSticker) editor.stickerView.getStickers().get(0);
    }

    private static Object swatchFilter(RecyclerView swatches, int position) {
        ImageView swatch = swatches.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.backgroundImage);
        // The swatch's colour filter stands for its colour; two swatches are told apart by
        // comparing these filters.
        return swatch.getDrawable().getColorFilter();
    }

    private Dialog openTextDialog(String text) {
        tap(R.id.text);
        // The text button opens a dialog; the latest dialog is taken as that one.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.text_enter)).setText(text);
        return dialog;
    }

    /** The first tap on done only hides the keyboard; the second puts the text on the picture 200 ms later. */
    private void applyText(Dialog dialog) {
        tapIn(dialog, R.id.text_done);
        tapIn(dialog, R.id.text_done);
        // 300 ms covers the 200 ms delay before the text lands on the picture.
        Album.idle(300);
    }

    /** The colour picker's red, green and blue bars, set to pure blue, then OK. */
    private void pickBlue(AlertDialog picker) {
        // The picker's layout is the first child of the dialog's custom frame, and its children 1
        // to 3 are taken as the red, green and blue bars.
        ViewGroup layout = (ViewGroup) ((ViewGroup) picker.findViewById(android.R.id.custom)).getChildAt(0);
        ((SeekBar) layout.getChildAt(1)).setProgress(0);
        ((SeekBar) layout.getChildAt(2)).setProgress(0);
        ((SeekBar) layout.getChildAt(3)).setProgress(255);
        // OK applies the colour; the idle lets its effect reach the brush.
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        Album.idle(100);
    }

    /** Taps a toolbar button; its action runs when the bounce animation ends. */
    private void tap(int id) {
        editor.findViewById(id).performClick();
        // 500 ms outlasts the bounce animation, so the button's action has run when tap returns.
        Album.idle(500);
    }

    private void tapIn(Dialog dialog, int id) {
        dialog.findViewById(id).performClick();
        // Same wait as tap, for buttons inside a dialog.
        Album.idle(500);
    }

    private int stickerPixel(float x, float y) {
        // Captures only the sticker layer, so the read pixel reflects the sticker and its
        // adjustments without the photo below.
        return editor.captureView(editor.stickerView).getPixel((int) x, (int) y);
    }

    private byte[] albumBytes(Intent share) throws Exception {
        // The share screen gets the saved file as a Media object under "media_object"; its URI
        // string points into the album.
        Media media = share.getExtras().getParcelable("media_object");
        assertNotNull(media);
        try (InputStream in = editor.getContentResolver().openInputStream(Uri.parse(media.getUriString()))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            // Copies the whole stream into memory so the image or GIF decoders can read it as a
            // byte array.
            in.transferTo(out);
            return out.toByteArray();
        }
    }

    private static boolean differs(Bitmap a, Bitmap b) {
        // Scales b to a's size without filtering, so both can be compared point by point.
        Bitmap scaled = Bitmap.createScaledBitmap(b, a.getWidth(), a.getHeight(), false);
        int count = 0;
        // Samples every fourth pixel each way; a 600 x 400 image gives 150 x 100 = 15000 samples.
        for (int x = 0; x < a.getWidth(); x += 4) {
            for (int y = 0; y < a.getHeight(); y += 4) {
                int p = a.getPixel(x, y), q = scaled.getPixel(x, y);
                // A sample counts as changed when red or blue moved by more than 100, which a
                // swirl across the red/blue border produces.
                if (Math.abs(Color.red(p) - Color.red(q)) > 100 || Math.abs(Color.blue(p) - Color.blue(q)) > 100) count++;
            }
        }
        // More than 20 changed samples means the images differ; a few stray points from scaling do
        // not count.
        return count > 20;
    }

    private static void touch(View view, int action, float x, float y) {
        // Down time and event time are both now, so each event stands alone as a single pointer at
        // (x, y).
        long now = SystemClock.uptimeMillis();
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // The event is recycled after dispatch, so the view must not keep it.
        event.recycle();
    }

    private static void drag(View view, float x0, float y0, float x1, float y1) {
        touch(view, MotionEvent.ACTION_DOWN, x0, y0);
        // Ten evenly spaced moves, the last on the end point: from x 0 to 100 they land at 10, 20
        // and so on up to 100.
        for (int i = 1; i <= 10; i++) {
            touch(view, MotionEvent.ACTION_MOVE, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10);
        }
        touch(view, MotionEvent.ACTION_UP, x1, y1);
        // Runs work the gesture posted before the caller checks results.
        Album.idle(100);
    }

    private static void tapAt(View view, float x, float y) {
        touch(view, MotionEvent.ACTION_DOWN, x, y);
        touch(view, MotionEvent.ACTION_UP, x, y);
        // 400 ms lets a tap's delayed action, such as opening the text dialog, run before checks.
        Album.idle(400);
    }

    private static void assertColor(int expected, int actual) {
        // Each of red, green and blue may differ by at most 39, and alpha is ignored, so JPEG and
        // scaling drift still pass; 255, 0, 0 against 230, 20, 10 passes.
        assertTrue(String.format("expected %08x, got %08x", expected, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 40
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }
}
