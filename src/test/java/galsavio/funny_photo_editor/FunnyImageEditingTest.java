/*
 * Robolectric tests of FunnyImageEditingActivity opened on a template, as the home grid opens it.
 * Before each test a 600 x 400 yellow template is written into the funny-images folder and the
 * editor starts on its path. The tests cover fitting the template, downloading and adding stickers
 * page by page from ContentServer (also after recreation and while the server is down), and
 * cutting a photo by rectangle or by lasso into a sticker. They also cover adding and editing text
 * stickers and saving, then sharing. Work that runs on threads is awaited with waitFor, which
 * repeats Album.idle and sleeps until a condition holds. Pixels are read by drawing views into
 * bitmaps and comparing colours within a tolerance.
 */
package galsavio.funny_photo_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.List;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;
import galsavio.funny_photo_editor.StickerView_String.Sticker;
import galsavio.funny_photo_editor.StickerView_String.StickerGeometry;
import galsavio.funny_photo_editor.StickerView_String.StickerViewString;
import galsavio.funny_photo_editor.crop_image.CropImageActivity;
import galsavio.funny_photo_editor.crop_image.CropImageView;
import galsavio.funny_photo_editor.handcrop.HandCropActivity;
import galsavio.funny_photo_editor.handcrop.SomeView;
import galsavio.funny_photo_editor.media.Media;
import textsticker.TextSticker;

/** Jobs of the template editor, each from FunnyImageEditingActivity opened as the home grid opens it (IMAGE_PATH). */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
@ConscryptMode(ConscryptMode.Mode.OFF)
public class FunnyImageEditingTest {
    /**
     * The eight sticker categories, in pager page order. Downloaded sticker files start with these
     * names, which is what count() matches.
     */
    private static final String[] CATEGORIES = {"cap", "crown", "eyeexpression", "flowerscrown", "glowing", "goggle", "lovetattoos", "mustache"};
    /**
     * Set up fresh before each test by openOnATemplate. The recreation test reassigns it to the
     * rebuilt activity.
     */
    private FunnyImageEditingActivity editor;
    private StickerViewString stickerView;

    @BeforeClass
    public static void server() {
        // Started once for the class. The failure test stops it and starts it again for itself.
        ContentServer.start();
    }

    /** A 600 x 400 template, yellow, saved where the home grid keeps downloaded funny images. */
    @Before
    public void openOnATemplate() throws Exception {
        Album.open();
        Bitmap template = Bitmap.createBitmap(600, 400, Bitmap.Config.ARGB_8888);
        template.eraseColor(Color.YELLOW);
        File folder = new File(StorageUtils.getStoragePath(Album.context()) + "/Funny Photo Editor/.funnyImages");
        folder.mkdirs();
        // PNG bytes under a ".jpg" name. BitmapFactory decodes by content, not by extension.
        File file = new File(folder, "3.jpg");
        try (FileOutputStream out = new FileOutputStream(file)) {
            template.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FunnyImageEditingActivity.class);
        intent.putExtra("IMAGE_PATH", file.getAbsolutePath());
        editor = Robolectric.buildActivity(FunnyImageEditingActivity.class, intent).setup().get();
        Album.idle(500);
        stickerView = editor.findViewById(R.id.stickerView_funnyImage);
    }

    @Test
    public void loadsTheTemplateFittedToItsShape() {
        ImageView image = editor.findViewById(R.id.funnyImageView);
        Bitmap shown = ((BitmapDrawable) image.getDrawable()).getBitmap();
        assertEquals(600, shown.getWidth());
        View saving = editor.findViewById(R.id.savingLayout);
        // The saving area takes the template's shape: 600 / 400 = 1.5.
        assertEquals(1.5, saving.getWidth() / (double) saving.getHeight(), 0.01);
        assertColor(Color.YELLOW, capture(saving).getPixel(saving.getWidth() / 2, saving.getHeight() / 2));
    }

