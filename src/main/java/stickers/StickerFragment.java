/*
 * Shows one sticker category as a three-column grid that mixes images already saved on the device
 * with remote images not yet saved, and saves remote ones on demand. When the view is created,
 * LoadStickersTask builds the shared stickers list off the main thread: local files in the
 * stickers folder whose names start with the category, then each listed URL whose file is missing,
 * with a download-all tile put first when two or more are missing. StickerAdapter renders that
 * list and routes clicks: a saved sticker goes to the activity through StickerListener, a remote
 * one starts DownloadStickerTask, and the tile asks the activity for a download of everything,
 * which downloadAllStickers runs as DownloadAllTask. Both download tasks write PNGs into the same
 * folder, then edit the stickers list and notify the adapter on the main thread. The host activity
 * must implement StickerListener, because clicks and finished single downloads cast it to that
 * interface.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import comparators.FileNameComparator;
import network.NetworkUtils;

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
 * Each instance holds its own list, URLs and adapter for one category; the tasks and the adapter
 * are inner classes that read and write these fields directly rather than receiving copies.
 */
public class StickerFragment extends Fragment
{

    /**
     * Host set in onAttach; serves as the context for dialogs, toasts, the grid layout and the
     * adapter, and is cast to StickerListener to report picks and download requests.
     */
    private Activity activity;
    /**
     * Folder name appended to the storage path plus "/Funny Photo Editor"; every read and write in
     * this class builds that same path, so all tasks see one folder. The leading dot hides it from
     * default listings on Unix-like systems.
     */
    private static String stickersSubdir=  "/.funnyImagesStickers";
    /**
     * Backing list of the adapter, kept in the order of an optional DOWNLOAD tile, then PATH
     * entries, then URL entries; filled in the background by LoadStickersTask and edited on the
     * main thread by the download tasks.
     */
    private ArrayList<StickerItem> stickers = new ArrayList<>();
    /**
     * Remote addresses for the current category, rebuilt by loadUrlsForCategory on each load.
     */
    private ArrayList<String> urls = new ArrayList<>();
    /**
     * Assigned in onCreateView before LoadStickersTask runs; its context is what every storage
     * path in this class is computed from.
     */
    private RecyclerView recyclerView;
    private StickerAdapter adapter;
    /**
     * Set by the constructor and read back from the arguments in onCreateView; chooses both the
     * URL list and the file-name prefix that local files must match.
     */
    private FunnyImageEditingActivity.StickerCategory category;

    // The fragment manager recreates a page with this constructor; onCreateView then reads the
    // category back from the arguments.
    public StickerFragment()
    {
    }

    /**
     * The Serializable stored under "category" is the value onCreateView actually reads; the field
     * assignment alone would be lost when the page is recreated.
     */
    public StickerFragment(FunnyImageEditingActivity.StickerCategory category)
    {
        this.category = category;
        Bundle arguments = new Bundle();
        arguments.putSerializable("category", category);
        setArguments(arguments);
    }

