/*
 * Shows one sticker category as a three-column grid that mixes stickers already saved on the
 * device with remote ones not yet fetched. onCreateView reads the category from the arguments and
 * starts LoadStickersTask, which fills the shared stickers list in the background and then
 * attaches the adapter. The list keeps one order: an optional download-all tile first, then saved
 * PATH items, then URL items. Tapping a saved sticker reports its path to the hosting activity,
 * and tapping a URL item runs DownloadStickerTask, which saves the image and moves that row into
 * the saved block. Tapping the tile asks the activity for a bulk download, and the public
 * downloadAllStickers runs DownloadAllTask over the whole list; every step reads and writes the
 * same storage folder, so the saved file names decide what counts as downloaded.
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
 * The hosting activity must implement StickerSelectionListener, because taps and finished
 * downloads cast the attached activity to it.
 */
public class FlowerCrownsStickersFragment extends Fragment {
    /**
     * Backing list of the adapter, so an index here is an adapter position. LoadStickersTask
     * rebuilds it in the background, and both download tasks change it in their onPostExecute on
     * the UI thread.
     */
    private final ArrayList<StickerItem> stickers = new ArrayList<>();
    private final ArrayList<String> urls = new ArrayList<>(); // sticker URLs of the current category
    /**
     * Set in onAttach and used for dialogs, toasts and the network check.
     */
    private Activity activity;
    private RecyclerView recyclerView;
    /**
     * Created only in LoadStickersTask.onPostExecute; the download tasks notify it after they
     * change stickers.
     */
    private StickersAdapter adapter;

    /**
     * Read from the fragment arguments in onCreateView; the loading methods switch on it or match
     * file names against it, so it must be set before they run.
     */
    private FunnyImageEditingActivity.STICKERS_CATEGORY category;

