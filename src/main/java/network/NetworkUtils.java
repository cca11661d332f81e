package network;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;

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

    // The whole body of a GET; anything but 200 OK is an error. Callers run it off the main thread.
    public static byte[] download(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try {
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                throw new Exception("HTTP " + connection.getResponseCode() + " for " + url);
            }
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try (InputStream in = connection.getInputStream()) {
                byte[] buffer = new byte[8192];
                for (int n; (n = in.read(buffer)) != -1; ) {
                    bytes.write(buffer, 0, n);
                }
            }
            return bytes.toByteArray();
        } finally {
            connection.disconnect();
        }
    }
}
