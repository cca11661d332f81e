package galsavio.funny_photo_editor;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Movie;
import android.os.Environment;

import util.PremiumChecker;

public final class StorageUtils {
    static Movie movie;
    public static Bitmap bitmap;
    public static boolean flashEnabled;

    /**
     * When PremiumChecker.isPremium() passes, files go under the app-specific external directory.
     * Otherwise they go under the shared external storage root.
     */
    public static String getStorageDir(Context context) {
        if (PremiumChecker.isPremium()) {
            return context.getExternalFilesDir(null).getAbsolutePath();
        }
        return Environment.getExternalStorageDirectory().toString();
    }

    // The name most callers use for the same root, so writers and readers meet in one folder.
    public static String getStoragePath(Context context) {
        return getStorageDir(context);
    }

    /**
     * Passed between screens as a Serializable extra.
     */
    public enum EditorFeature {
        FUNNY_EDITOR,
        FUNNY_IMAGES,
        FUNNY_FRAMES
    }
}
