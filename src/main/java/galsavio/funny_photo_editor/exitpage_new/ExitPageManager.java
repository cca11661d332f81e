/*
 * start runs fetch on a new thread; fetch downloads the list, saves each entry's icon, adds that
 * icon's local path to the entry and writes the whole list, then posts the outcome to the main
 * thread. stop and release can cut this short at any point: stop ends the icon loop and skips
 * writing, and either one keeps the posted callback from reaching the listener.
 */
package galsavio.funny_photo_editor.exitpage_new;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.File;
import java.io.FileOutputStream;

import galsavio.funny_photo_editor.R;
import galsavio.funny_photo_editor.StorageUtils;
import listeners.ExitPageListener;
import network.NetworkUtils;

/**
 * Fetches the exit page's promoted-apps list and their icons, and writes them where ExitActivity
 * reads them (.Visu/scripts/vs_exitAds.txt, icons beside it); then tells the listener.
 */
public class ExitPageManager {
    private final Context context;
    private ExitPageListener listener;
    /**
     * Volatile because stop writes it on the caller's thread while the worker thread and the
     * posted callback read it.
     */
    private volatile boolean stopped;

    public ExitPageManager(Context context, ExitPageListener listener) {
        this.context = context;
        this.listener = listener;
    }

    public void start() {
        stopped = false;
        new Thread(this::fetch).start();
    }

    public void stop() {
        stopped = true;
    }

    public void release() {
        listener = null;
    }

    private void fetch() {
        boolean done = false;
        try {
            // The storage root ExitActivity reads from.
            File dir = new File(StorageUtils.getStorageDir(context), ".Visu/scripts");
            dir.mkdirs();
            JSONObject list = new JSONObject(new String(NetworkUtils.download(context.getString(R.string.exit_ads_url)), "UTF-8"));
            JSONArray ads = list.getJSONArray("exit_ads");
            // A stop between icons leaves the loop early, and the list file is then not written.
            for (int i = 0; i < ads.length() && !stopped; i++) {
                JSONObject ad = ads.getJSONObject(i);
                File icon = new File(dir, "app_icon_" + i + ".png");
                try (FileOutputStream out = new FileOutputStream(icon)) {
                    out.write(NetworkUtils.download(ad.getString("app_icon_link")));
                }
                ad.put("local_path_for_app_icon", icon.getAbsolutePath());
            }
            if (!stopped) {
                try (FileOutputStream out = new FileOutputStream(new File(dir, "vs_exitAds.txt"))) {
                    out.write(list.toString().getBytes("UTF-8"));
                }
                // Set only once the list file is written; any exception in download, parsing or
                // writing leaves it false, so the listener hears onExitAdFailed.
                done = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        final boolean shown = done;
        new Handler(Looper.getMainLooper()).post(() -> {
            // Checked when the post runs, so a stop or release that comes after the download still
            // suppresses the callback.
            if (listener == null || stopped) {
                return;
            }
            if (shown) {
                listener.onExitAdShown();
            } else {
                listener.onExitAdFailed();
            }
        });
    }
}
