/*
 * Shows a three-column grid of stickers for one category, mixing images already saved in a sticker
 * folder on device storage with images that still have to be fetched over HTTP, and lets the user
 * pick or download them. When the view is created, a background loader builds the shared stickers
 * list from that folder and from a fixed per-category URL table, and only then attaches the
 * adapter; every later step reads and rewrites that one list. Tapping a saved sticker hands its
 * file path to the host activity. Tapping a remote one runs a single-image download that saves a
 * PNG and moves the item into the saved block. The download-all tile notifies the host, and the
 * public downloadAllStickers fetches every remaining remote item behind a progress dialog. The
 * host activity must implement StickerActionListener, because clicks and finished downloads cast
 * it to that interface.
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

import utils.NetworkUtils;

/**
 * Fragment that owns the sticker list, its adapter and the download tasks; all of them are inner
 * classes sharing the fields below.
 */
public class GlowingStickersFragment extends Fragment {

    /**
     * Set in onCreateView; its context is also used to resolve the storage path for the sticker
     * folder.
     */
    private RecyclerView recyclerView;
    /**
     * Created only in StickerListLoader.onPostExecute, so it is null until the first list has been
     * built in the background.
     */
    private StickerAdapter adapter;
    /**
     * Read from the fragment arguments in onCreateView; it selects the URL table in populateUrls
     * and the file-name filter in scanLocalStickers.
     */
    private FunnyImageEditingActivity.STICKERS_CATEGORY category;

    /**
     * The host activity captured in onAttach; it is cast to StickerActionListener on clicks and
     * after downloads, and used as the context for dialogs and toasts.
     */
    private Activity activity;
    /**
     * The single list the adapter shows. Saved PATH items come first, then an optional DOWNLOAD
     * tile, then remote URL items, except when the loader inserts the tile at index 0, ahead of
     * the saved items.
     */
    private final ArrayList<StickerItem> stickers = new ArrayList<>();
    /**
     * URL table for the current category, refilled by populateUrls and compared with the files on
     * disk by collectRemoteStickers.
     */
    private final ArrayList<String> urls = new ArrayList<>();