    /**
     * On each of the eight pages: one online sticker downloaded and added, then "download all"
     * (watch video; no ad loads, so AdsManager grants it), then a local sticker added.
     */
    @Test
    public void addsStickersFromEveryCategoryPage() throws Exception {
        tap(editor.findViewById(R.id.stickers_funny_));
        // The sticker button swaps the controls for the sticker panel, and doneStickers swaps them
        // back.
        assertEquals(View.VISIBLE, editor.stickersLayout.getVisibility());
        assertEquals(View.GONE, editor.controlsLayout.getVisibility());
        ViewPager pager = editor.findViewById(R.id.viewPagerFunny);
        File folder = new File(StorageUtils.getStoragePath(editor) + "/Funny Photo Editor/.funnyImagesStickers");
        for (int page = 0; page < 8; page++) {
            String category = CATEGORIES[page];
            RecyclerView grid = openPage(pager, page);
            int before = stickerView.getStickers().size();

            // Position 0 is the "download all" tile, 1-20 the stickers still online.
            tapItem(grid, 1);
            waitFor(() -> stickerView.getStickers().size() == before + 1);
            assertEquals(category, 1, count(folder, category));

            tapItem(grid, 0);
            Dialog watch = ShadowDialog.getLatestDialog();
            assertTrue(watch.isShowing());
            watch.findViewById(R.id.watch_frame_layout).performClick();
            // "Download all" is finished when the category has 20 files and no dialog with the
            // download progress bar is showing. The grid then holds 20 items, down from the 21
            // that openPage waited for.
            waitFor(() -> count(folder, category) == 20 && !downloadShowing());
            waitFor(() -> grid.getAdapter().getItemCount() == 20);

            // After "download all", item 5 is already on disk. Tapping it only adds a second
            // sticker from this page.
            tapItem(grid, 5);
            waitFor(() -> stickerView.getStickers().size() == before + 2);
        }
        // 8 pages × 20 stickers = 160 files.
        assertEquals(160, folder.listFiles().length);
        tap(editor.findViewById(R.id.doneStickers));
        assertEquals(View.VISIBLE, editor.controlsLayout.getVisibility());
    }

    /** Turning the device rebuilds the editor; each sticker page still downloads its own category. */
    @Test
    public void stickerPagesKeepTheirCategoriesWhenTheEditorIsRecreated() throws Exception {
        // A second editor on the same intent, built through a controller so it can be recreated.
        // The editor field then points at the rebuilt activity.
        ActivityController<FunnyImageEditingActivity> controller = Robolectric.buildActivity(FunnyImageEditingActivity.class, editor.getIntent()).setup();
        Album.idle(500);
        tap(controller.get().findViewById(R.id.stickers_funny_));
        editor = controller.recreate().get();
        Album.idle(500);
        tap(editor.findViewById(R.id.stickers_funny_));
        ViewPager pager = editor.findViewById(R.id.viewPagerFunny);
        File folder = new File(StorageUtils.getStoragePath(editor) + "/Funny Photo Editor/.funnyImagesStickers");
        for (int page = 0; page < 8; page++) {
            RecyclerView grid = openPage(pager, page);
            tapItem(grid, 1);
            String category = CATEGORIES[page];
            // Each page's first sticker must be saved under that page's own category.
            waitFor(() -> count(folder, category) == 1);
        }
    }

