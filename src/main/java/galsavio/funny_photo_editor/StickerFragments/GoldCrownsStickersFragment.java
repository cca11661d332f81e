/*
 * Shows one category of stickers as a three-column grid, merging images already saved in the
 * sticker folder under the storage root with remote images for that category that are not saved
 * yet. StickerLoadTask fills the shared stickerItems list in the background, and only then creates
 * StickersAdapter, so the adapter never reads a half-built list. Taps go through onStickerClick: a
 * saved sticker goes to the host activity, a remote one is fetched by SingleDownloadTask, and the
 * tile asks the host for a bulk download. DownloadAllTask does that bulk download and rebuilds the
 * list. The host activity must implement StickerSelectListener and should create the fragment with
 * newInstance.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Objects;

import util.NetworkUtils;

/**
 * Grid of stickers for one category; every later list change is made on the main thread in a
 * task's onPostExecute, and the adapter is then notified.
 */
public class GoldCrownsStickersFragment extends Fragment {
    /**
     * Backing list for the adapter, kept in display order: the optional download-all tile, then
     * saved stickers, then stickers not yet saved. StickerLoadTask, both download tasks and
     * StickersAdapter all read or change it.
     */
    private final ArrayList<StickerItem> stickerItems = new ArrayList<>();
    /**
     * Remote image addresses for the current category, refilled by loadStickerUrls on each load
     * and then read by collectRemoteStickers.
     */
    private final ArrayList<String> stickerUrls = new ArrayList<>();

    /**
     * Created in StickerLoadTask.onPostExecute, so it stays null until the first load ends; the
     * download tasks call it afterwards.
     */
    private StickersAdapter adapter;
    /**
     * Host activity saved in onAttach; used as the Context for dialogs and toasts, and cast to
     * StickerSelectListener for callbacks.
     */
    private Activity activity;
    /**
     * Assigned in onCreateView before the load task starts, because that task and the helpers it
     * calls use its Context to resolve the storage root.
     */
    private RecyclerView recyclerView;
    /**
     * Read from the fragment arguments in onCreateView; loadLocalStickers and loadStickerUrls both
     * need it non-null.
     */
    private FunnyImageEditingActivity.STICKERS_CATEGORY category;

    /**
     * Builds the initial list off the main thread, then attaches a fresh adapter on the main
     * thread.
     */
    @SuppressLint("StaticFieldLeak")
    public class StickerLoadTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Rebuilds stickerItems from nothing, so running it again does not duplicate entries.
         * Because no adapter exists yet, nothing reads the list while it changes here.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            // Clears leftovers from an earlier load of the same fragment instance.
            stickerItems.clear();

            // Saved files come first, in the order loadLocalStickers returns them.
            ArrayList<StickerItem> localStickers = loadLocalStickers();
            stickerItems.addAll(localStickers);

            // Must run before collectRemoteStickers, which iterates the list filled here.
            loadStickerUrls();

            // Keeps only remote stickers whose file is not yet in the sticker folder, so an item
            // is never shown both as saved and as downloadable.
            ArrayList<StickerItem> notDownloaded = collectRemoteStickers();

            // A "download all" tile is shown only when at least two stickers are still missing
            if (notDownloaded.size() >= 2) {
                // Inserted at index 0, ahead of the saved stickers, giving the order tile, saved,
                // missing. Example: 3 saved and 17 missing gives 21 items with the tile first;
                // with 1 missing there is no tile and 4 items.
                stickerItems.add(0, new StickerItem(null, null, DATA_TYPE.DOWNLOAD));
            }