    /**
     * Clears the table and fills it with twenty fixed URLs for the selected category, numbered 1
     * to 20, so that repeated calls do not duplicate entries. A category with no case leaves the
     * table empty. Switching on a null category throws NullPointerException, which the loader's
     * catch absorbs.
     */
    private void populateUrls() {
        urls.clear();
        switch (category) {
            case GLOWING:
                urls.add("https://cdn.example/images/glowing1.png");
                urls.add("https://cdn.example/images/glowing2.png");
                urls.add("https://cdn.example/images/glowing3.png");
                urls.add("https://cdn.example/images/glowing4.png");
                urls.add("https://cdn.example/images/glowing5.png");
                urls.add("https://cdn.example/images/glowing6.png");
                urls.add("https://cdn.example/images/glowing7.png");
                urls.add("https://cdn.example/images/glowing8.png");
                urls.add("https://cdn.example/images/glowing9.png");
                urls.add("https://cdn.example/images/glowing10.png");
                urls.add("https://cdn.example/images/glowing11.png");
                urls.add("https://cdn.example/images/glowing12.png");
                urls.add("https://cdn.example/images/glowing13.png");
                urls.add("https://cdn.example/images/glowing14.png");
                urls.add("https://cdn.example/images/glowing15.png");
                urls.add("https://cdn.example/images/glowing16.png");
                urls.add("https://cdn.example/images/glowing17.png");
                urls.add("https://cdn.example/images/glowing18.png");
                urls.add("https://cdn.example/images/glowing19.png");
                urls.add("https://cdn.example/images/glowing20.png");


                break;
            case CAP:
                urls.add("https://cdn.example/images/cap1.png");
                urls.add("https://cdn.example/images/cap2.png");
                urls.add("https://cdn.example/images/cap3.png");
                urls.add("https://cdn.example/images/cap4.png");
                urls.add("https://cdn.example/images/cap5.png");
                urls.add("https://cdn.example/images/cap6.png");
                urls.add("https://cdn.example/images/cap7.png");
                urls.add("https://cdn.example/images/cap8.png");
                urls.add("https://cdn.example/images/cap9.png");
                urls.add("https://cdn.example/images/cap10.png");
                urls.add("https://cdn.example/images/cap11.png");
                urls.add("https://cdn.example/images/cap12.png");
                urls.add("https://cdn.example/images/cap13.png");
                urls.add("https://cdn.example/images/cap14.png");
                urls.add("https://cdn.example/images/cap15.png");
                urls.add("https://cdn.example/images/cap16.png");
                urls.add("https://cdn.example/images/cap17.png");
                urls.add("https://cdn.example/images/cap18.png");
                urls.add("https://cdn.example/images/cap19.png");
                urls.add("https://cdn.example/images/cap20.png");


                break;
            case CROWN:
                urls.add("https://cdn.example/images/crown1.png");
                urls.add("https://cdn.example/images/crown2.png");
                urls.add("https://cdn.example/images/crown3.png");
                urls.add("https://cdn.example/images/crown4.png");
                urls.add("https://cdn.example/images/crown5.png");
                urls.add("https://cdn.example/images/crown6.png");
                urls.add("https://cdn.example/images/crown7.png");
                urls.add("https://cdn.example/images/crown8.png");
                urls.add("https://cdn.example/images/crown9.png");
                urls.add("https://cdn.example/images/crown10.png");
                urls.add("https://cdn.example/images/crown11.png");
                urls.add("https://cdn.example/images/crown12.png");
                urls.add("https://cdn.example/images/crown13.png");
                urls.add("https://cdn.example/images/crown14.png");
                urls.add("https://cdn.example/images/crown15.png");
                urls.add("https://cdn.example/images/crown16.png");
                urls.add("https://cdn.example/images/crown17.png");
                urls.add("https://cdn.example/images/crown18.png");
                urls.add("https://cdn.example/images/crown19.png");
                urls.add("https://cdn.example/images/crown20.png");

                break;
            case GOGGLE:
                urls.add("https://cdn.example/images/goggle1.png");
                urls.add("https://cdn.example/images/goggle2.png");
                urls.add("https://cdn.example/images/goggle3.png");
                urls.add("https://cdn.example/images/goggle4.png");
                urls.add("https://cdn.example/images/goggle5.png");
                urls.add("https://cdn.example/images/goggle6.png");
                urls.add("https://cdn.example/images/goggle7.png");
                urls.add("https://cdn.example/images/goggle8.png");
                urls.add("https://cdn.example/images/goggle9.png");
                urls.add("https://cdn.example/images/goggle10.png");
                urls.add("https://cdn.example/images/goggle11.png");
                urls.add("https://cdn.example/images/goggle12.png");
                urls.add("https://cdn.example/images/goggle13.png");
                urls.add("https://cdn.example/images/goggle14.png");
                urls.add("https://cdn.example/images/goggle15.png");
                urls.add("https://cdn.example/images/goggle16.png");
                urls.add("https://cdn.example/images/goggle17.png");
                urls.add("https://cdn.example/images/goggle18.png");
                urls.add("https://cdn.example/images/goggle19.png");
                urls.add("https://cdn.example/images/goggle20.png");

                break;
            case MUSTACHE:
                urls.add("https://cdn.example/images/mustache1.png");
                urls.add("https://cdn.example/images/mustache2.png");
                urls.add("https://cdn.example/images/mustache3.png");
                urls.add("https://cdn.example/images/mustache4.png");
                urls.add("https://cdn.example/images/mustache5.png");
                urls.add("https://cdn.example/images/mustache6.png");
                urls.add("https://cdn.example/images/mustache7.png");
                urls.add("https://cdn.example/images/mustache8.png");
                urls.add("https://cdn.example/images/mustache9.png");
                urls.add("https://cdn.example/images/mustache10.png");
                urls.add("https://cdn.example/images/mustache11.png");
                urls.add("https://cdn.example/images/mustache12.png");
                urls.add("https://cdn.example/images/mustache13.png");
                urls.add("https://cdn.example/images/mustache14.png");
                urls.add("https://cdn.example/images/mustache15.png");
                urls.add("https://cdn.example/images/mustache16.png");
                urls.add("https://cdn.example/images/mustache17.png");
                urls.add("https://cdn.example/images/mustache18.png");
                urls.add("https://cdn.example/images/mustache19.png");
                urls.add("https://cdn.example/images/mustache20.png");

                break;
            case LOVETATTOOS:
                urls.add("https://cdn.example/images/lovetattoos1.png");
                urls.add("https://cdn.example/images/lovetattoos2.png");
                urls.add("https://cdn.example/images/lovetattoos3.png");
                urls.add("https://cdn.example/images/lovetattoos4.png");
                urls.add("https://cdn.example/images/lovetattoos5.png");
                urls.add("https://cdn.example/images/lovetattoos6.png");
                urls.add("https://cdn.example/images/lovetattoos7.png");
                urls.add("https://cdn.example/images/lovetattoos8.png");
                urls.add("https://cdn.example/images/lovetattoos9.png");
                urls.add("https://cdn.example/images/lovetattoos10.png");
                urls.add("https://cdn.example/images/lovetattoos11.png");
                urls.add("https://cdn.example/images/lovetattoos12.png");
                urls.add("https://cdn.example/images/lovetattoos13.png");
                urls.add("https://cdn.example/images/lovetattoos14.png");
                urls.add("https://cdn.example/images/lovetattoos15.png");
                urls.add("https://cdn.example/images/lovetattoos16.png");
                urls.add("https://cdn.example/images/lovetattoos17.png");
                urls.add("https://cdn.example/images/lovetattoos18.png");
                urls.add("https://cdn.example/images/lovetattoos19.png");
                urls.add("https://cdn.example/images/lovetattoos20.png");

                break;
            case FLOWERSCROWN:
                urls.add("https://cdn.example/images/flowerscrown1.png");
                urls.add("https://cdn.example/images/flowerscrown2.png");
                urls.add("https://cdn.example/images/flowerscrown3.png");
                urls.add("https://cdn.example/images/flowerscrown4.png");
                urls.add("https://cdn.example/images/flowerscrown5.png");
                urls.add("https://cdn.example/images/flowerscrown6.png");
                urls.add("https://cdn.example/images/flowerscrown7.png");
                urls.add("https://cdn.example/images/flowerscrown8.png");
                urls.add("https://cdn.example/images/flowerscrown9.png");
                urls.add("https://cdn.example/images/flowerscrown10.png");
                urls.add("https://cdn.example/images/flowerscrown11.png");
                urls.add("https://cdn.example/images/flowerscrown12.png");
                urls.add("https://cdn.example/images/flowerscrown13.png");
                urls.add("https://cdn.example/images/flowerscrown14.png");
                urls.add("https://cdn.example/images/flowerscrown15.png");
                urls.add("https://cdn.example/images/flowerscrown16.png");
                urls.add("https://cdn.example/images/flowerscrown17.png");
                urls.add("https://cdn.example/images/flowerscrown18.png");
                urls.add("https://cdn.example/images/flowerscrown19.png");
                urls.add("https://cdn.example/images/flowerscrown20.png");
                break;
            case EYEEXPRESSION:
                urls.add("https://cdn.example/images/eyeexpression1.png");
                urls.add("https://cdn.example/images/eyeexpression2.png");
                urls.add("https://cdn.example/images/eyeexpression3.png");
                urls.add("https://cdn.example/images/eyeexpression4.png");
                urls.add("https://cdn.example/images/eyeexpression5.png");
                urls.add("https://cdn.example/images/eyeexpression6.png");
                urls.add("https://cdn.example/images/eyeexpression7.png");
                urls.add("https://cdn.example/images/eyeexpression8.png");
                urls.add("https://cdn.example/images/eyeexpression9.png");
                urls.add("https://cdn.example/images/eyeexpression10.png");
                urls.add("https://cdn.example/images/eyeexpression11.png");
                urls.add("https://cdn.example/images/eyeexpression12.png");
                urls.add("https://cdn.example/images/eyeexpression13.png");
                urls.add("https://cdn.example/images/eyeexpression14.png");
                urls.add("https://cdn.example/images/eyeexpression15.png");
                urls.add("https://cdn.example/images/eyeexpression16.png");
                urls.add("https://cdn.example/images/eyeexpression17.png");
                urls.add("https://cdn.example/images/eyeexpression18.png");
                urls.add("https://cdn.example/images/eyeexpression19.png");
                urls.add("https://cdn.example/images/eyeexpression20.png");
                break;
        }
    }

