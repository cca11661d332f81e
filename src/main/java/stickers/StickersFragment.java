/*
 * Shows a three-column grid of stickers for one category, combining images already saved in the
 * app's sticker folder with remote images that are not saved yet, and downloads the remote ones
 * one at a time or all together. onCreateView reads the category and starts LoadStickersTask,
 * which builds the shared items list in the background and then installs a fresh StickerAdapter.
 * Every later change edits that same list in place and notifies the adapter. Each entry is PATH (a
 * saved file), URL (a remote image) or DOWNLOAD (the download-all tile). PATH and DOWNLOAD taps go
 * to the host activity through StickerListener, while URL taps and downloadAllStickers run
 * background tasks that save PNGs into the folder and turn URL entries into PATH entries.
 */
package stickers;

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
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import galsavio.funny_photo_editor.FunnyImageEditingActivity;
import galsavio.funny_photo_editor.R;
import galsavio.funny_photo_editor.StorageUtils;

import network.NetworkUtils;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.Glide;

import com.bumptech.glide.load.DataSource;

import comparators.FileNameComparator;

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

/**
 * The host activity must implement StickerListener, because taps and finished downloads cast the
 * attached activity to that interface. The items list is shared by the loader, both download tasks
 * and the adapter, and only its contents change, never the reference. The adapter therefore always
 * sees the current entries after a notify call.
 */
public class StickersFragment extends Fragment {
    /**
     * Appended to the storage path plus "/Funny Photo Editor" to form the one folder that every
     * method here reads from or writes to.
     */
    private static String stickersFolderSuffix = "/.funnyImagesStickers";
    /**
     * Set by the one-argument constructor and read again from the arguments in onCreateView, so it
     * is also restored after the fragment is recreated.
     */
    private FunnyImageEditingActivity.StickerCategory category;
    /**
     * Assigned in onAttach. Network checks, dialogs, toasts and the StickerListener casts all use
     * it.
     */
    private Activity activity;
    /**
     * Assigned in onCreateView before LoadStickersTask starts. Its context is also how every
     * method resolves the sticker folder.
     */
    private RecyclerView recyclerView;
    /**
     * Created only in LoadStickersTask.onPostExecute. The download tasks call notify methods on
     * it, so they assume the first load has finished.
     */
    private StickerAdapter adapter;

    /**
     * Ordered list the grid shows: an optional DOWNLOAD tile at index 0, then PATH entries, then
     * URL entries.
     */
    private ArrayList<StickerItem> items = new ArrayList<>();
    /**
     * Remote addresses for the current category, refilled by loadUrls and then filtered by
     * collectRemoteStickers.
     */
    private ArrayList<String> urls = new ArrayList<>();

    // The fragment manager recreates a page with this constructor; onCreateView then reads the
    // category back from the arguments.
    public StickersFragment() {
    }

    /**
     * Stores the category both in the field and as a serializable argument, so the no-argument
     * constructor path can read it back later.
     */
    public StickersFragment(FunnyImageEditingActivity.StickerCategory category) {
        this.category = category;
        Bundle arguments = new Bundle();
        arguments.putSerializable("category", category);
        setArguments(arguments);

    }

