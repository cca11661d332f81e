package galsavio.funny_photo_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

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
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;

/**
 * Jobs: add a picture sticker from StickersActivity and an animated GIF sticker from
 * FunnyGifsActivity, each opened with the intent MainActivity's listeners build (requests 777 and 200).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
// The JDK's own TLS serves the content stand-in in this JVM; Conscrypt would take its EC groups.
@ConscryptMode(ConscryptMode.Mode.OFF)
public class StickerPickersTest {

    @Before
    public void server() {
        ContentServer.start();
    }

    @Test
    public void picksABundledStickerAndADownloadedPackSticker() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), StickersActivity.class);
        StickersActivity stickers = Robolectric.buildActivity(StickersActivity.class, intent).setup().get();
        idle(100);
        RecyclerView grid = stickers.findViewById(R.id.stickersRecyclerView);
        // Row 0 is the "Beards" title, 1-8 the bundled beards, 9-12 the four packs to download.
        tap(grid, 1, R.id.sticker_img_v);
        assertTrue(stickers.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(stickers).getResultCode());
        assertEquals(R.drawable.beard_1, shadowOf(stickers).getResultIntent().getIntExtra("RESOURCE_TYPE", 0));

        stickers = Robolectric.buildActivity(StickersActivity.class, intent).setup().get();
        idle(100);
        grid = stickers.findViewById(R.id.stickersRecyclerView);
        tap(grid, 9, R.id.sticker_img_v);
        ShadowDialog.getLatestDialog().findViewById(R.id.stickerDownloadConformationYes).performClick();
        File folder = new File(StorageUtils.getStoragePath(stickers) + "/Funny Photo Editor/.beard");
        StickersActivity shown = stickers;
        waitFor(() -> new File(folder, "beard4.png").length() > 0 && !isDownloadShowing());
        for (int i = 1; i <= 4; i++) {
            assertTrue(BitmapFactory.decodeFile(new File(folder, "beard" + i + ".png").getPath()).getWidth() > 0);
        }
        // The pack tile became its four stickers; the second one is picked.
        tap(grid, 10, R.id.sticker_img_v);
        assertTrue(shown.isFinishing());
        assertEquals(new File(folder, "beard2.png").getAbsolutePath(),
                shadowOf(shown).getResultIntent().getStringExtra("PATH_TYPE"));
    }

    @Test
    public void picksABundledGifAndDownloadsFreeAndPremiumPacks() throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), FunnyGifsActivity.class);
        FunnyGifsActivity gifs = Robolectric.buildActivity(FunnyGifsActivity.class, intent).setup().get();
        idle(100);
        RecyclerView grid = gifs.findViewById(R.id.grid_anim);
        ImageView first = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.gif_img);
        waitFor(() -> first.getDrawable() != null);
        // Bundled gifs fill 0-11 and 13-18 (an ad row at 12): position 14 is sticker 13.
        tap(grid, 14, R.id.gif_img);
        assertTrue(gifs.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(gifs).getResultCode());
        assertEquals(13, shadowOf(gifs).getResultIntent().getIntExtra("stickerposition", -1));

        gifs = Robolectric.buildActivity(FunnyGifsActivity.class, intent).setup().get();
        idle(100);
        grid = gifs.findViewById(R.id.grid_anim);
        String root = StorageUtils.getStoragePath(gifs) + "/Funny Photo Editor/.MyGifs";
        // Position 19 is the first pack to download (cap, 8 frames, free): confirm, download.
        tap(grid, 19, R.id.gif_img);
        ShadowDialog.getLatestDialog().findViewById(R.id.stickerDownloadConformationYes).performClick();
        File cap = new File(root, "gif_26");
        waitFor(() -> new File(cap, "1.gif").length() > 0 && !isDownloadShowing());
        for (int i = 1; i <= 8; i++) {
            assertTrue(BitmapFactory.decodeFile(new File(cap, i + ".png").getPath()).getWidth() > 0);
        }
        // Position 20 is now cartoon.ear1, a premium pack: the watch-video dialog, then the
        // rewarded flow. The ad never fills, and AdsManager grants the reward when a load fails
        // online, so the pack downloads.
        tap(grid, 20, R.id.gif_img);
        Dialog watch = ShadowDialog.getLatestDialog();
        assertTrue(watch.isShowing());
        watch.findViewById(R.id.watch_frame_layout).performClick();
        File ear = new File(root, "gif_27");
        waitFor(() -> new File(ear, "1.gif").length() > 0 && !isDownloadShowing());
        assertTrue(new File(ear, "6.png").length() > 0);
        assertFalse(gifs.loadVideoDialog.isShowing());

        // The downloaded cap pack sits after the 18 bundled gifs: sticker index 18.
        tap(grid, 19, R.id.gif_img);
        assertEquals(18, shadowOf(gifs).getResultIntent().getIntExtra("stickerposition", -1));
    }

    @Test
    public void packTileStaysWhenTheDownloadHostIsDown() throws Exception {
        StickersActivity stickers = Robolectric.buildActivity(StickersActivity.class).setup().get();
        idle(100);
        RecyclerView grid = stickers.findViewById(R.id.stickersRecyclerView);
        int count = grid.getAdapter().getItemCount();
        ContentServer.stop();
        try {
            tap(grid, 9, R.id.sticker_img_v);
            ShadowDialog.getLatestDialog().findViewById(R.id.stickerDownloadConformationYes).performClick();
            idle(10);
            waitFor(() -> !isDownloadShowing());
        } finally {
            ContentServer.start();
        }
        // Nothing saved, and the pack is still there to download again.
        assertEquals(count, grid.getAdapter().getItemCount());
        idle(100);
        assertEquals(View.VISIBLE, grid.findViewHolderForAdapterPosition(9).itemView
                .findViewById(R.id.stickerDownloadSymbol).getVisibility());
        assertFalse(new File(StorageUtils.getStoragePath(stickers) + "/Funny Photo Editor/.beard/beard1.png").exists());
    }

    private static boolean isDownloadShowing() {
        Dialog d = ShadowDialog.getLatestDialog();
        return d != null && d.isShowing() && d.findViewById(R.id.progressbar_gif_download) != null;
    }

    private static void tap(RecyclerView grid, int position, int viewId) {
        grid.scrollToPosition(position);
        idle(100);
        grid.findViewHolderForAdapterPosition(position).itemView.findViewById(viewId).performClick();
        idle(10);
    }

    private static void idle(long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /** Runs the main looper in step with the clock while the download's worker thread runs. */
    private static void waitFor(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
            idle(50);
            Thread.sleep(20);
        }
        idle(100);
        assertTrue(done.getAsBoolean());
    }
}