    /**
     * Load the appropriate sticker URLs based on the selected category.
     */
    private void loadCategoryUrls() {
        // Cleared first so repeated loads do not stack duplicates. Each listed category adds
        // twenty URLs, and the last path segment of each becomes the local file name, e.g. a URL
        // ending in crown7.png is saved as crown7.png.
        urls.clear();
        // A category with no case here leaves urls empty, so nothing counts as missing and no
        // download tile appears.
        switch (category) {
            case MUSTACHE:
                urls.add("https://assets.example/mustache1.png");
                urls.add("https://assets.example/mustache2.png");
                urls.add("https://assets.example/mustache3.png");
                urls.add("https://assets.example/mustache4.png");
                urls.add("https://assets.example/mustache5.png");
                urls.add("https://assets.example/mustache6.png");
                urls.add("https://assets.example/mustache7.png");
                urls.add("https://assets.example/mustache8.png");
                urls.add("https://assets.example/mustache9.png");
                urls.add("https://assets.example/mustache10.png");
                urls.add("https://assets.example/mustache11.png");
                urls.add("https://assets.example/mustache12.png");
                urls.add("https://assets.example/mustache13.png");
                urls.add("https://assets.example/mustache14.png");
                urls.add("https://assets.example/mustache15.png");
                urls.add("https://assets.example/mustache16.png");
                urls.add("https://assets.example/mustache17.png");
                urls.add("https://assets.example/mustache18.png");
                urls.add("https://assets.example/mustache19.png");
                urls.add("https://assets.example/mustache20.png");
                break;
            case GOGGLE:
                urls.add("https://assets.example/goggle1.png");
                urls.add("https://assets.example/goggle2.png");
                urls.add("https://assets.example/goggle3.png");
                urls.add("https://assets.example/goggle4.png");
                urls.add("https://assets.example/goggle5.png");
                urls.add("https://assets.example/goggle6.png");
                urls.add("https://assets.example/goggle7.png");
                urls.add("https://assets.example/goggle8.png");
                urls.add("https://assets.example/goggle9.png");
                urls.add("https://assets.example/goggle10.png");
                urls.add("https://assets.example/goggle11.png");
                urls.add("https://assets.example/goggle12.png");
                urls.add("https://assets.example/goggle13.png");
                urls.add("https://assets.example/goggle14.png");
                urls.add("https://assets.example/goggle15.png");
                urls.add("https://assets.example/goggle16.png");
                urls.add("https://assets.example/goggle17.png");
                urls.add("https://assets.example/goggle18.png");
                urls.add("https://assets.example/goggle19.png");
                urls.add("https://assets.example/goggle20.png");
                break;
            case GLOWING:
                urls.add("https://assets.example/glowing1.png");
                urls.add("https://assets.example/glowing2.png");
                urls.add("https://assets.example/glowing3.png");
                urls.add("https://assets.example/glowing4.png");
                urls.add("https://assets.example/glowing5.png");
                urls.add("https://assets.example/glowing6.png");
                urls.add("https://assets.example/glowing7.png");
                urls.add("https://assets.example/glowing8.png");
                urls.add("https://assets.example/glowing9.png");
                urls.add("https://assets.example/glowing10.png");
                urls.add("https://assets.example/glowing11.png");
                urls.add("https://assets.example/glowing12.png");
                urls.add("https://assets.example/glowing13.png");
                urls.add("https://assets.example/glowing14.png");
                urls.add("https://assets.example/glowing15.png");
                urls.add("https://assets.example/glowing16.png");
                urls.add("https://assets.example/glowing17.png");
                urls.add("https://assets.example/glowing18.png");
                urls.add("https://assets.example/glowing19.png");
                urls.add("https://assets.example/glowing20.png");
                break;
            case CROWN:
                urls.add("https://assets.example/crown1.png");
                urls.add("https://assets.example/crown2.png");
                urls.add("https://assets.example/crown3.png");
                urls.add("https://assets.example/crown4.png");
                urls.add("https://assets.example/crown5.png");
                urls.add("https://assets.example/crown6.png");
                urls.add("https://assets.example/crown7.png");
                urls.add("https://assets.example/crown8.png");
                urls.add("https://assets.example/crown9.png");
                urls.add("https://assets.example/crown10.png");
                urls.add("https://assets.example/crown11.png");
                urls.add("https://assets.example/crown12.png");
                urls.add("https://assets.example/crown13.png");
                urls.add("https://assets.example/crown14.png");
                urls.add("https://assets.example/crown15.png");
                urls.add("https://assets.example/crown16.png");
                urls.add("https://assets.example/crown17.png");
                urls.add("https://assets.example/crown18.png");
                urls.add("https://assets.example/crown19.png");
                urls.add("https://assets.example/crown20.png");
                break;
            case CAP:
                urls.add("https://assets.example/cap1.png");
                urls.add("https://assets.example/cap2.png");
                urls.add("https://assets.example/cap3.png");
                urls.add("https://assets.example/cap4.png");
                urls.add("https://assets.example/cap5.png");
                urls.add("https://assets.example/cap6.png");
                urls.add("https://assets.example/cap7.png");
                urls.add("https://assets.example/cap8.png");
                urls.add("https://assets.example/cap9.png");
                urls.add("https://assets.example/cap10.png");
                urls.add("https://assets.example/cap11.png");
                urls.add("https://assets.example/cap12.png");
                urls.add("https://assets.example/cap13.png");
                urls.add("https://assets.example/cap14.png");
                urls.add("https://assets.example/cap15.png");
                urls.add("https://assets.example/cap16.png");
                urls.add("https://assets.example/cap17.png");
                urls.add("https://assets.example/cap18.png");
                urls.add("https://assets.example/cap19.png");
                urls.add("https://assets.example/cap20.png");
                break;
            case LOVETATTOOS:
                urls.add("https://assets.example/lovetattoos1.png");
                urls.add("https://assets.example/lovetattoos2.png");
                urls.add("https://assets.example/lovetattoos3.png");
                urls.add("https://assets.example/lovetattoos4.png");
                urls.add("https://assets.example/lovetattoos5.png");
                urls.add("https://assets.example/lovetattoos6.png");
                urls.add("https://assets.example/lovetattoos7.png");
                urls.add("https://assets.example/lovetattoos8.png");
                urls.add("https://assets.example/lovetattoos9.png");
                urls.add("https://assets.example/lovetattoos10.png");
                urls.add("https://assets.example/lovetattoos11.png");
                urls.add("https://assets.example/lovetattoos12.png");
                urls.add("https://assets.example/lovetattoos13.png");
                urls.add("https://assets.example/lovetattoos14.png");
                urls.add("https://assets.example/lovetattoos15.png");
                urls.add("https://assets.example/lovetattoos16.png");
                urls.add("https://assets.example/lovetattoos17.png");
                urls.add("https://assets.example/lovetattoos18.png");
                urls.add("https://assets.example/lovetattoos19.png");
                urls.add("https://assets.example/lovetattoos20.png");
                break;
            case FLOWERSCROWN:
                urls.add("https://assets.example/flowerscrown1.png");
                urls.add("https://assets.example/flowerscrown2.png");
                urls.add("https://assets.example/flowerscrown3.png");
                urls.add("https://assets.example/flowerscrown4.png");
                urls.add("https://assets.example/flowerscrown5.png");
                urls.add("https://assets.example/flowerscrown6.png");
                urls.add("https://assets.example/flowerscrown7.png");
                urls.add("https://assets.example/flowerscrown8.png");
                urls.add("https://assets.example/flowerscrown9.png");
                urls.add("https://assets.example/flowerscrown10.png");
                urls.add("https://assets.example/flowerscrown11.png");
                urls.add("https://assets.example/flowerscrown12.png");
                urls.add("https://assets.example/flowerscrown13.png");
                urls.add("https://assets.example/flowerscrown14.png");
                urls.add("https://assets.example/flowerscrown15.png");
                urls.add("https://assets.example/flowerscrown16.png");
                urls.add("https://assets.example/flowerscrown17.png");
                urls.add("https://assets.example/flowerscrown18.png");
                urls.add("https://assets.example/flowerscrown19.png");
                urls.add("https://assets.example/flowerscrown20.png");
                break;
            case EYEEXPRESSION:
                urls.add("https://assets.example/eyeexpression1.png");
                urls.add("https://assets.example/eyeexpression2.png");
                urls.add("https://assets.example/eyeexpression3.png");
                urls.add("https://assets.example/eyeexpression4.png");
                urls.add("https://assets.example/eyeexpression5.png");
                urls.add("https://assets.example/eyeexpression6.png");
                urls.add("https://assets.example/eyeexpression7.png");
                urls.add("https://assets.example/eyeexpression8.png");
                urls.add("https://assets.example/eyeexpression9.png");
                urls.add("https://assets.example/eyeexpression10.png");
                urls.add("https://assets.example/eyeexpression11.png");
                urls.add("https://assets.example/eyeexpression12.png");
                urls.add("https://assets.example/eyeexpression13.png");
                urls.add("https://assets.example/eyeexpression14.png");
                urls.add("https://assets.example/eyeexpression15.png");
                urls.add("https://assets.example/eyeexpression16.png");
                urls.add("https://assets.example/eyeexpression17.png");
                urls.add("https://assets.example/eyeexpression18.png");
                urls.add("https://assets.example/eyeexpression19.png");
                urls.add("https://assets.example/eyeexpression20.png");
                break;
        }
    }

