package galsavio.funny_photo_editor;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ClipData;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.provider.MediaStore;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import storage.ImageSaver;

/**
 * Test helper: the album "Funny Photo Editor" in the media store stand-in, filled the way the
 * editors save (ImageSaver for pictures, MainActivity's GIF save for GIFs).
 */
final class Album {

    /** The media store stand-in plus the system's batch delete request (R and later). */
    public static class MediaStoreWithRequests extends MediaStoreStandIn {
        static final List<Uri> requested = new ArrayList<>();

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            if (!"create_delete_request".equals(method)) {
                return null;
            }
            ClipData clip = extras.getParcelable("clip_data");
            requested.clear();
            for (int i = 0; i < clip.getItemCount(); i++) {
                requested.add(clip.getItemAt(i).getUri());
            }
            Bundle result = new Bundle();
            result.putParcelable("result", PendingIntent.getActivity(getContext(), 0,
                    new Intent("android.provider.action.DELETE_REQUEST"), PendingIntent.FLAG_IMMUTABLE));
            return result;
        }

        /** The user allows the request: the system deletes the items. */
        static void allow(Context context) {
            for (Uri uri : requested) {
                context.getContentResolver().delete(uri, null, null);
            }
        }
    }

    static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    static void open() {
        Robolectric.setupContentProvider(MediaStoreWithRequests.class, MediaStore.AUTHORITY);
    }

    static Uri savePicture(long timestamp, int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        return ImageSaver.saveImage(context(), bitmap, timestamp);
    }

    /** A two-frame GIF (one colour each), saved as MainActivity saves one. */
    static Uri saveGif(long timestamp, int first, int second) throws Exception {
        ContentResolver resolver = context().getContentResolver();
        ContentValues values = new ContentValues();
        values.put(MediaStore.MediaColumns.DISPLAY_NAME, timestamp + ".gif");
        values.put(MediaStore.MediaColumns.MIME_TYPE, "image/gif");
        values.put(MediaStore.MediaColumns.RELATIVE_PATH, "Pictures/Funny Photo Editor/");
        Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, values);
        try (OutputStream out = resolver.openOutputStream(uri)) {
            GifEncoder encoder = new GifEncoder();
            encoder.setDefaultDelay();
            encoder.setDefaultRepeat();
            encoder.start(out);
            for (int color : new int[]{first, second}) {
                Bitmap frame = Bitmap.createBitmap(20, 20, Bitmap.Config.ARGB_8888);
                frame.eraseColor(color);
                encoder.addFrame(frame);
            }
            encoder.finish();
        }
        return uri;
    }

    static List<String> names() {
        List<String> names = new ArrayList<>();
        try (Cursor cursor = context().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                new String[]{MediaStore.Images.ImageColumns.DISPLAY_NAME}, "bucket_display_name=? ",
                new String[]{"Funny Photo Editor"}, null)) {
            while (cursor.moveToNext()) names.add(cursor.getString(0));
        }
        return names;
    }

    /** Runs the main looper in step with the clock until the activity starts another one (ads run on threads). */
    static ShadowActivity.IntentForResult nextStarted(Activity activity) throws InterruptedException {
        for (int i = 0; i < 100; i++) {
            idle(50);
            ShadowActivity.IntentForResult next = shadowOf(activity).getNextStartedActivityForResult();
            if (next != null) {
                // Also the plain record of the same start, so later checks see only what follows.
                shadowOf(activity).getNextStartedActivity();
                return next;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("no activity started");
    }

    static void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }
}
