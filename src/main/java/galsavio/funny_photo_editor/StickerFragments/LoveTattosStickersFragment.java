/*
 * Shows a three-column grid of stickers for one category and saves chosen remote stickers into a
 * local folder. On view creation, LoadStickersTask builds the shared stickerItems list in the
 * background. It holds saved files for the category, then a "download all" tile when needed, then
 * category URLs whose file is not yet on disk, and only after that does it attach a new
 * StickersAdapter. Tapping a saved tile reports its path to the host activity, and tapping a URL
 * tile runs DownloadTask for that one image. Tapping the tile asks the host for a bulk download;
 * downloadAllStickers then runs DownloadAllTask, which fetches every URL item and merges the
 * results back into the list. All of them read and mutate the same stickerItems list and build the
 * same folder path from recyclerView's context, so the view must exist and the host must implement
 * StickerListener.
 */
package galsavio.funny_photo_editor.StickerFragments;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import galsavio.funny_photo_editor.Constants;
import galsavio.funny_photo_editor.FunnyImageEditingActivity;
import galsavio.funny_photo_editor.R;
import galsavio.funny_photo_editor.comparator.LastModifiedFileComparator;

import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import network.NetworkUtils;

import com.bumptech.glide.request.target.Target;

/**
 * Fragment whose whole state is the category read from its arguments plus the two lists below; one
 * instance serves any category passed to newInstance.
 */
public class LoveTattosStickersFragment extends Fragment {

    /**
     * Set in onCreateView and also used as the Context source when building the sticker folder
     * path, so path-building methods need the view to have been created.
     */
    private RecyclerView recyclerView;
    /**
     * Created fresh in LoadStickersTask.onPostExecute; the download tasks call its notify methods,
     * so they expect a load to have finished first.
     */
    private StickersAdapter adapter;
    /**
     * Remote image addresses for the current category, refilled by populateUrls on every load.
     */
    private final ArrayList<String> urls = new ArrayList<>();
    /**
     * Backing list for the adapter, in display order; items of all three DATA_TYPE kinds live here
     * and are shifted in place by the download tasks.
     */
    private final ArrayList<StickerItem> stickerItems = new ArrayList<>();
    /**
     * Host activity captured in onAttach; it is cast to StickerListener on every selection, so the
     * host must implement that interface.
     */
    private Activity activity;
    /**
     * Read from the fragment arguments; selects both the URL set and the file-name filter for
     * saved stickers.
     */
    private FunnyImageEditingActivity.STICKERS_CATEGORY category;