    /**
     * Refills urls from scratch, so a repeated load does not double the list. Each of the eight
     * listed categories adds twenty addresses in numeric order; a category not listed here leaves
     * the list empty and produces no URL tiles.
     */
    private void loadUrlsForCategory() {

        urls.clear();
        switch (category)
        {
            case CAP:
                urls.add("https://assets.example/images/cap1.png");
                urls.add("https://assets.example/images/cap2.png");
                urls.add("https://assets.example/images/cap3.png");
                urls.add("https://assets.example/images/cap4.png");
                urls.add("https://assets.example/images/cap5.png");
                urls.add("https://assets.example/images/cap6.png");
                urls.add("https://assets.example/images/cap7.png");
                urls.add("https://assets.example/images/cap8.png");
                urls.add("https://assets.example/images/cap9.png");
                urls.add("https://assets.example/images/cap10.png");
                urls.add("https://assets.example/images/cap11.png");
                urls.add("https://assets.example/images/cap12.png");
                urls.add("https://assets.example/images/cap13.png");
                urls.add("https://assets.example/images/cap14.png");
                urls.add("https://assets.example/images/cap15.png");
                urls.add("https://assets.example/images/cap16.png");
                urls.add("https://assets.example/images/cap17.png");
                urls.add("https://assets.example/images/cap18.png");
                urls.add("https://assets.example/images/cap19.png");
                urls.add("https://assets.example/images/cap20.png");
                break;
            case CROWN:
                urls.add("https://assets.example/images/crown1.png");
                urls.add("https://assets.example/images/crown2.png");
                urls.add("https://assets.example/images/crown3.png");
                urls.add("https://assets.example/images/crown4.png");
                urls.add("https://assets.example/images/crown5.png");
                urls.add("https://assets.example/images/crown6.png");
                urls.add("https://assets.example/images/crown7.png");
                urls.add("https://assets.example/images/crown8.png");
                urls.add("https://assets.example/images/crown9.png");
                urls.add("https://assets.example/images/crown10.png");
                urls.add("https://assets.example/images/crown11.png");
                urls.add("https://assets.example/images/crown12.png");
                urls.add("https://assets.example/images/crown13.png");
                urls.add("https://assets.example/images/crown14.png");
                urls.add("https://assets.example/images/crown15.png");
                urls.add("https://assets.example/images/crown16.png");
                urls.add("https://assets.example/images/crown17.png");
                urls.add("https://assets.example/images/crown18.png");
                urls.add("https://assets.example/images/crown19.png");
                urls.add("https://assets.example/images/crown20.png");
                break;
            case GLOWING:
                urls.add("https://assets.example/images/glowing1.png");
                urls.add("https://assets.example/images/glowing2.png");
                urls.add("https://assets.example/images/glowing3.png");
                urls.add("https://assets.example/images/glowing4.png");
                urls.add("https://assets.example/images/glowing5.png");
                urls.add("https://assets.example/images/glowing6.png");
                urls.add("https://assets.example/images/glowing7.png");
                urls.add("https://assets.example/images/glowing8.png");
                urls.add("https://assets.example/images/glowing9.png");
                urls.add("https://assets.example/images/glowing10.png");
                urls.add("https://assets.example/images/glowing11.png");
                urls.add("https://assets.example/images/glowing12.png");
                urls.add("https://assets.example/images/glowing13.png");
                urls.add("https://assets.example/images/glowing14.png");
                urls.add("https://assets.example/images/glowing15.png");
                urls.add("https://assets.example/images/glowing16.png");
                urls.add("https://assets.example/images/glowing17.png");
                urls.add("https://assets.example/images/glowing18.png");
                urls.add("https://assets.example/images/glowing19.png");
                urls.add("https://assets.example/images/glowing20.png");
                break;
            case GOGGLE:
                urls.add("https://assets.example/images/goggle1.png");
                urls.add("https://assets.example/images/goggle2.png");
                urls.add("https://assets.example/images/goggle3.png");
                urls.add("https://assets.example/images/goggle4.png");
                urls.add("https://assets.example/images/goggle5.png");
                urls.add("https://assets.example/images/goggle6.png");
                urls.add("https://assets.example/images/goggle7.png");
                urls.add("https://assets.example/images/goggle8.png");
                urls.add("https://assets.example/images/goggle9.png");
                urls.add("https://assets.example/images/goggle10.png");
                urls.add("https://assets.example/images/goggle11.png");
                urls.add("https://assets.example/images/goggle12.png");
                urls.add("https://assets.example/images/goggle13.png");
                urls.add("https://assets.example/images/goggle14.png");
                urls.add("https://assets.example/images/goggle15.png");
                urls.add("https://assets.example/images/goggle16.png");
                urls.add("https://assets.example/images/goggle17.png");
                urls.add("https://assets.example/images/goggle18.png");
                urls.add("https://assets.example/images/goggle19.png");
                urls.add("https://assets.example/images/goggle20.png");
                break;
            case MUSTACHE:
                urls.add("https://assets.example/images/mustache1.png");
                urls.add("https://assets.example/images/mustache2.png");
                urls.add("https://assets.example/images/mustache3.png");
                urls.add("https://assets.example/images/mustache4.png");
                urls.add("https://assets.example/images/mustache5.png");
                urls.add("https://assets.example/images/mustache6.png");
                urls.add("https://assets.example/images/mustache7.png");
                urls.add("https://assets.example/images/mustache8.png");
                urls.add("https://assets.example/images/mustache9.png");
                urls.add("https://assets.example/images/mustache10.png");
                urls.add("https://assets.example/images/mustache11.png");
                urls.add("https://assets.example/images/mustache12.png");
                urls.add("https://assets.example/images/mustache13.png");
                urls.add("https://assets.example/images/mustache14.png");
                urls.add("https://assets.example/images/mustache15.png");
                urls.add("https://assets.example/images/mustache16.png");
                urls.add("https://assets.example/images/mustache17.png");
                urls.add("https://assets.example/images/mustache18.png");
                urls.add("https://assets.example/images/mustache19.png");
                urls.add("https://assets.example/images/mustache20.png");
                break;
            case LOVETATTOOS:
                urls.add("https://assets.example/images/lovetattoos1.png");
                urls.add("https://assets.example/images/lovetattoos2.png");
                urls.add("https://assets.example/images/lovetattoos3.png");
                urls.add("https://assets.example/images/lovetattoos4.png");
                urls.add("https://assets.example/images/lovetattoos5.png");
                urls.add("https://assets.example/images/lovetattoos6.png");
                urls.add("https://assets.example/images/lovetattoos7.png");
                urls.add("https://assets.example/images/lovetattoos8.png");
                urls.add("https://assets.example/images/lovetattoos9.png");
                urls.add("https://assets.example/images/lovetattoos10.png");
                urls.add("https://assets.example/images/lovetattoos11.png");
                urls.add("https://assets.example/images/lovetattoos12.png");
                urls.add("https://assets.example/images/lovetattoos13.png");
                urls.add("https://assets.example/images/lovetattoos14.png");
                urls.add("https://assets.example/images/lovetattoos15.png");
                urls.add("https://assets.example/images/lovetattoos16.png");
                urls.add("https://assets.example/images/lovetattoos17.png");
                urls.add("https://assets.example/images/lovetattoos18.png");
                urls.add("https://assets.example/images/lovetattoos19.png");
                urls.add("https://assets.example/images/lovetattoos20.png");
                break;
            case FLOWERSCROWN:
                urls.add("https://assets.example/images/flowerscrown1.png");
                urls.add("https://assets.example/images/flowerscrown2.png");
                urls.add("https://assets.example/images/flowerscrown3.png");
                urls.add("https://assets.example/images/flowerscrown4.png");
                urls.add("https://assets.example/images/flowerscrown5.png");
                urls.add("https://assets.example/images/flowerscrown6.png");
                urls.add("https://assets.example/images/flowerscrown7.png");
                urls.add("https://assets.example/images/flowerscrown8.png");
                urls.add("https://assets.example/images/flowerscrown9.png");
                urls.add("https://assets.example/images/flowerscrown10.png");
                urls.add("https://assets.example/images/flowerscrown11.png");
                urls.add("https://assets.example/images/flowerscrown12.png");
                urls.add("https://assets.example/images/flowerscrown13.png");
                urls.add("https://assets.example/images/flowerscrown14.png");
                urls.add("https://assets.example/images/flowerscrown15.png");
                urls.add("https://assets.example/images/flowerscrown16.png");
                urls.add("https://assets.example/images/flowerscrown17.png");
                urls.add("https://assets.example/images/flowerscrown18.png");
                urls.add("https://assets.example/images/flowerscrown19.png");
                urls.add("https://assets.example/images/flowerscrown20.png");
                break;
            case EYEEXPRESSION:
                urls.add("https://assets.example/images/eyeexpression1.png");
                urls.add("https://assets.example/images/eyeexpression2.png");
                urls.add("https://assets.example/images/eyeexpression3.png");
                urls.add("https://assets.example/images/eyeexpression4.png");
                urls.add("https://assets.example/images/eyeexpression5.png");
                urls.add("https://assets.example/images/eyeexpression6.png");
                urls.add("https://assets.example/images/eyeexpression7.png");
                urls.add("https://assets.example/images/eyeexpression8.png");
                urls.add("https://assets.example/images/eyeexpression9.png");
                urls.add("https://assets.example/images/eyeexpression10.png");
                urls.add("https://assets.example/images/eyeexpression11.png");
                urls.add("https://assets.example/images/eyeexpression12.png");
                urls.add("https://assets.example/images/eyeexpression13.png");
                urls.add("https://assets.example/images/eyeexpression14.png");
                urls.add("https://assets.example/images/eyeexpression15.png");
                urls.add("https://assets.example/images/eyeexpression16.png");
                urls.add("https://assets.example/images/eyeexpression17.png");
                urls.add("https://assets.example/images/eyeexpression18.png");
                urls.add("https://assets.example/images/eyeexpression19.png");
                urls.add("https://assets.example/images/eyeexpression20.png");
                break;
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class LoadStickersTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {

            // Clearing first matters because a recreated view runs this task again against the
            // same fragment-held list.
            stickers.clear();
            ArrayList<StickerItem> localStickers = loadLocalStickers();
            stickers.addAll(localStickers);
            // URLs are loaded after the local scan so that collectMissingRemoteItems can compare
            // each address with the files now on disk.
            loadUrlsForCategory();
            ArrayList<StickerItem> missingRemoteItems = collectMissingRemoteItems();
            // The download-all tile appears only when at least two remote stickers are missing;
            // with a single one, its URL tile alone is shown. Inserting at index 0 places the tile
            // ahead of the local entries.
            if (missingRemoteItems.size() >= 2) {
                stickers.add(0, new StickerItem(null, null, StickerSource.DOWNLOAD));
            }
            // Remote entries go last, after all local ones, which is the order the download tasks
            // rely on when inserting.
            stickers.addAll(missingRemoteItems);

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {

            super.onPostExecute(aVoid);

            try {
                // Three columns, vertical scrolling, not reversed; this runs on the main thread,
                // where view changes are allowed.
                recyclerView.setLayoutManager(new GridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false));
                adapter = new StickerAdapter(activity);
                recyclerView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * load all images from local storage
     */
    private ArrayList<StickerItem> loadLocalStickers() {

        // The result is empty when the folder cannot be listed or holds no matching file; any
        // exception is printed and whatever was collected so far is returned.
        ArrayList<StickerItem> localStickers = new ArrayList<>();

        try {

            File local = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor" + stickersSubdir);
            if (!local.exists()) {
                // Creating the folder here means later downloads can write into it even on the
                // very first load.
                local.mkdirs();
            }

            File[] localFiles = local.listFiles();

            if (localFiles != null && localFiles.length > 0) {

                // Sorting before filtering fixes the tile order to the order defined by
                // FileNameComparator.
                Arrays.sort(localFiles, FileNameComparator.INSTANCE);
                localStickers.clear();

                for (File file : localFiles) {

                    // Both strings get a leading separator so the contains check below acts as a
                    // prefix match: a file name holds no separator, so "/crown" can match only at
                    // its start. With category text "crown", "crown3.png" becomes "/crown3.png"
                    // and matches, while "flowerscrown3.png" becomes "/flowerscrown3.png" and does
                    // not.
                    String filePath = File.separator + file.getName().toLowerCase().trim();
                    String category = File.separator + this.category.toString().toLowerCase();

                    // The extension test is a plain suffix check without the dot, made on the
                    // lowercased name, so "CAP1.PNG" also qualifies.
                    if ((filePath.endsWith("png") || filePath.endsWith("jpg") || filePath.endsWith("jpeg")) && filePath.contains(category)) {
                        localStickers.add(new StickerItem(file.getAbsolutePath(), null, StickerSource.PATH));
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return localStickers;
    }

    /**
     * collect online stickers that are not already saved locally
     */
    private ArrayList<StickerItem> collectMissingRemoteItems() {

        // Keeps the order of urls and yields one URL entry per address whose file is not yet in
        // the stickers folder; the check is by file name only, not by content.
        ArrayList<StickerItem> remoteStickers = new ArrayList<>();

        for (String url : urls) {

            // The name keeps its leading slash, so an address ending "/cap3.png" gives
            // "/cap3.png"; java.io.File resolves that as a child of the folder, the same file the
            // download tasks write.
            String fileName = url.substring(url.lastIndexOf("/"));
            File local = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor" + stickersSubdir);
            File file = new File(local, fileName);

            if (!file.exists()) {
                remoteStickers.add(new StickerItem(null, url, StickerSource.URL));
            }
        }

        return remoteStickers;
    }

    /**
     * downloads all stickers from network
     */
    public void downloadAllStickers() {

        try {
            // Ensures the folder exists before any task tries to open a file inside it.
            File local = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor" + stickersSubdir);
            if (!local.exists()) {
                local.mkdirs();
            }

            // Hands the live stickers list to DownloadAllTask, which reads it in the background
            // and edits it when finished; without a connection only a short toast appears and
            // nothing is queued.
            if (NetworkUtils.isNetworkAvailable(activity)) {
                new DownloadAllTask(stickers).execute();
            } else {
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * download selected stickers from network
     */
    private void downloadSticker(String url, final int position) {

        try {
            // position is the adapter index of the clicked URL tile; the task removes that index
            // once the file is saved, so it must still point at the same entry when the download
            // ends.
            File local = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor" + stickersSubdir);
            if (!local.exists()) {
                local.mkdirs();
            }

            if (NetworkUtils.isNetworkAvailable(activity)) {
                new DownloadStickerTask(url, position).execute();
            } else {
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    @SuppressLint("StaticFieldLeak")
    public class DownloadStickerTask extends AsyncTask<String, String, String> {

        private String url;
        private ProgressDialog pDialog;
        private int position;

        DownloadStickerTask(String url, int position) {
            this.url = url;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();
                // Modal progress dialog shown before the background work starts; only
                // onPostExecute dismisses it.
                pDialog = new ProgressDialog(activity);
                pDialog.setMessage("Downloading, please wait...");
                pDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... aurl) {

            // Declared outside the try blocks so the finally clause can close whatever was opened,
            // whichever step failed.
            FileOutputStream fos = null;
            File imageFile = null;
            InputStream mInputStream = null;

            try {

                URL url = null;

                Bitmap mIcon = null;

                // Any failure while connecting or decoding is caught here; url stays null only
                // when the address itself cannot be parsed.
                try {
                    url = new URL(this.url);
                    HttpURLConnection hc = (HttpURLConnection) url.openConnection();
                    hc.setDoInput(true);
                    hc.connect();
                    mInputStream = hc.getInputStream();
                    // decodeStream yields null for data it cannot decode as an image; that null
                    // skips every later step and the method returns null.
                    mIcon = BitmapFactory.decodeStream(mInputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                    // cancel(true) does not stop this method: it runs on, finds mIcon null and
                    // returns null, and AsyncTask then calls onCancelled instead of onPostExecute.
                    cancel(true);
                } catch (NullPointerException e1) {
                    e1.printStackTrace();
                    cancel(true);
                } catch (Exception e2) {
                    e2.printStackTrace();
                    cancel(true);
                }

                try {

                    String imageName = null;

                    if (url != null) {
                        // Only the path part of the URL is used, so a query string never enters
                        // the file name.
                        imageName = url.getPath();
                    }

                    if (imageName != null) {
                        // Keeps the leading slash, e.g. "/images/cap3.png" gives "/cap3.png", the
                        // same name collectMissingRemoteItems looks for.
                        imageName = imageName.substring(imageName.lastIndexOf('/'));
                    }

                    if (imageName != null && mIcon != null) {
                        File local = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor" + stickersSubdir);
                        imageFile = new File(local, imageName);
                    }

                    if (imageFile != null) {
                        fos = new FileOutputStream(imageFile);
                    }

                    if (mIcon != null) {
                        // The bitmap is re-encoded as PNG whatever the source format was; PNG is
                        // lossless, so the quality value of 100 has no effect.
                        mIcon.compress(Bitmap.CompressFormat.PNG, 100, fos);
                    }

                    if (fos != null) {
                        fos.flush();
                        fos.close();
                    }

                    if (imageFile != null) {
                        // Registers the new file with the media scanner under the PNG type; the
                        // null callback means no completion is waited for.
                        MediaScannerConnection.scanFile(activity, new String[]{imageFile.getPath()},
                                new String[]{"image/png"}, null);

                        // The absolute path of the saved file is the result handed to
                        // onPostExecute.
                        return imageFile.getAbsolutePath();
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
                    // fos may already be closed above; closing a FileOutputStream a second time
                    // has no effect.
                    if (fos != null) {
                        try {
                            fos.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                    if (mInputStream != null) {
                        try {
                            mInputStream.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }

            } catch (NumberFormatException e1) {
                e1.printStackTrace();
            }

            return null;
        }

        /**
         * Passes the saved path to the host; the cast throws if the activity does not implement
         * StickerListener.
         */
        private void notifyDownloaded(String imageFile) {

            ((StickerListener) activity).onStickerReady(imageFile);
        }

        @Override
        protected void onPostExecute(String imageFile) {

            try {
                super.onPostExecute(imageFile);
                // Dismissed first so the dialog closes on success, on failure and on the cancelled
                // path alike.
                pDialog.dismiss();

                if (imageFile != null) {

                    // The clicked URL entry leaves the list before counting, so it is not counted.
                    // The new PATH entry then goes right after the existing local ones.
                    adapter.notifyItemRemoved(position);
                    stickers.remove(position);

                    // For [DOWNLOAD, PATH, PATH, URL, URL] with the URL at index 3 clicked: after
                    // removal two PATH entries are counted, plus one for the tile, so the new
                    // entry lands at 3, giving [DOWNLOAD, PATH, PATH, PATH, URL].
                    int localPosition = 0;

                    for (StickerItem item : stickers) {
                        if (item.source == StickerSource.PATH) {
                            localPosition += 1;
                        }
                    }

                    // leave room for the "download all" tile at the top
                    if (!stickers.isEmpty() && stickers.get(0).source == StickerSource.DOWNLOAD) {
                        localPosition += 1;
                    }

                    stickers.add(localPosition, new StickerItem(imageFile, null, StickerSource.PATH));
                    adapter.notifyItemInserted(localPosition);
                    // Rebinds from the insert point to the end so each shifted tile's click
                    // listener gets its new index, since the listener keeps the position from the
                    // time it was bound.
                    adapter.notifyItemRangeChanged(localPosition, stickers.size());
                    recyclerView.scrollToPosition(localPosition);

                    // The activity receives the saved path 500 ms later on the main looper, after
                    // the grid has been updated and scrolled.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> notifyDownloaded(imageFile), 500);
                } else {
                    // Reached when connecting, decoding or writing failed, or when the task was
                    // cancelled.
                    Toast.makeText(activity, "null image downloading...", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled(String imageFile) {
            // Routes cancellation through the same handling, so a failed download still dismisses
            // the dialog and shows the toast.
            onPostExecute(imageFile);
        }
    }

    /**
     * Implemented by the host activity: onStickerReady receives the absolute path of a saved
     * sticker, and onDownloadRequested is raised by the download-all tile.
     */
    public interface StickerListener {
        void onStickerReady(String path);

        void onDownloadRequested();
    }

    /**
     * PATH is a saved file, URL a remote image not yet saved, DOWNLOAD the single download-all
     * tile.
     */
    private enum StickerSource {PATH, URL, DOWNLOAD}

    /**
     * PATH entries carry only path and URL entries only url; both are null for the DOWNLOAD tile.
     * No equals is defined, so removing an item from a list matches that same instance.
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

    @SuppressLint("StaticFieldLeak")
    public class DownloadAllTask extends AsyncTask<Void, Void, ArrayList<StickerItem>> {

        /**
         * Index of the item being processed, written on the background thread and read by
         * updateProgress on the main thread.
         */
        int progress = 0;
        ProgressBar progressBar;
        TextView percentText;
        private Dialog dialog;
        /**
         * The same list instance as stickers, passed in by downloadAllStickers, so removals in
         * onPostExecute change it too.
         */
        ArrayList<StickerItem> items;

        DownloadAllTask(ArrayList<StickerItem> items) {
            this.items = items;
        }

        @Override
        protected void onPreExecute() {

            try {

                super.onPreExecute();

                dialog = new Dialog(activity, R.style.MaterialDialogSheet);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.downloading_all_stickers_dialog_layout);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                // Dialog width is 85% of the screen width, e.g. 1080 px gives 918 px.
                lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
                dialog.getWindow().setAttributes(lp);
                // Neither back nor an outside touch closes it; only onPostExecute dismisses it.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                progressBar=dialog.findViewById(R.id.progressbar_stickers_download);
                percentText = (TextView)dialog.findViewById(R.id.progressStickersTV);
                progressBar.setMax(100);
                progressBar.setProgress(0);
                // mutate gives this bar its own drawable state, so the colour filter does not
                // spread to other views sharing the same drawable.
                Drawable draw=progressBar.getProgressDrawable().mutate();
                draw.setColorFilter(Color.parseColor("#FF8383"), PorterDuff.Mode.SRC_IN);
                progressBar.setProgressDrawable(draw);
                dialog.show();

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Integer arithmetic runs before the float conversion: with 21 items, index 1 gives 100 /
         * 21 = 4, shown as "4%". Because progress is the index before each item, the last value
         * shown is 20 * 100 / 21 = 95%, and the dialog closes from there.
         */
        private void updateProgress() {
            float percentage = progress * 100 / items.size();
            progressBar.setProgress((int) percentage);
            percentText.setText((int) percentage + "%");
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected ArrayList<StickerItem> doInBackground(Void... voids) {

            ArrayList<StickerItem> downloadedStickers = new ArrayList<>();

            // The loop visits every entry, but only URL entries are downloaded; DOWNLOAD and PATH
            // entries only advance the progress.
            for (int i = 0; i < items.size(); i++) {

                this.progress = i;

                // Views may be changed only on the main thread, so the update is posted there; it
                // can run after progress has already moved to a later index.
                activity.runOnUiThread(this::updateProgress);

                if (items.get(i).source == StickerSource.URL) {

                    FileOutputStream fos = null;
                    File imageFile = null;
                    InputStream mInputStream = null;

                    try {

                        URL url = null;

                        Bitmap mIcon = null;

                        try {
                            url = new URL(items.get(i).url);
                            HttpURLConnection hc = (HttpURLConnection) url.openConnection();
                            hc.setDoInput(true);
                            hc.connect();
                            mInputStream = hc.getInputStream();
                            mIcon = BitmapFactory.decodeStream(mInputStream);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // The loop does not check isCancelled, so the remaining items are
                            // still attempted; cancelling only changes which callback receives the
                            // result.
                            cancel(true);
                        } catch (NullPointerException e1) {
                            e1.printStackTrace();
                            cancel(true);
                        } catch (Exception e2) {
                            e2.printStackTrace();
                            cancel(true);
                        }

                        try {

                            String imageName = null;

                            if (url != null) {
                                imageName = url.getPath();
                            }

                            if (imageName != null) {
                                imageName = imageName.substring(imageName.lastIndexOf('/'));
                            }

                            if (imageName != null && mIcon != null) {
                                File local = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor" + stickersSubdir);
                                imageFile = new File(local, imageName);
                            }

                            if (imageFile != null) {
                                fos = new FileOutputStream(imageFile);
                            }

                            if (mIcon != null) {
                                mIcon.compress(Bitmap.CompressFormat.PNG, 100, fos);
                            }

                            if (fos != null) {
                                fos.flush();
                                fos.close();
                            }

                            if (imageFile != null) {
                                MediaScannerConnection.scanFile(activity, new String[]{imageFile.getPath()},
                                        new String[]{"image/png"}, null);

                                // Each saved file becomes a PATH entry in a separate list;
                                // stickers itself is changed only on the main thread in
                                // onPostExecute.
                                downloadedStickers.add(new StickerItem(imageFile.getAbsolutePath(), null, StickerSource.PATH));
                            }

                        } catch (Exception e) {
                            if (imageFile != null) {
                                // Removes a file that was opened but not fully written, so it is
                                // not later mistaken for a saved sticker by the exists checks.
                                imageFile.delete();
                            }

                            e.printStackTrace();
                        } finally {
                            if (fos != null) {
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (mInputStream != null) {
                                try {
                                    mInputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    } catch (NumberFormatException e1) {
                        e1.printStackTrace();
                    }


                }
            }

            // Returned even when some items failed; it holds only the successful downloads, in
            // list order.
            return downloadedStickers;
        }

        @Override
        protected void onPostExecute(ArrayList<StickerItem> downloadedStickers) {

            try {

                super.onPostExecute(downloadedStickers);

                if (downloadedStickers != null) {

                    // insertAt counts every non-URL entry, the download-all tile included, so
                    // saved files go right after the local ones and before the remaining URL
                    // tiles. For [DOWNLOAD, PATH, PATH, URL, URL, URL] with two saved, insertAt is
                    // 3, giving [DOWNLOAD, PATH, PATH, new, new, URL, URL, URL].
                    int insertAt = 0;
                    for (StickerItem itemToModal : stickers) {
                        if (itemToModal.source != StickerSource.URL) {
                            insertAt++;
                        }
                    }
                    stickers.addAll(insertAt, downloadedStickers);

                    // Iterates a copy because entries are removed from stickers inside the loop;
                    // removing while iterating stickers itself would throw
                    // ConcurrentModificationException.
                    ArrayList<StickerItem> temp = new ArrayList<>(stickers);
                    int localPosition = 0;

                    for (StickerItem item : temp) {

                        if (item.source == StickerSource.DOWNLOAD) {
                            // The download-all tile is dropped after any batch, even when some
                            // entries remain as URL tiles.
                            stickers.remove(item);
                        } else if (item.source == StickerSource.URL) {
                            // Here the slash is dropped ("cap3.png"), which names the same file as
                            // the slash-prefixed form used when the list was built. A URL entry
                            // whose file now exists was saved in this run and is replaced by the
                            // PATH entry inserted above. Entries that failed to download stay as
                            // URL tiles.
                            String fileName = item.url.substring(item.url.lastIndexOf("/") + 1);
                            File local = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor" + stickersSubdir);
                            File file = new File(local, fileName);

                            if (file.exists()) {
                                stickers.remove(item);
                            }
                        }

                        // Counts the local entries in the snapshot, including those just inserted,
                        // and the list is scrolled to that index.
                        if (item.source == StickerSource.PATH) {
                            localPosition += 1;
                        }
                    }

                    // A full refresh, because insertions and removals are spread through the list;
                    // it also rebinds every click listener to its new index.
                    adapter.notifyDataSetChanged();
                    // Continuing the example above with the first two URLs saved: the snapshot
                    // holds four PATH entries, so the grid scrolls to index 4, which in the final
                    // [PATH, PATH, new, new, URL] is the one remaining URL tile.
                    recyclerView.scrollToPosition(localPosition);

                    temp.clear();
                    dialog.dismiss();
                } else {
                    // Reached only for a null result, with the dialog closed before the toast.
                    dialog.dismiss();
                    Toast.makeText(activity, "Failed to download.", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e) {
                e.printStackTrace();
                dialog.dismiss();
            }
        }

        @Override
        protected void onCancelled(ArrayList<StickerItem> downloadedStickers) {
            // After a failed item the partial list still arrives here, so the successful downloads
            // are merged just as on normal completion.
            onPostExecute(downloadedStickers);
        }
    }

    /**
     * Reads stickers directly for both count and binding, so every change to that list must be
     * followed by a matching notify call on the main thread.
     */
    public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Context context;

        StickerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public @NonNull
        RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {

            View itemView = LayoutInflater.from(context).inflate(R.layout.funny_stickers_item, parent, false);
            return new StickerViewHolder(itemView);
        }

        /**
         * Picks the look by source: a saved file loads with no download mark, a remote image shows
         * the placeholder until Glide delivers it and then the download mark, and the download-all
         * tile shows a fixed drawable. The visibility checks reset views that a recycled holder
         * may carry over from a tile of another source.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder1, final int position) {

            try {
                final StickerViewHolder holder = (StickerViewHolder) holder1;

                if (stickers.get(position).source == StickerSource.PATH) {

                    try {

                        holder.downloadIcon.setVisibility(View.GONE);

                        Glide.with(context).load(stickers.get(position).path).listener(new RequestListener<Drawable>() {

                            // Returning false from these listeners lets Glide go on to set the
                            // image or error state on the target itself.
                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                if (holder.placeHolder.getVisibility() == View.VISIBLE) {
                                    holder.placeHolder.setVisibility(View.GONE);
                                }

                                // A recycled holder may still have the layout hidden from an
                                // earlier URL tile; it is shown again once the file is ready.
                                if (holder.layout.getVisibility() != View.VISIBLE) {
                                    holder.layout.setVisibility(View.VISIBLE);
                                }

                                return false;
                            }
                        }).into(holder.image);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (stickers.get(position).source == StickerSource.URL) {

                    try {

                        if (holder.placeHolder.getVisibility() != View.VISIBLE) {
                            holder.placeHolder.setVisibility(View.VISIBLE);
                        }

                        if (holder.layout.getVisibility() == View.VISIBLE) {
                            // INVISIBLE rather than GONE keeps the cell's space while only the
                            // placeholder shows.
                            holder.layout.setVisibility(View.INVISIBLE);
                        }

                        // The placeholder drawable fills the image view while the remote image
                        // loads.
                        Glide.with(context).load(stickers.get(position).url).apply(new RequestOptions().placeholder(R.drawable.ic_sticker_place_holder)).listener(new RequestListener<Drawable>() {

                            @Override
                            public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                if (holder.placeHolder.getVisibility() == View.VISIBLE) {
                                    holder.placeHolder.setVisibility(View.GONE);
                                }

                                if (holder.layout.getVisibility() != View.VISIBLE) {
                                    holder.layout.setVisibility(View.VISIBLE);
                                }

                                // The download mark appears only after the remote image is ready,
                                // setting this tile apart from a saved one.
                                holder.downloadIcon.setVisibility(View.VISIBLE);
                                holder.image.invalidate();
                                holder.placeHolder.invalidate();

                                return false;
                            }
                        }).into(holder.image);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (stickers.get(position).source == StickerSource.DOWNLOAD) {

                    try {
                        holder.downloadIcon.setVisibility(View.GONE);

                        if (holder.placeHolder.getVisibility() == View.VISIBLE) {
                            holder.placeHolder.setVisibility(View.GONE);
                        }

                        if (holder.layout.getVisibility() != View.VISIBLE) {
                            holder.layout.setVisibility(View.VISIBLE);
                        }

                        Glide.with(context).load(R.drawable.download55).into(holder.image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The lambda keeps the position of this bind; any change that shifts entries must
                // also rebind them, or a click would act on the wrong index.
                holder.image.setOnClickListener(view -> onStickerClick(position, view));

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public class StickerViewHolder extends RecyclerView.ViewHolder {

            ImageView image;
            ImageView downloadIcon;
            ImageView placeHolder;
            RelativeLayout layout;

            public StickerViewHolder(View itemView) {

                super(itemView);

                image = (ImageView) itemView.findViewById(R.id.funnyStickersItemImageView);
                downloadIcon = (ImageView) itemView.findViewById(R.id.stickersDownloadSymbol);
                layout = (RelativeLayout) itemView.findViewById(R.id.stickersLayout);
                placeHolder = (ImageView) itemView.findViewById(R.id.placeHolderImageView);

                // Each cell is a third of the screen wide and a fifth high, e.g. 1080 px gives 360
                // by 216 px, so three cells fill a row.
                int displayWidth = getResources().getDisplayMetrics().widthPixels;
                itemView.setLayoutParams(new FrameLayout.LayoutParams((int) (displayWidth / 3f), (int) (displayWidth / 5f)));
            }
        }

        /**
         * Triggered when sticker is clicked
         */
        private void onStickerClick(int position, View v) {

            // A saved sticker goes to the activity at once, a remote one is downloaded first, and
            // the tile is passed on to the activity; any exception, including a failed cast to
            // StickerListener, is printed and the click is ignored.
            try {
                StickerItem item = stickers.get(position);

                if (stickers.get(position).source == StickerSource.PATH) {
                    ((StickerListener) activity).onStickerReady(item.path);
                } else if (stickers.get(position).source == StickerSource.URL) {
                    downloadSticker(item.url, position);
                } else if (stickers.get(position).source == StickerSource.DOWNLOAD) {
                    ((StickerListener) activity).onDownloadRequested();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Zero entries until LoadStickersTask has filled the list.
            return stickers.size();
        }
    }

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState)
    {
        // requireArguments throws when no arguments were set, so the fragment must have been
        // created through the category constructor before it is first shown.
        category = (FunnyImageEditingActivity.StickerCategory) requireArguments().getSerializable("category");
        View view = inflater.inflate(R.layout.stickers_fragment_layout, container, false);
        recyclerView = view.findViewById(R.id.stickers_RecyclerView_Funny);
        // Started only after recyclerView is assigned, because the background scan reads its
        // context; each newly created view reloads the list.
        new LoadStickersTask().execute();
        return view;
    }

    @Override
    public void onAttach(@NonNull Context context)
    {
        super.onAttach(context);
        // Stored as an Activity and later cast to StickerListener when a sticker is picked or
        // downloaded.
        activity = (Activity) context;
    }
}
