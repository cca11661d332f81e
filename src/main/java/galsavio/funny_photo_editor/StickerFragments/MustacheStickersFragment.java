/*
 * Shows a three-column grid of stickers for one category, mixing images already saved in a local
 * stickers folder with remote images not yet saved, and saves remote ones on request. When the
 * view is created, LoadStickersTask rebuilds the shared stickerItems list in the background and
 * then installs the grid and the StickersAdapter, which reads that list directly. Tapping a local
 * tile reports its file to the host activity. Tapping a remote tile runs DownloadStickerTask,
 * which saves that image and moves its tile into the local group. Tapping the download tile asks
 * the host, which can start DownloadAllTask through downloadAllStickers. The host activity has to
 * implement StickerListener, and onAttach must run before any task because the tasks use the
 * stored activity.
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
import androidx.annotation.Nullable;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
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
import java.util.Iterator;
import java.util.Objects;

import utils.NetworkUtils;

/**
 * Tasks, adapter and click handling are inner classes, so they all read and change this fragment's
 * fields. The main one is stickerItems, whose indexes are the adapter positions.
 */
public class MustacheStickersFragment extends Fragment {

    /**
     * Used for its layout and adapter, and also as the Context when building the stickers folder
     * path. The tasks therefore need it to be set, which happens in onCreateView.
     */
    private RecyclerView recyclerView;
    /**
     * Set in onAttach. It is cast to StickerListener for callbacks and used as the Context for
     * dialogs, toasts, the network check and media scanning.
     */
    private Activity activity;
    /**
     * Read from the fragment arguments in onCreateView. It chooses the URL list in populateUrls
     * and the file-name filter in loadLocalStickers. If it is null, both throw inside
     * LoadStickersTask's try block and the grid comes up empty.
     */
    private FunnyImageEditingActivity.STICKERS_CATEGORY category;

    /**
     * Single source for the grid, kept in the order: optional DOWNLOAD tile, then PATH items, then
     * URL items. The insert positions computed by both download tasks depend on that order. It is
     * filled on a background thread by LoadStickersTask and changed on the UI thread afterwards.
     */
    private final ArrayList<StickerItem> stickerItems = new ArrayList<>();

    /**
     * Callbacks the host activity must provide. The fragment casts activity to this type whenever
     * it reports a tap or a finished download.
     */
    public interface StickerListener {
        /**
         * Receives the absolute path of a sticker file in the local stickers folder.
         */
        void onStickerSelected(String path);

        /**
         * The fragment does not start the batch download here. It leaves that to the host, which
         * can call the public downloadAllStickers.
         */
        void onDownloadAllRequested();
    }


    // Sticker URLs of the current category
    private final ArrayList<String> stickerUrls = new ArrayList<>();


    /**
     * Fragments need a public no-argument constructor so the framework can re-create them. The
     * category therefore travels in the arguments set by newInstance, not in the constructor.
     */
    public MustacheStickersFragment() {
    }