    /**
     * Empty public constructor, which the framework needs to recreate the fragment; the category
     * travels in the arguments bundle instead.
     */
    public GlowingStickersFragment() {

    }

    /**
     * Factory that stores the category under the "glow_stickers" key. onCreateView reads the same
     * key, so the two must stay in step.
     */
    public static GlowingStickersFragment newInstance(FunnyImageEditingActivity.STICKERS_CATEGORY category) {

        GlowingStickersFragment fragment = new GlowingStickersFragment();
        Bundle args = new Bundle();
        args.putSerializable("glow_stickers", category);
        fragment.setArguments(args);
        return fragment;
    }

    // ----------------- Adapter -----------------
    public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The context used for inflation and for Glide requests; the loader passes in the host
         * activity.
         */
        private final Context context;

        StickerAdapter(Context context) {
            this.context = context;
        }

        /**
         * Holds the tile's image, the download badge, a placeholder image and the layout wrapping
         * the loaded image, which bind shows and hides by item type.
         */
        public class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            ImageView downloadIcon;
            ImageView placeHolder;
            RelativeLayout layout;

            public StickerViewHolder(View view) {
                super(view);
                imageView = view.findViewById(R.id.funnyStickersItemImageView);
                downloadIcon = view.findViewById(R.id.stickersDownloadSymbol);
                layout = view.findViewById(R.id.stickersLayout);
                placeHolder = view.findViewById(R.id.placeHolderImageView);
                // Each tile is a third of the screen width wide and a fifth of it high. For
                // example, a 1080 px wide screen gives 360 by 216 px tiles, so three fit in a row
                // of the grid.
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                int screenHeight = (int) (screenWidth / 5.0f);
                int perImageWidth = (int) (screenWidth / 3.0f);
                FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(perImageWidth, screenHeight);
                view.setLayoutParams(layoutParams);
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Inflates with the parent but without attaching, so the RecyclerView can add the view
            // itself.
            @SuppressLint("InflateParams")
            View view = LayoutInflater.from(context).inflate(R.layout.funny_stickers_item, parent, false);
            return new StickerViewHolder(view);
        }