    /** With the content server gone, a sticker and then "download all" fail on every page: each dialog closes and nothing is saved. */
    @Test
    public void failedStickerDownloadsCloseTheirDialogsAndSaveNothing() throws Exception {
        tap(editor.findViewById(R.id.stickers_funny_));
        ViewPager pager = editor.findViewById(R.id.viewPagerFunny);
        File folder = new File(StorageUtils.getStoragePath(editor) + "/Funny Photo Editor/.funnyImagesStickers");
        for (int page = 0; page < 8; page++) {
            RecyclerView grid = openPage(pager, page);
            // Stopped only after openPage has seen the 21 items, so the grid is built and only the
            // downloads fail. The finally block restarts the server even if a wait fails.
            ContentServer.stop();
            try {
                // The wait needs a new dialog to have been shown and then none to be showing,
                // which means the download dialog opened and closed.
                int before = ShadowDialog.getShownDialogs().size();
                tapItem(grid, 1);
                waitFor(() -> ShadowDialog.getShownDialogs().size() > before && noDialogShowing());
                tapItem(grid, 0);
                int watch = ShadowDialog.getShownDialogs().size();
                ShadowDialog.getLatestDialog().findViewById(R.id.watch_frame_layout).performClick();
                // After the watch click, one of the new dialogs must be the progress dialog, and
                // every dialog must be closed again.
                waitFor(() -> ShadowDialog.getShownDialogs().subList(watch, ShadowDialog.getShownDialogs().size()).stream()
                        .anyMatch(d -> d.findViewById(R.id.progressbar_stickers_download) != null) && noDialogShowing());
            } finally {
                ContentServer.start();
            }
            assertEquals(CATEGORIES[page], 0, count(folder, CATEGORIES[page]));
        }
    }

