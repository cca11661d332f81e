package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import galsavio.funny_photo_editor.FunnyPhotoEditorApplication;

public final class NetworkUtils {

    /**
     * Same check as ShareActivity's: a missing connectivity service, no active network or an
     * exception count as offline.
     */
    public static boolean isNetworkAvailable(Context context) {
        NetworkInfo info = null;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            info = connectivityManager.getActiveNetworkInfo();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return info != null && info.isConnected();
    }

    // Online, and the user's consent allows ad requests.
    public static boolean canLoadAds(Context context) {
        return isNetworkAvailable(context) && FunnyPhotoEditorApplication.getInstance().getConsentManager().canRequestAds();
    }
}