    /**
     * Fills urls with the fixed image list for the current category; each listed case adds twenty
     * addresses. A category with no case here leaves urls empty, so that page shows only local
     * files.
     */
    private void loadUrls() {
        // Clearing first keeps a repeated load from doubling the list.
        urls.clear();

        // Called from LoadStickersTask.doInBackground, so category must already be set;
        // onCreateView sets it before starting that task.
        switch (category) {
            case CAP:
                urls.add("https://assets.example/files/cap1.png");
                urls.add("https://assets.example/files/cap2.png");
                urls.add("https://assets.example/files/cap3.png");
                urls.add("https://assets.example/files/cap4.png");
                urls.add("https://assets.example/files/cap5.png");
                urls.add("https://assets.example/files/cap6.png");
                urls.add("https://assets.example/files/cap7.png");
                urls.add("https://assets.example/files/cap8.png");
                urls.add("https://assets.example/files/cap9.png");
                urls.add("https://assets.example/files/cap10.png");
                urls.add("https://assets.example/files/cap11.png");
                urls.add("https://assets.example/files/cap12.png");
                urls.add("https://assets.example/files/cap13.png");
                urls.add("https://assets.example/files/cap14.png");
                urls.add("https://assets.example/files/cap15.png");
                urls.add("https://assets.example/files/cap16.png");
                urls.add("https://assets.example/files/cap17.png");
                urls.add("https://assets.example/files/cap18.png");
                urls.add("https://assets.example/files/cap19.png");
                urls.add("https://assets.example/files/cap20.png");
                break;
            case CROWN:
                urls.add("https://assets.example/files/crown1.png");
                urls.add("https://assets.example/files/crown2.png");
                urls.add("https://assets.example/files/crown3.png");
                urls.add("https://assets.example/files/crown4.png");
                urls.add("https://assets.example/files/crown5.png");
                urls.add("https://assets.example/files/crown6.png");
                urls.add("https://assets.example/files/crown7.png");
                urls.add("https://assets.example/files/crown8.png");
                urls.add("https://assets.example/files/crown9.png");
                urls.add("https://assets.example/files/crown10.png");
                urls.add("https://assets.example/files/crown11.png");
                urls.add("https://assets.example/files/crown12.png");
                urls.add("https://assets.example/files/crown13.png");
                urls.add("https://assets.example/files/crown14.png");
                urls.add("https://assets.example/files/crown15.png");
                urls.add("https://assets.example/files/crown16.png");
                urls.add("https://assets.example/files/crown17.png");
                urls.add("https://assets.example/files/crown18.png");
                urls.add("https://assets.example/files/crown19.png");
                urls.add("https://assets.example/files/crown20.png");
                break;
            case GLOWING:
                urls.add("https://assets.example/files/glowing1.png");
                urls.add("https://assets.example/files/glowing2.png");
                urls.add("https://assets.example/files/glowing3.png");
                urls.add("https://assets.example/files/glowing4.png");
                urls.add("https://assets.example/files/glowing5.png");
                urls.add("https://assets.example/files/glowing6.png");
                urls.add("https://assets.example/files/glowing7.png");
                urls.add("https://assets.example/files/glowing8.png");
                urls.add("https://assets.example/files/glowing9.png");
                urls.add("https://assets.example/files/glowing10.png");
                urls.add("https://assets.example/files/glowing11.png");
                urls.add("https://assets.example/files/glowing12.png");
                urls.add("https://assets.example/files/glowing13.png");
                urls.add("https://assets.example/files/glowing14.png");
                urls.add("https://assets.example/files/glowing15.png");
                urls.add("https://assets.example/files/glowing16.png");
                urls.add("https://assets.example/files/glowing17.png");
                urls.add("https://assets.example/files/glowing18.png");
                urls.add("https://assets.example/files/glowing19.png");
                urls.add("https://assets.example/files/glowing20.png");
                break;
            case GOGGLE:
                urls.add("https://assets.example/files/goggle1.png");
                urls.add("https://assets.example/files/goggle2.png");
                urls.add("https://assets.example/files/goggle3.png");
                urls.add("https://assets.example/files/goggle4.png");
                urls.add("https://assets.example/files/goggle5.png");
                urls.add("https://assets.example/files/goggle6.png");
                urls.add("https://assets.example/files/goggle7.png");
                urls.add("https://assets.example/files/goggle8.png");
                urls.add("https://assets.example/files/goggle9.png");
                urls.add("https://assets.example/files/goggle10.png");
                urls.add("https://assets.example/files/goggle11.png");
                urls.add("https://assets.example/files/goggle12.png");
                urls.add("https://assets.example/files/goggle13.png");
                urls.add("https://assets.example/files/goggle14.png");
                urls.add("https://assets.example/files/goggle15.png");
                urls.add("https://assets.example/files/goggle16.png");
                urls.add("https://assets.example/files/goggle17.png");
                urls.add("https://assets.example/files/goggle18.png");
                urls.add("https://assets.example/files/goggle19.png");
                urls.add("https://assets.example/files/goggle20.png");
                break;
            case MUSTACHE:
                urls.add("https://assets.example/files/mustache1.png");
                urls.add("https://assets.example/files/mustache2.png");
                urls.add("https://assets.example/files/mustache3.png");
                urls.add("https://assets.example/files/mustache4.png");
                urls.add("https://assets.example/files/mustache5.png");
                urls.add("https://assets.example/files/mustache6.png");
                urls.add("https://assets.example/files/mustache7.png");
                urls.add("https://assets.example/files/mustache8.png");
                urls.add("https://assets.example/files/mustache9.png");
                urls.add("https://assets.example/files/mustache10.png");
                urls.add("https://assets.example/files/mustache11.png");
                urls.add("https://assets.example/files/mustache12.png");
                urls.add("https://assets.example/files/mustache13.png");
                urls.add("https://assets.example/files/mustache14.png");
                urls.add("https://assets.example/files/mustache15.png");
                urls.add("https://assets.example/files/mustache16.png");
                urls.add("https://assets.example/files/mustache17.png");
                urls.add("https://assets.example/files/mustache18.png");
                urls.add("https://assets.example/files/mustache19.png");
                urls.add("https://assets.example/files/mustache20.png");
                break;
            case EYEEXPRESSION:
                urls.add("https://assets.example/files/eyeexpression1.png");
                urls.add("https://assets.example/files/eyeexpression2.png");
                urls.add("https://assets.example/files/eyeexpression3.png");
                urls.add("https://assets.example/files/eyeexpression4.png");
                urls.add("https://assets.example/files/eyeexpression5.png");
                urls.add("https://assets.example/files/eyeexpression6.png");
                urls.add("https://assets.example/files/eyeexpression7.png");
                urls.add("https://assets.example/files/eyeexpression8.png");
                urls.add("https://assets.example/files/eyeexpression9.png");
                urls.add("https://assets.example/files/eyeexpression10.png");
                urls.add("https://assets.example/files/eyeexpression11.png");
                urls.add("https://assets.example/files/eyeexpression12.png");
                urls.add("https://assets.example/files/eyeexpression13.png");
                urls.add("https://assets.example/files/eyeexpression14.png");
                urls.add("https://assets.example/files/eyeexpression15.png");
                urls.add("https://assets.example/files/eyeexpression16.png");
                urls.add("https://assets.example/files/eyeexpression17.png");
                urls.add("https://assets.example/files/eyeexpression18.png");
                urls.add("https://assets.example/files/eyeexpression19.png");
                urls.add("https://assets.example/files/eyeexpression20.png");
                break;
            case LOVETATTOOS:
                urls.add("https://assets.example/files/lovetattoos1.png");
                urls.add("https://assets.example/files/lovetattoos2.png");
                urls.add("https://assets.example/files/lovetattoos3.png");
                urls.add("https://assets.example/files/lovetattoos4.png");
                urls.add("https://assets.example/files/lovetattoos5.png");
                urls.add("https://assets.example/files/lovetattoos6.png");
                urls.add("https://assets.example/files/lovetattoos7.png");
                urls.add("https://assets.example/files/lovetattoos8.png");
                urls.add("https://assets.example/files/lovetattoos9.png");
                urls.add("https://assets.example/files/lovetattoos10.png");
                urls.add("https://assets.example/files/lovetattoos11.png");
                urls.add("https://assets.example/files/lovetattoos12.png");
                urls.add("https://assets.example/files/lovetattoos13.png");
                urls.add("https://assets.example/files/lovetattoos14.png");
                urls.add("https://assets.example/files/lovetattoos15.png");
                urls.add("https://assets.example/files/lovetattoos16.png");
                urls.add("https://assets.example/files/lovetattoos17.png");
                urls.add("https://assets.example/files/lovetattoos18.png");
                urls.add("https://assets.example/files/lovetattoos19.png");
                urls.add("https://assets.example/files/lovetattoos20.png");
                break;
            case FLOWERSCROWN:
                urls.add("https://assets.example/files/flowerscrown1.png");
                urls.add("https://assets.example/files/flowerscrown2.png");
                urls.add("https://assets.example/files/flowerscrown3.png");
                urls.add("https://assets.example/files/flowerscrown4.png");
                urls.add("https://assets.example/files/flowerscrown5.png");
                urls.add("https://assets.example/files/flowerscrown6.png");
                urls.add("https://assets.example/files/flowerscrown7.png");
                urls.add("https://assets.example/files/flowerscrown8.png");
                urls.add("https://assets.example/files/flowerscrown9.png");
                urls.add("https://assets.example/files/flowerscrown10.png");
                urls.add("https://assets.example/files/flowerscrown11.png");
                urls.add("https://assets.example/files/flowerscrown12.png");
                urls.add("https://assets.example/files/flowerscrown13.png");
                urls.add("https://assets.example/files/flowerscrown14.png");
                urls.add("https://assets.example/files/flowerscrown15.png");
                urls.add("https://assets.example/files/flowerscrown16.png");
                urls.add("https://assets.example/files/flowerscrown17.png");
                urls.add("https://assets.example/files/flowerscrown18.png");
                urls.add("https://assets.example/files/flowerscrown19.png");
                urls.add("https://assets.example/files/flowerscrown20.png");
                break;

        }

    }

