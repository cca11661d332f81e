package galsavio.funny_photo_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.ConscryptMode;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import contentserver.ContentServer;

/** The pickers' own branches (their pick-and-download jobs run through MainActivityTest): a premium pack, a host that is down. */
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

    /** A premium pack: the watch-video dialog, then the rewarded flow, which AdsManager grants when no ad loads online. */
    @Test
    public void premiumGifPackDownloadsThroughTheRewardedFlow() throws Exception {
        FunnyGifsActivity gifs = Robolectric.buildActivity(FunnyGifsActivity.class).setup().get();
        idle(100);
        RecyclerView grid = gifs.findViewById(R.id.grid_anim);
        ImageView first = grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.gif_img);
        waitFor(() -> first.getDrawable() != null);
        // Bundled gifs fill 0-18 with an ad row at 12; 19 is the free cap pack, 20 the premium cartoon.ear1.
        tap(grid, 20, R.id.gif_img);
        Dialog watch = ShadowDialog.getLatestDialog();
        assertTrue(watch.isShowing());
        watch.findViewById(R.id.watch_frame_layout).performClick();
        File ear = new File(StorageUtils.getStoragePath(gifs) + "/Funny Photo Editor/.MyGifs/gif_27");
        waitFor(() -> new File(ear, "1.gif").length() > 0 && !isDownloadShowing());
        assertTrue(new File(ear, "6.png").length() > 0);
        assertFalse(gifs.loadVideoDialog.isShowing());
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
