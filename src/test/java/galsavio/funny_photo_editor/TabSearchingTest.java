/*
 * Robolectric end-to-end tests of the picture picker TabSearching: each test reaches it the way a
 * user does, or opens it in another mode, then picks a picture from a gallery folder, the camera
 * or a web search tab and follows it through CropImageActivity into the editor intent or the
 * picker's result. setUp starts a local content server, registers MediaStoreStandIn for the media
 * authority, grants the read and camera permissions and declares a camera. The helpers chain as
 * openFromHome, then pickFromGallery or pickWebImage, then crop, each handing on the next started
 * intent. Loading is asynchronous, so waits poll with short sleeps and Album.idle up to a bound.
 * Pictures come back as URIs, are decoded through the content resolver, and are compared by colour
 * with a loose tolerance.
 */
package galsavio.funny_photo_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;

import androidx.fragment.app.Fragment;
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

import java.io.InputStream;
import java.io.OutputStream;
import java.net.URL;

import galsavio.funny_photo_editor.crop_image.CropImageActivity;
import galsavio.funny_photo_editor.custom_grid_gallery.Image_Selection_From_Gallery;

/** The picture pickers behind the home grid's "select photo" button: gallery, camera, Google, Instagram. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class TabSearchingTest {
    /**
     * The extra that carries the chosen web picture's address to the editor; the tests compare it
     * with the address the content server serves.
     */
    private static final String URL_KEY = "com.nostra13.example.universalimageloader.IMAGE_POSITION";

    /** The media store stand-in with the BUCKET_ID column the gallery asks for (here the folder's name). */
    @Before
    public void setUp() {
        // The server is started before any screen asks for web images, and the provider is
        // registered under MediaStore.AUTHORITY so that media inserts and queries go to it.
        contentserver.ContentServer.start();
        Robolectric.setupContentProvider(MediaStoreStandIn.class, MediaStore.AUTHORITY);
        // With both permissions granted up front, the gallery reads without a prompt; the camera
        // test revokes CAMERA itself to exercise the request.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        shadowOf(Album.context().getPackageManager()).setSystemFeature("android.hardware.camera", true);
    }

    @Test
    public void galleryPictureIsCroppedIntoTheEditor() throws Exception {
        // Camera is taken later (2000) than Holiday (1000), which sets the folder order the
        // gallery shows.
        insertPicture("DCIM/Camera/", Color.RED, 2000);
        insertPicture("Pictures/Holiday/", Color.BLUE, 1000);
        TabSearching tabs = openFromHome();

        // Folders come newest first: Camera, then Holiday.
        assertEquals(2, ((RecyclerView) tabs.findViewById(R.id.lstGallery)).getAdapter().getItemCount());
        // Index 1 is Holiday, so the picture picked is the blue one.
        Image_Selection_From_Gallery pictures = pickFromGallery(tabs, 1);
        // The folder screen, not TabSearching, starts the crop, so it gets the crop result and
        // starts the editor.
        Intent editor = crop(pictures, Album.nextStarted(pictures));
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        // Both the gallery and the camera paths tag the editor with source 1.
        assertEquals(1, editor.getIntExtra("isFrom", 0));
        assertColor(Color.BLUE, centre(decode(Uri.parse(editor.getStringExtra("img_uri")))));
    }

    @Test
    public void cameraShotIsCroppedIntoTheEditor() throws Exception {
        TabSearching tabs = openFromHome();
        // Without the camera permission the button asks first; the grant opens the camera at once.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.CAMERA);
        tabs.findViewById(R.id.cameraButton).performClick();
        // The asserted code is that of the camera permission request the button makes.
        assertEquals(33, shadowOf(tabs).getLastRequestedPermission().requestCode);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The result callback is called by hand with the grant, and it goes straight on to start
        // the capture.
        tabs.onRequestPermissionsResult(33, new String[]{Manifest.permission.CAMERA}, new int[]{PackageManager.PERMISSION_GRANTED});
        ShadowActivity.IntentForResult capture = shadowOf(tabs).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.intent.getAction());

        // The device's camera writes its shot where the app asked.
        Bitmap shot = Bitmap.createBitmap(60, 40, Bitmap.Config.ARGB_8888);
        shot.eraseColor(Color.GREEN);
        // The capture intent names an output URI in EXTRA_OUTPUT; a 60×40 green JPEG is written
        // there through the resolver, as a camera app would.
        try (OutputStream out = tabs.getContentResolver().openOutputStream(capture.intent.getParcelableExtra(MediaStore.EXTRA_OUTPUT))) {
            shot.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
        // An empty result intent, since the shot is already at the output URI.
        shadowOf(tabs).receiveResult(capture.intent, Activity.RESULT_OK, new Intent());

        // TabSearching itself starts the crop after the camera result.
        Intent editor = crop(tabs, shadowOf(tabs).getNextStartedActivityForResult());
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(1, editor.getIntExtra("isFrom", 0));
        assertColor(Color.GREEN, centre(decode(Uri.parse(editor.getStringExtra("img_uri")))));
    }

    @Test
    public void googleResultOpensTheEditorOnThatImage() throws Exception {
        TabSearching tabs = openFromHome();
        // In the editor mode the helper returns the intent that starts MainActivity.
        Intent editor = pickWebImage(tabs, GoogleImageSearchFragment.class, "funny cat");
        // The first result for the query, with its space encoded as %20.
        String url = "https://search.example/images/funny%20cat/1.jpg";
        assertEquals(url, editor.getStringExtra(URL_KEY));
        assertEquals(5, editor.getIntExtra("isFrom", 0));

        // MainActivity loads the address asynchronously, so the test polls up to 200 times at 20
        // ms for the image view to get a drawable.
        MainActivity main = Robolectric.buildActivity(MainActivity.class, editor).setup().get();
        Drawable shown = null;
        for (int i = 0; i < 200 && shown == null; i++) {
            Thread.sleep(20);
            Album.idle(20);
            shown = main.imageView.getDrawable();
        }
        Bitmap served;
        // The same address is fetched directly so that its pixels can be compared with what the
        // editor shows.
        try (InputStream in = new URL(url).openStream()) {
            served = BitmapFactory.decodeStream(in);
        }
        Bitmap bitmap = ((BitmapDrawable) shown).getBitmap();
        // The shown bitmap may be scaled but keeps the served 640 × 480 shape: about 1.333, within
        // 0.02.
        assertEquals(640 / 480f, bitmap.getWidth() / (float) bitmap.getHeight(), 0.02);
        assertColor(served.getPixel(2, 2), bitmap.getPixel(1, 1));
    }

    @Test
    public void instagramPhotoOpensTheEditor() throws Exception {
        TabSearching tabs = openFromHome();
        Intent editor = pickWebImage(tabs, InstagramFragment.class, "funny.user");
        assertEquals(MainActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals("https://photos.example/funny.user/media/1.jpg", editor.getStringExtra(URL_KEY));
        // Instagram picks are tagged with source 4, Google picks with 5.
        assertEquals(4, editor.getIntExtra("isFrom", 0));
    }

    @Test
    public void framesModeGetsAWebPictureDownloadedAndCropped() throws Exception {
        Intent intent = new Intent(Album.context(), TabSearching.class);
        // In the frames mode TabSearching does not open the editor: the web pick is cropped and
        // handed back as this screen's result.
        intent.putExtra("AwesomeEnum", StorageUtils.EditorFeature.FUNNY_FRAMES);
        TabSearching tabs = Robolectric.buildActivity(TabSearching.class, intent).setup().get();
        Intent result = pickWebImage(tabs, InstagramFragment.class, "someone");
        // The screen finishes itself with RESULT_OK, and img_uri points at the cropped copy, which
        // keeps the 4:3 shape.
        assertTrue(tabs.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(tabs).getResultCode());
        Bitmap picture = decode(Uri.parse(result.getStringExtra("img_uri")));
        assertEquals(640 / 480f, picture.getWidth() / (float) picture.getHeight(), 0.02);
    }

    @Test
    public void imagesModeGetsTheGalleryPictureBack() throws Exception {
        insertPicture("DCIM/Camera/", Color.RED, 2000);
        Intent intent = new Intent(Album.context(), TabSearching.class);
        // In the images mode the gallery pick comes back with no crop and no editor.
        intent.putExtra("AwesomeEnum", StorageUtils.EditorFeature.FUNNY_IMAGES);
        TabSearching tabs = Robolectric.buildActivity(TabSearching.class, intent).setup().get();
        // The wait lets the folder list load, so the helper can find the first folder's view
        // holder.
        Album.idle(100);
        Image_Selection_From_Gallery pictures = pickFromGallery(tabs, 0);
        assertEquals(Activity.RESULT_OK, shadowOf(pictures).getResultCode());
        // The folder screen's RESULT_OK and its intent are handed back to TabSearching as its
        // activity result.
        shadowOf(tabs).receiveResult(pictures.getIntent(), Activity.RESULT_OK, shadowOf(pictures).getResultIntent());

        assertTrue(tabs.isFinishing());
        Intent result = shadowOf(tabs).getResultIntent();
        // isPathSending is false, so selectedImagePath holds a URI string, which the test decodes.
        assertEquals(false, result.getBooleanExtra("isPathSending", true));
        assertColor(Color.RED, centre(decode(Uri.parse(result.getStringExtra("selectedImagePath")))));
    }

    /** Taps a folder in the gallery tab, then the one picture on the folder's screen; gives that screen. */
    private static Image_Selection_From_Gallery pickFromGallery(TabSearching tabs, int folder) {
        RecyclerView folders = tabs.findViewById(R.id.lstGallery);
        // Tapping the folder's frame starts the folder screen for a result; that screen is then
        // built from the very same intent.
        folders.findViewHolderForAdapterPosition(folder).itemView.findViewById(R.id.folder_frame_layout).performClick();
        Intent pick = shadowOf(tabs).getNextStartedActivityForResult().intent;
        assertEquals(Image_Selection_From_Gallery.class.getName(), pick.getComponent().getClassName());
        Image_Selection_From_Gallery pictures = Robolectric.buildActivity(Image_Selection_From_Gallery.class, pick).setup().get();
        Album.idle(100);
        RecyclerView grid = pictures.findViewById(R.id.images_recycler_view);
        // Each folder holds exactly one inserted picture, so the grid must show one item.
        assertEquals(1, grid.getAdapter().getItemCount());
        grid.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.root_frame_layout2).performClick();
        return pictures;
    }

    /** Taps "select photo" on the home grid and opens the screen it starts. */
    private static TabSearching openFromHome() throws Exception {
        // The wait is bounded at 150 × 20 ms; if the grid never appears, the click below fails.
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        // The home grid, with its title row, comes once the content list is loaded.
        for (int i = 0; i < 150 && home.findViewById(R.id.select_photo_layout) == null; i++) {
            Thread.sleep(20);
            Album.idle(20);
        }
        home.findViewById(R.id.select_photo_layout).performClick();
        // Only the editor mode is reached from the home grid.
        Intent next = Album.nextStarted(home).intent;
        assertEquals(StorageUtils.EditorFeature.FUNNY_EDITOR, next.getSerializableExtra("AwesomeEnum"));
        TabSearching tabs = Robolectric.buildActivity(TabSearching.class, next).setup().get();
        Album.idle(100);
        return tabs;
    }

    /**
     * Types into the tab's field, searches, waits for the grid and taps its first picture. In the
     * editor mode gives the started editor; in the frames mode crops and gives the tab's result.
     */
    private static Intent pickWebImage(TabSearching tabs, Class<? extends Fragment> type, String text) throws Exception {
        // Matched by exact class, so a subclass of the tab is not found; if the class appears
        // twice, the last match is kept.
        Fragment tab = null;
        for (Fragment f : tabs.getSupportFragmentManager().getFragments()) {
            if (f.getClass() == type) tab = f;
        }
        View page = tab.getView();
        ((EditText) page.findViewById(R.id.web_search_text)).setText(text);
        page.findViewById(R.id.web_search_button).performClick();
        RecyclerView grid = page.findViewById(R.id.web_images_grid);
        // Results arrive asynchronously; the test polls up to 250 × 20 ms and then expects exactly
        // 12 pictures in the grid.
        for (int i = 0; i < 250 && grid.getAdapter().getItemCount() == 0; i++) {
            Thread.sleep(20);
            Album.idle(20);
        }
        assertEquals(12, grid.getAdapter().getItemCount());
        // The extra wait lets the grid lay out its first item, so that its view holder exists for
        // the tap.
        Album.idle(100);
        grid.findViewHolderForAdapterPosition(0).itemView.performClick();
        ShadowActivity.IntentForResult next = null;
        // The tap either starts an activity or leads the screen to finish, so the loop stops at
        // the first of these.
        for (int i = 0; i < 250 && next == null && !tabs.isFinishing(); i++) {
            Thread.sleep(20);
            Album.idle(20);
            next = shadowOf(tabs).getNextStartedActivityForResult();
        }
        // A crop start means the frames mode: crop is run, and the result the screen finished with
        // is returned instead of a started intent.
        if (next.intent.getComponent().getClassName().equals(CropImageActivity.class.getName())) {
            crop(tabs, next);
            return shadowOf(tabs).getResultIntent();
        }
        return next.intent;
    }

    /** Runs the crop screen the host started with its window as it opens, hands the result back; gives what the host starts next. */
    private static Intent crop(Activity host, ShadowActivity.IntentForResult started) {
        // Every crop in these flows is started with this request code.
        assertEquals(203, started.requestCode);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, started.intent).setup().get();
        Album.idle(100);
        // Done crops the whole picture, since no crop window is changed.
        crop.findViewById(R.id.crop_image_done).performClick();
        // Clearing the queue means the next started activity can only be one that the host starts
        // in answer to the crop result.
        shadowOf(host).clearNextStartedActivities();
        // The crop's result code and intent are delivered to the host's activity-result handling.
        shadowOf(host).receiveResult(started.intent, shadowOf(crop).getResultCode(), shadowOf(crop).getResultIntent());
        ShadowActivity.IntentForResult next = shadowOf(host).getNextStartedActivityForResult();
        // Null when the host starts nothing, as when it finishes with a result instead.
        return next == null ? null : next.intent;
    }

    private static void insertPicture(String folder, int color, long taken) throws Exception {
        ContentResolver resolver = Album.context().getContentResolver();
        ContentValues values = new ContentValues();
        // The name is made from the time taken, so each inserted picture gets its own name.
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, taken + ".jpg");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
        // RELATIVE_PATH sets the folder the gallery groups the picture under.
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, folder);
        values.put(MediaStore.Images.ImageColumns.DATE_TAKEN, taken);
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        // A one-colour picture still reads as that colour after JPEG compression, cropping or
        // scaling.
        Bitmap bitmap = Bitmap.createBitmap(80, 60, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out);
        }
    }

    private static Bitmap decode(Uri uri) throws Exception {
        // Opening through the resolver reads both content URIs and file URIs.
        try (InputStream in = Album.context().getContentResolver().openInputStream(uri)) {
            return BitmapFactory.decodeStream(in);
        }
    }

    private static int centre(Bitmap bitmap) {
        // For an 80×60 picture this is pixel (40, 30).
        return bitmap.getPixel(bitmap.getWidth() / 2, bitmap.getHeight() / 2);
    }

    private static void assertColor(int expected, int actual) {
        // Each RGB channel must lie within 39 of the expected value, and alpha is ignored, which
        // allows for JPEG and scaling drift.
        assertTrue(String.format("expected %08x, got %08x", expected, actual),
                Math.abs(Color.red(expected) - Color.red(actual)) < 40
                        && Math.abs(Color.green(expected) - Color.green(actual)) < 40
                        && Math.abs(Color.blue(expected) - Color.blue(actual)) < 40);
    }
}
