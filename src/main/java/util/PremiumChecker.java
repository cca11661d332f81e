package util;

import android.os.Build;

/**
 * Despite its name this is the Android R switch: from R on, files go to app-specific storage and
 * media deletes go through MediaStore requests.
 */
public final class PremiumChecker {

    public static boolean isPremium() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R;
    }
}