    /**
     * The category travels in the arguments Bundle under the key onCreateView reads back, so it is
     * restored when the framework recreates the fragment.
     */
    public static FlowerCrownsStickersFragment newInstance(FunnyImageEditingActivity.STICKERS_CATEGORY category) {
        FlowerCrownsStickersFragment crownsStickersFragment = new FlowerCrownsStickersFragment();
        Bundle args = new Bundle();
        args.putSerializable("flower_crown_stickers", category);
        crownsStickersFragment.setArguments(args);
        return crownsStickersFragment;
    }

    /**
     * Starts a single download for the URL item at position. The folder is created here, before
     * the task writes into it, and without a network only a toast is shown and the list stays
     * unchanged. position is passed on so the task can remove that exact row.
     */
    private void downloadSticker(String urlStr, int position) {
        try {
            // This relative folder is repeated in every method that reads or writes stickers; all
            // copies must match, or saved files are not found and their items stay marked as
            // missing.
            File storageDirectory = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
            if (!storageDirectory.exists()) {
                storageDirectory.mkdirs();
            }
            if (NetworkUtils.isNetworkAvailable(activity)) {
                new DownloadStickerTask(urlStr, position).execute();
            } else {
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Lists the downloaded stickers of the current category
    private ArrayList<StickerItem> loadLocalStickers() {
        // Returns an empty list, not null, when the folder is empty or unreadable, or when any
        // step throws.
        ArrayList<StickerItem> localStickers = new ArrayList<>();
        try {
            File storageDirectory = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
            if (!storageDirectory.exists()) {
                storageDirectory.mkdirs();
            }
            // listFiles gives null when the path is not a readable directory, and the check below
            // treats that like an empty folder.
            File[] imageFiles = storageDirectory.listFiles();
            if (imageFiles != null && imageFiles.length > 0) {
                // Sorted with LastModifiedFileComparator, so the saved block appears in the grid
                // in that order.
                Arrays.sort(imageFiles, LastModifiedFileComparator.LAST_MODIFIED_COMPARATOR);
                localStickers.clear();
                for (File imgFile : imageFiles) {
                    // the separator prefix keeps e.g. "crown" from matching "flowerscrown" files
                    String filePathLower = File.separator + imgFile.getName().toLowerCase().trim();
                    String categoryStringLower = File.separator + category.toString().toLowerCase();
                    // Keeps names ending in png, jpg or jpeg that contain the category text. The
                    // name is lowercased, so if the category text is crown, a file named
                    // Crown3.PNG becomes /crown3.png and matches.
                    if ((filePathLower.endsWith("png") || filePathLower.endsWith("jpg") || filePathLower.endsWith("jpeg"))
                            && filePathLower.contains(categoryStringLower)) {
                        // Saved items carry only a path; url stays null.
                        localStickers.add(new StickerItem(imgFile.getAbsolutePath(), null, DATA_TYPE.PATH));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localStickers;
    }

    // Find URLs in the category that do not exist locally
    private ArrayList<StickerItem> findMissingUrls() {
        // Each category URL whose file is absent becomes a URL item, in the order of urls.
        ArrayList<StickerItem> missing = new ArrayList<>();
        for (String url : urls) {
            // The substring keeps the leading slash, e.g. /cap4.png. File(directory, child) still
            // resolves it inside the directory, which is the same name the download tasks give the
            // saved file.
            String fileName = url.substring(url.lastIndexOf("/"));
            File directory = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
            File downloadedFile = new File(directory, fileName);
            if (!downloadedFile.exists()) { // sticker not downloaded yet
                missing.add(new StickerItem(null, url, DATA_TYPE.URL));
            }
        }
        return missing;
    }

    // Downloads every sticker of the list that is still a URL item
    public void downloadAllStickers() {
        // Public entry point for the bulk download. It passes the live stickers list itself to
        // DownloadAllTask, which walks it in the background and then edits it in place on the UI
        // thread.
        try {
            File storageDirectory = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
            if (!storageDirectory.exists()) {
                storageDirectory.mkdirs();
            }
            if (NetworkUtils.isNetworkAvailable(activity)) {
                new DownloadAllTask(stickers).execute();
            } else {
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast requires the host to be an Activity; the same reference is later cast to
        // StickerSelectionListener.
        this.activity = (Activity) context;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.stickers_fragment_layout, container, false);
        // category has to be set before LoadStickersTask starts, because its background work
        // switches on it.
        Bundle args = getArguments();
        if (args != null) {
            category = (FunnyImageEditingActivity.STICKERS_CATEGORY) args.get("flower_crown_stickers");
        }
        // Assigned before the task runs, because the task's folder lookups take their context from
        // recyclerView.
        recyclerView = rootView.findViewById(R.id.stickers_RecyclerView_Funny);
        new LoadStickersTask().execute();
        return rootView;
    }

    /**
     * PATH is an image saved on the device, URL a remote image not yet saved and shown with a
     * download badge, and DOWNLOAD the single tile that asks for every missing sticker at once.
     */
    private enum DATA_TYPE {PATH, URL, DOWNLOAD}

    /**
     * onStickerSelected receives an absolute file path; onDownloadAllRequested is called when the
     * download tile is tapped.
     */
    public interface StickerSelectionListener {
        void onStickerSelected(String filePath);

        void onDownloadAllRequested();
    }

    /**
     * Immutable grid entry: a PATH item has only path, a URL item only url, and the DOWNLOAD tile
     * has both null. It keeps Object's equals, so list removals match the exact instance.
     */
    static class StickerItem {
        private final DATA_TYPE type;
        private final String path;
        private final String url;

        StickerItem(String path, String url, DATA_TYPE type) {
            this.path = path;
            this.url = url;
            this.type = type;
        }
    }

    /**
     * Downloads one remote sticker, saves it as PNG in the sticker folder and moves its row from
     * the URL block to the end of the saved block. A failed fetch cancels the task, so onCancelled
     * runs instead of onPostExecute. A response that does not decode to a bitmap returns null and
     * reaches the toast branch of onPostExecute.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadStickerTask extends AsyncTask<String, String, String> {
        private final String url;
        private final int position;
        private ProgressDialog progressDialog;

        DownloadStickerTask(String url, int position) {
            this.url = url;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();
                // Shown before the background fetch starts; onCancelled and both branches of
                // onPostExecute dismiss it.
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage("Downloading, please wait...");
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... params) {
            InputStream input = null;
            Bitmap imgBmp = null;
            URL downloadUrl = null;
            try {
                // Any failure here leaves imgBmp null and calls cancel(true). The method still
                // runs to the end and returns null, because nothing gets written.
                downloadUrl = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) downloadUrl.openConnection();
                connection.setDoInput(true);
                connection.connect();
                input = connection.getInputStream();
                imgBmp = BitmapFactory.decodeStream(input);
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
            String downloadedFilePath = null;
            File imgFile = null;
            FileOutputStream fos = null;
            try {
                // The name comes from the URL path with its leading slash, e.g. /goggle9.png,
                // which matches what findMissingUrls looks for.
                String filePath = downloadUrl != null ? downloadUrl.getPath() : null;
                String fileName = filePath != null ? filePath.substring(filePath.lastIndexOf('/')) : null;
                if (fileName != null) {
                    File directory = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
                    imgFile = new File(directory, fileName);
                }
                // The file is opened only when there is a bitmap to write, so a failed fetch does
                // not create an empty file.
                if (imgFile != null && imgBmp != null) {
                    fos = new FileOutputStream(imgFile);
                }
                if (imgBmp != null) {
                    // Always written as PNG whatever the source format. The path is returned only
                    // after the file is closed and passed to the media scanner as image/png.
                    imgBmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }
                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
                if (imgFile != null && imgBmp != null) {
                    MediaScannerConnection.scanFile(activity,
                            new String[]{imgFile.getPath()}, new String[]{"image/png"}, null);
                    downloadedFilePath = imgFile.getAbsolutePath();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                // Closes the network stream on every path out of the method; fos is closed above.
                if (input != null) {
                    try {
                        input.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            // null means nothing was saved.
            return downloadedFilePath;
        }

        @Override
        protected void onCancelled(String result) {
            super.onCancelled(result);
            if (progressDialog != null) progressDialog.dismiss();
        }

        @Override
        protected void onPostExecute(String newFilePath) {
            try {
                super.onPostExecute(newFilePath);
                if (newFilePath != null) {
                    progressDialog.dismiss();
                    // The tapped row is dropped first, and the saved item is then re-added at the
                    // end of the saved block.
                    adapter.notifyItemRemoved(position);
                    stickers.remove(position);
                    int pathItemsCount = 0;
                    for (StickerItem item : stickers) {
                        if (item.type == DATA_TYPE.PATH) pathItemsCount++;
                    }
                    // While the list still starts with the single DOWNLOAD tile, the PATH block
                    // begins at index 1 rather than 0. Example:
                    // [DOWNLOAD, P1, P2, U1, U2, U3] with U1 tapped at position 3 becomes
                    // [DOWNLOAD, P1, P2, U2, U3] after removal. That gives 2 paths and 2 URLs, so
                    // the insert index is 3, producing [DOWNLOAD, P1, P2, new, U2, U3].
                    if (!stickers.isEmpty() && stickers.get(0).type == DATA_TYPE.DOWNLOAD) pathItemsCount++;

                    stickers.add(pathItemsCount, new StickerItem(newFilePath, null, DATA_TYPE.PATH));
                    adapter.notifyItemInserted(pathItemsCount);
                    // Rebinds the rows from the insert point on, because each bound click listener
                    // captured its position and those positions have shifted.
                    adapter.notifyItemRangeChanged(pathItemsCount, stickers.size());
                    // Scrolls so the newly saved sticker is in view.
                    recyclerView.scrollToPosition(pathItemsCount);
                    // Select the downloaded sticker after 500 ms
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        ((StickerSelectionListener) activity).onStickerSelected(newFilePath);
                    }, 500);
                } else {
                    // A null path here means the response did not decode into an image, since
                    // fetch errors end in onCancelled instead.
                    progressDialog.dismiss();
                    Toast.makeText(activity, "null image downloading...", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds rows straight from the fragment's stickers list. All item types share one layout and
     * one view type, so a recycled holder must have its visibilities reset for whichever type it
     * shows next.
     */
    public class StickersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;

        StickersAdapter(Context c) {
            context = c;
        }

        public class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView stickerImage;
            ImageView downloadSymbol;
            RelativeLayout stickerLayout;
            ImageView placeHolder;

            public StickerViewHolder(View view) {
                super(view);
                stickerImage = view.findViewById(R.id.funnyStickersItemImageView);
                downloadSymbol = view.findViewById(R.id.stickersDownloadSymbol);
                stickerLayout = view.findViewById(R.id.stickersLayout);
                placeHolder = view.findViewById(R.id.placeHolderImageView);
                int screenWidth = FlowerCrownsStickersFragment.this.getResources().getDisplayMetrics().widthPixels;
                // Each cell is a third of the screen wide and a fifth of it tall, e.g. a 1080 px
                // wide screen gives 360 by 216 px cells.
                view.setLayoutParams(new FrameLayout.LayoutParams(
                        (int) (screenWidth / 3.0F),
                        (int) (screenWidth / 5.0F)));
            }
        }

        @Override
        public int getItemCount() {
            return stickers.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            try {
                StickerViewHolder stickerHolder = (StickerViewHolder) holder;

                // Local file: the download badge is hidden at once, while the placeholder and
                // layout are switched only when Glide delivers the image.
                if (stickers.get(position).type == DATA_TYPE.PATH) {
                    try {
                        stickerHolder.downloadSymbol.setVisibility(View.GONE);
                        com.bumptech.glide.Glide.with(context)
                                .load(stickers.get(position).path)
                                .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                     Target<Drawable> target, boolean isFirstResource) {
                                        // Returning false in these listeners leaves Glide to do
                                        // its usual handling and still set the result into the
                                        // target.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, @NonNull Object model,
                                                     Target<Drawable> target, @NonNull DataSource dataSource,
                                                     boolean isFirstResource) {
                                        // A recycled holder may still carry the placeholder or
                                        // hidden layout of an earlier URL row, so both are reset
                                        // once the image is ready.
                                        if (stickerHolder.placeHolder.getVisibility() == View.VISIBLE)
                                            stickerHolder.placeHolder.setVisibility(View.GONE);
                                        if (stickerHolder.stickerLayout.getVisibility() != View.VISIBLE)
                                            stickerHolder.stickerLayout.setVisibility(View.VISIBLE);
                                        return false;
                                    }
                                }).into(stickerHolder.stickerImage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (stickers.get(position).type == DATA_TYPE.URL) {
                    // Remote sticker not yet saved: the placeholder shows and the layout is made
                    // INVISIBLE, which keeps its space, until Glide delivers the image. Then the
                    // download badge appears to mark it as still needing a tap to save.
                    try {
                        if (stickerHolder.placeHolder.getVisibility() != View.VISIBLE)
                            stickerHolder.placeHolder.setVisibility(View.VISIBLE);
                        if (stickerHolder.stickerLayout.getVisibility() == View.VISIBLE)
                            stickerHolder.stickerLayout.setVisibility(View.INVISIBLE);
                        com.bumptech.glide.Glide.with(context)
                                .load(stickers.get(position).url)
                                .apply(new com.bumptech.glide.request.RequestOptions()
                                        .placeholder(R.drawable.ic_sticker_place_holder))
                                .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                                     Target<Drawable> target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, @NonNull Object model,
                                                     Target<Drawable> target, @NonNull DataSource dataSource,
                                                     boolean isFirstResource) {
                                        if (stickerHolder.placeHolder.getVisibility() == View.VISIBLE)
                                            stickerHolder.placeHolder.setVisibility(View.GONE);
                                        if (stickerHolder.stickerLayout.getVisibility() != View.VISIBLE)
                                            stickerHolder.stickerLayout.setVisibility(View.VISIBLE);
                                        stickerHolder.downloadSymbol.setVisibility(View.VISIBLE);
                                        stickerHolder.stickerImage.invalidate();
                                        stickerHolder.placeHolder.invalidate();
                                        return false;
                                    }
                                }).into(stickerHolder.stickerImage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (stickers.get(position).type == DATA_TYPE.DOWNLOAD) {
                    try {
                        stickerHolder.downloadSymbol.setVisibility(View.GONE);
                        if (stickerHolder.placeHolder.getVisibility() == View.VISIBLE)
                            stickerHolder.placeHolder.setVisibility(View.GONE);
                        if (stickerHolder.stickerLayout.getVisibility() != View.VISIBLE)
                            stickerHolder.stickerLayout.setVisibility(View.VISIBLE);
                        com.bumptech.glide.Glide.with(context)
                                .load(R.drawable.download55)
                                .into(stickerHolder.stickerImage);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The listener captures position at bind time, so any insert or removal must
                // rebind the shifted rows or taps act on the wrong item.
                stickerHolder.stickerImage.setOnClickListener(view -> onItemClick(position, view));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Dispatches on the item type: a saved sticker goes to the host, a URL item starts its
         * single download with the captured position, and the tile asks the host for a bulk
         * download. A position out of range throws and is only logged.
         */
        private void onItemClick(int position, View view) {
            try {
                StickerItem currentItem = stickers.get(position);
                if (stickers.get(position).type == DATA_TYPE.PATH) {
                    ((StickerSelectionListener) activity).onStickerSelected(currentItem.path);
                } else if (stickers.get(position).type == DATA_TYPE.URL) {
                    downloadSticker(currentItem.url, position);
                } else if (stickers.get(position).type == DATA_TYPE.DOWNLOAD) {
                    ((StickerSelectionListener) activity).onDownloadAllRequested();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.funny_stickers_item, parent, false);
            return new StickerViewHolder(view);
        }
    }

    /**
     * Builds the stickers list off the UI thread, then attaches the grid and adapter on it. It
     * needs recyclerView and category set first, as onCreateView does.
     */
    @SuppressLint("StaticFieldLeak")
    public class LoadStickersTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            // Cleared first so the list holds the result of exactly one load.
            stickers.clear();

            // Load local stickers first
            ArrayList<StickerItem> localStickers = loadLocalStickers();
            stickers.addAll(localStickers);

            // Load category URLs and find which ones are missing locally
            loadCategoryUrls();
            // findMissingUrls reads urls, so it has to follow loadCategoryUrls.
            ArrayList<StickerItem> missingUrls = findMissingUrls();


            // If at least 2 URLs are missing, add the download item at the beginning
            if (missingUrls.size() >= 2)
                stickers.add(0, new StickerItem(null, null, DATA_TYPE.DOWNLOAD));

            // Then, add missing URL items next so they appear after the download icon
            stickers.addAll(missingUrls);

            // Example: 5 saved files and 15 absent URLs give [DOWNLOAD, 5 PATH, 15 URL], 21 rows.
            // With one absent URL there is no tile, just [5 PATH, 1 URL].
            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            try {
                // Three columns, matching cells a third of the screen wide. The adapter is created
                // here only after the list is complete.
                recyclerView.setLayoutManager(
                        new GridLayoutManager(activity, 3, RecyclerView.VERTICAL, false));
                adapter = new StickersAdapter(activity);
                recyclerView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class DownloadAllTask extends AsyncTask<Void, Void, ArrayList<StickerItem>> {
        ArrayList<StickerItem> items;
        private Dialog dialog;
        ProgressBar progressBar;
        TextView progressText;
        /**
         * Index of the item being handled; written in the background and read by updateProgress on
         * the UI thread.
         */
        int progress = 0;

        DownloadAllTask(ArrayList<StickerItem> stickerItems) {
            this.items = stickerItems;
        }

        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();
                // Non-cancelable dialog sized to 85% of the screen width, e.g. 918 px on a 1080 px
                // screen. It is dismissed in onPostExecute, which onCancelled also reaches.
                dialog = new Dialog(activity, R.style.MaterialDialogSheet);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(0));
                dialog.setContentView(R.layout.downloading_all_stickers_dialog_layout);
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
                dialog.getWindow().setAttributes(layoutParams);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                progressBar = dialog.findViewById(R.id.progressbar_stickers_download);
                progressText = dialog.findViewById(R.id.progressStickersTV);
                progressBar.setMax(100);
                progressBar.setProgress(0);
                // mutate gives this bar its own drawable, so the tint does not carry over to other
                // bars that share the same drawable.
                Drawable progressDrawable = progressBar.getProgressDrawable().mutate();
                progressDrawable.setColorFilter(Color.parseColor("#FF8383"), PorterDuff.Mode.SRC_IN);
                progressBar.setProgressDrawable(progressDrawable);
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void updateProgress() {
            // progress * 100 is divided as integers before the float conversion, e.g. item 7 of 21
            // gives 700 / 21 = 33, shown as 33%. items.size() counts every row, the tile and saved
            // ones included. This is only called from inside the loop, so items is never empty
            // here.
            float progressValue = (progress * 100) / items.size();
            progressBar.setProgress((int) progressValue);
            progressText.setText((int) progressValue + "%");
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected ArrayList<StickerItem> doInBackground(Void... voids) {
            ArrayList<StickerItem> newImages = new ArrayList<>();
            for (int idx = 0; idx < items.size(); ++idx) {
                progress = idx;
                // Progress views are updated on the UI thread; progress is set to idx before the
                // item is fetched.
                activity.runOnUiThread(this::updateProgress);
                // Saved rows and the tile are skipped but still move the progress bar.
                if (items.get(idx).type == DATA_TYPE.URL) {
                    InputStream input = null;
                    Bitmap imgBmp = null;
                    URL url = null;
                    try {
                        String urlStr = items.get(idx).url;
                        url = new URL(urlStr);
                        HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        input = connection.getInputStream();
                        imgBmp = BitmapFactory.decodeStream(input);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // cancel(true) does not stop this loop, so later URLs are still tried and
                        // the collected list is delivered through onCancelled.
                        cancel(true);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        cancel(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        cancel(true);
                    }
                    File imgFile = null;
                    FileOutputStream fos = null;
                    try {
                        String filePath = url != null ? url.getPath() : null;
                        String fileName = filePath != null ? filePath.substring(filePath.lastIndexOf('/')) : null;
                        if (fileName != null) {
                            File directory = new File(Constants.getStoragePath(recyclerView.getContext())
                                    + "/Funny Photo Editor/.funnyImagesStickers");
                            imgFile = new File(directory, fileName);
                        }
                        if (imgFile != null && imgBmp != null) {
                            fos = new FileOutputStream(imgFile);
                        }
                        if (imgBmp != null) {
                            imgBmp.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        }
                        if (fos != null) {
                            fos.flush();
                            fos.close();
                        }
                        if (imgFile != null && imgBmp != null) {
                            MediaScannerConnection.scanFile(activity,
                                    new String[]{imgFile.getPath()}, new String[]{"image/png"}, null);
                            // Only files written in full join the result as PATH items, in the
                            // order of items.
                            newImages.add(new StickerItem(imgFile.getAbsolutePath(), null, DATA_TYPE.PATH));
                        }
                    } catch (Exception e) {
                        // A write failure deletes the partly written file, so findMissingUrls
                        // still treats that sticker as missing later.
                        if (imgFile != null) imgFile.delete();
                        e.printStackTrace();
                    } finally {
                        if (input != null) {
                            try {
                                input.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }
            // Never null: the list is empty when no URL item was saved.
            return newImages;
        }

        @Override
        protected void onCancelled(ArrayList<StickerItem> result) {
            super.onCancelled(result);
            onPostExecute(result);
        }

        @Override
        protected void onPostExecute(ArrayList<StickerItem> result) {
            try {
                super.onPostExecute(result);
                if (result != null) {
                    // Downloaded PATH items are inserted right after the old ones, before the URL
                    // items. The loop below then drops the DOWNLOAD tile and every URL whose file
                    // now exists. Example: [DOWNLOAD, P1, U1, U2] plus
                    // [P2, P3] becomes [P1, P2, P3], with pathItemsCount = 3.
                    int insertAt = 0;
                    for (StickerItem item : stickers) {
                        if (item.type != DATA_TYPE.URL) insertAt++;
                    }
                    stickers.addAll(insertAt, result);
                    // Iterates over a copy, because removing from stickers while looping over it
                    // directly would throw ConcurrentModificationException.
                    ArrayList<StickerItem> stickersCopy = new ArrayList<>(stickers);
                    int pathItemsCount = 0;
                    for (StickerItem item : stickersCopy) {
                        if (item.type == DATA_TYPE.DOWNLOAD) {
                            stickers.remove(item);
                        } else if (item.type == DATA_TYPE.URL) {
                            // Here the slash is skipped, e.g. mustache2.png; the resolved file is
                            // the same one findMissingUrls checks.
                            String fileName = item.url.substring(item.url.lastIndexOf("/") + 1);
                            File directory = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
                            File downloadedFile = new File(directory, fileName);
                            // A URL row is dropped only when its file now exists, so stickers that
                            // failed stay as URL rows that can be tapped again.
                            if (downloadedFile.exists()) stickers.remove(item);
                        }
                        // Counted from the copy, which already includes the result items inserted
                        // above.
                        if (item.type == DATA_TYPE.PATH) {
                            pathItemsCount++;
                        }
                    }
                    // Full refresh, because rows were inserted and removed at several places; this
                    // also rebinds the captured click positions.
                    adapter.notifyDataSetChanged();
                    // Scrolls to the first row after the saved block, where any URL rows that
                    // failed remain.
                    recyclerView.scrollToPosition(pathItemsCount);
                    stickersCopy.clear();
                    dialog.dismiss();
                } else {
                    // Reached only if a null result arrives, since doInBackground always returns a
                    // list.
                    dialog.dismiss();
                    Toast.makeText(activity, "Failed to download.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
                dialog.dismiss();
            }
        }
    }
}