    /**
     * Fills urls with the twenty numbered PNG addresses for the current category, each named after
     * the category followed by 1 to 20.
     */
    private void populateUrls() {
        // Clearing first keeps a reload from doubling the list, since the field outlives each
        // LoadStickersTask run.
        urls.clear();

        // A null category makes this switch throw NullPointerException; in LoadStickersTask that
        // is caught, so the missing-URL tiles are simply not added.
        switch (category) {

            case MUSTACHE:
                urls.add("https://storage.googleapis.com/vectorstickers/mustache1.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache2.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache3.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache4.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache5.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache6.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache7.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache8.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache9.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache10.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache11.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache12.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache13.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache14.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache15.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache16.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache17.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache18.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache19.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache20.png");

                break;

            case EYEEXPRESSION:

                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression1.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression2.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression3.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression4.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression5.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression6.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression7.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression8.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression9.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression10.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression11.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression12.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression13.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression14.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression15.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression16.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression17.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression18.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression19.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression20.png");

                break;

            case GLOWING:

                urls.add("https://storage.googleapis.com/vectorstickers/glowing1.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing2.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing3.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing4.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing5.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing6.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing7.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing8.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing9.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing10.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing11.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing12.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing13.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing14.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing15.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing16.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing17.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing18.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing19.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing20.png");

                break;

            case FLOWERSCROWN:

                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown1.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown2.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown3.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown4.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown5.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown6.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown7.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown8.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown9.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown10.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown11.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown12.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown13.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown14.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown15.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown16.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown17.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown18.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown19.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown20.png");

                break;

            case LOVETATTOOS:
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos1.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos2.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos3.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos4.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos5.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos6.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos7.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos8.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos9.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos10.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos11.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos12.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos13.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos14.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos15.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos16.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos17.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos18.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos19.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos20.png");

                break;

            case GOGGLE:

                urls.add("https://storage.googleapis.com/vectorstickers/goggle1.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle2.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle3.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle4.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle5.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle6.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle7.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle8.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle9.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle10.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle11.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle12.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle13.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle14.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle15.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle16.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle17.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle18.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle19.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle20.png");


                break;

            case CROWN:

                urls.add("https://storage.googleapis.com/vectorstickers/crown1.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown2.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown3.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown4.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown5.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown6.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown7.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown8.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown9.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown10.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown11.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown12.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown13.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown14.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown15.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown16.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown17.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown18.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown19.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown20.png");

                break;

            case CAP:
                urls.add("https://storage.googleapis.com/vectorstickers/cap1.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap2.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap3.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap4.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap5.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap6.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap7.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap8.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap9.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap10.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap11.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap12.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap13.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap14.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap15.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap16.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap17.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap18.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap19.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap20.png");

                break;
            // Categories without a case leave urls empty, so getMissingUrls returns nothing and
            // only saved files can appear.
            default:
                break;
        }


    }

