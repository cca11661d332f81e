package galsavio.funny_photo_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.net.Uri;
import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import galsavio.funny_photo_editor.media.Media;
import prefs.AppPrefs;

/** Job: set a picture, then a GIF, as live wallpaper from share; the service's engine draws it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = ShadowWallpaperEngine.class)
public class LiveWallpaperTest {

    @Test
    public void setsPictureThenGifAndTheServiceDrawsThem() throws Exception {
        Album.open();
        WallpaperService.Engine engine = setWallpaper(Album.savePicture(1000L, Color.RED), "1000.jpg", true);
        // A JPEG keeps the colour only nearly.
        assertEquals(255, Color.red(ShadowWallpaperEngine.screen.getPixel(180, 320)), 3);
        assertEquals(0, Color.green(ShadowWallpaperEngine.screen.getPixel(180, 320)), 3);
        engine.onDestroy();

        // The GIF plays: red first, blue once its first frame (150 ms) is over.
        engine = setWallpaper(Album.saveGif(3000L, Color.RED, Color.BLUE), "3000.gif", false);
        assertEquals(Color.RED, ShadowWallpaperEngine.screen.getPixel(180, 320));
        Album.idle(200);
        assertEquals(Color.BLUE, ShadowWallpaperEngine.screen.getPixel(180, 320));

        // The 20 x 20 GIF is scaled to 640 x 640; scrolling to the last home page shows its right
        // edge, and the screen stays covered.
        engine.onOffsetsChanged(1f, 0f, 0.5f, 0f, 0, 0);
        Album.idle(200);
        assertNotEquals(Color.BLACK, ShadowWallpaperEngine.screen.getPixel(359, 320));
    }

    /** Share's "set wallpaper", then the picker starting the service and its engine on the screen. */
    private static WallpaperService.Engine setWallpaper(Uri uri, String name, boolean isPng) {
        Media media = new Media();
        media.setUri(uri.toString());
        media.setName(name);
        Intent intent = new Intent(Album.context(), ShareActivity.class).putExtra("media_object", media).putExtra("isFrom", false);
        ShareActivity share = Robolectric.buildActivity(ShareActivity.class, intent).setup().get();
        share.findViewById(R.id.setWall).performClick();
        Intent picker = shadowOf(share).getNextStartedActivity();
        assertEquals(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER, picker.getAction());
        assertEquals(new ComponentName(share, FunnyWallService.class),
                picker.getParcelableExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT));
        SharedPreferences prefs = AppPrefs.getPreferences(share);
        assertEquals(uri.toString(), prefs.getString("bgImagePref", null));
        assertEquals(isPng, prefs.getBoolean("isPng", !isPng));

        FunnyWallService service = Robolectric.setupService(FunnyWallService.class);
        WallpaperService.Engine engine = service.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onSurfaceCreated(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);
        Album.idle(20);
        return engine;
    }
}