    @Test
    public void addsTheChosenRectangleOfAPhotoAsASticker() throws Exception {
        // The photo comes back as a URI string, not a path, and a dialog of cut choices follows.
        pickPhoto(photo(), false);
        ShadowDialog.getLatestDialog().findViewById(R.id.cropButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        // The rectangle crop is started with request code 203.
        assertEquals(203, started.requestCode);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, started.intent).setup().get();
        Album.idle(100);
        CropImageView view = crop.findViewById(R.id.crop_image_view);
        int w = view.getWidth(), h = view.getHeight();
        float margin = 12 * view.getResources().getDisplayMetrics().density;
        // The crop view fits the 200 x 100 picture inside a 12 dp margin on each side. Scale is
        // the smaller of the two axis factors, and the picture is centred. At density 3 the margin
        // is 36 px, so a 1233 px wide view gives a width factor of (1233 - 72) / 200 ≈ 5.8.
        float scale = Math.min((w - 2 * margin) / 200f, (h - 2 * margin) / 100f);
        // The window's top-left corner to the picture's centre: the green quarter is chosen.
        touch(view, MotionEvent.ACTION_DOWN, (w - 200 * scale) / 2, (h - 100 * scale) / 2);
        touch(view, MotionEvent.ACTION_MOVE, w / 2f, h / 2f);
        touch(view, MotionEvent.ACTION_UP, w / 2f, h / 2f);
        crop.findViewById(R.id.crop_image_done).performClick();
        // Hands the crop activity's result back to the editor under the original request.
        shadowOf(editor).receiveResult(started.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        Album.idle(100);

        Sticker sticker = stickerView.getStickers().get(0);
        // Within 1 px of the green quarter's 100 x 50.
        assertEquals(100, sticker.getWidth(), 1);
        assertEquals(50, sticker.getHeight(), 1);
        assertOnlyGreen(sticker, true);
    }

    @Test
    public void addsTheHandCroppedPartOfAPhotoAsASticker() throws Exception {
        pickPhoto(photo(), true);
        ShadowDialog.getLatestDialog().findViewById(R.id.handCropButton).performClick();
        ShadowActivity.IntentForResult started = shadowOf(editor).getNextStartedActivityForResult();
        // The lasso cut is started with request code 233. Here the photo was handed back as a
        // plain path.
        assertEquals(233, started.requestCode);
        HandCropActivity hand = Robolectric.buildActivity(HandCropActivity.class, started.intent).setup().get();
        Album.idle(100);
        // A diamond inside the green quarter of the picture as the view shows it.
        int left = Integer.MAX_VALUE, top = Integer.MAX_VALUE, right = 0, bottom = 0;
        // Scans HandCropActivity.image every 2 px for exact green, giving the green quarter's
        // bounding box in the view's coordinates.
        for (int x = 0; x < HandCropActivity.image.getWidth(); x += 2) {
            for (int y = 0; y < HandCropActivity.image.getHeight(); y += 2) {
                if (HandCropActivity.image.getPixel(x, y) == Color.GREEN) {
                    left = Math.min(left, x); top = Math.min(top, y); right = Math.max(right, x); bottom = Math.max(bottom, y);
                }
            }
        }
        // The diamond's centre and half-sizes are kept 4 px inside that box. A box of 100..198 by
        // 50..98 gives a centre (149, 74) and half-sizes 45 and 20.
        int cx = (left + right) / 2, cy = (top + bottom) / 2, rx = (right - left) / 2 - 4, ry = (bottom - top) / 2 - 4;
        SomeView lasso = hand.findViewById(R.id.some_view);
        touch(lasso, MotionEvent.ACTION_DOWN, cx, cy - ry);
        touch(lasso, MotionEvent.ACTION_MOVE, cx + rx, cy);
        touch(lasso, MotionEvent.ACTION_MOVE, cx, cy + ry);
        touch(lasso, MotionEvent.ACTION_MOVE, cx - rx, cy);
        touch(lasso, MotionEvent.ACTION_UP, cx - rx, cy);
        // A stray stroke, undone as a whole.
        touch(lasso, MotionEvent.ACTION_DOWN, 0, 0);
        touch(lasso, MotionEvent.ACTION_MOVE, 5, 5);
        touch(lasso, MotionEvent.ACTION_UP, 5, 5);
        lasso.undo();
        // After undo, SomeView.points must hold 4 points: those of the diamond only, with nothing
        // left of the stray stroke.
        assertEquals(4, SomeView.points.size());
        hand.findViewById(R.id.crop_ok).performClick();
        // The crop finishes on its own time, so the test waits until the activity is finishing
        // before reading its result.
        waitFor(hand::isFinishing);
        shadowOf(editor).receiveResult(started.intent, shadowOf(hand).getResultCode(), shadowOf(hand).getResultIntent());
        Album.idle(100);

        // The lasso is feathered, so the cut is a little larger than the diamond; outside it is clear.
        assertOnlyGreen(stickerView.getStickers().get(0), false);
    }

    @Test
    public void addsThenEditsATextSticker() throws Exception {
        tap(editor.findViewById(R.id.text_funny_));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        ((EditText) dialog.findViewById(R.id.text_enter)).setText("Hello");
        // Per applyText, done is tapped twice. One text sticker must then hold "Hello".
        applyText(dialog);
        assertEquals(1, stickerView.getStickers().size());
        TextSticker first = (TextSticker) stickerView.getStickers().get(0);
        assertEquals("Hello", first.getState().getText());

        // A double tap opens the dialog on the sticker's text; Done replaces it in place.
        float[] c = StickerGeometry.corners(first);
        // corners() returns x, y pairs. The pair at index 0 and the pair at index 6 are used as
        // opposite corners, and their midpoint is the centre.
        float x = (c[0] + c[6]) / 2, y = (c[1] + c[7]) / 2;
        tapAt(x, y);
        // Two taps at one point form the double tap. The idle lets the dialog reopen with the
        // sticker's text.
        tapAt(x, y);
        Album.idle(300);
        assertTrue(dialog.isShowing());
        EditText input = dialog.findViewById(R.id.text_enter);
        assertEquals("Hello", input.getText().toString());
        input.setText("Goodbye");
        applyText(dialog);
        assertEquals(1, stickerView.getStickers().size());
        assertEquals("Goodbye", ((TextSticker) stickerView.getStickers().get(0)).getState().getText());
        // The replaced sticker keeps its first corner's x within 0.5 px, so it stays where it was.
        assertEquals(c[0], StickerGeometry.corners(stickerView.getStickers().get(0))[0], 0.5);

        // A double tap on a picture sticker opens the dialog too; Done then adds the text beside it.
        editor.onStickerReady(stickerFile(Color.BLUE).getAbsolutePath());
        Album.idle(600);
        c = StickerGeometry.corners(stickerView.getStickers().get(1));
        tapAt((c[0] + c[6]) / 2, (c[1] + c[7]) / 2);
        tapAt((c[0] + c[6]) / 2, (c[1] + c[7]) / 2);
        Album.idle(300);
        input.setText("Again");
        applyText(dialog);
        // The picture sticker stays, and the new text is added, making three stickers, not
        // replacing it.
        assertEquals(3, stickerView.getStickers().size());
        assertFalse(stickerView.getStickers().get(1) instanceof TextSticker);
    }

    @Test
    public void savesThePictureToTheAlbumThenShares() throws Exception {
        editor.onStickerReady(stickerFile(Color.BLUE).getAbsolutePath());
        shadowOf(editor).clickMenuItem(R.id.main_activity_done);
        ShadowActivity.IntentForResult share = Album.nextStarted(editor);
        assertEquals(ShareActivity.class.getName(), share.intent.getComponent().getClassName());
        assertEquals(1, Album.names().size());
        Media media = share.intent.getExtras().getParcelable("media_object");
        Bitmap saved;
        // The saved picture is read through the media URI. Its bytes are copied out in full and
        // then decoded.
        try (InputStream in = editor.getContentResolver().openInputStream(Uri.parse(media.getUriString()))) {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            in.transferTo(out);
            saved = BitmapFactory.decodeByteArray(out.toByteArray(), 0, out.size());
        }
        View saving = editor.findViewById(R.id.savingLayout);
        assertEquals(saving.getWidth(), saved.getWidth());
        assertEquals(saving.getHeight(), saved.getHeight());
        // Pixel (3, 3) is template, so it must be yellow.
        assertColor(Color.YELLOW, saved.getPixel(3, 3));
        // The sticker sits in the middle of the picture.
        assertColor(Color.BLUE, saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2));
    }