    /**
     * Factory that carries the category in the argument bundle so it is restored with the
     * fragment; onCreateView reads it back.
     */
    public static LoveTattosStickersFragment newInstance(FunnyImageEditingActivity.STICKERS_CATEGORY category) {
        LoveTattosStickersFragment fragment = new LoveTattosStickersFragment();
        Bundle bundle = new Bundle();
        // The key must match the one read in onCreateView, or category stays null.
        bundle.putSerializable("love_tattoo_stickers", category);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Starts a single-sticker download for the tapped URL tile; position is that tile's index in
     * stickerItems and is carried into DownloadTask to replace the tile afterwards.
     */
    private void downloadSticker(String url, int position) {
        try {
            File stickersDir = new File(Constants.getRootPath(recyclerView.getContext()) + "/Funny Photo Editor/" + ".funnyImagesStickers");
            // The folder must exist before DownloadTask opens a FileOutputStream inside it,
            // otherwise the write fails and the task reports "Failed to download."
            if (!stickersDir.exists()) stickersDir.mkdirs();
            // Without a connection no task starts and only a toast is shown, so stickerItems is
            // left unchanged.
            if (NetworkUtils.isNetworkAvailable(activity))
                new DownloadTask(url, position).execute();
            else
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Lists saved sticker files for the current category, each wrapped as a PATH item, in the
     * order given by LastModifiedFileComparator; it returns an empty list on any error or empty
     * folder.
     */
    private ArrayList<StickerItem> loadLocalStickers() {
        final ArrayList<StickerItem> list = new ArrayList<>();
        try {
            File stickersDir = new File(Constants.getRootPath(recyclerView.getContext()) + "/Funny Photo Editor/" + ".funnyImagesStickers");
            // Creating the folder here means a first run lists an empty directory instead of
            // getting null back from listFiles.
            if (!stickersDir.exists()) stickersDir.mkdirs();
            File[] stickers = stickersDir.listFiles();
            if (stickers != null && stickers.length > 0) {
                // The grid shows saved stickers in this comparator's order, and the download tasks
                // later insert new files after these.
                Arrays.sort(stickers, LastModifiedFileComparator.LAST_MODIFIED_COMPARATOR);
                list.clear();
                for (File f : stickers) {
                    // Downloaded files are named after the category, e.g. "/cap1.png"
                    String file = File.separator + f.getName().toLowerCase().trim();
                    // For a category whose lowercased text is "crown", cate is "/crown":
                    // "/crown3.png" matches, but "/flowerscrown3.png" does not, because the
                    // leading separator anchors the match at the start of the name.
                    String cate = File.separator + category.toString().toLowerCase();
                    // Only png, jpg and jpeg endings are accepted, so other files in the shared
                    // folder are ignored.
                    if ((file.endsWith("png") || file.endsWith("jpg") || file.endsWith("jpeg")) && file.contains(cate))
                        list.add(new StickerItem(f.getAbsolutePath(), null, DATA_TYPE.PATH));
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns a URL item for each category address whose file is not yet in the sticker folder,
     * keeping the order of urls.
     */
    private ArrayList<StickerItem> getMissingUrls() {
        final ArrayList<StickerItem> list = new ArrayList<>();
        for (String url : urls) {
            // The substring keeps the leading slash, e.g. ".../cap7.png" gives "/cap7.png", the
            // same name DownloadTask writes.
            String name = url.substring(url.lastIndexOf("/"));
            String path = Constants.getRootPath(recyclerView.getContext()) + "/Funny Photo Editor/" + ".funnyImagesStickers";
            File dir = new File(path);
            // java.io.File joins a child that starts with a separator onto the parent, so this
            // still points inside the sticker folder.
            File image = new File(dir, name);
            if (!image.exists()) list.add(new StickerItem(null, url, DATA_TYPE.URL));
        }
        return list;
    }

    /**
     * Public entry for the bulk download, meant to follow the host's onDownloadRequested callback;
     * it needs onCreateView to have run because it reads recyclerView.
     */
    public void downloadAllStickers() {
        try {
            File stickersDir = new File(Constants.getRootPath(recyclerView.getContext()) + "/Funny Photo Editor/" + ".funnyImagesStickers");
            if (!stickersDir.exists()) stickersDir.mkdirs();
            // The task gets the live stickerItems list, not a copy, so it iterates the same items
            // the adapter is showing.
            if (NetworkUtils.isNetworkAvailable(activity))
                new DownloadAllTask(stickerItems).execute();
            else
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Captures the host as an Activity before any view or task exists, so activity is set by the
     * time LoadStickersTask and the adapter use it.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast fails with ClassCastException if the fragment is attached to a non-Activity
        // context.
        this.activity = (Activity) context;
    }

    /**
     * Inflates the grid layout, restores the category and starts the asynchronous load; the grid
     * stays empty until LoadStickersTask posts its adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stickers_fragment_layout, container, false);

        Bundle extras = getArguments();
        // Without arguments category remains null, and the load then yields no tiles, as traced in
        // loadLocalStickers and populateUrls.
        if (extras != null)
            category = (FunnyImageEditingActivity.STICKERS_CATEGORY) extras.get("love_tattoo_stickers");

        recyclerView = view.findViewById(R.id.stickers_RecyclerView_Funny);

        // Runs after recyclerView is assigned because the background work builds folder paths from
        // its context.
        new LoadStickersTask().execute();

        return view;
    }

    /**
     * Callback the host activity must implement; onStickerSelected receives an absolute file path
     * of a saved sticker, and onDownloadRequested is fired by the "download all" tile.
     */
    public interface StickerListener {
        void onStickerSelected(String sticker);

        void onDownloadRequested();
    }

    /**
     * Kind of each grid tile: PATH is a saved file, URL is a remote image not yet saved, DOWNLOAD
     * is the single "download all" tile.
     */
    private enum DATA_TYPE {
        PATH, URL, DOWNLOAD
    }

    /**
     * Immutable tile record; only path is set for PATH, only url for URL, and both are null for
     * DOWNLOAD, so readers must branch on type first.
     */
    static class StickerItem {

        private final String path;
        private final String url;
        private final DATA_TYPE type;

        StickerItem(String localFilePath, String urlString, DATA_TYPE type) {
            this.path = localFilePath;
            this.url = urlString;
            this.type = type;
        }
    }

    /**
     * Rebuilds stickerItems in the background, then attaches the grid and a new adapter on the UI
     * thread.
     */
    @SuppressLint("StaticFieldLeak")
    public class LoadStickersTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // The adapter is not yet attached during this step, so the list can be rebuilt
                // here without adapter notifications.
                stickerItems.clear();
                final ArrayList<StickerItem> local = loadLocalStickers();
                stickerItems.addAll(local);
                // Saved files are added before the URL set is built, and getMissingUrls then skips
                // every address whose file is on disk, so one sticker never appears twice.
                populateUrls();
                final ArrayList<StickerItem> missing = getMissingUrls();
                // A "download all" tile is shown when two or more stickers are still online only
                if (missing.size() >= 2) stickerItems.add(0, new StickerItem(null, null, DATA_TYPE.DOWNLOAD));
                // With 3 saved and 17 missing stickers the list becomes the tile at 0, saved items
                // at 1 to 3 and URL items at 4 to 20, 21 entries in all; with 19 saved and 1
                // missing there is no tile and 20 entries.
                stickerItems.addAll(missing);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // Three columns here pair with the item width of one third of the screen set in
                // StickerViewHolder.
                recyclerView.setLayoutManager(new GridLayoutManager(activity, 3, RecyclerView.VERTICAL, false));
                adapter = new StickersAdapter(activity);
                recyclerView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
    }

    /**
     * Downloads one remote sticker, saves it as PNG in the sticker folder, then swaps the tapped
     * URL tile for a saved tile and selects it for the host.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadTask extends AsyncTask<String, String, String> {

        private final String url;
        private final int position;
        /**
         * Created in onPreExecute and dismissed in onPostExecute on both success and failure.
         */
        private ProgressDialog progressDialog;

        DownloadTask(String url, int position) {
            this.url = url;
            this.position = position;
        }

        /**
         * Returns the absolute path of the saved file, or null when the address, connection,
         * decoding or write fails; errors are logged and never thrown out.
         */
        @Override
        protected String doInBackground(String... strings) {
            String path = null;
            FileOutputStream fileOutputStream = null;
            InputStream inputStream = null;
            Bitmap bitmap = null;
            try {
                URL url1 = null;
                try {
                    url1 = new URL(url);
                } catch (IOException e) {
                    e.printStackTrace();
                    // After cancel(true), AsyncTask calls onCancelled instead of onPostExecute, and
                    // onCancelled hands the returned path on to onPostExecute.
                    cancel(true);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    cancel(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    cancel(true);
                }
                // A null url1 means parsing failed, so the connection is skipped and the null
                // checks below carry the failure through to a null result.
                if (url1 != null) {
                    try {
                        HttpURLConnection httpURLConnection = (HttpURLConnection) url1.openConnection();
                        httpURLConnection.setDoInput(true);
                        httpURLConnection.connect();
                        inputStream = httpURLConnection.getInputStream();
                        // decodeStream returns null rather than throwing for data it cannot
                        // decode, which also leaves image null and the result null.
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                        cancel(true);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        cancel(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        cancel(true);
                    }
                }

                String name = null;
                // Uses the URL path's last segment with its leading slash, matching the name
                // getMissingUrls checks for.
                if (url1 != null) name = url1.getPath();
                String img = null;
                if (name != null) img = name.substring(name.lastIndexOf('/'));
                File image = null;
                // A file is only targeted when there is a decoded bitmap, so a failed fetch never
                // creates an empty file.
                if (img != null && bitmap != null) {
                    String filepath = Constants.getRootPath(recyclerView.getContext()) + "/Funny Photo Editor/" + ".funnyImagesStickers";
                    File dir = new File(filepath);
                    image = new File(dir, img);
                }

                if (image != null) fileOutputStream = new FileOutputStream(image);
                // PNG is lossless, so the quality value 100 has no effect on the output.
                if (bitmap != null)
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
                if (image != null) {
                    // Registers the new file with the media scanner; the path is recorded only
                    // after the write has completed.
                    MediaScannerConnection.scanFile(activity, new String[]{image.getPath()}, new String[]{"image/png"}, null);
                    path = image.getAbsolutePath();
                }

            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The stream may already be closed by the try block; closing a FileOutputStream
                // again has no effect, and these closes cover the paths that threw before it.
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return path;
        }

        /**
         * On the UI thread: on success it moves the new sticker into the saved section and selects
         * it; on a null result it shows a failure toast.
         */
        @Override
        protected void onPostExecute(String s) {
            try {
                super.onPostExecute(s);
                if (s != null) {
                    progressDialog.dismiss();
                    adapter.notifyItemRemoved(position);
                    // This removes the clicked URL tile. position is the adapter position captured
                    // when that tile was tapped.
                    stickerItems.remove(position);
                    // Counting PATH items gives the index just past the last saved sticker, before
                    // the first remaining URL tile.
                    int index = 0;
                    for (StickerItem i : stickerItems) {
                        if (i.type == DATA_TYPE.PATH) index++;
                    }
                    // Skip the "download all" tile, which is still shown
                    if (!stickerItems.isEmpty() && stickerItems.get(0).type == DATA_TYPE.DOWNLOAD) index++;
                    try {
                        stickerItems.add(index, new StickerItem(s, null, DATA_TYPE.PATH));
                        adapter.notifyItemInserted(index);
                        recyclerView.scrollToPosition(index);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The host is told of the new path half a second later, after the insert has
                    // been posted to the grid.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> notifyListener(s), 500);
                } else {
                    // Also reached after cancel(true) through onCancelled, since the path is then
                    // null.
                    progressDialog.dismiss();
                    Toast.makeText(activity, "Failed to download.", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Reports the saved path as if the user had tapped the new saved tile.
         */
        private void notifyListener(String s) {
            ((StickerListener) activity).onStickerSelected(s);
        }

        /**
         * Routing cancellation into onPostExecute makes the dialog always close and the failure
         * toast appear, because cancelled tasks skip onPostExecute.
         */
        @Override
        protected void onCancelled(String s) {
            onPostExecute(s);
        }

        /**
         * Shows a blocking progress dialog before the background work starts; onPostExecute relies
         * on it being non-null.
         */
        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage("Downloading, please wait...");
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Downloads every URL item in sequence, shows percentage progress in a non-cancelable dialog,
     * then merges the saved files into stickerItems and drops the replaced tiles.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadAllTask extends AsyncTask<Void, Void, ArrayList<StickerItem>> {
        /**
         * The same list object as stickerItems, so indices and size match what the grid shows at
         * start.
         */
        ArrayList<StickerItem> items;
        private Dialog dialog;
        ProgressBar progressBar;
        TextView progressText;
        /**
         * Index of the item about to be processed; read on the UI thread by updateProgress.
         */
        int progress = 0;

        DownloadAllTask(ArrayList<StickerItem> items) {
            this.items = items;
        }

        /**
         * Must run on the UI thread since it touches views; doInBackground posts it through
         * runOnUiThread.
         */
        @SuppressLint("SetTextI18n")
        private void updateProgress() {
            // The division is integer before conversion: with 21 items and progress 10, 1000 / 21
            // gives 47, shown as "47%"; the last item, 20, shows 95%.
            float per = progress * 100 / items.size();
            progressBar.setProgress((int) per);
            progressText.setText((int) per + "%");
        }

        /**
         * Processes each item in turn, skipping PATH and DOWNLOAD entries, and returns the saved
         * files as new PATH items in download order; one failed sticker does not stop the rest.
         */
        @SuppressLint("SetTextI18n")
        @Override
        protected ArrayList<StickerItem> doInBackground(Void... voids) {
            ArrayList<StickerItem> newImages = new ArrayList<>();
            try {
                for (int i = 0; i < items.size(); i++) {
                    // Progress is set before the item is fetched, so the shown percentage counts
                    // items already finished.
                    progress = i;
                    activity.runOnUiThread(this::updateProgress);
                    // Only URL items carry an address; other kinds are counted in progress but
                    // produce no download.
                    if (items.get(i).type == DATA_TYPE.URL) {
                        InputStream inputStream = null;
                        Bitmap bitmap = null;
                        File image = null;
                        try {
                            URL url1 = null;
                            try {
                                url1 = new URL(items.get(i).url);
                            } catch (IOException e) {
                                e.printStackTrace();
                                // cancel(true) does not stop this loop; it only makes AsyncTask
                                // call onCancelled, which still merges whatever was saved.
                                cancel(true);
                            } catch (NullPointerException e) {
                                e.printStackTrace();
                                cancel(true);
                            } catch (Exception e) {
                                e.printStackTrace();
                                cancel(true);
                            }
                            if (url1 != null) {
                                try {
                                    HttpURLConnection httpURLConnection = (HttpURLConnection) url1.openConnection();
                                    httpURLConnection.setDoInput(true);
                                    httpURLConnection.connect();
                                    inputStream = httpURLConnection.getInputStream();
                                    bitmap = BitmapFactory.decodeStream(inputStream);
                                } catch (IOException e) {
                                    e.printStackTrace();
                                    cancel(true);
                                } catch (NullPointerException e) {
                                    e.printStackTrace();
                                    cancel(true);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    cancel(true);
                                }
                            }

                            String name = null;
                            if (url1 != null) name = url1.getPath();
                            String img = null;
                            // Keeps the leading slash, the same naming rule as DownloadTask, so
                            // the later existence check in onPostExecute finds the file.
                            if (name != null) img = name.substring(name.lastIndexOf('/'));
                            if (img != null && bitmap != null) {
                                String filepath = Constants.getRootPath(recyclerView.getContext()) + "/Funny Photo Editor/" + ".funnyImagesStickers";
                                File dir = new File(filepath);
                                image = new File(dir, img);
                            }
                            FileOutputStream fileOutputStream = null;
                            // If the open fails, the catch below deletes image, which is only
                            // non-null once a bitmap was decoded.
                            if (image != null) fileOutputStream = new FileOutputStream(image);
                            if (bitmap != null)
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                            if (fileOutputStream != null) {
                                fileOutputStream.flush();
                                fileOutputStream.close();
                            }
                            if (image != null) {
                                MediaScannerConnection.scanFile(activity, new String[]{image.getPath()}, new String[]{"image/png"}, null);
                                // Only written files are reported, so newImages can be shorter
                                // than the number of URL items.
                                newImages.add(new StickerItem(image.getAbsolutePath(), null, DATA_TYPE.PATH));
                            }

                        } catch (Exception e) {
                            // A failure after image was chosen deletes any partial file, so a
                            // broken PNG is not picked up as saved on the next load.
                            if (image != null) image.delete();
                            e.printStackTrace();
                        } finally {
                            try {
                                if (inputStream != null) inputStream.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return newImages;
        }

        /**
         * On the UI thread: merges the new files after the saved section, removes the download
         * tile and every URL tile whose file now exists, then redraws and scrolls.
         */
        @Override
        protected void onPostExecute(ArrayList<StickerItem> newImages) {
            try {
                super.onPostExecute(newImages);
                if (newImages != null) {
                    // Newly downloaded stickers are inserted right after the saved ones, before the
                    // URL items. The entries they replace are removed below.
                    int insertAt = 0;
                    for (StickerItem i : stickerItems) {
                        if (i.type != DATA_TYPE.URL) insertAt++;
                    }
                    // With [tile, p1, p2, u1 to u17], insertAt is 3, giving [tile, p1, p2, n1 to
                    // n17, u1 to u17].
                    stickerItems.addAll(insertAt, newImages);
                    int index = 0;
                    // Removals go through this copy so stickerItems can shrink while being walked
                    // without a ConcurrentModificationException.
                    ArrayList<StickerItem> temp = new ArrayList<>(stickerItems);
                    for (StickerItem i : temp) {
                        if (i.type == DATA_TYPE.DOWNLOAD) stickerItems.remove(i);
                        else if (i.type == DATA_TYPE.URL) {
                            String name = i.url;
                            // The name here has no leading slash; new File resolves both forms to
                            // the same file in the folder.
                            String img = name.substring(name.lastIndexOf("/") + 1);
                            String filepath = Constants.getRootPath(recyclerView.getContext()) + "/Funny Photo Editor/" + ".funnyImagesStickers";
                            File dir = new File(filepath);
                            File image = new File(dir, img);
                            // Removal is by identity of this item, so only the URL tile whose file
                            // was just saved goes, and failed ones stay.
                            if (image.exists()) stickerItems.remove(i);
                        }
                        // index counts every PATH item, including the ones just inserted, so it
                        // ends as the total number of local stickers.
                        if (i.type == DATA_TYPE.PATH) index++;
                    }
                    // A full refresh is used because items were both inserted and removed at many
                    // positions.
                    adapter.notifyDataSetChanged();
                    // With all 17 saved the list is [p1, p2, n1 to n17], index is 19 and the last
                    // sticker scrolls into view; if u5 failed it remains at 18, where the grid
                    // scrolls.
                    recyclerView.scrollToPosition(index);
                    temp.clear();
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                    Toast.makeText(activity, "Failed to download.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                dialog.dismiss();
            }
        }

        /**
         * Cancellation from a failed item still merges the partial list, because cancelled tasks
         * skip onPostExecute.
         */
        @Override
        protected void onCancelled(ArrayList<StickerItem> newImages) {
            onPostExecute(newImages);
        }

        /**
         * Builds the untitled, transparent-background progress dialog with a bar from 0 to 100
         * before downloads begin.
         */
        @Override
        @SuppressLint("SetTextI18n")
        protected void onPreExecute() {
            try {
                super.onPreExecute();
                dialog = new Dialog(activity, R.style.MaterialDialogSheet);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.downloading_all_stickers_dialog_layout);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                // The dialog is 85% of the screen width, e.g. 1080 px wide gives 918 px.
                int w = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
                lp.width = w;
                dialog.getWindow().setAttributes(lp);
                // Back presses and outside taps cannot close it, so it stays until onPostExecute
                // dismisses it.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                progressBar = dialog.findViewById(R.id.progressbar_stickers_download);
                progressText = dialog.findViewById(R.id.progressStickersTV);
                progressBar.setMax(100);
                progressBar.setProgress(0);

                // mutate gives this bar its own drawable, so the SRC_IN tint does not spread to
                // other views that share the same drawable state.
                Drawable d = progressBar.getProgressDrawable().mutate();
                d.setColorFilter(Color.parseColor("#FF8383"), PorterDuff.Mode.SRC_IN);
                progressBar.setProgressDrawable(d);

                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds stickerItems to grid cells by type and routes taps to selection, single download or
     * the bulk request.
     */
    public class StickersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Context context;

        StickersAdapter(Context context) {
            this.context = context;
        }

        /**
         * Each cell uses the same item layout; its size is fixed in StickerViewHolder.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.funny_stickers_item, parent, false);
            return new StickerViewHolder(view);

        }

        /**
         * Every branch sets each view's visibility itself because holders are recycled across tile
         * kinds.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                final StickerViewHolder viewHolder = (StickerViewHolder) holder;
                // Saved file: the download badge is hidden and the local file is loaded.
                if (stickerItems.get(position).type == DATA_TYPE.PATH) {
                    viewHolder.downloadIcon.setVisibility(View.GONE);
                    com.bumptech.glide.Glide.with(context).load(stickerItems.get(position).path).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            // Returning false lets Glide handle the failure and ready events
                            // itself, including setting the image into the view.
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // The placeholder hides and the item frame shows only once the image
                            // is ready.
                            if (viewHolder.placeHolder.getVisibility() == View.VISIBLE)
                                viewHolder.placeHolder.setVisibility(View.GONE);
                            if (viewHolder.progressView.getVisibility() != View.VISIBLE)
                                viewHolder.progressView.setVisibility(View.VISIBLE);
                            return false;
                        }
                    }).into(viewHolder.imageView);

                } else if (stickerItems.get(position).type == DATA_TYPE.URL) {
                    // Remote tile: placeholder on and frame INVISIBLE, which keeps its space while
                    // the preview loads.
                    if (viewHolder.placeHolder.getVisibility() != View.VISIBLE)
                        viewHolder.placeHolder.setVisibility(View.VISIBLE);
                    if (viewHolder.progressView.getVisibility() == View.VISIBLE)
                        viewHolder.progressView.setVisibility(View.INVISIBLE);
                    com.bumptech.glide.Glide.with(context).load(stickerItems.get(position).url).apply(new com.bumptech.glide.request.RequestOptions().placeholder(R.drawable.ic_sticker_place_holder)).listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (viewHolder.placeHolder.getVisibility() == View.VISIBLE)
                                viewHolder.placeHolder.setVisibility(View.GONE);
                            if (viewHolder.progressView.getVisibility() != View.VISIBLE)
                                viewHolder.progressView.setVisibility(View.VISIBLE);
                            // The badge appears only after the preview loads, marking the sticker
                            // as not yet saved.
                            viewHolder.downloadIcon.setVisibility(View.VISIBLE);
                            viewHolder.imageView.invalidate();
                            viewHolder.placeHolder.invalidate();
                            return false;
                        }
                    }).into(viewHolder.imageView);
                } else if (stickerItems.get(position).type == DATA_TYPE.DOWNLOAD) {
                    // The bulk-download tile shows a bundled drawable with no badge or
                    // placeholder.
                    viewHolder.downloadIcon.setVisibility(View.GONE);
                    if (viewHolder.placeHolder.getVisibility() == View.VISIBLE)
                        viewHolder.placeHolder.setVisibility(View.GONE);
                    if (viewHolder.progressView.getVisibility() != View.VISIBLE)
                        viewHolder.progressView.setVisibility(View.VISIBLE);
                    com.bumptech.glide.Glide.with(context).load(R.drawable.download55).into(viewHolder.imageView);
                }

                // The click handler reads the holder's current adapter position when tapped.
                viewHolder.imageView.setOnClickListener((view -> onItemClick(viewHolder.getAdapterPosition(), view)));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Equals the full list size, including the optional download tile.
         */
        @Override
        public int getItemCount() {
            return stickerItems.size();
        }

        /**
         * Dispatches a tap by the tile's type; position is read when tapped, so it follows items
         * shifted by earlier inserts and removals.
         */
        private void onItemClick(int position, View view) {
            try {
                // A holder with no adapter position gives -1 here; the get throws and the catch
                // just logs it.
                StickerItem item = stickerItems.get(position);
                if (stickerItems.get(position).type == DATA_TYPE.PATH) {
                    ((StickerListener) activity).onStickerSelected(item.path);
                } else if (stickerItems.get(position).type == DATA_TYPE.URL) {
                    // The position passed on is the index DownloadTask later removes and replaces.
                    downloadSticker(item.url, position);
                } else if (stickerItems.get(position).type == DATA_TYPE.DOWNLOAD) {
                    ((StickerListener) activity).onDownloadRequested();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Holds the four views of a cell and sizes the cell from the screen width.
         */
        public class StickerViewHolder extends RecyclerView.ViewHolder {

            ImageView imageView;
            ImageView downloadIcon;
            RelativeLayout progressView;
            ImageView placeHolder;

            public StickerViewHolder(View view) {
                super(view);
                imageView = view.findViewById(R.id.funnyStickersItemImageView);
                downloadIcon = view.findViewById(R.id.stickersDownloadSymbol);
                progressView = view.findViewById(R.id.stickersLayout);
                placeHolder = view.findViewById(R.id.placeHolderImageView);
                // Each cell is a third of the screen wide and a fifth tall, e.g. 1080 px gives 360
                // by 216.
                int w = getResources().getDisplayMetrics().widthPixels;
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams((int) (w / 3.0f), (int) (w / 5.0f));
                view.setLayoutParams(layoutParams);
            }
        }
    }

}