            // Missing stickers go last, keeping their order from loadStickerUrls.
            stickerItems.addAll(notDownloaded);
            return null;
        }

        /**
         * Runs on the main thread, so it is the point where the view may be touched.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // Three columns, scrolling vertically; StickerViewHolder sizes each cell to match a
            // third of the screen width.
            recyclerView.setLayoutManager(new GridLayoutManager(activity, 3, RecyclerView.VERTICAL, false));
            // The adapter reads stickerItems directly and copies nothing, so later list changes
            // show up only after a notify call.
            adapter = new StickersAdapter(activity);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Returns the saved image files in the sticker folder whose names begin with the current
     * category's lowercased name, in the comparator's order; returns an empty list when the folder
     * is empty or cannot be listed.
     */
    private ArrayList<StickerItem> loadLocalStickers() {
        ArrayList<StickerItem> stickers = new ArrayList<>();
        // Same folder that the download tasks write to, so saved downloads are picked up on the
        // next load.
        File rootDir = new File(Constants.getStorageRoot(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
        // Creates the folder on first use; the result of mkdirs is not checked, and a missing
        // folder just gives a null or empty listing below.
        if (!rootDir.exists()) rootDir.mkdirs();
        // listFiles returns null when the path is not a readable directory, which the next check
        // handles.
        File[] filesList = rootDir.listFiles();
        if (filesList != null && filesList.length > 0) {
            // Sorting happens before filtering, so the order of matching files in the grid follows
            // the comparator.
            Arrays.sort(filesList, LastModifiedFileComparator.LASTMODIFIED_COMPARATOR);
            stickers.clear();
            for (File file : filesList) {
                // A separator is added before the lowercased name so the contains test below acts
                // as a prefix match on the file name.
                String filePath = File.separator + file.getName().toLowerCase().trim();
                // With both strings starting with a separator, "/crown" matches "/crown3.png" but
                // not "/flowerscrown3.png", so one category never takes files that only contain
                // its name in the middle.
                String categoryTag = File.separator + category.toString().toLowerCase();
                // Accepts names ending in png, jpg or jpeg (case is already lowered) that begin
                // with the category name; other files in the shared folder are skipped.
                if ((filePath.endsWith("png") || filePath.endsWith("jpg") || filePath.endsWith("jpeg"))
                        && filePath.contains(categoryTag)) {
                    stickers.add(new StickerItem(file.getAbsolutePath(), null, DATA_TYPE.PATH));
                }
            }
        }
        return stickers;
    }

    /**
     * Returns one URL item for each address in stickerUrls whose file name is not yet present in
     * the sticker folder.
     */
    private ArrayList<StickerItem> collectRemoteStickers() {
        ArrayList<StickerItem> list = new ArrayList<>();
        for (String url : stickerUrls) {
            // Keeps the leading slash, e.g. an address ending in crown3.png gives "/crown3.png";
            // File(parent, child) then resolves it under the folder.
            String fileName = url.substring(url.lastIndexOf("/"));
            // Built inside the loop on each pass; it is the same folder every time.
            File dir = new File(Constants.getStorageRoot(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
            File file = new File(dir, fileName);
            // A saved file with this name hides the remote entry; the saved copy appears through
            // loadLocalStickers instead.
            if (!file.exists()) {
                list.add(new StickerItem(null, url, DATA_TYPE.URL));
            }
        }
        return list;
    }

    /**
     * Fills stickerUrls with the fixed remote images for the current category.
     */
    private void loadStickerUrls() {
        // Clearing first makes repeated loads replace the list instead of appending to it.
        stickerUrls.clear();
        // Each of the eight listed categories adds twenty addresses numbered 1 to 20. Any other
        // value adds none, so only saved stickers show and no tile appears; a null category makes
        // the switch throw.
        switch (category) {
            case CAP:
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/cap1.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/cap2.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/cap3.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/cap4.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/cap5.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/cap6.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/cap7.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/cap8.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/cap9.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/cap10.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/cap11.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/cap12.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/cap13.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/cap14.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/cap15.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/cap16.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/cap17.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/cap18.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/cap19.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/cap20.png");
                break;

            case CROWN:
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/crown1.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/crown2.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/crown3.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/crown4.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/crown5.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/crown6.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/crown7.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/crown8.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/crown9.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/crown10.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/crown11.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/crown12.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/crown13.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/crown14.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/crown15.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/crown16.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/crown17.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/crown18.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/crown19.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/crown20.png");
                break;

            case GLOWING:
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/glowing1.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/glowing2.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/glowing3.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/glowing4.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/glowing5.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/glowing6.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/glowing7.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/glowing8.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/glowing9.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/glowing10.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/glowing11.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/glowing12.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/glowing13.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/glowing14.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/glowing15.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/glowing16.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/glowing17.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/glowing18.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/glowing19.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/glowing20.png");
                break;
            case GOGGLE:
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/goggle1.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/goggle2.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/goggle3.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/goggle4.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/goggle5.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/goggle6.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/goggle7.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/goggle8.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/goggle9.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/goggle10.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/goggle11.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/goggle12.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/goggle13.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/goggle14.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/goggle15.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/goggle16.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/goggle17.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/goggle18.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/goggle19.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/goggle20.png");
                break;
            case MUSTACHE:
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/mustache1.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/mustache2.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/mustache3.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/mustache4.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/mustache5.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/mustache6.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/mustache7.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/mustache8.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/mustache9.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/mustache10.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/mustache11.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/mustache12.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/mustache13.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/mustache14.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/mustache15.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/mustache16.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/mustache17.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/mustache18.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/mustache19.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/mustache20.png");
                break;

            case LOVETATTOOS:
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/lovetattoos1.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/lovetattoos2.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/lovetattoos3.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/lovetattoos4.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/lovetattoos5.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/lovetattoos6.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/lovetattoos7.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/lovetattoos8.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/lovetattoos9.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/lovetattoos10.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/lovetattoos11.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/lovetattoos12.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/lovetattoos13.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/lovetattoos14.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/lovetattoos15.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/lovetattoos16.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/lovetattoos17.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/lovetattoos18.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/lovetattoos19.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/lovetattoos20.png");
                break;
            case FLOWERSCROWN:
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/flowerscrown1.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/flowerscrown2.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/flowerscrown3.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/flowerscrown4.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/flowerscrown5.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/flowerscrown6.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/flowerscrown7.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/flowerscrown8.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/flowerscrown9.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/flowerscrown10.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/flowerscrown11.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/flowerscrown12.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/flowerscrown13.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/flowerscrown14.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/flowerscrown15.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/flowerscrown16.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/flowerscrown17.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/flowerscrown18.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/flowerscrown19.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/flowerscrown20.png");
                break;
            case EYEEXPRESSION:
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/eyeexpression1.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/eyeexpression2.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/eyeexpression3.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/eyeexpression4.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/eyeexpression5.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/eyeexpression6.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/eyeexpression7.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/eyeexpression8.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/eyeexpression9.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/eyeexpression10.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/eyeexpression11.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/eyeexpression12.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/eyeexpression13.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/eyeexpression14.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/eyeexpression15.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/eyeexpression16.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/eyeexpression17.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/eyeexpression18.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/eyeexpression19.png");
                stickerUrls.add("https://storage.googleapis.com/vectorstickers/eyeexpression20.png");
                break;

        }
    }

    /**
     * Downloads one remote sticker while a progress dialog is shown, saves it as a PNG in the
     * sticker folder, moves its grid cell into the saved section, then hands the file to the host
     * activity.
     */
    @SuppressLint("StaticFieldLeak")
    public class SingleDownloadTask extends AsyncTask<String, String, String> {
        /**
         * Address of the sticker to fetch, taken from the tapped item.
         */
        private final String url;
        /**
         * Adapter index of the tapped item when it was clicked; onPostExecute removes the item at
         * this index, so the list must not have shifted in between.
         */
        private final int position;
        private ProgressDialog progressDialog;

        /**
         * Used by downloadSticker; the task carries its own inputs, so execute is called with no
         * arguments.
         */
        SingleDownloadTask(String url, int position) {
            this.url = url;
            this.position = position;
        }

        /**
         * Shows the progress dialog on the main thread before the download starts; a failure here
         * is logged and the download still goes ahead.
         */
        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();
                // Not made non-cancelable, so the user may dismiss it while the download
                // continues.
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage("Downloading, please wait...");
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the saved file's absolute path, or null when nothing was written. After an
         * exception in the fetch step, cancel(true) makes AsyncTask call onCancelled instead of
         * onPostExecute, so the user sees no toast in that case.
         */
        @Override
        protected String doInBackground(String... strings) {
            InputStream inputStream = null;
            URL imageUrl = null;
            Bitmap bitmap = null;
            try {
                // A malformed address throws here, leaving imageUrl null and skipping the save
                // step below.
                imageUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
                connection.setDoInput(true);
                connection.connect();
                inputStream = connection.getInputStream();
                // decodeStream returns null, not an exception, for data it cannot decode; that
                // path is not cancelled, so it reaches onPostExecute with null and shows the
                // toast.
                bitmap = BitmapFactory.decodeStream(inputStream);
            } catch (java.io.IOException e) {
                e.printStackTrace();
                // Marks the task cancelled but does not stop the method; the save step below still
                // runs and returns null because bitmap is null.
                cancel(true);
            } catch (NullPointerException e) {
                e.printStackTrace();
                cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }

            // The target file is created only when the URL could be parsed and a bitmap was read
            try {
                // The name keeps the leading slash from the URL path, e.g. "/cap7.png", and is
                // resolved under the sticker folder like in collectRemoteStickers.
                String fileName = null;
                if (imageUrl != null) {
                    String path = imageUrl.getPath();
                    // Taking the name from the URL path means the saved file matches what
                    // collectRemoteStickers checks and what loadLocalStickers accepts for the
                    // category.
                    if (path != null) fileName = path.substring(path.lastIndexOf('/'));
                }
                File file = null;
                // A file is chosen only when there is both a name and decoded image data.
                if (fileName != null && bitmap != null) {
                    File rootDir = new File(Constants.getStorageRoot(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
                    file = new File(rootDir, fileName);
                }
                FileOutputStream outputStream = null;
                // Opening the stream creates or overwrites the file; the folder must already
                // exist, which downloadSticker ensures.
                if (file != null) outputStream = new FileOutputStream(file);
                // Re-encodes as PNG at quality 100 whatever the source format was, so the saved
                // name and its content stay consistent for the png suffix filter.
                if (bitmap != null)
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                if (outputStream != null) {
                    outputStream.flush();
                    outputStream.close();
                }
                if (file != null) {
                    // Asks the media scanner to index the new PNG; the null callback means
                    // completion is not awaited.
                    MediaScannerConnection.scanFile(activity, new String[]{file.getPath()}, new String[]{"image/png"}, null);
                    return file.getAbsolutePath();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // The network stream is closed here on every path, whether or not the fetch or
                // save failed.
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }

        /**
         * On success, moves the tapped item from the remote section to the end of the saved
         * section; a null path only shows a toast.
         */
        @Override
        protected void onPostExecute(String filePath) {
            try {
                super.onPostExecute(filePath);
                // Dismissed first, so the dialog goes away even if the list update below throws.
                progressDialog.dismiss();
                if (filePath != null) {
                    // The adapter is told before the list changes; both happen in this one
                    // main-thread pass, before the next layout reads the list.
                    adapter.notifyItemRemoved(position);
                    // Removes by index, so position must still point at the tapped URL item.
                    stickerItems.remove(position);
                    // Counts saved items to find the end of the saved section after the removal.
                    int pathCount = 0;
                    for (StickerItem item : stickerItems) {
                        if (item.type == DATA_TYPE.PATH) pathCount++;
                    }
                    // Insert after the local stickers, skipping the "download all" tile when it is shown
                    if (!stickerItems.isEmpty() && stickerItems.get(0).type == DATA_TYPE.DOWNLOAD) pathCount++;
                    stickerItems.add(pathCount, new StickerItem(filePath, null, DATA_TYPE.PATH));
                    adapter.notifyItemInserted(pathCount);
                    // Rebinds every cell from the insertion point on. Click listeners keep the
                    // position they were bound with, so shifted cells need rebinding to act on the
                    // right item. Example: tile, 3 saved, 17 remote, tap at 6; the new item goes
                    // to 4 and cells 4 onward are rebound.
                    adapter.notifyItemRangeChanged(pathCount, stickerItems.size());
                    // Brings the newly saved sticker into view.
                    recyclerView.scrollToPosition(pathCount);
                    // Captured in a local so the delayed lambda can call the task's private
                    // method.
                    SingleDownloadTask task = SingleDownloadTask.this;
                    (new Handler(Looper.getMainLooper())).postDelayed(() -> task.notifyStickerReady(filePath), 500L);
                } else {
                    // Reached when the fetch did not throw but no file was written, for example
                    // when the data could not be decoded.
                    Toast.makeText(activity, "null image downloading...", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Called instead of onPostExecute after cancel(true); it only closes the dialog, and the
         * list stays unchanged.
         */
        @Override
        protected void onCancelled(String filePath) {
            if (progressDialog != null) progressDialog.dismiss();
        }

        /**
         * Passes the saved path to the host as if the user had picked it; the host must implement
         * StickerSelectListener, or the cast throws. It runs 500 ms after the list update, outside
         * any try block.
         */
        private void notifyStickerReady(String filePath) {
            ((StickerSelectListener) activity).onStickerSelected(filePath);
        }
    }


    /**
     * Starts a single download for the tapped item at position, or shows a toast when there is no
     * network.
     */
    private void downloadSticker(String url, int position) {
        try {
            File dir = new File(Constants.getStorageRoot(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
            // FileOutputStream does not create parent folders, so the folder is created here
            // before the task writes into it.
            if (!dir.exists()) dir.mkdirs();
            // The check runs once here; losing the connection later surfaces as a failed fetch
            // inside the task.
            if (NetworkUtils.isNetworkAvailable(activity)) {
                // Each tap starts a new task; nothing here blocks a second tap on the same item
                // while one is running.
                new SingleDownloadTask(url, position).execute();
            } else {
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Starts the bulk download of every remote item in the grid; StickersAdapter never calls it
     * directly and only forwards the tile tap to the host through onDownloadRequested.
     */
    public void downloadAllStickers() {
        try {
            File dir = new File(Constants.getStorageRoot(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
            if (!dir.exists()) dir.mkdirs();
            if (NetworkUtils.isNetworkAvailable(activity)) {
                // Passes stickerItems itself, not a copy, so the task reads the live list in the
                // background.
                new DownloadAllTask(stickerItems).execute();
            } else {
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Downloads every URL item in turn behind a non-cancelable progress dialog, collects the ones
     * saved, and rebuilds the grid when done or cancelled.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadAllTask extends AsyncTask<Void, Void, ArrayList<StickerItem>> {
        /**
         * The fragment's stickerItems list, read by index in doInBackground.
         */
        ArrayList<StickerItem> items;
        /**
         * Index of the item being processed, written on the background thread and read by
         * updateProgress on the main thread.
         */
        int progress = 0;
        private Dialog dialog;
        ProgressBar progressBar;
        TextView progressText;

        DownloadAllTask(ArrayList<StickerItem> items) {
            this.items = items;
        }

        /**
         * Builds a dialog without a title, on a transparent background, sized to 85% of the screen
         * width, with a progress bar from 0 to 100 and a percentage label.
         */
        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();
                dialog = new Dialog(activity, R.style.MaterialDialogSheet);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // Throws right away if the dialog has no window, which the catch below logs; the
                // dialog is then never shown.
                Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.downloading_all_stickers_dialog_layout);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                // Example: on a screen 1080 px wide the dialog is 918 px wide.
                lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
                dialog.getWindow().setAttributes(lp);
                // The user cannot close the dialog; it is dismissed only in onPostExecute, which
                // onCancelled also calls.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                progressBar = dialog.findViewById(R.id.progressbar_stickers_download);
                progressText = dialog.findViewById(R.id.progressStickersTV);
                progressBar.setMax(100);
                progressBar.setProgress(0);

                // mutate gives this bar its own copy of the drawable, so the tint does not spread
                // to other views sharing the same drawable state.
                Drawable mDrawable = progressBar.getProgressDrawable().mutate();
                mDrawable.setColorFilter(Color.parseColor("#FF8383"), PorterDuff.Mode.SRC_IN);
                progressBar.setProgressDrawable(mDrawable);

                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Shows progress as a whole percentage of all items, counting tile and saved entries even
         * though only URL items are downloaded.
         */
        private void updateProgress() {
            // Computed in integer arithmetic before the float conversion. Example: progress 5 of
            // 21 items gives 500 / 21 = 23, so 23%; the last update, at index 20, shows 95%.
            float percent = (progress * 100) / items.size();
            progressBar.setProgress((int) percent);
            progressText.setText((int) percent + "%");
        }

        /**
         * Returns the saved stickers as new PATH items in list order. A failed item is logged and
         * skipped, and the loop goes on to the rest.
         */
        @SuppressLint("SetTextI18n")
        @Override
        protected ArrayList<StickerItem> doInBackground(Void... voids) {
            ArrayList<StickerItem> newlyDownloadedStickers = new ArrayList<>();
            // Walks the list by index; it is not changed structurally until onPostExecute.
            for (int i = 0; i < items.size(); i++) {
                // Set before the item is handled, so the percentage shows items started rather
                // than finished.
                progress = i;
                // View updates must run on the main thread, so the progress refresh is posted
                // there.
                activity.runOnUiThread(this::updateProgress);
                // The tile and saved items are skipped; only missing stickers are fetched.
                if (items.get(i).type == DATA_TYPE.URL) {
                    File file = null;
                    InputStream inputStream = null;
                    URL imageUrl = null;
                    Bitmap bitmap = null;
                    try {
                        // Each item is fetched and saved the same way SingleDownloadTask does it,
                        // with the same naming rules.
                        String imageUrlString = items.get(i).url;
                        imageUrl = new URL(imageUrlString);
                        HttpURLConnection connection = (HttpURLConnection) imageUrl.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        inputStream = connection.getInputStream();
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    } catch (java.io.IOException e) {
                        e.printStackTrace();
                        // cancel(true) does not stop this loop, since isCancelled is never
                        // checked. Later items are still attempted, and AsyncTask then calls
                        // onCancelled, which hands the batch on to onPostExecute.
                        cancel(true);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        cancel(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        cancel(true);
                    }

                    try {
                        String fileName = null;
                        if (imageUrl != null) {
                            String path = imageUrl.getPath();
                            if (path != null) fileName = path.substring(path.lastIndexOf('/'));
                        }
                        // No file is chosen when the address is malformed or the data could not be
                        // decoded, so that item adds nothing to the result.
                        if (fileName != null && bitmap != null) {
                            File rootDir = new File(Constants.getStorageRoot(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
                            file = new File(rootDir, fileName);
                        }
                        FileOutputStream outputStream = null;
                        // Creates or overwrites the file; downloadAllStickers made sure the folder
                        // exists.
                        if (file != null) outputStream = new FileOutputStream(file);
                        if (bitmap != null)
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                        if (outputStream != null) {
                            outputStream.flush();
                            outputStream.close();
                        }
                        if (file != null) {
                            // Asks the media scanner to index the PNG without waiting for it to
                            // finish.
                            MediaScannerConnection.scanFile(activity, new String[]{file.getPath()}, new String[]{"image/png"}, null);
                            // Only items whose file was written are returned; onPostExecute
                            // inserts them into the grid.
                            newlyDownloadedStickers.add(new StickerItem(file.getAbsolutePath(), null, DATA_TYPE.PATH));
                        }
                    } catch (Exception e) {
                        // Deletes a file that may be partly written, so a broken image is not
                        // picked up as saved by the next load.
                        if (file != null) file.delete();
                        e.printStackTrace();
                    } finally {
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (java.io.IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            return newlyDownloadedStickers;
        }

        /**
         * When cancel(true) was called, AsyncTask delivers the finished result here instead of to
         * onPostExecute.
         */
        @Override
        protected void onCancelled(ArrayList<StickerItem> newlyDownloadedStickers) {
            onPostExecute(newlyDownloadedStickers);
        }

        /**
         * Merges the new saved items into the grid, removes the tile and every URL item whose file
         * now exists, and dismisses the dialog in each branch.
         */
        @Override
        protected void onPostExecute(ArrayList<StickerItem> newlyDownloadedStickers) {
            try {
                super.onPostExecute(newlyDownloadedStickers);
                // When no list arrives, the grid is left as it was and a failure toast is shown.
                if (newlyDownloadedStickers != null) {
                    // New saved stickers are inserted right after the saved ones, before any URL
                    // entries whose download failed.
                    int insertAt = 0;
                    for (StickerItem item : stickerItems) {
                        if (item.type != DATA_TYPE.URL) insertAt++;
                    }
                    // Example: tile, 3 saved, 17 remote with 15 saved in the batch: insertAt is 4,
                    // so the 15 new items go between the old saved ones and the remote ones,
                    // giving 36 items.
                    stickerItems.addAll(insertAt, newlyDownloadedStickers);
                    int pathCount = 0;
                    // Iterates a copy so items can be removed from stickerItems without a
                    // concurrent modification error.
                    ArrayList<StickerItem> temp = new ArrayList<>(stickerItems);
                    for (StickerItem item : temp) {
                        // The tile is removed after any batch, even when some downloads failed.
                        if (item.type == DATA_TYPE.DOWNLOAD) {
                            stickerItems.remove(item);
                        } else if (item.type == DATA_TYPE.URL) {
                            String url = item.url;
                            // Unlike the other name lookups this drops the slash, e.g.
                            // "crown3.png"; File(parent, child) resolves to the same file either
                            // way.
                            String name = url.substring(url.lastIndexOf("/") + 1);
                            String path = Constants.getStorageRoot(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers";
                            File picDir = new File(path);
                            File model = new File(picDir, name);
                            // Remote entries whose file was saved in this batch now exist twice,
                            // as new PATH items and as URL items, so the URL ones are dropped
                            // here.
                            if (model.exists()) stickerItems.remove(item);
                        }
                        // Counts saved items in the copy; this equals the index of the first
                        // remaining URL item once the tile is gone. In the example above: 18 saved
                        // and 2 failed remote, so 18.
                        if (item.type == DATA_TYPE.PATH) pathCount++;
                    }
                    // The list changed in many places at once, so the whole grid is rebound, which
                    // also refreshes every click listener's position.
                    adapter.notifyDataSetChanged();
                    // Scrolls to the boundary between saved and still-missing stickers.
                    recyclerView.scrollToPosition(pathCount);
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
    }

    /**
     * Preferred way to create the fragment: the category is stored in the arguments under the key
     * read back in onCreateView, so it survives fragment re-creation.
     */
    public static GoldCrownsStickersFragment newInstance(FunnyImageEditingActivity.STICKERS_CATEGORY category) {

        GoldCrownsStickersFragment fragment = new GoldCrownsStickersFragment();
        Bundle bundle = new Bundle();
        // The category enum must be Serializable to be stored this way.
        bundle.putSerializable("gold_crown_stickers", category);
        fragment.setArguments(bundle);
        return fragment;
    }

    /**
     * Saves the host as an Activity before any view or task code runs.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Throws when the fragment is attached to a Context that is not an Activity.
        activity = (Activity) context;
    }

    /**
     * Inflates the grid layout, reads the category, and starts the background load; the grid fills
     * in when the load finishes.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.stickers_fragment_layout, container, false);
        Bundle bundle = this.getArguments();
        if (bundle != null) {
            // Without arguments the category stays null, and the load task would fail on it.
            category = (FunnyImageEditingActivity.STICKERS_CATEGORY) bundle.get("gold_crown_stickers");
        }
        // Assigned before the task starts, because the task's background code reads its Context.
        recyclerView = root.findViewById(R.id.stickers_RecyclerView_Funny);
        // A new load runs each time the view is created, rebuilding stickerItems from the folder
        // contents at that point.
        StickerLoadTask task = new StickerLoadTask();
        task.execute();
        return root;
    }

    /**
     * One grid cell. PATH items carry only a file path, URL items only an address, and the
     * DOWNLOAD tile carries neither; every constructor call in this class follows that pattern.
     */
    static class StickerItem {
        private final String path;
        private final String url;
        private final DATA_TYPE type;

        /**
         * Fields are final, so a cell that changes kind is replaced by a new item and never edited
         * in place.
         */
        StickerItem(String path, String url, DATA_TYPE type) {
            this.path = path;
            this.url = url;
            this.type = type;
        }
    }

    /**
     * Kind of a grid cell: a saved file, a remote image not yet saved, or the download-all tile.
     */
    private enum DATA_TYPE {
        PATH, URL, DOWNLOAD
    }

    /**
     * Binds stickerItems to grid cells and turns taps into selection, single downloads or a
     * bulk-download request.
     */
    public class StickersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;

        StickersAdapter(Context context) {
            this.context = context;
        }

        /**
         * Every cell uses the same layout; the item kind only changes what is shown and which
         * child views are visible.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.funny_stickers_item, parent, false);
            return new StickerViewHolder(view);
        }

        /**
         * Cells are recycled, so each branch sets again the visibility another kind may have
         * changed, e.g. hiding the download mark a remote cell had shown.
         */
        @Override
        public void onBindViewHolder(@NonNull final RecyclerView.ViewHolder rawHolder, final int position) {
            final StickerViewHolder holder = (StickerViewHolder) rawHolder;

            // Saved stickers load from their file path and never show the download mark.
            if (stickerItems.get(position).type == DATA_TYPE.PATH) {
                holder.downloadIcon.setVisibility(View.GONE);
                // The listener reveals the sticker layout and hides the placeholder once the image
                // is ready.
                Glide.with(context).load(stickerItems.get(position).path).listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        // Returning false lets Glide handle the failure its default way.
                        return false;
                    }

                    // Returning false from this callback still lets Glide place the drawable into
                    // the target view.
                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (holder.placeHolderImage.getVisibility() == View.VISIBLE) {
                            holder.placeHolderImage.setVisibility(View.GONE);
                        }
                        if (holder.stickerLayout.getVisibility() != View.VISIBLE) {
                            holder.stickerLayout.setVisibility(View.VISIBLE);
                        }
                        return false;
                    }
                }).into(holder.stickerImage);
            } else if (stickerItems.get(position).type == DATA_TYPE.URL) {
                // Remote cells first show the placeholder and keep the sticker layout INVISIBLE,
                // which holds its space, until the preview arrives.
                if (holder.placeHolderImage.getVisibility() != View.VISIBLE) {
                    holder.placeHolderImage.setVisibility(View.VISIBLE);
                }
                if (holder.stickerLayout.getVisibility() == View.VISIBLE) {
                    holder.stickerLayout.setVisibility(View.INVISIBLE);
                }
                // Loads a preview straight from the remote address; this uses Glide's loading and
                // does not write into the sticker folder.
                Glide.with(context)
                        .load(stickerItems.get(position).url)
                        .apply(new RequestOptions().placeholder(R.drawable.ic_sticker_place_holder))
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            // Once the preview is ready, the sticker is shown with the download
                            // mark so the user can tell it is not saved yet.
                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                if (holder.placeHolderImage.getVisibility() == View.VISIBLE) {
                                    holder.placeHolderImage.setVisibility(View.GONE);
                                }
                                if (holder.stickerLayout.getVisibility() != View.VISIBLE) {
                                    holder.stickerLayout.setVisibility(View.VISIBLE);
                                }
                                // The mark appears only after a successful load, so a cell whose
                                // preview failed stays on its placeholder with no mark.
                                holder.downloadIcon.setVisibility(View.VISIBLE);

                                holder.stickerImage.invalidate();
                                holder.placeHolderImage.invalidate();
                                return false;
                            }
                        }).into(holder.stickerImage);
            } else if (stickerItems.get(position).type == DATA_TYPE.DOWNLOAD) {
                // The tile shows a fixed drawable instead of a sticker image, with no placeholder
                // or download mark.
                holder.downloadIcon.setVisibility(View.GONE);
                if (holder.placeHolderImage.getVisibility() == View.VISIBLE) {
                    holder.placeHolderImage.setVisibility(View.GONE);
                }
                if (holder.stickerLayout.getVisibility() != View.VISIBLE) {
                    holder.stickerLayout.setVisibility(View.VISIBLE);
                }
                // Loaded through Glide like the other cells, so a request left on this recycled
                // view from an earlier kind is replaced.
                Glide.with(context).load(R.drawable.download55).into(holder.stickerImage);
            }

            // The listener keeps the position from this bind; when the list shifts, the affected
            // cells must be rebound, as both download tasks do, or a tap acts on the wrong item.
            holder.stickerImage.setOnClickListener(v -> onStickerClick(position, v));
        }

        /**
         * Reads the live list, so it matches stickerItems after each change that the adapter is
         * notified of.
         */
        @Override
        public int getItemCount() {
            return stickerItems.size();
        }

        /**
         * Holds the cell's child views and sets each cell's size from the screen width.
         */
        public class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView stickerImage, downloadIcon, placeHolderImage;
            RelativeLayout stickerLayout;

            public StickerViewHolder(@NonNull View itemView) {
                super(itemView);
                stickerImage = itemView.findViewById(R.id.funnyStickersItemImageView);
                downloadIcon = itemView.findViewById(R.id.stickersDownloadSymbol);
                stickerLayout = itemView.findViewById(R.id.stickersLayout);
                placeHolderImage = itemView.findViewById(R.id.placeHolderImageView);
                // Screen width in pixels, used for both cell dimensions.
                int display_mode = getResources().getDisplayMetrics().widthPixels;
                // A third of the width across and a fifth of it high. Example: 1080 px gives cells
                // of 360 by 216 px.
                FrameLayout.LayoutParams parms = new FrameLayout.LayoutParams((int) (display_mode / (float) 3), (int) (display_mode / (float) 5));
                itemView.setLayoutParams(parms);
            }
        }

        /**
         * Acts on the item at the position the cell was bound with.
         */
        private void onStickerClick(int position, View view) {
            StickerItem sticker = stickerItems.get(position);

            // Saved stickers are handed to the host, which must implement StickerSelectListener.
            if (stickerItems.get(position).type == DATA_TYPE.PATH) {
                ((StickerSelectListener) activity).onStickerSelected(sticker.path);
            } else if (stickerItems.get(position).type == DATA_TYPE.URL) {
                // Starts a single download; once it succeeds, the sticker is passed on to the
                // host.
                downloadSticker(sticker.url, position);
            } else if (stickerItems.get(position).type == DATA_TYPE.DOWNLOAD) {
                ((StickerSelectListener) activity).onDownloadRequested();
            }
        }
    }

    /**
     * Host callbacks; the fragment casts its activity to this type without checking.
     */
    public interface StickerSelectListener {
        /**
         * Receives the absolute path of a saved sticker, both for a direct tap and after a single
         * download finishes.
         */
        void onStickerSelected(String imagePath);

        /**
         * Called when the download-all tile is tapped; the fragment starts no download for that
         * tap on its own.
         */
        void onDownloadRequested();
    }
}