    /**
     * Fills stickerUrls with the remote images for the current category, twenty for each listed
     * category. The last path segment of each URL becomes the local file name, and it begins with
     * the lowercased category name. That is what lets loadLocalStickers match saved files back to
     * their category.
     */
    private void populateUrls() {
        // Needed because every LoadStickersTask run calls this again. Without the clear the list
        // would keep growing, and each sticker would produce duplicate tiles.
        stickerUrls.clear();
        // A switch on a null enum throws NullPointerException, so a missing category ends the load
        // early.
        switch (category) {

            case MUSTACHE:
                stickerUrls.add("https://stickers.example/images/mustache1.png");
                stickerUrls.add("https://stickers.example/images/mustache2.png");
                stickerUrls.add("https://stickers.example/images/mustache3.png");
                stickerUrls.add("https://stickers.example/images/mustache4.png");
                stickerUrls.add("https://stickers.example/images/mustache5.png");
                stickerUrls.add("https://stickers.example/images/mustache6.png");
                stickerUrls.add("https://stickers.example/images/mustache7.png");
                stickerUrls.add("https://stickers.example/images/mustache8.png");
                stickerUrls.add("https://stickers.example/images/mustache9.png");
                stickerUrls.add("https://stickers.example/images/mustache10.png");
                stickerUrls.add("https://stickers.example/images/mustache11.png");
                stickerUrls.add("https://stickers.example/images/mustache12.png");
                stickerUrls.add("https://stickers.example/images/mustache13.png");
                stickerUrls.add("https://stickers.example/images/mustache14.png");
                stickerUrls.add("https://stickers.example/images/mustache15.png");
                stickerUrls.add("https://stickers.example/images/mustache16.png");
                stickerUrls.add("https://stickers.example/images/mustache17.png");
                stickerUrls.add("https://stickers.example/images/mustache18.png");
                stickerUrls.add("https://stickers.example/images/mustache19.png");
                stickerUrls.add("https://stickers.example/images/mustache20.png");
                break;


            case CAP:
                stickerUrls.add("https://stickers.example/images/cap1.png");
                stickerUrls.add("https://stickers.example/images/cap2.png");
                stickerUrls.add("https://stickers.example/images/cap3.png");
                stickerUrls.add("https://stickers.example/images/cap4.png");
                stickerUrls.add("https://stickers.example/images/cap5.png");
                stickerUrls.add("https://stickers.example/images/cap6.png");
                stickerUrls.add("https://stickers.example/images/cap7.png");
                stickerUrls.add("https://stickers.example/images/cap8.png");
                stickerUrls.add("https://stickers.example/images/cap9.png");
                stickerUrls.add("https://stickers.example/images/cap10.png");
                stickerUrls.add("https://stickers.example/images/cap11.png");
                stickerUrls.add("https://stickers.example/images/cap12.png");
                stickerUrls.add("https://stickers.example/images/cap13.png");
                stickerUrls.add("https://stickers.example/images/cap14.png");
                stickerUrls.add("https://stickers.example/images/cap15.png");
                stickerUrls.add("https://stickers.example/images/cap16.png");
                stickerUrls.add("https://stickers.example/images/cap17.png");
                stickerUrls.add("https://stickers.example/images/cap18.png");
                stickerUrls.add("https://stickers.example/images/cap19.png");
                stickerUrls.add("https://stickers.example/images/cap20.png");
                break;

            case EYEEXPRESSION:
                stickerUrls.add("https://stickers.example/images/eyeexpression1.png");
                stickerUrls.add("https://stickers.example/images/eyeexpression2.png");
                stickerUrls.add("https://stickers.example/images/eyeexpression3.png");
                stickerUrls.add("https://stickers.example/images/eyeexpression4.png");
                stickerUrls.add("https://stickers.example/images/eyeexpression5.png");
                stickerUrls.add("https://stickers.example/images/eyeexpression6.png");
                stickerUrls.add("https://stickers.example/images/eyeexpression7.png");
                stickerUrls.add("https://stickers.example/images/eyeexpression8.png");
                stickerUrls.add("https://stickers.example/images/eyeexpression9.png");
                stickerUrls.add("https://stickers.example/images/eyeexpression10.png");
                stickerUrls.add("https://stickers.example/images/eyeexpression11.png");
                stickerUrls.add("https://stickers.example/images/eyeexpression12.png");
                stickerUrls.add("https://stickers.example/images/eyeexpression13.png");
                stickerUrls.add("https://stickers.example/images/eyeexpression14.png");
                stickerUrls.add("https://stickers.example/images/eyeexpression15.png");
                stickerUrls.add("https://stickers.example/images/eyeexpression16.png");
                stickerUrls.add("https://stickers.example/images/eyeexpression17.png");
                stickerUrls.add("https://stickers.example/images/eyeexpression18.png");
                stickerUrls.add("https://stickers.example/images/eyeexpression19.png");
                stickerUrls.add("https://stickers.example/images/eyeexpression20.png");
                break;

            case CROWN:
                stickerUrls.add("https://stickers.example/images/crown1.png");
                stickerUrls.add("https://stickers.example/images/crown2.png");
                stickerUrls.add("https://stickers.example/images/crown3.png");
                stickerUrls.add("https://stickers.example/images/crown4.png");
                stickerUrls.add("https://stickers.example/images/crown5.png");
                stickerUrls.add("https://stickers.example/images/crown6.png");
                stickerUrls.add("https://stickers.example/images/crown7.png");
                stickerUrls.add("https://stickers.example/images/crown8.png");
                stickerUrls.add("https://stickers.example/images/crown9.png");
                stickerUrls.add("https://stickers.example/images/crown10.png");
                stickerUrls.add("https://stickers.example/images/crown11.png");
                stickerUrls.add("https://stickers.example/images/crown12.png");
                stickerUrls.add("https://stickers.example/images/crown13.png");
                stickerUrls.add("https://stickers.example/images/crown14.png");
                stickerUrls.add("https://stickers.example/images/crown15.png");
                stickerUrls.add("https://stickers.example/images/crown16.png");
                stickerUrls.add("https://stickers.example/images/crown17.png");
                stickerUrls.add("https://stickers.example/images/crown18.png");
                stickerUrls.add("https://stickers.example/images/crown19.png");
                stickerUrls.add("https://stickers.example/images/crown20.png");
                break;

            case FLOWERSCROWN:
                stickerUrls.add("https://stickers.example/images/flowerscrown1.png");
                stickerUrls.add("https://stickers.example/images/flowerscrown2.png");
                stickerUrls.add("https://stickers.example/images/flowerscrown3.png");
                stickerUrls.add("https://stickers.example/images/flowerscrown4.png");
                stickerUrls.add("https://stickers.example/images/flowerscrown5.png");
                stickerUrls.add("https://stickers.example/images/flowerscrown6.png");
                stickerUrls.add("https://stickers.example/images/flowerscrown7.png");
                stickerUrls.add("https://stickers.example/images/flowerscrown8.png");
                stickerUrls.add("https://stickers.example/images/flowerscrown9.png");
                stickerUrls.add("https://stickers.example/images/flowerscrown10.png");
                stickerUrls.add("https://stickers.example/images/flowerscrown11.png");
                stickerUrls.add("https://stickers.example/images/flowerscrown12.png");
                stickerUrls.add("https://stickers.example/images/flowerscrown13.png");
                stickerUrls.add("https://stickers.example/images/flowerscrown14.png");
                stickerUrls.add("https://stickers.example/images/flowerscrown15.png");
                stickerUrls.add("https://stickers.example/images/flowerscrown16.png");
                stickerUrls.add("https://stickers.example/images/flowerscrown17.png");
                stickerUrls.add("https://stickers.example/images/flowerscrown18.png");
                stickerUrls.add("https://stickers.example/images/flowerscrown19.png");
                stickerUrls.add("https://stickers.example/images/flowerscrown20.png");
                break;

            case GLOWING:
                stickerUrls.add("https://stickers.example/images/glowing1.png");
                stickerUrls.add("https://stickers.example/images/glowing2.png");
                stickerUrls.add("https://stickers.example/images/glowing3.png");
                stickerUrls.add("https://stickers.example/images/glowing4.png");
                stickerUrls.add("https://stickers.example/images/glowing5.png");
                stickerUrls.add("https://stickers.example/images/glowing6.png");
                stickerUrls.add("https://stickers.example/images/glowing7.png");
                stickerUrls.add("https://stickers.example/images/glowing8.png");
                stickerUrls.add("https://stickers.example/images/glowing9.png");
                stickerUrls.add("https://stickers.example/images/glowing10.png");
                stickerUrls.add("https://stickers.example/images/glowing11.png");
                stickerUrls.add("https://stickers.example/images/glowing12.png");
                stickerUrls.add("https://stickers.example/images/glowing13.png");
                stickerUrls.add("https://stickers.example/images/glowing14.png");
                stickerUrls.add("https://stickers.example/images/glowing15.png");
                stickerUrls.add("https://stickers.example/images/glowing16.png");
                stickerUrls.add("https://stickers.example/images/glowing17.png");
                stickerUrls.add("https://stickers.example/images/glowing18.png");
                stickerUrls.add("https://stickers.example/images/glowing19.png");
                stickerUrls.add("https://stickers.example/images/glowing20.png");
                break;

            case LOVETATTOOS:
                stickerUrls.add("https://stickers.example/images/lovetattoos1.png");
                stickerUrls.add("https://stickers.example/images/lovetattoos2.png");
                stickerUrls.add("https://stickers.example/images/lovetattoos3.png");
                stickerUrls.add("https://stickers.example/images/lovetattoos4.png");
                stickerUrls.add("https://stickers.example/images/lovetattoos5.png");
                stickerUrls.add("https://stickers.example/images/lovetattoos6.png");
                stickerUrls.add("https://stickers.example/images/lovetattoos7.png");
                stickerUrls.add("https://stickers.example/images/lovetattoos8.png");
                stickerUrls.add("https://stickers.example/images/lovetattoos9.png");
                stickerUrls.add("https://stickers.example/images/lovetattoos10.png");
                stickerUrls.add("https://stickers.example/images/lovetattoos11.png");
                stickerUrls.add("https://stickers.example/images/lovetattoos12.png");
                stickerUrls.add("https://stickers.example/images/lovetattoos13.png");
                stickerUrls.add("https://stickers.example/images/lovetattoos14.png");
                stickerUrls.add("https://stickers.example/images/lovetattoos15.png");
                stickerUrls.add("https://stickers.example/images/lovetattoos16.png");
                stickerUrls.add("https://stickers.example/images/lovetattoos17.png");
                stickerUrls.add("https://stickers.example/images/lovetattoos18.png");
                stickerUrls.add("https://stickers.example/images/lovetattoos19.png");
                stickerUrls.add("https://stickers.example/images/lovetattoos20.png");
                break;

            case GOGGLE:
                stickerUrls.add("https://stickers.example/images/goggle1.png");
                stickerUrls.add("https://stickers.example/images/goggle2.png");
                stickerUrls.add("https://stickers.example/images/goggle3.png");
                stickerUrls.add("https://stickers.example/images/goggle4.png");
                stickerUrls.add("https://stickers.example/images/goggle5.png");
                stickerUrls.add("https://stickers.example/images/goggle6.png");
                stickerUrls.add("https://stickers.example/images/goggle7.png");
                stickerUrls.add("https://stickers.example/images/goggle8.png");
                stickerUrls.add("https://stickers.example/images/goggle9.png");
                stickerUrls.add("https://stickers.example/images/goggle10.png");
                stickerUrls.add("https://stickers.example/images/goggle11.png");
                stickerUrls.add("https://stickers.example/images/goggle12.png");
                stickerUrls.add("https://stickers.example/images/goggle13.png");
                stickerUrls.add("https://stickers.example/images/goggle14.png");
                stickerUrls.add("https://stickers.example/images/goggle15.png");
                stickerUrls.add("https://stickers.example/images/goggle16.png");
                stickerUrls.add("https://stickers.example/images/goggle17.png");
                stickerUrls.add("https://stickers.example/images/goggle18.png");
                stickerUrls.add("https://stickers.example/images/goggle19.png");
                stickerUrls.add("https://stickers.example/images/goggle20.png");
                break;
            // Any other category leaves stickerUrls empty, so it shows only local files and no
            // DOWNLOAD tile.
            default:
                break;

        }
    }

