/*
 * Runs the share screen end to end with Robolectric on a fixed phone-sized configuration. Each
 * test saves a creation through the Album helpers, then builds ShareActivity from an intent: one
 * taken from a tap in CreationDisplay, or one built the way an editor sends it after saving. The
 * tests check the intents sent to each share target, the delete confirmation and its result going
 * back to the creations list, and the trip home to LauncherActivity. Album.idle advances the main
 * looper so posted work and loads finish between steps.
 */
package galsavio.funny_photo_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import galsavio.funny_photo_editor.media.Media;
import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

/** Jobs: open a creation in share and share it to each target; delete from share; home from share. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class ShareTest {

    @Before
    public void setUp() {
        // Runs before each test, so each one starts from Album.open() before saving its own
        // creation.
        Album.open();
    }

    @Test
    public void sharesAGifCreationToEachTarget() throws Exception {
        // The returned URI is kept so every share intent's EXTRA_STREAM can be compared with it.
        Uri uri = Album.saveGif(3000L, Color.RED, Color.BLUE);
        CreationDisplay creations = Robolectric.buildActivity(CreationDisplay.class).setup().get();
        ((ViewPager) creations.findViewById(R.id.creationsViewPager)).setCurrentItem(1);
        Album.idle(100);
        RecyclerView gifs = creations.findViewById(R.id.creationsGifRecycler);
        gifs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card).performClick();
        Intent opened = Album.nextStarted(creations).intent;
        // isFrom true is the flag the creations screen sets on the intent that opens share.
        assertTrue(opened.getBooleanExtra("isFrom", false));

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, opened).setup().get();
        Album.idle(100);
        GifImageView gifView = share.findViewById(R.id.gif);
        assertEquals(View.VISIBLE, gifView.getVisibility());
        assertEquals(20, ((GifDrawable) gifView.getDrawable()).getIntrinsicWidth());

        // Only these three packages are installed, so the Instagram button below takes its
        // not-installed branch.
        for (String pkg : new String[]{"com.facebook.katana", "com.whatsapp", "com.twitter.android"}) {
            PackageInfo info = new PackageInfo();
            info.packageName = pkg;
            shadowOf(share.getPackageManager()).installPackage(info);
        }
        String[][] targets = {{"facebook", "com.facebook.katana"}, {"whats_app", "com.whatsapp"},
                {"twitter", "com.twitter.android"}, {"more", null}};
        for (String[] target : targets) {
            // Button ids are resolved from their names at run time, so the table can hold plain
            // strings.
            share.findViewById(share.getResources().getIdentifier(target[0], "id", share.getPackageName())).performClick();
            Album.idle(1000);
            Intent sent = shadowOf(share).getNextStartedActivity();
            // A chooser wraps the real send intent in EXTRA_INTENT; unwrapping it lets the same
            // checks apply to every target.
            if (Intent.ACTION_CHOOSER.equals(sent.getAction())) {
                sent = sent.getParcelableExtra(Intent.EXTRA_INTENT);
            }
            assertEquals(Intent.ACTION_SEND, sent.getAction());
            assertEquals(target[1], sent.getPackage());
            assertEquals("image/gif", sent.getType());
            assertEquals(uri, sent.getParcelableExtra(Intent.EXTRA_STREAM));
        }
        // Not installed: the app's own message, nothing sent.
        share.findViewById(R.id.instagram).performClick();
        Album.idle(1000);
        assertEquals("Instagram is not currently installed", ShadowToast.getTextOfLatestToast());
        // A null next started activity shows nothing was launched for Instagram.
        assertEquals(null, shadowOf(share).getNextStartedActivity());
    }

    @Test
    public void deleteFromShareRemovesTheCreation() throws Exception {
        Album.savePicture(1000L, Color.RED);
        CreationDisplay creations = Robolectric.buildActivity(CreationDisplay.class).setup().get();
        Album.idle(100);
        RecyclerView grid = creations.findViewById(R.id.creationsRecycler);
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.card).performClick();
        // IntentForResult keeps the intent the creations screen started, so the share result can
        // be fed back to it below.
        ShadowActivity.IntentForResult opened = Album.nextStarted(creations);

        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, opened.intent).setup().get();
        assertEquals(View.VISIBLE, share.findViewById(R.id.shareImage).getVisibility());
        // When share is opened from creations, the home button is hidden and delete is shown.
        assertEquals(View.GONE, share.findViewById(R.id.home).getVisibility());
        share.findViewById(R.id.delete).performClick();
        // Deleting needs the confirmation dialog's yes button; the first click only shows the
        // dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.delete_yes_button).performClick();
        assertTrue(share.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(share).getResultCode());

        // Hands share's result code and intent back to the creations screen, as the system would
        // on finish.
        shadowOf(creations).receiveResult(opened.intent, shadowOf(share).getResultCode(), shadowOf(share).getResultIntent());
        Album.idle(300);
        // The creation is gone from both the grid and the album listing.
        assertEquals(0, grid.getAdapter().getItemCount());
        assertTrue(Album.names().isEmpty());
    }

    @Test
    public void homeFromShareReturnsToTheHomeGrid() throws Exception {
        // As an editor opens share after saving.
        Media media = new Media();
        // The picture is saved first so the Media object carries a real content URI and a name.
        media.setUri(Album.savePicture(1000L, Color.RED).toString());
        media.setName("1000.jpg");
        Intent intent = new Intent(Album.context(), ShareActivity.class).putExtra("media_object", media).putExtra("isFrom", false);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        // With isFrom false, delete is hidden.
        assertEquals(View.GONE, share.findViewById(R.id.delete).getVisibility());
        ImageView picture = share.findViewById(R.id.shareImage);
        // The picture loads off the main thread, so this loop allows up to 100 rounds: 5 s of
        // looper time and about 2 s of real time.
        for (int i = 0; i < 100 && picture.getDrawable() == null; i++) {
            Album.idle(50);
            Thread.sleep(20);
        }
        Bitmap shown = ((BitmapDrawable) picture.getDrawable()).getBitmap();
        // The centre pixel of the shown bitmap must be red within 3, allowing for JPEG and scaling
        // error.
        assertEquals(255, Color.red(shown.getPixel(shown.getWidth() / 2, shown.getHeight() / 2)), 3);

        share.findViewById(R.id.home).performClick();
        Intent home = shadowOf(share).getNextStartedActivity();
        assertEquals(LauncherActivity.class.getName(), home.getComponent().getClassName());
        // The flags must be exactly CLEAR_TOP plus SINGLE_TOP, so an existing launcher instance is
        // brought back with the activities above it cleared.
        assertEquals(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP, home.getFlags());
        assertTrue(share.isFinishing());
    }
}