    /** 200 x 100: red left half, blue top-right and green bottom-right quarter. */
    private static File photo() throws Exception {
        Bitmap picture = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        picture.eraseColor(Color.RED);
        // Columns 100 to 199 form the right half: rows below 50 are blue and the rest green.
        for (int x = 100; x < 200; x++) {
            for (int y = 0; y < 100; y++) picture.setPixel(x, y, y < 50 ? Color.BLUE : Color.GREEN);
        }
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "photo.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    private static File stickerFile(int color) throws Exception {
        Bitmap picture = Bitmap.createBitmap(120, 120, Bitmap.Config.ARGB_8888);
        picture.eraseColor(color);
        // Every call writes the same cache file, so each call replaces the last one's picture.
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "sticker.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picture.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        return file;
    }

    /** The add-image button opens the picker (9988); it hands the photo back as a path or a uri. */
    private void pickPhoto(File photo, boolean asPath) {
        tap(editor.findViewById(R.id.addImage));
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(TabSearching.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(9988, pick.requestCode);
        assertEquals(StorageUtils.EditorFeature.FUNNY_IMAGES, pick.intent.getSerializableExtra("AwesomeEnum"));
        // The picker answers through receiveResult on its own intent. "isPathSending" tells the
        // editor whether "selectedImagePath" holds a path or a URI string.
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent()
                .putExtra("selectedImagePath", asPath ? photo.getAbsolutePath() : Uri.fromFile(photo).toString())
                .putExtra("isPathSending", asPath));
        Album.idle(100);
        // The editor must then show a dialog, whose crop and hand-crop buttons the tests use.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** Every opaque pixel the sticker puts on the view is green; with corners, so are its corners. */
    private void assertOnlyGreen(Sticker sticker, boolean corners) {
        // Clears the selection before capturing, so the pixels checked come from the sticker as
        // placed.
        stickerView.clearSelection();
        Bitmap shown = capture(stickerView);
        float[] c = StickerGeometry.corners(sticker);
        int cx = (int) ((c[0] + c[6]) / 2), cy = (int) ((c[1] + c[7]) / 2);
        assertColor(Color.GREEN, shown.getPixel(cx, cy));
        int opaque = 0;
        // Scans 3 px inside the sticker's bounds. Any pixel with alpha above 200 must have red and
        // blue below 60.
        for (int x = (int) c[0] + 3; x < c[6] - 3; x++) {
            for (int y = (int) c[1] + 3; y < c[7] - 3; y++) {
                int p = shown.getPixel(x, y);
                if (Color.alpha(p) > 200) {
                    opaque++;
                    assertTrue(Color.red(p) < 60 && Color.blue(p) < 60);
                }
            }
        }
        // At least one opaque pixel, so an empty sticker cannot pass.
        assertTrue(opaque > 0);
        if (corners) {
            assertColor(Color.GREEN, shown.getPixel((int) c[0] + 3, (int) c[1] + 3));
            // The far corner is checked 4 px in, one more than the near corner.
            assertColor(Color.GREEN, shown.getPixel((int) c[6] - 4, (int) c[7] - 4));
        } else {
            assertEquals(0, Color.alpha(shown.getPixel((int) c[0] + 3, (int) c[1] + 3)));
        }
    }

    /** The first tap on done only hides the keyboard; the second puts the text on the picture. */
    private void applyText(Dialog dialog) {
        dialog.findViewById(R.id.text_done).performClick();
        Album.idle(300);
        dialog.findViewById(R.id.text_done).performClick();
        // Each tap is followed by its own idle, so the second tap runs after the first one's
        // effect.
        Album.idle(500);
    }

    /** Taps a button; its action runs when the bounce animation ends. */
    private static void tap(View view) {
        view.performClick();
        Album.idle(500);
    }

    /** Shows a sticker page and waits for its grid: the "download all" tile and 20 online stickers. */
    private static RecyclerView openPage(ViewPager pager, int page) throws InterruptedException {
        pager.setCurrentItem(page);
        Album.idle(300);
        Fragment fragment = ((FragmentPagerAdapter) pager.getAdapter()).getItem(page);
        RecyclerView grid = fragment.requireView().findViewById(R.id.stickers_RecyclerView_Funny);
        // 21 = the "download all" tile plus 20 stickers still online.
        waitFor(() -> grid.getAdapter() != null && grid.getAdapter().getItemCount() == 21);
        return grid;
    }

    private static void tapItem(RecyclerView grid, int position) {
        grid.scrollToPosition(position);
        Album.idle(100);
        // The click goes to the image inside the item, not to the item view itself.
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.funnyStickersItemImageView).performClick();
        Album.idle(10);
    }

