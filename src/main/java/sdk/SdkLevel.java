package sdk;

import android.os.Build;

public final class SdkLevel {

    // Android 13 replaced the storage read permission with READ_MEDIA_IMAGES.
    public static boolean usesMediaImagesPermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU;
    }

    // From R on, writes go to app-specific storage, so reading shared storage is all that is asked.
    public static boolean usesReadStoragePermission() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
}