    /**
     * Handles a tap on a URL entry. position is the entry's index in items and is passed on so the
     * task can swap that entry for the saved file once it is written.
     */
    private void downloadSticker(@NonNull String url, int position) {
        try {
            // Creating the folder here makes sure the task has a place to write the file. mkdirs
            // is a no-op result when the folder already exists, and its return value is not
            // checked.
            File dir = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor" + stickersFolderSuffix);
            if (!dir.exists())
                dir.mkdirs();
            // Without a network a toast is shown and no task starts, so the entry stays a URL
            // item.
            boolean isConnected = NetworkUtils.isNetworkAvailable(activity);

            // Each tap creates a new task instance, because an AsyncTask can be executed only
            // once.
            if (isConnected)
                new DownloadStickerTask(url, position).execute();
            else
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Passes the whole items list, including PATH and DOWNLOAD entries, which the task skips.
     * Tapping the DOWNLOAD entry only calls onDownloadRequested on the activity; this method
     * does the work.
     */
    public void downloadAllStickers() {
        // Same folder and network checks as downloadSticker, but the task gets the fragment's own
        // items list. As a result, its onPostExecute edits the list the adapter is showing.
        try {
            File dir = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor" + stickersFolderSuffix);
            if (!dir.exists())
                dir.mkdirs();
            boolean isConnected = NetworkUtils.isNetworkAvailable(activity);

            // The task walks every entry and downloads only URL ones, updating a progress dialog
            // as it goes.
            if (isConnected)
                new DownloadAllTask(items).execute();
            else
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds items off the main thread and then sets up the grid. In doInBackground it reads disk
     * through loadLocalStickers and collectRemoteStickers, which can be slow.
     */
    @SuppressLint("StaticFieldLeak")
    public class LoadStickersTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Resulting order, for example with 5 matching saved files and 15 remote images not on
         * disk: index 0 DOWNLOAD, 1 to 5 PATH, 6 to 20 URL, 21 entries in all. With only one
         * remote image left, there is no DOWNLOAD tile and the URL entry follows the PATH ones
         * directly.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // items is edited from this background thread before any adapter exists. The
                // adapter is created only in onPostExecute, so nothing reads the list while it is
                // being built.
                items.clear();

                // Local files go first, so saved stickers appear before ones that still need
                // downloading.
                ArrayList<StickerItem> all = loadLocalStickers();
                items.addAll(all);
                // loadUrls must run before collectRemoteStickers, which reads the urls it fills.
                loadUrls();
                // Only addresses whose file is not already in the folder become URL entries, so a
                // sticker never appears both as PATH and as URL.
                ArrayList<StickerItem> allUrls = collectRemoteStickers();
                // A "download all" entry leads the list when at least two stickers are still online
                if (allUrls.size() >= 2)
                    items.add(0, new StickerItem(null, null, StickerSource.DOWNLOAD));
                // Remote entries are appended after the locals, and after the DOWNLOAD tile when
                // it was inserted at index 0.
                items.addAll(allUrls);

            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;

        }

        /**
         * Runs on the main thread, so it is where the layout manager and adapter can safely be
         * attached to the RecyclerView.
         */
        @Override
        protected void onPostExecute(Void voids) {
            super.onPostExecute(voids);
            try {
                // Three columns match the item width of one third of the screen set in
                // StickerViewHolder.
                recyclerView.setLayoutManager(new GridLayoutManager(activity, 3, RecyclerView.VERTICAL, false));
                // A new adapter is created on each load. It reads items directly rather than
                // keeping a copy.
                adapter = new StickerAdapter(activity);
                recyclerView.setAdapter(adapter);

            } catch (Exception e) {
                e.printStackTrace();
            }


        }

    }

    /**
     * Lists the saved sticker images that belong to this category, sorted by FileNameComparator. A
     * missing folder is created, and then it yields an empty list.
     */
    private ArrayList<StickerItem> loadLocalStickers() {
        ArrayList<StickerItem> allLocal = new ArrayList<>();

        try {
            File dir = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor" + stickersFolderSuffix);
            if (!dir.exists())
                dir.mkdirs();

            // listFiles returns null when the path cannot be listed, which the check below treats
            // the same as an empty folder.
            File[] files = dir.listFiles();
            if (files != null && files.length > 0) {
                // Sorting by name sets the order in which PATH entries appear in the grid.
                Arrays.sort(files, FileNameComparator.INSTANCE);
                allLocal.clear();
                for (File f : files) {
                    // A separator is added before the lowercased file name so the category test
                    // below can only match at the start of the name.
                    String name = File.separator + f.getName().toLowerCase().trim();
                    // For example, with a category whose string form is CROWN, "/crown3.png"
                    // contains "/crown" and is kept, while "/flowerscrown3.png" does not contain
                    // "/crown" and is skipped. Downloaded files take the last segment of their URL
                    // as their name, so files saved from this category's list are picked up again
                    // on the next load.
                    String categoryName = File.separator + category.toString().toLowerCase();


                    // The extension test is a suffix test without a dot, so any name ending in
                    // png, jpg or jpeg passes. Files of other types in the shared folder are
                    // ignored.
                    if ((name.endsWith("png") || name.endsWith("jpg") || name.endsWith("jpeg")) && name.contains(categoryName)) {
                        StickerItem item = new StickerItem(f.getAbsolutePath(), null, StickerSource.PATH);
                        allLocal.add(item);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return allLocal;
    }

    /**
     * Downloads every URL entry in one background pass behind a non-cancelable progress dialog. On
     * the main thread, it then puts the new files into items as PATH entries and removes the URL
     * entries whose files now exist, along with the DOWNLOAD tile.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadAllTask extends AsyncTask<Void, Void, ArrayList<StickerItem>> {
        private Dialog dialog;
        ProgressBar progressBar;
        TextView progressText;
        ArrayList<StickerItem> downloaded = new ArrayList<>();
        int progress = 0;
        /**
         * The same list object as the fragment's items, because downloadAllStickers passes that
         * field in. This field shadows the outer one inside the task.
         */
        ArrayList<StickerItem> items;

        DownloadAllTask(ArrayList<StickerItem> items) {
            this.items = items;
        }

        /**
         * Runs on the UI thread through runOnUiThread and reads progress, which the background
         * loop keeps advancing.
         */
        private void updateProgress() {
            // Percentage of entries visited so far. For example, with 21 entries at i = 10, 10 *
            // 100 / 21 = 47 in integer division, so the bar shows 47 and the text "47%".
            progressBar.setProgress((progress * 100 / items.size()));
            progressText.setText((progress * 100 / items.size()) + "%");
        }

        /**
         * Results are collected in downloaded and returned to onPostExecute, or to onCancelled,
         * which forwards them there.
         */
        @Override
        @SuppressLint("SetTextI18n")
        protected ArrayList<StickerItem> doInBackground(Void... voids) {
            try {
                // Index-based loop over the shared list. Entries are only read here; adding and
                // removing happen later in onPostExecute on the main thread.
                for (int i = 0; i < items.size(); i++) {
                    // The progress value is the index of the entry about to be processed, so it
                    // counts PATH and DOWNLOAD entries as well.
                    progress = i;
                    // Progress views can be touched only on the main thread, so the update is
                    // posted there.
                    activity.runOnUiThread(this::updateProgress);
                    // PATH and DOWNLOAD entries have no url and are skipped.
                    if (items.get(i).source == StickerSource.URL) {

                        InputStream is = null;
                        FileOutputStream out = null;
                        File file = null;
                        URL url = null;
                        Bitmap b = null;
                        try {
                            // A fresh connection is opened for each sticker. Any failure calls
                            // cancel(true), but the loop does not check isCancelled, so the later
                            // entries are still attempted.
                            url = new URL(items.get(i).url);
                            HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                            conn.setDoInput(true);
                            conn.connect();
                            is = conn.getInputStream();
                            // decodeStream returns null when the bytes are not a readable image. A
                            // null bitmap means no file is written below.
                            b = BitmapFactory.decodeStream(is);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            cancel(true);
                        } catch (IOException e) {
                            e.printStackTrace();
                            cancel(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            cancel(true);
                        }
                        // The file is written only when an image could be read
                        try {
                            // The file name is the last segment of the URL path with its leading
                            // slash. For example, ".../files/cap3.png" gives "/cap3.png", which
                            // new File(dir, name) resolves to cap3.png inside dir.
                            String name = null;
                            if (url != null) {
                                name = url.getPath();
                            }
                            if (name != null) {
                                // Uses the same naming rule as collectRemoteStickers, so a saved
                                // file is later recognised as already downloaded.
                                name = name.substring(name.lastIndexOf('/'));
                            }
                            if (name != null) {
                                File dir = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor" + stickersFolderSuffix);
                                file = new File(dir, name);
                            }
                            // The output file is opened only once a bitmap exists, so a failed
                            // decode leaves no empty file behind.
                            if (file != null && b != null)
                                out = new FileOutputStream(file);

                            // The image is re-encoded as PNG whatever the source format was.
                            if (b != null)
                                b.compress(Bitmap.CompressFormat.PNG, 100, out);
                            if (out != null) {
                                out.flush();
                                out.close();
                            }

                            if (file != null && b != null) {
                                // Lets the media scanner index the new file as image/png. The PATH
                                // entry built here holds the absolute path that onPostExecute
                                // inserts.
                                MediaScannerConnection.scanFile(activity, new String[]{file.getPath()}, new String[] {"image/png"}, null);
                                StickerItem downloadedSticker = new StickerItem(file.getAbsolutePath(), null, StickerSource.PATH);
                                downloaded.add(downloadedSticker);
                            }
                        } catch (Exception e) {
                            // A write that fails part-way removes the partial file, so
                            // collectRemoteStickers will list the sticker again on the next load.
                            if (file != null)
                                file.delete();
                            e.printStackTrace();
                        } finally {
                            try {
                                if (out != null)
                                    out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                if (is != null)
                                    is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return downloaded;
        }

        /**
         * Builds the progress dialog before the background work starts. It cannot be dismissed by
         * back or outside touches, so it stays until onPostExecute closes it.
         */
        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();
                // dialog.getWindow() is checked once through requireNonNull and then used directly
                // in the lines that follow.
                dialog = new Dialog(activity, R.style.MaterialDialogSheet);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.downloading_all_stickers_dialog_layout);

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                // The dialog is 85 percent of the screen width; for example, on a 1080-pixel-wide
                // screen that is 918 pixels.
                lp.width = (int) (getResources().getDisplayMetrics().widthPixels * .85f);
                dialog.getWindow().setAttributes(lp);
                // Both calls together keep the user in the dialog until the task itself dismisses
                // it.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                // Both views come from the dialog layout and are what updateProgress writes to.
                progressBar = dialog.findViewById(R.id.progressbar_stickers_download);
                progressText = dialog.findViewById(R.id.progressStickersTV);
                progressBar.setMax(100);
                progressBar.setProgress(0);
                // mutate gives this bar its own drawable instance, so the color filter does not
                // change other progress bars that share the same drawable.
                Drawable drawable = progressBar.getProgressDrawable().mutate();
                drawable.setColorFilter(Color.parseColor("#FF8383"), PorterDuff.Mode.SRC_IN);
                progressBar.setProgressDrawable(drawable);
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the main thread, both after a normal finish and through onCancelled. It is the
         * only place this task edits items.
         */
        @Override
        protected void onPostExecute(ArrayList<StickerItem> bitmap) {
            try {
                super.onPostExecute(bitmap);
                if (bitmap != null) {

                    // New PATH entries are inserted right after the local stickers, before any URL
                    // entries still left.
                    int insertAt = 0;
                    // Counts the DOWNLOAD tile and every PATH entry. For example, with the tile
                    // and 5 saved stickers, insertAt is 6, the first URL position.
                    for (StickerItem itemToModal : items) {
                        if (itemToModal.source != StickerSource.URL) {
                            insertAt++;
                        }
                    }
                    // The new PATH entries take the place where the URL block starts. The stale
                    // URL entries are still present at this point and are removed in the loop
                    // below.
                    items.addAll(insertAt, bitmap);
                    ArrayList<StickerItem> all = null;
                    int downloaded = 0;
                    // The loop walks a copy, because removing from the list it iterates would
                    // throw a ConcurrentModificationException.
                    all = new ArrayList<>(items);
                    // The DOWNLOAD tile is always removed after a download-all, even when some
                    // stickers stayed undownloaded.
                    for (StickerItem st : all) {
                        if (st.source == StickerSource.DOWNLOAD)
                            items.remove(st);
                        else if (st.source == StickerSource.URL) {
                            // Here the name is taken after the slash, but it points to the same
                            // file that doInBackground wrote with the slash kept.
                            String name = st.url;
                            name = name.substring(name.lastIndexOf("/") + 1);
                            File dir = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor" + stickersFolderSuffix);
                            File f = new File(dir, name);
                            // An entry is dropped only when its file now exists on disk. A sticker
                            // that failed to decode has no file, so its entry stays.
                            if (f.exists()) {
                                items.remove(st);
                            }
                        }
                        // Counts PATH entries in the copy, which already includes the newly
                        // inserted ones. For example, 5 saved plus 15 new gives 20, and the grid
                        // scrolls to index 20.
                        if (st.source == StickerSource.PATH)
                            downloaded++;
                    }
                    // Several inserts and removals happened, so the whole data set is refreshed
                    // instead of being reported item by item.
                    adapter.notifyDataSetChanged();

                    // Scrolls to the index just past the PATH entries as counted in the copy, near
                    // the boundary between saved and remaining stickers.
                    recyclerView.scrollToPosition(downloaded);
                    all.clear();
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
         * A cancelled task still applies whatever files were saved before or after the cancel, by
         * going through the same onPostExecute path.
         */
        @Override
        protected void onCancelled(ArrayList<StickerItem> bitmap) {
            onPostExecute(bitmap);
        }
    }

    /**
     * Downloads one URL entry behind a progress dialog, saves it as a PNG, replaces the tapped
     * entry with a PATH entry at the end of the PATH block, and then hands the file to the
     * activity.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadStickerTask extends AsyncTask<String, String, String> {
        private String url;
        private ProgressDialog progressDialog;
        private int position;

        /**
         * position is the index of the tapped entry at the time of the tap. onPostExecute removes
         * the entry at that index.
         */
        DownloadStickerTask(String url, int position) {
            this.url = url;
            this.position = position;
        }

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

        /**
         * Returns the absolute path of the saved file, or null if the connection, the decode or
         * the write failed.
         */
        @Override
        protected String doInBackground(String... strings) {
            InputStream is = null;
            FileOutputStream out = null;
            File file = null;
            URL url = null;
            Bitmap b = null;
            try {
                url = new URL(this.url);
                HttpURLConnection conn = (HttpURLConnection) url.openConnection();
                conn.setDoInput(true);
                conn.connect();
                is = conn.getInputStream();
                // A null result from decodeStream means no file is written and null is returned.
                b = BitmapFactory.decodeStream(is);
            } catch (IOException e) {
                e.printStackTrace();
                // After cancel, onCancelled passes the result on to onPostExecute. With a null
                // bitmap no file is written and null is returned.
                cancel(true);
            } catch (NullPointerException e) {
                e.printStackTrace();
                // Every exception type is handled the same way: the trace is printed and the task
                // is cancelled. The code then continues to the write step, which finds no bitmap.
                cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }
            // The file is written only when an image could be read
            try {
                // Same naming rule as DownloadAllTask. For example, ".../files/mustache7.png" is
                // saved as mustache7.png in the sticker folder.
                String name = null;
                if (url != null) {
                    name = url.getPath();
                }
                if (name != null) {
                    // name keeps its leading slash. new File(dir, name) still places the file
                    // inside dir.
                    name = name.substring(name.lastIndexOf('/'));
                }
                File dir = null;
                if (name != null) {
                    dir = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor" + stickersFolderSuffix);
                    file = new File(dir, name);
                }
                // The file is created only after a successful decode, so a failed download leaves
                // nothing on disk.
                if (file != null && b != null)
                    out = new FileOutputStream(file);

                if (b != null)
                    b.compress(Bitmap.CompressFormat.PNG, 100, out);
                if (out != null) {
                    out.flush();
                    out.close();
                }

                // The media scanner is told about the new image before its path is handed back.
                if (file != null && b != null) {
                    MediaScannerConnection.scanFile(activity, new String[]{file.getPath()}, new String[] {"image/png"}, null);
                    // This path is returned only when an image was decoded and written.
                    return file.getAbsolutePath();
                } else
                    return null;
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null)
                        out.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (is != null)
                        is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Also reached through onCancelled. A null path means failure, and then only the dialog is
         * closed and a toast is shown.
         */
        @Override
        protected void onPostExecute(String bitmap) {
            try {
                super.onPostExecute(bitmap);
                if (bitmap != null) {
                    progressDialog.dismiss();
                    // The URL entry is removed from the adapter and the list before the PATH count
                    // below, so the count covers only the entries that remain.
                    adapter.notifyItemRemoved(position);
                    // items.remove(int) removes by index, so position must still point at the
                    // tapped entry. The list is unchanged between the tap and this point, because
                    // both run on the main thread.
                    items.remove(position);
                    int downloaded = 0;
                    // For example, with the DOWNLOAD tile, 5 saved stickers and a tap on index 10,
                    // the count is 5, the adjustment below makes it 6, and the new PATH entry
                    // lands at index 6, right after the other saved stickers.
                    for (StickerItem st : items) {
                        if (st.source == StickerSource.PATH)
                            downloaded++;
                    }
                    // Skip past the "download all" entry when it is shown
                    downloaded = !items.isEmpty() && items.get(0).source == StickerSource.DOWNLOAD ? downloaded + 1 : downloaded;
                    // The saved file's path becomes a PATH entry, so tapping it now goes straight
                    // to onStickerReady.
                    items.add(downloaded, new StickerItem(bitmap, null, StickerSource.PATH));
                    adapter.notifyItemInserted(downloaded);
                    // Rows after the insert point moved by one. Rebinding them also resets their
                    // click listeners, which keep the position from their last bind.
                    adapter.notifyItemRangeChanged(downloaded, items.size());

                    // Brings the newly saved sticker into view.
                    recyclerView.scrollToPosition(downloaded);
                    final String b = bitmap;
                    // The activity gets the saved file 500 ms later through the main looper, so
                    // the insert and scroll are posted first.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        notifyDownloaded(b);
                    }, 500);

                } else {
                    progressDialog.dismiss();
                    Toast.makeText(activity, "null image downloading...", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Cancel happens only from doInBackground's error handlers, and this routes the result,
         * null or a path, to the normal completion logic.
         */
        @Override
        protected void onCancelled(String bitmap) {
            onPostExecute(bitmap);
        }

        /**
         * Casts the attached activity to StickerListener, so the host activity must implement it.
         */
        private void notifyDownloaded(String file) {
            ((StickerListener) activity).onStickerReady(file);
        }
    }


    /**
     * Builds a URL entry for each address in urls whose file is not yet in the sticker folder.
     * Addresses already saved are left out, because loadLocalStickers lists them as PATH entries.
     */
    private ArrayList<StickerItem> collectRemoteStickers() {
        ArrayList<StickerItem> allUrls = new ArrayList<>();
        for (String u : urls) {
            // Keeps the slash, so for example ".../glowing4.png" gives "/glowing4.png", the same
            // name the download tasks use when saving.
            String name = u.substring(u.lastIndexOf("/"));
            File dir = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor" + stickersFolderSuffix);
            // The folder path is rebuilt on each pass and resolves the same way as in the download
            // tasks.
            File f = new File(dir, name);
            // Only the file's existence is checked, not its content, so any file with that name
            // counts as downloaded.
            if (!f.exists()) {
                StickerItem downloadedSticker = new StickerItem(null, u, StickerSource.URL);
                allUrls.add(downloadedSticker);
            }
        }
        return allUrls;
    }

    /**
     * Android calls onAttach before onCreateView, so activity is set before LoadStickersTask or
     * any adapter code uses it.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast assumes the fragment is hosted by an Activity. Later code also casts this same
        // reference to StickerListener.
        activity = (Activity) context;
    }

    /**
     * One grid entry. path is set only for PATH entries and url only for URL entries; the DOWNLOAD
     * tile has both null.
     */
    class StickerItem {
        private String path;
        private String url;
        private StickerSource source;

        StickerItem(String path, String url, StickerSource source) {
            this.path = path;
            this.url = url;
            this.source = source;
        }

    }

    /**
     * PATH is a file in the sticker folder, URL is a remote image not yet saved, and DOWNLOAD is
     * the single download-all tile.
     */
    private enum StickerSource {
        PATH, URL, DOWNLOAD;
    }

    /**
     * Implemented by the host activity. onStickerReady receives a local file path, either from a
     * tap on a saved sticker or after a single download. onDownloadRequested is sent when the
     * download-all tile is tapped.
     */
    public interface StickerListener {
        void onStickerReady(String sticker);

        void onDownloadRequested();
    }

    /**
     * Reads the category, inflates the layout and starts the asynchronous load. The grid stays
     * empty until LoadStickersTask.onPostExecute attaches the adapter.
     */
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // requireArguments throws if no arguments were set, so the fragment must be created with
        // the category constructor, or by the system from its saved arguments.
        category = (FunnyImageEditingActivity.StickerCategory) requireArguments().getSerializable("category");
        View view = inflater.inflate(R.layout.stickers_fragment_layout, container, false);
        // recyclerView must be assigned before the task starts, because the background load uses
        // its context to find the sticker folder.
        recyclerView = view.findViewById(R.id.stickers_RecyclerView_Funny);
        // A new load runs each time the view is created, rebuilding items from disk and the URL
        // list.
        new LoadStickersTask().execute();

        return view;
    }

    /**
     * Adapter over the fragment's items list. It has a single view type, and the entry's source
     * decides how a cell is drawn and what a tap does.
     */
    public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;

        StickerAdapter(Context context) {
            this.context = context;

        }


        /**
         * Holds the sticker image, the download badge, the content layout and a placeholder image
         * that onBindViewHolder toggles for each entry type.
         */
        public class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView image, downloadSymbol;
            RelativeLayout layout;
            ImageView placeHolder;

            public StickerViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.funnyStickersItemImageView);
                downloadSymbol = itemView.findViewById(R.id.stickersDownloadSymbol);
                layout = itemView.findViewById(R.id.stickersLayout);
                placeHolder = itemView.findViewById(R.id.placeHolderImageView);


                // Each cell is one third of the screen wide and one fifth tall. For example, on a
                // 1080-pixel screen a cell is 360 by 216 pixels, matching the three-column grid.
                itemView.setLayoutParams(new FrameLayout.LayoutParams((int) ((float) getResources().getDisplayMetrics().widthPixels / 3f),
                        (int) ((float) getResources().getDisplayMetrics().widthPixels / 5f)));
            }
        }

        /**
         * Reads the live list size, so it is correct only after the notify calls that follow each
         * change to items.
         */
        @Override
        public int getItemCount() {

            return items.size();

        }

        /**
         * Dispatches on the source of the entry at the given position. PATH and DOWNLOAD go to the
         * activity, while URL starts a single download for that index.
         */
        private void onItemClicked(int position, View view) {
            try {
                StickerItem item = items.get(position);
                // If the position is out of range after a list change, the exception is caught and
                // the tap does nothing.
                if (items.get(position).source == StickerSource.PATH) {
                    ((StickerListener) activity).onStickerReady(item.path);
                } else if (items.get(position).source == StickerSource.URL) {
                    // Passes the index on so the download task can replace this exact entry when
                    // it finishes.
                    downloadSticker(item.url, position);
                } else if (items.get(position).source == StickerSource.DOWNLOAD) {
                    ((StickerListener) activity).onDownloadRequested();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Holders are recycled, so each branch sets placeholder, layout and badge visibility
         * explicitly instead of relying on the previous entry's state.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            try {
                // The cast is always valid, because onCreateViewHolder only ever creates
                // StickerViewHolder.
                StickerViewHolder holder1 = (StickerViewHolder) holder;
                // Saved stickers load from their file path with no badge. The placeholder is
                // hidden only once Glide reports the image ready.
                if (items.get(position).source == StickerSource.PATH) {
                    holder1.downloadSymbol.setVisibility(View.GONE);
                    // Returning false from both listener methods lets Glide still set the image or
                    // error state on the target itself.
                    Glide.with(context).load(items.get(position).path).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            // Clears a placeholder left visible by a URL entry that earlier used
                            // this recycled holder.
                            if (holder1.placeHolder.getVisibility() == View.VISIBLE) {
                                holder1.placeHolder.setVisibility(View.GONE);
                            }
                            if (holder1.layout.getVisibility() != View.VISIBLE) {
                                holder1.layout.setVisibility(View.VISIBLE);
                            }
                            // The content layout becomes visible here because a recycled URL
                            // holder may have left it INVISIBLE.
                            return false;
                        }
                    }).into(holder1.image);

                } else if (items.get(position).source == StickerSource.URL) {
                    // Remote entries start with the placeholder visible and the content layout
                    // hidden until the image arrives.
                    if (holder1.placeHolder.getVisibility() != View.VISIBLE) {
                        holder1.placeHolder.setVisibility(View.VISIBLE);
                    }
                    if (holder1.layout.getVisibility() == View.VISIBLE) {
                        holder1.layout.setVisibility(View.INVISIBLE);
                    }
                    // Glide shows ic_sticker_place_holder inside the image view while the remote
                    // file loads.
                    Glide.with(context).load(items.get(position).url).apply(new RequestOptions().placeholder(R.drawable.ic_sticker_place_holder)).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;


                        }

                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            if (holder1.placeHolder.getVisibility() == View.VISIBLE) {
                                holder1.placeHolder.setVisibility(View.GONE);
                            }
                            if (holder1.layout.getVisibility() != View.VISIBLE) {
                                holder1.layout.setVisibility(View.VISIBLE);
                            }
                            // The download badge appears only after the preview has loaded,
                            // marking the entry as not yet saved.
                            holder1.downloadSymbol.setVisibility(View.VISIBLE);
                            holder1.image.invalidate();
                            holder1.placeHolder.invalidate();
                            return false;
                        }
                    }).into(holder1.image);
                } else if (items.get(position).source == StickerSource.DOWNLOAD) {
                    holder1.downloadSymbol.setVisibility(View.GONE);
                    if (holder1.placeHolder.getVisibility() == View.VISIBLE) {
                        holder1.placeHolder.setVisibility(View.GONE);
                    }
                    if (holder1.layout.getVisibility() != View.VISIBLE) {
                        holder1.layout.setVisibility(View.VISIBLE);
                    }
                    // The DOWNLOAD tile shows a fixed drawable resource instead of a sticker.
                    Glide.with(context).load(R.drawable.download55).into(holder1.image);
                }
                // The listener captures the position of this bind. The download tasks call notify
                // methods after inserts and removals so that moved rows are rebound with their new
                // index.
                holder1.image.setOnClickListener(view -> onItemClicked(position, view));

            } catch (Exception e) {
                e.printStackTrace();
            }

        }


        /**
         * Every cell uses the same item layout, and the holder sets its size when it is
         * constructed.
         */
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(context).
                    inflate(R.layout.funny_stickers_item, parent, false);
            // The parent is passed to inflate only for its layout params, with attachToRoot false,
            // because RecyclerView adds the view itself.
            return new StickerAdapter.StickerViewHolder(itemView);
        }
    }
}
