/*
 * Robolectric tests of CreationDisplay, which lists saved pictures and GIFs on two pager pages and
 * deletes chosen pictures. Each test fills the album through Album, builds the activity, calls
 * Album.idle between UI steps, and then checks adapter counts, the "no images" view and
 * Album.names(). The helpers find the pictures grid, the page around a grid and a laid-out card,
 * and they run the delete-then-confirm dialog. Deleting several pictures also needs the system
 * request result that the test feeds back to the activity.
 */
package galsavio.funny_photo_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;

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

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import static org.robolectric.Shadows.shadowOf;

/** Jobs: browse creations (pictures, GIFs, empty), delete one and several. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class CreationsTest {

    @Before
    public void setUp() {
        // Runs before each test. The first test expects both "no images" views to be visible right
        // after this call, so the album starts with nothing in it.
        Album.open();
    }

    @Test
    public void browsesPicturesAndGifsOfTheAlbum() throws Exception {
        // Built before anything is saved, so both pages must show their empty view.
        CreationDisplay empty = Robolectric.buildActivity(CreationDisplay.class).setup().get();
        Album.idle(100);
        assertEquals(View.VISIBLE, page(empty, R.id.creationsRecycler).findViewById(R.id.no_images).getVisibility());
        assertEquals(View.VISIBLE, page(empty, R.id.creationsGifRecycler).findViewById(R.id.no_images).getVisibility());

        Album.savePicture(1000L, Color.RED);
        Album.savePicture(2000L, Color.GREEN);
        // The GIF gets two colours, and its two frames are checked below through
        // getNumberOfFrames().
        Album.saveGif(3000L, Color.RED, Color.BLUE);
        // A second activity, built after the saves so that it lists them. The first one was built
        // on an empty album.
        CreationDisplay activity = Robolectric.buildActivity(CreationDisplay.class).setup().get();
        Album.idle(100);
        assertEquals(2, pictures(activity).getAdapter().getItemCount());
        ((ViewPager) activity.findViewById(R.id.creationsViewPager)).setCurrentItem(1);
        Album.idle(100);
        RecyclerView gifs = activity.findViewById(R.id.creationsGifRecycler);
        assertEquals(1, gifs.getAdapter().getItemCount());
        GifImageView cell = gifs.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.grid_image);
        GifDrawable gif = (GifDrawable) cell.getDrawable();
        // The 20 px width and two frames are what Album.saveGif wrote for the GIF.
        assertEquals(20, gif.getIntrinsicWidth());
        assertEquals(2, gif.getNumberOfFrames());
    }

    @Test
    public void deletesOneThenSeveralAfterConfirming() throws Exception {
        Album.savePicture(1000L, Color.RED);
        Album.savePicture(2000L, Color.GREEN);
        Album.savePicture(3000L, Color.BLUE);
        // Recreated (e.g. rotated): back asks the pages the pager restored.
        CreationDisplay activity = Robolectric.buildActivity(CreationDisplay.class).setup().recreate().get();
        Album.idle(100);
        RecyclerView grid = pictures(activity);
        // The delete button shows only in multi-select mode. A long click turns it VISIBLE and
        // back turns it GONE.
        View deleteButton = activity.findViewById(R.id.deleteImages);

        // Back first only leaves multi-select.
        card(grid, 0).performLongClick();
        assertEquals(View.VISIBLE, deleteButton.getVisibility());
        activity.onBackPressed();
        assertEquals(View.GONE, deleteButton.getVisibility());
        // The activity must still be open, because back was used up by leaving multi-select.
        assertTrue(!activity.isFinishing());

        card(grid, 0).performLongClick();
        deleteAndConfirm(activity);
        // One long-clicked picture is deleted, so two of three remain in both the grid and the
        // album.
        assertEquals(2, grid.getAdapter().getItemCount());
        assertEquals(2, Album.names().size());

        // Several: one system request for all (Android R and later); the user allows it.
        card(grid, 0).performLongClick();
        card(grid, 1).performClick();
        deleteAndConfirm(activity);
        // Takes the intent-sender request the activity raised for the deletion. Then Album's
        // MediaStore allows it, and RESULT_OK comes back under the same request code so the
        // activity can finish removing both pictures.
        ShadowActivity.IntentSenderRequest request = shadowOf(activity).getLastIntentSenderRequest();
        Album.MediaStoreWithRequests.allow(activity);
        shadowOf(activity).callOnActivityResult(request.requestCode, Activity.RESULT_OK, null);
        Album.idle(100);
        assertEquals(0, grid.getAdapter().getItemCount());
        assertTrue(Album.names().isEmpty());
        // With every picture gone, the pictures page shows its empty view again.
        assertEquals(View.VISIBLE, page(activity, R.id.creationsRecycler).findViewById(R.id.no_images).getVisibility());
    }

    private static RecyclerView pictures(Activity activity) {
        return activity.findViewById(R.id.creationsRecycler);
    }

    /**
     * The page is the grid's parent view. The "no images" view is looked up inside it.
     */
    private static View page(Activity activity, int recyclerId) {
        return (View) activity.findViewById(recyclerId).getParent();
    }

    private static View card(RecyclerView grid, int position) {
        // Idles first so the grid can bind. If the position is not laid out, the view holder is
        // null and the lookup throws.
        Album.idle(50);
        return grid.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.card);
    }

    private static void deleteAndConfirm(Activity activity) {
        activity.findViewById(R.id.deleteImages).performClick();
        Album.idle(50);
        // The confirm dialog is the latest one shown. The idle after the delete click lets it
        // appear before "yes" is clicked.
        View yes = org.robolectric.shadows.ShadowDialog.getLatestDialog().findViewById(R.id.delete_yes_button);
        yes.performClick();
        Album.idle(50);
    }
}
