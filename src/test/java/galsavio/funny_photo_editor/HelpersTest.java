/*
 * Robolectric tests with native graphics that check three helpers. The first is
 * FileNameComparator's ordering. The second is ImageSaver saving into and deleting from the app's
 * album through a MediaStore content provider registered by the test. The third is BitmapLoader
 * shrinking large files according to its static maxSize.
 */
package galsavio.funny_photo_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.provider.MediaStore;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import comparators.FileNameComparator;
import galsavio.funny_photo_editor.media.Media;
import imaging.BitmapLoader;
import storage.ImageSaver;

/** The rules the frame, GIF, save/creations and editor jobs rest on. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class HelpersTest {

    @Test
    public void framesAndIconsSortByNumberThenName() {
        // Numeric prefixes compare as numbers, so 2 sorts before 10 although "10" is lexically
        // smaller. "11icon.png" and "11.png" share the number 11 and are then ordered by name.
        File[] files = {new File("11icon.png"), new File("10.png"), new File("2.png"), new File("11.png"), new File("1.png")};
        Arrays.sort(files, FileNameComparator.INSTANCE);
        List<String> names = new ArrayList<>();
        for (File f : files) names.add(f.getName());
        assertEquals(Arrays.asList("1.png", "2.png", "10.png", "11.png", "11icon.png"), names);
    }

    @Test
    public void savedImageShowsInCreationsAlbumAndDeletes() {
        // Registering the provider under the MediaStore authority means ImageSaver's insert and
        // delete, BitmapLoader's decode and albumNames' query all hit the same store.
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        Context context = RuntimeEnvironment.getApplication();
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(Color.RED);

        // The long argument becomes the display name, as the next assertion shows: 1234 gives
        // "1234.jpg".
        Uri uri = ImageSaver.saveImage(context, bitmap, 1234L);
        assertNotNull(uri);
        assertEquals(Arrays.asList("1234.jpg"), albumNames(context));
        Bitmap back = BitmapLoader.decodeUri(context, uri);
        assertEquals(40, back.getWidth());

        Media media = new Media();
        media.setPath(uri.toString());
        // Media is given the content URI string as its path. A null result here goes together with
        // the album becoming empty.
        assertNull(ImageSaver.deleteMedia(context, media));
        assertEquals(new ArrayList<String>(), albumNames(context));
        // Already gone: still null, so a repeated call after the system dialog closes the screen.
        assertNull(ImageSaver.deleteMedia(context, media));
    }

    @Test
    public void largePictureIsSampledDownToMaxSize() throws Exception {
        File file = new File(RuntimeEnvironment.getApplication().getCacheDir(), "big.png");
        Bitmap big = Bitmap.createBitmap(3400, 1700, Bitmap.Config.ARGB_8888);
        try (FileOutputStream os = new FileOutputStream(file)) {
            big.compress(Bitmap.CompressFormat.PNG, 100, os);
        }
        // maxSize is static, so the finally block resets it to 800 to keep other tests in the same
        // process unaffected.
        BitmapLoader.maxSize = 256;
        try {
            // Halves while both halves stay above 256: 3400x1700 -> 850x425 (a third halving would give 212).
            Bitmap bitmap = BitmapLoader.decodeFile(file.getPath());
            assertEquals(850, bitmap.getWidth());
            assertEquals(425, bitmap.getHeight());
        } finally {
            BitmapLoader.maxSize = 800;
        }
    }

    // The query CreationsFragment and LauncherActivity run on the album.
    private static List<String> albumNames(Context context) {
        List<String> names = new ArrayList<>();
        // Filters by the album's bucket name and orders by DATE_TAKEN, newest first, returning
        // display names in that order. The try closes the cursor.
        try (Cursor cursor = context.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.DISPLAY_NAME}, "bucket_display_name=? ",
                new String[]{"Funny Photo Editor"}, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC")) {
            while (cursor.moveToNext()) names.add(cursor.getString(0));
        }
        return names;
    }
}