    private void tapAt(float x, float y) {
        touch(stickerView, MotionEvent.ACTION_DOWN, x, y);
        touch(stickerView, MotionEvent.ACTION_UP, x, y);
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Each call sends its own event with equal down and event times. A gesture is a series of
        // these calls.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, action, x, y, 0));
    }

    private static int count(File folder, String category) {
        String[] names = folder.list((dir, name) -> name.startsWith(category) && name.endsWith(".png"));
        // list() returns null when the folder does not exist yet, which counts as 0.
        return names == null ? 0 : names.length;
    }

    private static boolean downloadShowing() {
        List<Dialog> shown = ShadowDialog.getShownDialogs();
        for (Dialog d : shown) {
            if (d.isShowing() && d.findViewById(R.id.progressbar_stickers_download) != null) return true;
        }
        return false;
    }

    private static boolean noDialogShowing() {
        // Also true when no dialog has been shown at all.
        return ShadowDialog.getShownDialogs().stream().noneMatch(Dialog::isShowing);
    }

    private static Bitmap capture(View view) {
        // The view must already have a non-zero size, since createBitmap throws on a zero width or
        // height.
        Bitmap bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
        view.draw(new Canvas(bitmap));
        return bitmap;
    }

    private static void assertColor(int expected, int actual) {
        // Each channel may differ by up to 12, which allows for the small changes scaling and
        // compression make.
        assertEquals(Color.red(expected), Color.red(actual), 12);
        assertEquals(Color.green(expected), Color.green(actual), 12);
        assertEquals(Color.blue(expected), Color.blue(actual), 12);
    }

    /** Runs the main looper in step with the clock while downloads and saves run on threads. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        // Up to 400 rounds of Album.idle(50) and a 20 ms sleep. The final assertion fails the test
        // if the condition never held.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            Album.idle(50);
            Thread.sleep(20);
        }
        Album.idle(100);
        assertTrue(done.getAsBoolean());
    }
}
