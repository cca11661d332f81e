/*
 * Robolectric tests of the frames flow. The home grid's frame button opens FunnyFramesActivity,
 * and frames download there from the local ContentServer. A ready frame opens
 * SelectedFramesActivity, where a picked photo sits in the frame's window; Done saves the picture
 * and opens ShareActivity. Each test chains the helpers: openFrames drives LauncherActivity, row
 * scrolls a grid row into place, and openFrame opens one frame. pickPhoto answers the photo picker
 * with a cropped JPEG, and waitFor polls the frames folder until a downloaded file has bytes.
 */
package galsavio.funny_photo_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;

import galsavio.funny_photo_editor.media.Media;

/** Frames: the grid the home grid's frame button opens, downloads, a photo in a frame, the save. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class FramesTest {

    @Before
    public void setUp() {
        // Frames that are not bundled download from this server, so it starts before any screen
        // opens.
        contentserver.ContentServer.start();
        // Sets up the process-lifecycle provider under the app's authority, so
        // ProcessLifecycleOwner is initialised for the screens under test.
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "galsavio.funny_photo_editor.lifecycle-process");
        Album.open();
        // Both permissions are granted before any screen starts, so every flow runs with them
        // already held.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
    }

    /** The home grid's frame button, then the screen it starts. */
    private static FunnyFramesActivity openFrames() throws Exception {
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The intent from this first wait is not used. The second wait, after the tap, must return
        // an intent naming FunnyFramesActivity.
        AppStart.runUntilNext(home, 1500);
        RecyclerView grid = home.findViewById(R.id.funnyImagesRecyclerView);
        // Position 0 of the home grid holds the frame button.
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.funny_frame_layout).performClick();
        Intent next = AppStart.runUntilNext(home, 3000);
        assertEquals(FunnyFramesActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(FunnyFramesActivity.class, next).setup().get();
    }

    private static View row(Activity frames, int position) throws Exception {
        RecyclerView grid = frames.findViewById(R.id.framesView);
        // Scrolls and waits before reading the holder, since a position that is not laid out has a
        // null view holder.
        grid.scrollToPosition(position);
        AppStart.runUntilNext(frames, 300);
        return grid.findViewHolderForAdapterPosition(position).itemView;
    }

    private static File framesDir() {
        // Downloaded frames are kept here: the full frame as "<n>.png" and its icon as
        // ".icons/<n>icon.png".
        return new File(StorageUtils.getStoragePath(RuntimeEnvironment.getApplication()) + "/Funny Photo Editor/.My Funny Frames");
    }

    private static void waitFor(Activity activity, File file) throws Exception {
        // Polls up to 100 times, 50 ms each, until the file exists and is not empty, then allows
        // 300 ms more. It asserts nothing itself; callers check the file afterwards.
        for (int t = 0; t < 100 && !(file.exists() && file.length() > 0); t++) AppStart.runUntilNext(activity, 50);
        AppStart.runUntilNext(activity, 300);
    }

    /** A ready frame tapped in the grid opens the frame screen. */
    private static SelectedFramesActivity openFrame(int position) throws Exception {
        FunnyFramesActivity frames = openFrames();
        row(frames, position).findViewById(R.id.card).performClick();
        Intent next = shadowOf(frames).getNextStartedActivity();
        assertEquals(SelectedFramesActivity.class.getName(), next.getComponent().getClassName());
        SelectedFramesActivity framed = Robolectric.buildActivity(SelectedFramesActivity.class, next).setup().get();
        AppStart.runUntilNext(framed, 300);
        // Later checks see only what this screen starts.
        shadowOf(framed).clearNextStartedActivities();
        return framed;
    }

    /** Taps the photo slot and answers as TabSearching does in FUNNY_FRAMES mode (the cropped picture). */
    private static void pickPhoto(SelectedFramesActivity framed, int color) throws Exception {
        framed.findViewById(R.id.img1).performClick();
        // The photo slot must start TabSearching for a result in FUNNY_FRAMES mode.
        ShadowActivity.IntentForResult pick = shadowOf(framed).getNextStartedActivityForResult();
        assertEquals(TabSearching.class.getName(), pick.intent.getComponent().getClassName());
        assertEquals(StorageUtils.EditorFeature.FUNNY_FRAMES, pick.intent.getSerializableExtra("AwesomeEnum"));
        File crop = new File(framed.getCacheDir(), "crop/picked.jpg");
        // Creates the "crop" folder so FileOutputStream can create the file inside it.
        crop.getParentFile().mkdirs();
        Bitmap photo = Bitmap.createBitmap(300, 300, Bitmap.Config.ARGB_8888);
        photo.eraseColor(color);
        try (FileOutputStream out = new FileOutputStream(crop)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // The answer is a 300 x 300 JPEG of the given colour. It goes back as a file URI string
        // under "img_uri" on the picker's own intent.
        shadowOf(framed).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().putExtra("img_uri", Uri.fromFile(crop).toString()));
        AppStart.runUntilNext(framed, 200);
    }

    // The ten bundled frames, then the 38 to download, with the five ad rows.
    @Test
    public void framesScreenShowsBundledAndDownloadableFrames() throws Exception {
        FunnyFramesActivity frames = openFrames();
        RecyclerView.Adapter<?> adapter = ((RecyclerView) frames.findViewById(R.id.framesView)).getAdapter();
        // 10 bundled, 38 to download and 5 ad rows make 53 positions. The view types checked are 0
        // for a ready frame, 1 at position 8 and 2 for a frame still online. Because position 8 is
        // taken, the tenth bundled frame sits at position 10 and the first download at 11.
        assertEquals(10 + 38 + 5, adapter.getItemCount());
        assertEquals(0, adapter.getItemViewType(0));
        assertEquals(1, adapter.getItemViewType(8));
        assertEquals(0, adapter.getItemViewType(10));
        assertEquals(2, adapter.getItemViewType(11));
        assertEquals(2, adapter.getItemViewType(52));
    }

    // A plain frame downloads after the confirm; a premium one through the rewarded flow,
    // which AdsManager grants itself when no rewarded ad loads while online.
    @Test
    public void framesDownloadAfterConfirmOrRewardedFlow() throws Exception {
        FunnyFramesActivity frames = openFrames();
        // Row 11 is the first frame to download, and the confirm's "yes" starts the download. It
        // is saved as 11.png, with its icon in .icons, and must be 480 px wide.
        row(frames, 11).findViewById(R.id.card).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.stickerDownloadConformationYes).performClick();
        waitFor(frames, new File(framesDir(), ".icons/11icon.png"));
        Bitmap frame = BitmapFactory.decodeFile(new File(framesDir(), "11.png").getPath());
        assertEquals(480, frame.getWidth());
        RecyclerView.Adapter<?> adapter = ((RecyclerView) frames.findViewById(R.id.framesView)).getAdapter();
        // Once downloaded, the row turns into a ready frame (type 0), and the total stays at 53.
        assertEquals(0, adapter.getItemViewType(11));
        assertEquals(53, adapter.getItemCount());

        // Frame 17 is premium: the watch-video dialog, not the confirm.
        row(frames, 18).findViewById(R.id.card).performClick();
        AppStart.runUntilNext(frames, 100);
        assertEquals(frames.getString(R.string.watch_a_video_to_get_this_frame_for_free),
                ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_conform_text)).getText().toString());
        ShadowDialog.getLatestDialog().findViewById(R.id.watch_frame_layout).performClick();
        waitFor(frames, new File(framesDir(), ".icons/17icon.png"));
        assertNotNull(BitmapFactory.decodeFile(new File(framesDir(), "17.png").getPath()));
        // After the rewarded flow ends, the video dialog must be closed.
        assertFalse(frames.loadVideoDialog.isShowing());

        // The second downloaded icon opens the second downloaded frame (both screens sort alike).
        shadowOf(frames).clearNextStartedActivities();
        row(frames, 12).findViewById(R.id.card).performClick();
        Intent next = shadowOf(frames).getNextStartedActivity();
        // The started intent carries id 11.
        assertEquals(11, next.getIntExtra("id", -1));
        SelectedFramesActivity framed = Robolectric.buildActivity(SelectedFramesActivity.class, next).setup().get();
        AppStart.runUntilNext(framed, 300);
        int width = framed.getResources().getDisplayMetrics().widthPixels;
        // The frame screen sets the photo window's left margin from the screen width. At w411dp
        // and xxhdpi the width is about 1233 px, which gives 1233 / 4.7 ≈ 262.
        assertEquals((int) (width / 4.7f), ((RelativeLayout.LayoutParams) framed.findViewById(R.id.img1).getLayoutParams()).leftMargin);
    }

    // The picked photo fills the frame's window, follows another frame from the strip, and
    // a tap on it offers to remove it.
    @Test
    public void photoGoesInTheFrameSwitchesAndIsRemoved() throws Exception {
        SelectedFramesActivity framed = openFrame(0);
        FrameImageView photo = framed.findViewById(R.id.img1);
        pickPhoto(framed, Color.RED);
        // getStoredBoolean is true while a photo is set, and it turns false after removal.
        assertTrue(photo.getStoredBoolean());
        int width = framed.getResources().getDisplayMetrics().widthPixels;
        // For frame 0 the window's left margin is width / 7, about 176 px at 1233 px.
        assertEquals((int) (width / 7.0f), ((RelativeLayout.LayoutParams) photo.getLayoutParams()).leftMargin);

        RecyclerView strip = framed.findViewById(R.id.funny_recycle);
        // Strip position 8 is a frame whose window is turned by -28 degrees, with a margin of
        // width / 4.3 (about 286 px). The photo stays set across the switch.
        strip.scrollToPosition(8);
        AppStart.runUntilNext(framed, 300);
        strip.findViewHolderForAdapterPosition(8).itemView.findViewById(R.id.imageView1).performClick();
        AppStart.runUntilNext(framed, 300);
        assertEquals(-28.0f, photo.getRotation(), 0.01f);
        assertEquals((int) (width / 4.3f), ((RelativeLayout.LayoutParams) photo.getLayoutParams()).leftMargin);
        assertTrue(photo.getStoredBoolean());

        // A tap on the window reaches the photo under the frame, which asks to remove it.
        View area = framed.findViewById(R.id.midRelative);
        // The photo's centre is in the container's coordinates. The down and up, 50 ms apart, go
        // to the container, so the tap travels through the views stacked over the photo.
        float x = photo.getLeft() + photo.getWidth() / 2f;
        float y = photo.getTop() + photo.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        area.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        area.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        AppStart.runUntilNext(framed, 100);
        // In the removal dialog, watch_frame_layout is the button that removes the photo.
        ShadowDialog.getLatestDialog().findViewById(R.id.watch_frame_layout).performClick();
        AppStart.runUntilNext(framed, 400);
        assertFalse(photo.getStoredBoolean());
        // The tap that asked for removal did not open the picker.
        assertNull(shadowOf(framed).getNextStartedActivityForResult());
    }

    // Done saves the framed picture to the album, then ShareActivity opens on it.
    @Test
    public void framedPictureIsSavedAndShared() throws Exception {
        SelectedFramesActivity framed = openFrame(0);
        pickPhoto(framed, Color.RED);
        // Done is clicked as a menu item. Album.nextStarted then returns the ShareActivity start
        // that follows the save.
        shadowOf(framed).clickMenuItem(R.id.main_activity_done);
        Intent share = Album.nextStarted(framed).intent;
        assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
        // The extra defaults to true, so the assertion passes only if the intent sets isFrom to
        // false.
        assertFalse(share.getBooleanExtra("isFrom", true));
        Media media = share.getParcelableExtra("media_object");
        assertEquals(1, Album.names().size());

        Bitmap saved;
        // The media path is parsed as a URI and read through the content resolver.
        try (InputStream in = framed.getContentResolver().openInputStream(Uri.parse(media.getPath()))) {
            saved = BitmapFactory.decodeStream(in);
        }
        View area = framed.findViewById(R.id.midRelative);
        // The saved width equals the container's width, so the photo's centre in view coordinates
        // can be sampled straight from the saved bitmap.
        assertEquals(area.getWidth(), saved.getWidth());
        // Inside the window the photo shows; at the edge, the frame.
        View photo = framed.findViewById(R.id.img1);
        int window = saved.getPixel(photo.getLeft() + photo.getWidth() / 2, photo.getTop() + photo.getHeight() / 2);
        // A loose red check (red above 200, green below 60) allows for JPEG changes to pure red.
        assertTrue(Color.red(window) > 200 && Color.green(window) < 60);
        // Pixel (5, 5), at the edge, must differ from the window's colour, because the frame
        // covers it.
        assertNotEquals(window, saved.getPixel(5, 5));
    }
}
