package storage;

import android.app.RecoverableSecurityException;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.IntentSender;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import galsavio.funny_photo_editor.media.Media;

/**
 * Saves pictures into the "Funny Photo Editor" album that the creations screens query, and deletes
 * them again. Saving follows MainActivity.saveGifFile, with JPEG in place of GIF.
 */
public final class ImageSaver {

    // Returns the new entry's Uri, or null when the picture could not be written.
    public static Uri saveImage(Context context, Bitmap bitmap, long timestamp) {
        ContentResolver resolver = context.getContentResolver();
        ContentValues contentValues = new ContentValues();
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                File albumName = new File(Environment.DIRECTORY_PICTURES, "Funny Photo Editor");
                contentValues.put(MediaStore.MediaColumns.RELATIVE_PATH, albumName + File.separator);
                // Hidden from other apps until the bytes are written.
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 1);
            } else {
                File albumName = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES), "Funny Photo Editor");
                if (!albumName.exists()) {
                    albumName.mkdirs();
                }
                contentValues.put(MediaStore.MediaColumns.DATA, new File(albumName, timestamp + ".jpg").getAbsolutePath());
            }
            contentValues.put(MediaStore.MediaColumns.DISPLAY_NAME, timestamp + ".jpg");
            contentValues.put(MediaStore.MediaColumns.DATE_ADDED, timestamp);
            contentValues.put(MediaStore.MediaColumns.MIME_TYPE, "image/jpeg");
            contentValues.put(MediaStore.MediaColumns.DATE_MODIFIED, timestamp);
            Uri uri = resolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, contentValues);
            if (uri == null) {
                return null;
            }
            try (OutputStream os = resolver.openOutputStream(uri)) {
                bitmap.compress(Bitmap.CompressFormat.JPEG, 100, os);
            }
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                contentValues.clear();
                contentValues.put(MediaStore.MediaColumns.IS_PENDING, 0);
                resolver.update(uri, contentValues, null, null);
            }
            return uri;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /**
     * Deletes one picture. Returns null when it is gone (deleted now, or already before), and a
     * sender only when the system must ask the user first; callers run it and call again.
     */
    public static IntentSender deleteMedia(Context context, Media media) {
        try {
            context.getContentResolver().delete(Uri.parse(media.getUri()), null, null);
            return null;
        } catch (SecurityException e) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q && e instanceof RecoverableSecurityException) {
                return ((RecoverableSecurityException) e).getUserAction().getActionIntent().getIntentSender();
            }
            throw e;
        }
    }

    // One system request for several pictures (Android R and later, as PremiumChecker guards).
    public static IntentSender createBatchDeleteRequest(Context context, List<Media> mediaList) {
        List<Uri> uris = new ArrayList<>();
        for (Media media : mediaList) {
            uris.add(Uri.parse(media.getUri()));
        }
        return MediaStore.createDeleteRequest(context.getContentResolver(), uris).getIntentSender();
    }
}