    /**
     * Creates the fragment with its category stored in the arguments. The key written here must
     * match the one read in onCreateView.
     */
    public static MustacheStickersFragment newInstance(FunnyImageEditingActivity.STICKERS_CATEGORY category) {

        MustacheStickersFragment fragment = new MustacheStickersFragment();
        Bundle bundle = new Bundle();
        // Enum values are Serializable, so the category can be stored as is.
        bundle.putSerializable("mustache_stickers", category);
        fragment.setArguments(bundle);

        return fragment;
    }

    // DOWNLOADING
    @SuppressLint("StaticFieldLeak")
    public class DownloadStickerTask extends AsyncTask<String, String, String> {

        /**
         * position is the index of the tapped URL item at tap time. onPostExecute removes whatever
         * sits at that index, so it relies on stickerItems keeping its order while the task runs.
         */
        private final String url;
        private final int position;

        /**
         * Called from downloadSticker with the tapped item's URL and adapter position.
         */
        DownloadStickerTask(String url, int position) {

            this.url = url;
            this.position = position;

        }

        /**
         * Ignores its varargs and works from the url field in three steps: parse the URL, fetch
         * and decode the image, then write it as PNG into the stickers folder. Returns the saved
         * file's absolute path, or null if any step fails. A failure skips the later steps,
         * because each step checks the previous result for null.
         */
        @Override
        protected String doInBackground(String... video) {

            String downloadedImagePath = null;
            InputStream inputStream = null;
            Bitmap bitmap = null;

            // URL to get file from
            URL uri = null;

            // URL to image
            try {

                // A malformed address throws MalformedURLException, which is an IOException and
                // lands in the first catch.
                uri = new URL(url);

            } catch (IOException e) {

                e.printStackTrace();
                // cancel makes AsyncTask call onCancelled instead of onPostExecute. This method
                // still runs to the end and returns null, because uri stays null.
                cancel(true);

            } catch (NullPointerException e) {

                e.printStackTrace();
                cancel(true);

            } catch (Exception e) {

                e.printStackTrace();
                cancel(true);

            }


            // Skips the network step when the URL could not be parsed.
            if (uri != null) {
                try {
                    // Open a connection to that URL
                    HttpURLConnection ucon = (HttpURLConnection) uri.openConnection();

                    //Define InputStreams to read from the URLConnection
                    //Stream reads Data from URL
                    ucon.setDoInput(true);
                    // Any exception from connect, getInputStream or decoding leaves bitmap null,
                    // because the decode is the last assignment in this block.
                    ucon.connect();
                    inputStream = ucon.getInputStream();

                    // decodeStream returns null when the bytes are not a decodable image. A null
                    // bitmap skips saving, so the result is null.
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

            File imageFile = null;
            FileOutputStream fileOutpuStream = null;

            try {

                // Uses the URL path's last segment with its leading slash. For example, a path
                // ending in /mustache3.png gives /mustache3.png, and File(dir, child) resolves
                // that inside dir.
                String filePath = (uri != null) ? uri.getPath() : null;
                String fileName = (filePath != null) ? filePath.substring(filePath.lastIndexOf('/')) : null;

                if (fileName != null && bitmap != null) {
                    // The same folder path is built in loadLocalStickers, findMissingStickers,
                    // downloadAllStickers, downloadSticker and DownloadAllTask. The places have to
                    // agree, or saved stickers would still be treated as missing.
                    File dir = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
                    imageFile = new File(dir, fileName);

                }

                if (imageFile != null) {
                    // FileOutputStream creates the file or truncates an existing one of the same
                    // name. A repeat download therefore overwrites the earlier copy.
                    fileOutpuStream = new FileOutputStream(imageFile);

                }

                if (bitmap != null) {
                    // Always saved as PNG, whatever the source format, which matches the image/png
                    // type given to the media scanner. For PNG the quality argument is ignored.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutpuStream);

                }

                if (fileOutpuStream != null) {
                    fileOutpuStream.flush();
                    fileOutpuStream.close();
                }

                if (imageFile != null) {

                    // Tells the media scanner about the new file. No completion callback is used.
                    MediaScannerConnection.scanFile(activity, new String[]{imageFile.getPath()}, new String[]{"image/png"},
                            null);
                    // Set only after the write and close have finished, so any exception in this
                    // block leaves the result null.
                    downloadedImagePath = imageFile.getAbsolutePath(); // after successfully downloading

                }


            } catch (Exception e) {

                e.printStackTrace();

            } finally {
                // Closes the network stream on every path, whether decoding or saving failed.
                try {

                    if (inputStream != null) {
                        inputStream.close();

                    }

                } catch (IOException e) {

                    e.printStackTrace();

                }
            }

            return downloadedImagePath;

        }

        /**
         * Reports the saved sticker as selected. It runs from the Handler posted in onPostExecute,
         * on the main thread.
         */
        private void notifyListener(String path) {

            // Now call the listener when everything is updated
            ((StickerListener) MustacheStickersFragment.this.activity).onStickerSelected(path);

        }

        /**
         * Runs on the UI thread before the download starts, showing a progress dialog. If building
         * the dialog fails, the error is only printed and progressDialog stays null.
         */
        @Override
        protected void onPreExecute() {

            try {

                super.onPreExecute();
                progressDialog = new ProgressDialog(MustacheStickersFragment.this.activity);
                progressDialog.setMessage("Downloading, please wait...");
                progressDialog.show();

            } catch (Exception e) {

                e.printStackTrace();
            }
        }

        /**
         * Created in onPreExecute and dismissed in both branches of onPostExecute.
         */
        private  ProgressDialog progressDialog;

        /**
         * cancel is called only when parsing or fetching failed. That leaves the bitmap null, so
         * the path forwarded here is null and onPostExecute takes its error branch.
         */
        @Override
        protected void onCancelled(String path) {
            onPostExecute(path);
        }


        /**
         * On success it replaces the tapped URL tile with a PATH tile at the end of the local
         * group, then scrolls to it. After a short delay it reports the new file to the host. A
         * null path only closes the dialog and shows a toast.
         */
        @Override
        protected void onPostExecute(String path) {

            try {
                super.onPostExecute(path);

                if (path != null) {

                    progressDialog.dismiss();

                    adapter.notifyItemRemoved(position);
                    // position is an int, so this is remove by index, dropping the tapped URL
                    // item.
                    stickerItems.remove(position);
                    // Work out where the new local sticker goes: count the PATH items left after
                    // the removal and, when the download tile that LoadStickersTask put at position
                    // 0 is still there, add one for it. Example: [DOWNLOAD, P, P, U,
                    // U, U] with a tap at 3; after the removal index = 2, so the
                    // sticker goes in at 3, giving [DOWNLOAD, P, P, new, U, U].
                    int index = 0;

                    for (StickerItem ste : stickerItems) {
                        if (ste.type == DATA_TYPE.PATH) {
                            index++;
                        }
                    }

                    // The isEmpty check keeps get(0) from throwing when the removed item was the
                    // only one left.
                    if (!stickerItems.isEmpty() && stickerItems.get(0).type == DATA_TYPE.DOWNLOAD) {
                        index++;
                    }

                    // The new item carries only the file path, with a null url, matching items
                    // from loadLocalStickers.
                    stickerItems.add(index, new StickerItem(path, null, DATA_TYPE.PATH));
                    adapter.notifyItemInserted(index);
                    // Rebinding from index onward matters because onBindViewHolder captures each
                    // tile's position in its click listener. Tiles from index up to the old
                    // position moved by one, so their listeners would otherwise use stale indexes.
                    adapter.notifyItemRangeChanged(index, stickerItems.size());
                    recyclerView.scrollToPosition(index);

                    // Notify download completion
                    // Here we'll call the listener, but wait until the UI thread updates
                    // everything. To do that we can wrap it in postDelayed()
                    new Handler(Looper.getMainLooper()).postDelayed(() -> notifyListener(path), 500);

                } else {

                    // Show error
                    progressDialog.dismiss();
                    // Reached when the path is null, including every forwarded cancellation.
                    Toast.makeText(activity, "null image downloading...", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {

                e.printStackTrace();

            }
        }
    }



    // Loads the stickers of the current category already saved in the stickers folder
    private ArrayList<StickerItem> loadLocalStickers() {

        // Returns PATH items for saved files of the current category. The list is empty if the
        // folder is missing, empty or unreadable, or if anything throws.
        ArrayList<StickerItem> stickers = new ArrayList<>();

        try {
            // Check if the folder is created or not
            File path = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");

            // Creating the folder here means later downloads can open files in it. The mkdirs
            // result is not checked.
            if (!path.exists()) {

                // Create the directory
                path.mkdirs();

            }

            // Fetch the folder
            File files[] = path.listFiles();
            // listFiles returns null when the path is not a readable directory, so that case
            // yields an empty list.
            if (files != null && files.length > 0) {

                // The order from LastModifiedFileComparator.COMPARATOR becomes the order of the
                // local tiles in the grid.
                Arrays.sort(files, LastModifiedFileComparator.COMPARATOR);
                stickers.clear();

                for (File file : files) {

                    // Both strings start with the separator so that the category must begin a file
                    // name. For example, /flowerscrown1.png does not contain /crown, so flower
                    // crowns stay out of the CROWN grid, while /crown1.png matches.
                    String name = File.separator + file.getName().toLowerCase().trim();
                    String catgName = File.separator + category.toString().toLowerCase();
                    // Only the lowercased name's ending is checked, so any file ending in png, jpg
                    // or jpeg counts as an image. The category test uses contains, not startsWith.
                    if ((name.endsWith("png") || name.endsWith("jpg") || name.endsWith("jpeg")) && name.contains(catgName)) {

                        StickerItem ste = new StickerItem(file.getAbsolutePath(), null, DATA_TYPE.PATH);
                        stickers.add(ste);
                    }
                }
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

        return stickers;
    }

    // ---------------------- Make list of missing stickers
    private ArrayList<StickerItem> findMissingStickers() {

        // Returns a URL item for each entry in stickerUrls, in the same order, whose file is not
        // yet in the stickers folder. An empty stickerUrls gives an empty list.
        ArrayList<StickerItem> arrayList = new ArrayList<>();

        for (String url : stickerUrls) {

            // Extract the file name
            String fileName = url.substring(url.lastIndexOf("/"));

            // Built from the same folder path that DownloadStickerTask and DownloadAllTask write
            // to, so a saved sticker is no longer counted as missing.
            File file = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
            // The fileName keeps its leading slash, and File(dir, child) still resolves it inside
            // the folder.
            if (!new File(file, fileName).exists()) {

                // Add it to list
                StickerItem item = new StickerItem(null, url, DATA_TYPE.URL);
                arrayList.add(item);
            }
        }

        return arrayList;
    }

    /**
     * Public entry point for the batch download. It hands stickerItems itself to the task, not a
     * copy, so the task walks the live list.
     */
    public void downloadAllStickers() {

        try {

            File dir = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
            if (!dir.exists()) {
                // The folder must exist before DownloadAllTask opens output files in it, or each
                // FileOutputStream would fail.
                dir.mkdirs();
            }
            // Without a network the task is not started at all, and only a toast is shown.
            if (NetworkUtils.isNetworkAvailable(activity)) {
                new DownloadAllTask(stickerItems).execute();
            } else {
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();

            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Downloads every URL item in the list one after another behind a non-cancellable progress
     * dialog. It then merges the saved files into stickerItems on the UI thread.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadAllTask extends AsyncTask<Void, Void, ArrayList<StickerItem>> {

        /**
         * Same object as the fragment's stickerItems, read on the background thread.
         */
        ArrayList<StickerItem> items;
        /**
         * Collects one PATH item for each image saved in this run. It is returned as the result.
         */
        ArrayList<StickerItem> downloadedItems = new ArrayList<>();

        /**
         * Index of the item being processed. It is written on the background thread and read by
         * updateProgress on the UI thread.
         */
        int progress = 0;

        /**
         * Called from downloadAllStickers with the fragment's live list.
         */
        DownloadAllTask(ArrayList<StickerItem> stickerItems) {
            items = stickerItems;

        }

        private Dialog dialog;
        TextView progressText;
        ProgressBar progressBar;

        /**
         * Builds a title-less dialog at 85 percent of the screen width with a tinted progress bar,
         * before any download starts. Errors are printed and the task still runs.
         */
        @Override
        protected void onPreExecute() {

            try {

                super.onPreExecute();

                dialog = new Dialog(activity, R.style.MaterialDialogSheet);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // requireNonNull throws if the dialog has no window, and the catch below absorbs
                // it.
                Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.downloading_all_stickers_dialog_layout);

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                // For a screen 1080 pixels wide this gives a dialog 918 pixels wide.
                lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85F);
                dialog.getWindow().setAttributes(lp);

                // Both settings leave onPostExecute as the only place that closes the dialog.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                progressBar = dialog.findViewById(R.id.progressbar_stickers_download);
                progressText = dialog.findViewById(R.id.progressStickersTV);

                // A maximum of 100 lets updateProgress pass its percentage straight to the bar.
                progressBar.setMax(100);
                progressBar.setProgress(0);

                Drawable draw = progressBar.getProgressDrawable();
                draw = draw.mutate(); // mutate so the color filter does not affect other progress bars sharing this drawable

                // SRC_IN keeps the drawable's shape and paints it in the given color.
                draw.setColorFilter(Color.parseColor("#FF8383"), PorterDuff.Mode.SRC_IN);
                progressBar.setProgressDrawable(draw);

                dialog.show();

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        /**
         * progress * 100 / items.size() is integer division, done before the float conversion.
         * Seven items reached out of 21 gives 700 / 21 = 33 percent. Because progress is the index
         * of the item about to be handled, 20 items show 0, 5, and so on up to 95 percent.
         */
        private void updateProgress() {

            float percentage = progress * 100 / items.size();

            progressBar.setProgress((int) percentage);

            progressText.setText((int) percentage + "%");
        }


        /**
         * Visits every item but downloads only URL items, saving each one as PNG and recording a
         * PATH item for it. A failed fetch calls cancel(true), but the loop never checks
         * isCancelled, so later items are still tried.
         */
        @SuppressLint("SetTextI18n")
        @Override
        protected ArrayList<StickerItem> doInBackground(Void... voids) {

            try {


                String fileName;
                for (int i = 0; i < items.size(); i++) {

                    progress = i;
                    // Views may only be touched on the UI thread. updateProgress reads progress
                    // when it actually runs, which can already be a later index.
                    activity.runOnUiThread(this::updateProgress);

                    // PATH and DOWNLOAD items are skipped, but they still count toward the
                    // progress percentage.
                    if (items.get(i).type == DATA_TYPE.URL) {

                        // Download
                        URL url = null;
                        Bitmap bitmap = null;
                        InputStream inputStream = null;
                        File imageFile = null;
                        FileOutputStream stream = null;

                        try {

                            String path = items.get(i).url;
                            // Parsing, connecting, reading and decoding share one try block. Any
                            // exception leaves bitmap null, and that makes the saving block below
                            // do nothing for this item.
                            url = new URL(path);

                            HttpURLConnection ucon = (HttpURLConnection) url.openConnection();

                            ucon.setDoInput(true);
                            ucon.connect();
                            inputStream = ucon.getInputStream();
                            bitmap = BitmapFactory.decodeStream(inputStream);

                        } catch (IOException e) {
                            e.printStackTrace();
                            // After cancel the result goes to onCancelled, which forwards to
                            // onPostExecute, so a batch with failures still merges its successes.
                            cancel(true);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            cancel(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            cancel(true);
                        }

                        try {

                            String builder = (url != null) ? url.getPath() : null;
                            // Same file naming as DownloadStickerTask: the last path segment with
                            // its leading slash, resolved inside the stickers folder.
                            fileName = (builder != null) ? builder.substring(builder.lastIndexOf('/'))
                                    : null;
                            if (fileName != null && bitmap != null) {
                                File dir = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
                                imageFile = new File(dir, fileName);
                            }
                            if (imageFile != null) {
                                stream = new FileOutputStream(imageFile);
                            }

                            // Save the bitmap as PNG
                            if (bitmap != null) {
                                // PNG output, with the quality value ignored, matching the
                                // image/png type passed to the scanner.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                            }

                            if (stream != null) {
                                stream.flush();
                                stream.close();
                            }

                            if (imageFile != null) {

                                MediaScannerConnection.scanFile(activity, new String[]{imageFile.getPath()}, new String[]{"image/png"}, null);

                                // Added only after the file was written, closed and scanned
                                // without an exception.
                                StickerItem item = new StickerItem(imageFile.getAbsolutePath(), null, DATA_TYPE.PATH);
                                downloadedItems.add(item);

                            }
                        } catch (Exception e) {
                            // Removes a partly written file so that it does not count as present.
                            // The URL tile is then kept in onPostExecute, and findMissingStickers
                            // lists it again.
                            if (imageFile != null) {
                                imageFile.delete();
                            }

                            e.printStackTrace();
                        } finally {

                            try {
                                if (inputStream != null) {
                                    // Closes the network stream for each item, on success or
                                    // failure.
                                    inputStream.close();
                                }

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }

                    }

                }

            } catch (Exception e) {
                e.printStackTrace();
            }

            // Holds only the stickers saved in this run. It is empty when nothing succeeded.
            return downloadedItems;
        }

        @Override
        protected void onPostExecute(ArrayList<StickerItem> downloadedItems) {

            try {

                super.onPostExecute(downloadedItems);

                if (downloadedItems != null) {

                    // New PATH entries are inserted right after the saved ones, before the URL
                    // items. After the cleanup below, the order is old local stickers, then the new
                    // stickers, then URL items whose file still does not exist. The download tile
                    // is removed whether or not every download worked.
                    int insertAt = 0;
                    // Counts every non-URL item, including the DOWNLOAD tile. For example,
                    // [DOWNLOAD, P, P, U, U, U] with two saved images gives insertAt 3 and
                    // [DOWNLOAD, P, P, N1, N2, U, U, U].
                    for (StickerItem item : stickerItems) {
                        if (item.type != DATA_TYPE.URL) {
                            insertAt++;
                        }
                    }
                    stickerItems.addAll(insertAt, downloadedItems);
                    // The loop iterates over a copy so it can remove from stickerItems without a
                    // ConcurrentModificationException.
                    ArrayList<StickerItem> copyItems = new ArrayList<>(stickerItems);

                    int index = 0;
                    for (StickerItem item : copyItems) {

                        if (item.type == DATA_TYPE.DOWNLOAD) {
                            // StickerItem does not override equals, so remove(Object) drops this
                            // exact instance.
                            stickerItems.remove(item);
                        } else if (item.type == DATA_TYPE.URL) {

                            // Takes the name without its leading slash. File(dir, name) still
                            // points to the same file that the download wrote.
                            String fileName = item.url.substring(item.url.lastIndexOf("/") + 1);
                            File dir = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
                            // The check uses the file system, not downloadedItems, so only URL
                            // tiles whose file really exists are dropped. In the example above the
                            // list ends as [P, P, N1, N2, U].
                            if (new File(dir, fileName).exists()) {
                                stickerItems.remove(item);
                            }
                        }

                        if (item.type == DATA_TYPE.PATH) {
                            // Counts PATH items. In the example that is 4, which is the first
                            // remaining URL tile after the DOWNLOAD tile is gone.
                            index++;
                        }
                    }


                    // Many positions changed, so a full rebind also refreshes the positions
                    // captured by every click listener.
                    adapter.notifyDataSetChanged();
                    recyclerView.scrollToPosition(index);

                    // Clears only the local copy; stickerItems is untouched.
                    copyItems.clear();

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
         * Any failed fetch cancels the task, so a batch with a failure ends here. Forwarding keeps
         * the images that did save.
         */
        @Override
        protected void onCancelled(ArrayList<StickerItem> downloadedItems) {
            onPostExecute(downloadedItems);
        }

    }

    /**
     * PATH marks a saved local file, URL a remote image not yet saved, and DOWNLOAD the single
     * download-all tile. Binding and click handling both branch on this value.
     */
    private enum DATA_TYPE {
        PATH, URL, DOWNLOAD
    }

    /**
     * Builds stickerItems off the UI thread, then creates the grid and adapter on the UI thread.
     * It reads recyclerView and category, so it must start after both are set in onCreateView.
     */
    @SuppressLint("StaticFieldLeak")
    public class LoadStickersTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * The order matters: findMissingStickers reads stickerUrls, so populateUrls must run
         * before it.
         */
        @Override
        protected Void doInBackground(Void... voids) {

            try {

                // Clearing first lets a re-created view rebuild the list without keeping tiles
                // from an earlier load.
                stickerItems.clear();

                // First load local stickerItems
                ArrayList<StickerItem> temp = loadLocalStickers();

                // Set stickerItems
                stickerItems.addAll(temp);

                // Populate url
                populateUrls();

                ArrayList<StickerItem> missingStickers = findMissingStickers();
                // The DOWNLOAD tile appears only when at least two stickers are missing. With 19
                // of 20 saved, the single URL tile is shown alone. Inserting at 0 puts the tile
                // before the local items.
                if (missingStickers.size() >= 2) {
                    stickerItems.add(0, new StickerItem(null, null, DATA_TYPE.DOWNLOAD));
                }
                // URL items go after the local ones. Both download tasks rely on that order.
                stickerItems.addAll(missingStickers);

            } catch (Exception e) {

                e.printStackTrace();

            }

            return null;
        }

        /**
         * Runs on the UI thread after the list is built. The adapter is created only here, so the
         * download tasks that notify it can start only after this point.
         */
        @Override
        protected void onPostExecute(Void result) {

            super.onPostExecute(result);

            try {

                // Three columns, matching the cell width of one third of the screen set in
                // StickerViewHolder.
                recyclerView.setLayoutManager(new GridLayoutManager(activity, 3, LinearLayoutManager.VERTICAL, false));
                adapter = new StickersAdapter(activity);
                recyclerView.setAdapter(adapter);

            } catch (Exception e) {

                e.printStackTrace();

            }
        }
    }

    /**
     * Created in LoadStickersTask.onPostExecute. Both download tasks notify it after changing
     * stickerItems.
     */
    private StickersAdapter adapter;

    /**
     * Reads stickerItems directly without a copy, so every change to the list must be followed by
     * a matching notify call.
     */
    public class StickersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {


        public class StickerViewHolder extends RecyclerView.ViewHolder {

            ImageView stickerImage, downloadIcon;
            RelativeLayout contentLayout;
            ImageView placeholderView;


            public StickerViewHolder(View itemView) {
                super(itemView);

                stickerImage = itemView.findViewById(R.id.funnyStickersItemImageView);
                downloadIcon = itemView.findViewById(R.id.stickersDownloadSymbol);
                contentLayout = itemView.findViewById(R.id.stickersLayout);
                placeholderView = itemView.findViewById(R.id.placeHolderImageView);

                // Each cell is a third of the screen wide and a fifth of it high. On a 1080-pixel
                // screen that is 360 by 216 pixels.
                itemView.setLayoutParams(new FrameLayout.LayoutParams((int) (getResources().getDisplayMetrics().widthPixels / 3.0F), (int) (getResources().getDisplayMetrics().widthPixels / 5.0F)));

            }

        }


        private final Context context;


        StickersAdapter(Context context) {
            this.context = context;
        }

        /**
         * All items use one layout and one view type. A recycled holder can therefore move between
         * item types, so the bind step sets each view's visibility for the new type.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int type) {

            View view = LayoutInflater.from(context).inflate(R.layout.funny_stickers_item, parent, false);
            return new StickerViewHolder(view);

        }

        /**
         * Acts on the position captured when the tile was bound. PATH tiles report their file, URL
         * tiles start a single download, and the DOWNLOAD tile asks the host. A host that does not
         * implement StickerListener makes the cast throw, and the catch below absorbs it.
         */
        private void onItemClick(int position, @SuppressWarnings("unused") View view) {

            try {

                StickerItem ste = stickerItems.get(position);
                if (stickerItems.get(position).type == DATA_TYPE.PATH) {
                    ((StickerListener) activity).onStickerSelected(ste.path);
                } else if (stickerItems.get(position).type == DATA_TYPE.URL) {
                    downloadSticker(ste.url, position);
                } else if (stickerItems.get(position).type == DATA_TYPE.DOWNLOAD) {
                    ((StickerListener) activity).onDownloadAllRequested();
                }
            } catch (Exception e) {

                e.printStackTrace();

            }
        }

        /**
         * Fills the shared layout for each item type. PATH loads the local file without a download
         * badge. URL shows the placeholder until the remote image arrives, then shows the badge.
         * DOWNLOAD shows a fixed drawable. Each branch resets visibility because holders are
         * reused across types.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            try {
                StickerViewHolder h = (StickerViewHolder) holder;
                if (stickerItems.get(position).type == DATA_TYPE.PATH) {
                    h.downloadIcon.setVisibility(View.GONE);
                    Glide.with(context).load(stickerItems.get(position).path)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onResourceReady(@Nullable Drawable resource, @Nullable Object model, @Nullable Target<Drawable> target, @Nullable DataSource dataSource, boolean isFirstResource) {

                                    // Remove place holder and show the image
                                    if (h.placeholderView.getVisibility() == View.VISIBLE) {
                                        h.placeholderView.setVisibility(View.GONE);
                                    }

                                    if (h.contentLayout.getVisibility() != View.VISIBLE) {
                                        h.contentLayout.setVisibility(View.VISIBLE);
                                    }

                                    // Returning false lets Glide put the loaded image into the
                                    // ImageView itself.
                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, @Nullable Target<Drawable> target, boolean isFirstResource) {
                                    // Returning false leaves failure handling to Glide, so the
                                    // placeholder view stays visible.
                                    return false;
                                }
                            })
                            .into(h.stickerImage);
                } else if (stickerItems.get(position).type == DATA_TYPE.URL) {

                    if (h.placeholderView.getVisibility() != View.VISIBLE) {
                        h.placeholderView.setVisibility(View.VISIBLE);
                    }

                    if (h.contentLayout.getVisibility() == View.VISIBLE) {
                        // INVISIBLE keeps the content's space in the layout while the placeholder
                        // shows.
                        h.contentLayout.setVisibility(View.INVISIBLE);
                    }
                    Glide.with(context)
                            .load(stickerItems.get(position).url)
                            .apply(new RequestOptions()
                                    .placeholder(R.drawable.ic_sticker_place_holder))
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onResourceReady(@Nullable Drawable resource, @Nullable Object model, @Nullable Target<Drawable> target, @Nullable DataSource dataSource, boolean isFirstResource) {

                                    // Remove place holder and show the image
                                    if (h.placeholderView.getVisibility() == View.VISIBLE) {
                                        h.placeholderView.setVisibility(View.GONE);
                                    }

                                    if (h.contentLayout.getVisibility() != View.VISIBLE) {
                                        h.contentLayout.setVisibility(View.VISIBLE);
                                    }

                                    h.downloadIcon.setVisibility(View.VISIBLE);
                                    // Forces a redraw after the visibility changes made in this
                                    // callback.
                                    h.stickerImage.invalidate();
                                    h.placeholderView.invalidate();

                                    return false;
                                }

                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, @Nullable Object model, @Nullable Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }
                            })
                            .into(h.stickerImage);
                } else if (stickerItems.get(position).type == DATA_TYPE.DOWNLOAD) {
                    h.downloadIcon.setVisibility(View.GONE);

                    if (h.placeholderView.getVisibility() == View.VISIBLE) {
                        h.placeholderView.setVisibility(View.GONE);
                    }

                    if (h.contentLayout.getVisibility() != View.VISIBLE) {
                        h.contentLayout.setVisibility(View.VISIBLE);
                    }

                    Glide.with(context).load(R.drawable.download55).into(h.stickerImage);
                }


                // The lambda keeps this bind's position. That is why code that moves items must
                // trigger a rebind, or taps would act on the wrong index.
                h.stickerImage.setOnClickListener(view -> onItemClick(position, view));

            } catch (Exception e) {

                e.printStackTrace();

            }

        }

        @Override
        public int getItemCount() {
            // Reads the live list, so the count changes as soon as stickerItems does.
            return stickerItems.size();
        }

    }

    /**
     * Makes sure the folder exists, and starts DownloadStickerTask only when a network is
     * available. Otherwise it shows a toast.
     */
    private void downloadSticker(String url, int position) {

        try {

            File dir = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
            if (!dir.exists()) {
                dir.mkdirs();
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


    /**
     * Stores the host, which must be an Activity, for the casts and contexts used throughout the
     * fragment.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        this.activity = (Activity) context;
    }

    /**
     * Inflates the layout, then sets category and recyclerView before starting LoadStickersTask,
     * which reads both. Each new view triggers a full reload of the list.
     */
    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {

        final View contentView = inflater.inflate(R.layout.stickers_fragment_layout, container, false);

        Bundle bundle = getArguments();

        if (bundle != null) {

            // Bundle.get returns Object, so the value is cast back to the category enum stored by
            // newInstance.
            category = (FunnyImageEditingActivity.STICKERS_CATEGORY) bundle.get("mustache_stickers");

        }

        recyclerView = contentView.findViewById(R.id.stickers_RecyclerView_Funny);


        new LoadStickersTask().execute();


        return contentView;
    }

    /**
     * One grid entry. path is set only for PATH items and url only for URL items, and both are
     * null for the DOWNLOAD tile. It has no equals override, so list removals by object go by
     * identity.
     */
    static class StickerItem {
        private final String path;
        private final String url;

        private final MustacheStickersFragment.DATA_TYPE type;

        StickerItem(String path, String url, MustacheStickersFragment.DATA_TYPE type) {
            this.path = path;
            this.url = url;
            this.type = type;
        }

    }
}