        /**
         * Binds one item by its type. Holders are recycled between items of different types, so
         * each branch sets the visibility of the badge, placeholder and layout itself instead of
         * relying on the layout defaults. Any exception is printed and the tile is left as it was.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            try {
                StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;

                // Saved sticker: the image is loaded from its file path and no download badge is
                // shown.
                if (stickers.get(position).type == DATA_TYPE.PATH) {
                    try {
                        stickerViewHolder.downloadIcon.setVisibility(View.GONE);
                        Glide.with(context)
                                .load(stickers.get(position).path)
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        // Returning false lets Glide go on with its normal failure
                                        // handling on the target.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        // The placeholder is hidden and the image layout shown
                                        // only once the image is ready, so a recycled tile never
                                        // shows stale content mixed with the new one.
                                        if (stickerViewHolder.placeHolder.getVisibility() == View.VISIBLE) {
                                            stickerViewHolder.placeHolder.setVisibility(View.GONE);
                                        }
                                        if (stickerViewHolder.layout.getVisibility() != View.VISIBLE) {
                                            stickerViewHolder.layout.setVisibility(View.VISIBLE);
                                        }
                                        return false;
                                    }
                                })
                                .into(stickerViewHolder.imageView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (stickers.get(position).type == DATA_TYPE.URL) {
                    try {
                        // Remote sticker: the placeholder view is shown and the image layout made
                        // INVISIBLE, which keeps its space in the tile, until the network image
                        // arrives.
                        if (stickerViewHolder.placeHolder.getVisibility() != View.VISIBLE) {
                            stickerViewHolder.placeHolder.setVisibility(View.VISIBLE);
                        }
                        if (stickerViewHolder.layout.getVisibility() == View.VISIBLE) {
                            stickerViewHolder.layout.setVisibility(View.INVISIBLE);
                        }
                        Glide.with(context)
                                .load(stickers.get(position).url)
                                .apply(new RequestOptions().placeholder(R.drawable.ic_sticker_place_holder))
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        if (stickerViewHolder.placeHolder.getVisibility() == View.VISIBLE) {
                                            stickerViewHolder.placeHolder.setVisibility(View.GONE);
                                        }
                                        if (stickerViewHolder.layout.getVisibility() != View.VISIBLE) {
                                            stickerViewHolder.layout.setVisibility(View.VISIBLE);
                                        }
                                        // The download badge appears only after the preview has
                                        // loaded, marking a sticker that is shown but not yet
                                        // saved on the device.
                                        stickerViewHolder.downloadIcon.setVisibility(View.VISIBLE);
                                        stickerViewHolder.imageView.invalidate();
                                        stickerViewHolder.placeHolder.invalidate();
                                        return false;
                                    }
                                })
                                .into(stickerViewHolder.imageView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (stickers.get(position).type == DATA_TYPE.DOWNLOAD) {
                    try {
                        stickerViewHolder.downloadIcon.setVisibility(View.GONE);
                        if (stickerViewHolder.placeHolder.getVisibility() == View.VISIBLE) {
                            stickerViewHolder.placeHolder.setVisibility(View.GONE);
                        }
                        if (stickerViewHolder.layout.getVisibility() != View.VISIBLE) {
                            stickerViewHolder.layout.setVisibility(View.VISIBLE);
                        }
                        Glide.with(context)
                                .load(R.drawable.download55)
                                .into(stickerViewHolder.imageView);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The position is read when the tile is tapped, so the click follows the item even
                // if the list has shifted since binding.
                stickerViewHolder.imageView.setOnClickListener(v -> onItemClick(stickerViewHolder.getAdapterPosition(), v));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            // Counts every item, including the DOWNLOAD tile when it is present.
            return stickers.size();
        }

        /**
         * Dispatches a tap by the item's type. If the holder is no longer bound, the position is
         * -1, stickers.get throws, and the catch drops the tap. A host that does not implement
         * StickerActionListener also ends in the catch.
         */
        private void onItemClick(int position, View v) {
            try {
                StickerItem item = stickers.get(position);
                if(stickers.get(position).type == DATA_TYPE.PATH) {
                    ((StickerActionListener)activity).onStickerSelected(item.path);
                }
                else if (stickers.get(position).type == DATA_TYPE.URL) {
                    // A remote sticker is downloaded first; the host is told about it only after
                    // it has been saved (see StickerDownloadTask.onPostExecute).
                    downloadSticker(item.url, position);
                }
                else if (stickers.get(position).type == DATA_TYPE.DOWNLOAD) {
                    ((StickerActionListener)activity).onDownloadRequested();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Makes sure the sticker folder exists, then starts a single download only when NetworkUtils
     * reports a connection, and otherwise shows a toast. The position is handed to the task so it
     * can move that item once the file has been saved.
     */
    private void downloadSticker(String url, int position) {
        try {
            // The same folder path is built in every method that reads or writes stickers, and all
            // of them must agree on it for the on-disk checks to match.
            File directory = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            Boolean isConnected = NetworkUtils.isNetworkAvailable(activity);
            if (isConnected) {
                StickerDownloadTask downloadTask = new StickerDownloadTask(url, position);
                downloadTask.execute();
            } else {
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads one remote sticker, saves it as a PNG in the sticker folder, and on success
     * replaces its URL item with a PATH item and passes the path to the host.
     */
    @SuppressLint("StaticFieldLeak")
    public class StickerDownloadTask extends AsyncTask<String, String, String> {
        private final String url;
        private final int position;
        /**
         * Shown in onPreExecute and dismissed in onPostExecute or onCancelled.
         */
        private ProgressDialog progressDialog;

        StickerDownloadTask(String url, int position) {
            this.url = url;
            this.position = position;
        }

        /**
         * Runs on the UI thread before the background work, so the dialog is already up while the
         * download runs.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage("Downloading, please wait...");
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * The background work has two phases: fetch and decode the image, then write it to disk. A
         * failure in the first phase calls cancel(true), and AsyncTask then passes the return
         * value to onCancelled instead of onPostExecute. Even so, the second phase still runs and
         * returns null when there is no bitmap.
         */
        protected String doInBackground(String... arg0) {
            InputStream inputStream = null;
            URL url_ = null;
            Bitmap bitmap = null;

            try {
                url_ = new URL(url);
                HttpURLConnection connection = (HttpURLConnection) url_.openConnection();
                connection.setDoInput(true);
                connection.connect();
                inputStream = connection.getInputStream();
                // decodeStream returns null when the bytes are not an image it can decode; no file
                // is then written.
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

            try {
                File mediaFile = null;
                FileOutputStream fileOutputStream = null;
                String path = null;
                if (null != url_)
                    path = url_.getPath();
                String imageName = null;
                if (path != null) {
                    // The name keeps its leading slash, for example "/cap3.png". File(parent,
                    // child) still resolves it inside the folder, and collectRemoteStickers builds
                    // names the same way, so the existence check matches this file.
                    imageName = path.substring(path.lastIndexOf('/'));
                }
                if (imageName != null) {
                    File strFile = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
                    mediaFile = new File(strFile, imageName);
                }

                // The output stream is opened only when both a target file and a bitmap exist, so
                // a failed fetch leaves no empty file behind.
                if (mediaFile != null && bitmap != null) {
                    fileOutputStream = new FileOutputStream(mediaFile);
                }
                if (bitmap != null) {
                    // PNG is lossless, so the quality value of 100 has no effect. If bitmap is
                    // null, no file is written and null is returned.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                }
                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }

                // Reached if the URL could not be parsed or the image could not be read.
                if (mediaFile == null || bitmap == null) {
                    return null;
                }

                // Registers the new PNG with the media scanner, without a completion callback, so
                // other apps can see it.
                String[] str = {mediaFile.getPath()};
                String[] strType = {"image/png"};
                MediaScannerConnection.scanFile(activity, str, strType, null);
                return mediaFile.getAbsolutePath();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (inputStream != null) {
                        inputStream.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            return null;
        }

        /**
         * Runs instead of onPostExecute once cancel has been called during the fetch phase; it
         * closes the dialog and reports the failure.
         */
        @Override
        protected void onCancelled(String file_url) {
            super.onCancelled(file_url);
            try {
                progressDialog.dismiss();
                Toast.makeText(activity, "Failed to download.", Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Passes a saved file's path to the host activity; it is called with a delay from
         * onPostExecute.
         */
        private void notifyListener(String path) {
            ((StickerActionListener)activity).onStickerSelected(path);
        }

        /**
         * On success it moves the item from the remote block into the saved block and then selects
         * it. A null result means the fetch succeeded but no file was written, for example when
         * the URL path was missing or the bytes did not decode.
         */
        protected void onPostExecute(String file_url) {
            try {
                super.onPostExecute(file_url);
                if (null != file_url) {
                    progressDialog.dismiss();
                    // The adapter is told about the removal at the clicked position, and the URL
                    // item there is then taken out of the list.
                    adapter.notifyItemRemoved(position);
                    stickers.remove(position);
                    // Counts the saved PATH items left in the list, which gives the index just
                    // after the saved block.
                    int size = 0;
                    for (StickerItem stickerItem : stickers) {
                        if (stickerItem.type == DATA_TYPE.PATH) {
                            size = size + 1;
                        }
                    }
                    // Skip past the "download all" tile when it is still shown
                    if (!stickers.isEmpty() && stickers.get(0).type == DATA_TYPE.DOWNLOAD)
                        size = size + 1;
                    try {
                        // Example: the tile, 4 saved and 5 remote stickers. The tile is still at
                        // position 0, so size = 4 + 1 = 5 and the new item lands just after the
                        // last saved sticker.
                        stickers.add(size, new StickerItem(file_url, null, DATA_TYPE.PATH));
                        adapter.notifyItemInserted(size);
                        recyclerView.scrollToPosition(size);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The host is told 500 ms later, on the main looper, after the insert and
                    // scroll have been posted to the list.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> notifyListener(file_url), 500);
                } else {
                    progressDialog.dismiss();
                    // Reached when doInBackground returned null without a cancel.
                    Toast.makeText(activity, "null image downloading...", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * One grid entry: path is set for PATH items, url for URL items, and both are null for the
     * DOWNLOAD tile. It does not override equals, so list removals match by identity.
     */
    static class StickerItem {
        private final String path;
        private final String url;
        private final DATA_TYPE type;

        StickerItem(String path, String url, DATA_TYPE type) {
            this.path = path;
            this.url = url;
            this.type = type;
        }
    }

    /**
     * Item kinds: a sticker saved on the device, a remote sticker not yet saved, and the single
     * download-all tile.
     */
    private enum DATA_TYPE {
        PATH,
        URL,
        DOWNLOAD
    }

    /**
     * Lists the saved stickers of the current category from the sticker folder, creating the
     * folder if needed. On any exception it returns what it has collected so far, possibly
     * nothing.
     */
    private ArrayList<StickerItem> scanLocalStickers() {
        ArrayList<StickerItem> localStickers = new ArrayList<>();
        try {
            File directory = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            // listFiles returns null when the path cannot be listed; the check below then yields
            // an empty result.
            File[] files = directory.listFiles();
            if (null != files && files.length > 0) {
                // Orders the files with the comparator's last-modified rule, so the saved block
                // appears in that order.
                Arrays.sort(files, LastModifiedFileComparator.BY_LAST_MODIFIED);
                localStickers.clear();
                for (File file : files) {
                    // Names are lowercased and prefixed with the separator so the category match
                    // below only hits at the start of a name. Assuming the category's string form
                    // is its constant name, "/crown" matches "/crown4.png" but not
                    // "/flowerscrown4.png".
                    String fileName = File.separator + file.getName().toLowerCase().trim();
                    String categoryName = File.separator + category.toString().toLowerCase();
                    // Only names ending in png, jpg or jpeg that contain the category prefix are
                    // kept; files of other categories in the shared folder are skipped.
                    if ((fileName.endsWith("png") || fileName.endsWith("jpg") || fileName.endsWith("jpeg")) && fileName.contains(categoryName)) {
                        localStickers.add(new StickerItem(file.getAbsolutePath(), null, DATA_TYPE.PATH));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return localStickers;
    }

    /**
     * Returns a URL item for each table entry whose file is not yet in the sticker folder, keeping
     * the table order. A sticker that has already been downloaded is therefore listed only once,
     * as a saved item.
     */
    private ArrayList<StickerItem> collectRemoteStickers() {
        ArrayList<StickerItem> remoteStickers = new ArrayList<>();
        for (String url : urls) {
            // Keeps the leading slash, matching the way StickerDownloadTask names the file it
            // saves.
            String fileName = url.substring(url.lastIndexOf("/"));
            File directory = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
            File stickerFile = new File(directory, fileName);
            if (!stickerFile.exists()) {
                remoteStickers.add(new StickerItem(null, url, DATA_TYPE.URL));
            }
        }
        return remoteStickers;
    }

    /**
     * Captures the host before any view or task runs. A non-Activity context would throw
     * ClassCastException here.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    /**
     * Callbacks the host activity must provide: one receives a saved sticker's file path, the
     * other is called when the download-all tile is tapped.
     */
    public interface StickerActionListener {
        void onStickerSelected(String path);
        void onDownloadRequested();
    }

    /**
     * Inflates the grid, reads the category and starts the loader. The adapter is attached later
     * by the loader, so the grid starts out empty.
     */
    @Override
    @NonNull
    public View onCreateView(@NonNull final LayoutInflater layoutinflater, final ViewGroup viewgroup, final Bundle bundle) {
        final View view = layoutinflater.inflate(R.layout.stickers_fragment_layout, viewgroup, false);
        Bundle arguments = getArguments();
        if (arguments != null) {
            // With no arguments the category stays null. Scanning then finds nothing, and
            // populateUrls throws inside the loader's try, so only saved items could appear.
            category = (FunnyImageEditingActivity.STICKERS_CATEGORY) arguments.get("glow_stickers");
        }
        recyclerView = view.findViewById(R.id.stickers_RecyclerView_Funny);
        new StickerListLoader().execute();
        return view;
    }

    /**
     * Builds the stickers list in the background and then attaches the grid and adapter on the UI
     * thread.
     */
    @SuppressLint("StaticFieldLeak")
    public class StickerListLoader extends AsyncTask<Void, Void, Void> {
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Fills stickers in a fixed order: saved items, then the optional tile at index 0, then
         * remote items. The adapter does not exist yet, so no notify is needed while the list
         * changes.
         */
        protected Void doInBackground(Void... params) {
            try {
                stickers.clear();
                ArrayList<StickerItem> localStickers = scanLocalStickers();
                stickers.addAll(localStickers);
                // The URL table has to be filled before collectRemoteStickers, which reads it.
                populateUrls();
                ArrayList<StickerItem> remoteStickers = collectRemoteStickers();
                // Offer a "download all" tile when at least two stickers are still remote
                if (remoteStickers.size() >= 2) {
                    stickers.add(0, new StickerItem(null, null, DATA_TYPE.DOWNLOAD));
                }
                // Remote items go after everything else, so they form the tail of the list that
                // both download tasks expect.
                stickers.addAll(remoteStickers);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Uses a three-column vertical grid, matching the one-third tile width set in
         * StickerViewHolder.
         */
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            try {
                recyclerView.setLayoutManager(new GridLayoutManager(activity, 3, RecyclerView.VERTICAL, false));
                adapter = new StickerAdapter(activity);
                recyclerView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Starts the bulk download over the fragment's own stickers list, not a copy, after making
     * sure the folder exists and NetworkUtils reports a connection. It is public and is not called
     * anywhere in this file.
     */
    public void downloadAllStickers() {
        try {
            File directory = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            Boolean isConnected = NetworkUtils.isNetworkAvailable(activity);
            if (isConnected) {
                AllStickersDownloadTask downloadTask = new AllStickersDownloadTask(stickers);
                downloadTask.execute();
            } else {
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads every URL item in the given list behind a non-cancelable progress dialog, then
     * merges the saved files into the list and removes the tile and every remote item now on disk.
     */
    @SuppressLint("StaticFieldLeak")
    public class AllStickersDownloadTask extends AsyncTask<Void, Void, ArrayList<StickerItem>> {

        /**
         * Custom dialog holding the progress bar and percentage text; it is dismissed on every
         * path through onPostExecute.
         */
        private Dialog dialog;
        /**
         * The same list object as the fragment's stickers; it is iterated in the background and
         * changed only in onPostExecute.
         */
        ArrayList<StickerItem> items;
        /**
         * Index of the item currently being processed, written in the background and read by
         * updateProgress on the UI thread.
         */
        int progress = 0;
        ProgressBar progressBar;
        TextView progressText;

        AllStickersDownloadTask(ArrayList<StickerItem> items) {
            this.items = items;
        }

        /**
         * Turns the index into a whole percentage with integer division before the float
         * conversion. For example, with 21 items and progress 10: 1000 / 21 = 47, shown as "47%".
         */
        private void updateProgress() {
            float p = ((progress * 100) / items.size());
            progressBar.setProgress((int) p);
            progressText.setText(((int) p) + "%");
        }

        /**
         * Sizes the dialog to 85% of the screen width, for example 918 px on a 1080 px screen, and
         * blocks the back key and outside taps so it stays up until the task ends.
         */
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                dialog = new Dialog(activity, R.style.MaterialDialogSheet);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.downloading_all_stickers_dialog_layout);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                int width = getResources().getDisplayMetrics().widthPixels;
                lp.width = (int) (width * 0.85f);
                dialog.getWindow().setAttributes(lp);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                progressBar = dialog.findViewById(R.id.progressbar_stickers_download);
                progressText = dialog.findViewById(R.id.progressStickersTV);
                progressBar.setMax(100);
                progressBar.setProgress(0);
                // mutate gives this bar its own drawable, so the color filter does not change
                // other views sharing the same resource.
                Drawable drawable = progressBar.getProgressDrawable().mutate();
                drawable.setColorFilter(Color.parseColor("#FF8383"), PorterDuff.Mode.SRC_IN);
                progressBar.setProgressDrawable(drawable);
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Walks all items in order but fetches only URL items; saved items and the tile just
         * advance the progress. It returns a PATH item for each file that was written.
         */
        protected ArrayList<StickerItem> doInBackground(Void... arg0) {
            ArrayList<StickerItem> local = new ArrayList<>();

            for(int i=0; i<items.size(); i++)
            {
                // Progress is set before an item is handled, so the last value shown inside the
                // loop is (n-1)*100/n, for example 95% for 21 items.
                progress = i;
                // Progress views may only be touched on the UI thread, so the update is posted to
                // the activity.
                activity.runOnUiThread(this::updateProgress);

                if(items.get(i).type == DATA_TYPE.URL) {
                    InputStream inputStream = null;
                    URL url_ = null;
                    Bitmap bitmap = null;

                    try {
                        url_ = new URL(items.get(i).url);
                        HttpURLConnection connection = (HttpURLConnection) url_.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        inputStream = connection.getInputStream();
                        bitmap = BitmapFactory.decodeStream(inputStream);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // cancel(true) does not stop the loop, which never checks isCancelled, so
                        // later items are still attempted. AsyncTask then calls onCancelled instead.
                        cancel(true);
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        cancel(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        cancel(true);
                    }

                    // Declared outside the try so the catch can delete a file that was opened but
                    // not fully written.
                    File mediaFile = null;
                    try {
                        FileOutputStream fileOutputStream = null;
                        String path = null;
                        if (null != url_)
                            path = url_.getPath();
                        String imageName = null;
                        if (path != null) {
                            // The name keeps its leading slash, as in the single download, so the
                            // file lands at the same name collectRemoteStickers checks.
                            imageName = path.substring(path.lastIndexOf('/'));
                        }
                        if (imageName != null) {
                            File strFile = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
                            mediaFile = new File(strFile, imageName);
                        }
                        // As in the single download, no file is opened without a decoded bitmap,
                        // so failed fetches leave nothing on disk.
                        if (mediaFile != null && bitmap != null) {
                            fileOutputStream = new FileOutputStream(mediaFile);
                        }
                        if (bitmap != null) {
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                        }
                        if (fileOutputStream != null) {
                            fileOutputStream.flush();
                            fileOutputStream.close();
                        }

                        if (mediaFile != null && bitmap != null) {
                            String[] str = {mediaFile.getPath()};
                            String[] strType = {"image/png"};
                            MediaScannerConnection.scanFile(activity, str, strType, null);
                            // Only files that were actually created are returned. A null bitmap
                            // writes no file here.
                            local.add(new StickerItem(mediaFile.getAbsolutePath(), null, DATA_TYPE.PATH));
                        }

                    } catch (Exception e) {
                        // Remove a partially written file
                        if (mediaFile != null) {
                            // The delete result is ignored; the item simply stays a URL item in
                            // the list.
                            mediaFile.delete();
                        }
                        e.printStackTrace();
                    } finally {
                        try {
                            if (inputStream != null) {
                                inputStream.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
            // Returned both on a normal finish and after a cancel, because onCancelled forwards
            // its result to onPostExecute.
            return local;
        }

        /**
         * Any fetch failure cancels the task. Forwarding to onPostExecute still merges the
         * stickers that did download, and it closes the dialog.
         */
        @Override
        protected void onCancelled(ArrayList<StickerItem> result) {
            super.onCancelled(result);
            onPostExecute(result);
        }

        /**
         * The downloaded items are inserted after the saved ones, then the tile and every remote
         * item that now has a file on disk are removed.
         */
        protected void onPostExecute(ArrayList<StickerItem> result) {
            // Runs on the UI thread, where the shared list can be changed and the adapter
            // refreshed in one step.
            try {
                super.onPostExecute(result);
                if (result != null) {
                    // Counts the non-URL items, that is the saved items and the tile, which all
                    // sit before the remote block. The new items go right after them. Example:
                    // tile, 4 saved and 16 remote with all 16 downloaded gives insertAt 5 and new
                    // items at 5 to 20.
                    int insertAt = 0;
                    for (StickerItem s : stickers) {
                        if (s.type != DATA_TYPE.URL)
                            insertAt++;
                    }
                    stickers.addAll(insertAt, result);
                    int size = 0;
                    // Iterates a snapshot while removing from the live list, which avoids a
                    // ConcurrentModificationException.
                    ArrayList<StickerItem> sticks = new ArrayList<>(stickers);
                    for (StickerItem s : sticks) {
                        // The tile is removed after a bulk run however many remote items are left.
                        if (s.type == DATA_TYPE.DOWNLOAD)
                            stickers.remove(s);
                        else if (s.type == DATA_TYPE.URL) {
                            // Uses lastIndexOf + 1, so the name has no slash; File(parent, child)
                            // resolves it to the same file that was saved.
                            String fileName = s.url.substring(s.url.lastIndexOf("/") + 1);
                            File directory = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
                            File f = new File(directory, fileName);
                            // A remote item is removed only when its file now exists, so failed
                            // downloads stay in the grid as URL items.
                            if (f.exists())
                                stickers.remove(s);
                        }
                        // size counts the PATH items in the snapshot, including those just
                        // inserted, and is then used as the scroll target.
                        if (s.type == DATA_TYPE.PATH)
                            size++;
                    }
                    // A full refresh, because items were both inserted and removed at several
                    // positions.
                    adapter.notifyDataSetChanged();
                    // In the example above, size is 4 + 16 = 20. After the tile is removed the
                    // saved block fills indexes 0 to 19, so index 20 is the first remaining remote
                    // item, if there is one.
                    recyclerView.scrollToPosition(size);
                    sticks.clear();
                    dialog.dismiss();
                } else {
                    // Reached when doInBackground produced no list object.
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
