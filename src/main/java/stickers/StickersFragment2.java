/*
 * Shows a three-column grid of stickers for one category. It mixes images already saved in a
 * shared sticker folder with remote images that are not saved yet, plus an optional tile that asks
 * for all of them to be downloaded. LoadStickersTask builds the shared `stickers` list off the
 * main thread, and StickerAdapter binds each entry by its SourceType and routes taps.
 * DownloadStickerTask and DownloadAllTask fetch images over HTTP, save them as PNG files in that
 * folder and reorder `stickers`, so saved files come before the entries that are still remote. The
 * hosting activity must implement StickerListener, because taps and finished downloads are handed
 * to it through a cast.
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
 * One page of the sticker picker for a single category. The adapter and every nested task read and
 * write the outer fields directly, so `stickers`, `adapter` and `recyclerView` are state shared
 * between all of them.
 */
public class StickersFragment2 extends Fragment {

    /**
     * Set in onAttach. It is the context for dialogs, toasts, the grid layout and Glide, and it is
     * also the object cast to StickerListener.
     */
    private Activity activity;
    private RecyclerView recyclerView;
    /**
     * The single list behind the grid. After loading, a DOWNLOAD tile may sit at index 0, then
     * come PATH entries, then URL entries. Background tasks modify this list, and the adapter
     * reads its size and items directly.
     */
    private ArrayList<StickerItem> stickers = new ArrayList<>();
    /**
     * Created in LoadStickersTask.onPostExecute. The download tasks call its notify methods after
     * they change `stickers`.
     */
    private StickerAdapter adapter;
    /**
     * Read back from the arguments in onCreateView. It selects the URL set in populateUrls and the
     * file name filter in loadLocalStickers.
     */
    private FunnyImageEditingActivity.StickerCategory category;
    /**
     * Appended after the storage directory and "/Funny Photo Editor" to form the one folder where
     * stickers of every category are saved and searched. The folder name starts with a dot.
     */
    private static String folderSuffix = "/.funnyImagesStickers";
    /**
     * Filled by populateUrls for the current category. It is cleared first, so a reload does not
     * add the same addresses twice.
     */
    private ArrayList<String> urls = new ArrayList<>();



    // The fragment manager recreates a page with this constructor; onCreateView then reads the
    // category back from the arguments.
    public StickersFragment2() {
    }

    /**
     * The category goes both into the field and into the argument bundle, so a page rebuilt
     * through the no-argument constructor still finds it.
     */
    public StickersFragment2(FunnyImageEditingActivity.StickerCategory category) {
        this.category = category;
        Bundle arguments = new Bundle();
        arguments.putSerializable("category", category);
        setArguments(arguments);
    }

    /**
     * Callback contract for the hosting activity. onItemClick and notifyDownloaded cast `activity`
     * to this type, so a host that does not implement it gets a ClassCastException, which those
     * callers catch or let through.
     */
    public interface StickerListener {
        /**
         * Receives the absolute path of a sticker file that exists on disk, either tapped or just
         * downloaded.
         */
        void onStickerReady(String path);

        /**
         * Called when the DOWNLOAD tile is tapped. A tap does not start a bulk download by itself;
         * downloadAllStickers is the public method that does.
         */
        void onDownloadRequested();
    }

    /**
     * A PATH entry carries only a file path and a URL entry only a remote address. DOWNLOAD marks
     * the single tile, which carries neither.
     */
    private enum SourceType {
        PATH, URL, DOWNLOAD
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Assumes the host is an Activity; any other context makes this cast throw.
        this.activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireArguments throws if no bundle was ever set. Reading the category here, not only
        // in the constructor, covers pages that the fragment manager recreated.
        category = (FunnyImageEditingActivity.StickerCategory) requireArguments().getSerializable("category");
        View view = inflater.inflate(R.layout.stickers_fragment_layout, container, false);
        recyclerView = view.findViewById(R.id.stickers_RecyclerView_Funny);
        // Each new view starts a fresh load, and that load clears and rebuilds `stickers`.
        new LoadStickersTask().execute();
        return view;
    }


    /**
     * An inner, non-static task, so it can reach the fragment's fields. The annotation only
     * silences the lint warning about holding that reference.
     */
    @SuppressLint("StaticFieldLeak")
    public class LoadStickersTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... voids) {
            try {
                // Clearing first keeps a recreated view from showing entries twice.
                stickers.clear();
                ArrayList<StickerItem> localStickers = loadLocalStickers();
                stickers.addAll(localStickers);

                // Must run before loadRemoteStickers, which only walks the addresses this fills.
                populateUrls();

                ArrayList<StickerItem> remoteStickers = loadRemoteStickers();
                // A "download all" tile heads the list when at least two stickers are still remote
                if (remoteStickers.size() >= 2) {
                    stickers.add(0, new StickerItem(null, null, SourceType.DOWNLOAD));
                }
                stickers.addAll(remoteStickers);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void e) {
            super.onPostExecute(e);
            try {
                // Three columns scrolling vertically, matching the cell width of a third of the
                // screen that StickerViewHolder sets.
                recyclerView.setLayoutManager(new GridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false));
                adapter = new StickerAdapter(activity);
                recyclerView.setAdapter(adapter);

            } catch (Exception exc) {
                exc.printStackTrace();
            }
        }
    }

    /**
     * Holds no copy of the data. It reads the outer `stickers` list, so every change other code
     * makes to that list must be followed by a matching notify call.
     */
    public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;

        StickerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            return stickers.size();
        }


        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            try {
                StickerViewHolder stickerHolder = (StickerViewHolder) holder;
                if (stickers.get(position).type == SourceType.PATH) {
                    try {
                        stickerHolder.downloadSymbol.setVisibility(View.GONE);
                        // A PATH entry loads the file from disk. On success the placeholder is
                        // hidden and the container shown. Returning false lets Glide still put the
                        // drawable into the thumbnail.
                        Glide.with(context).load(stickers.get(position).path).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                // Returning false lets Glide handle the failure its usual way. The
                                // views keep the visibility set before the load started.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                if (stickerHolder.placeHolder.getVisibility() == View.VISIBLE) {
                                    stickerHolder.placeHolder.setVisibility(View.GONE);
                                }
                                if (stickerHolder.container.getVisibility() != View.VISIBLE) {
                                    stickerHolder.container.setVisibility(View.VISIBLE);
                                }
                                return false;
                            }
                        }).into(stickerHolder.thumbnail);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                } else if (stickers.get(position).type == SourceType.URL) {
                    try {
                        // A URL entry starts with the placeholder view showing and the container
                        // hidden, until the remote image arrives.
                        if (stickerHolder.placeHolder.getVisibility() != View.VISIBLE) {
                            stickerHolder.placeHolder.setVisibility(View.VISIBLE);
                        }
                        if (stickerHolder.container.getVisibility() == View.VISIBLE) {
                            stickerHolder.container.setVisibility(View.INVISIBLE);
                        }
                        Glide.with(context).load(stickers.get(position).url).apply(new RequestOptions()
                                .placeholder(R.drawable.ic_sticker_place_holder)).listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                if (stickerHolder.placeHolder.getVisibility() == View.VISIBLE) {
                                    stickerHolder.placeHolder.setVisibility(View.GONE);
                                }
                                if (stickerHolder.container.getVisibility() != View.VISIBLE) {
                                    stickerHolder.container.setVisibility(View.VISIBLE);
                                }
                                // The badge appears only after the remote image has loaded. It
                                // marks an entry whose file is not saved yet.
                                stickerHolder.downloadSymbol.setVisibility(View.VISIBLE);
                                stickerHolder.thumbnail.invalidate();
                                stickerHolder.placeHolder.invalidate();
                                return false;
                            }
                        }).into(stickerHolder.thumbnail);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (stickers.get(position).type == SourceType.DOWNLOAD) {
                    try {
                        // The tile shows a bundled drawable with no badge and no placeholder.
                        stickerHolder.downloadSymbol.setVisibility(View.GONE);
                        if (stickerHolder.placeHolder.getVisibility() == View.VISIBLE) {
                            stickerHolder.placeHolder.setVisibility(View.GONE);
                        }
                        if (stickerHolder.container.getVisibility() != View.VISIBLE) {
                            stickerHolder.container.setVisibility(View.VISIBLE);
                        }
                        Glide.with(context).load(R.drawable.download55).into(stickerHolder.thumbnail);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }

                // The listener keeps the position from bind time. Any change that shifts entries
                // therefore needs those items rebound, which the download tasks do with
                // notifyItemRangeChanged or notifyDataSetChanged.
                stickerHolder.thumbnail.setOnClickListener(view -> onItemClick(position, view));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // Inflated without attaching. The holder then replaces the layout params with a fixed
            // cell size.
            View itemView = LayoutInflater.from(context).inflate(R.layout.funny_stickers_item, parent, false);
            return new StickerViewHolder(itemView);
        }


        /**
         * Dispatches on the type of the entry at the tapped position. Exceptions, including a
         * failed cast to StickerListener, are printed and swallowed.
         */
        private void onItemClick(int position, View view) {
            try {
                StickerItem item = stickers.get(position);
                if (stickers.get(position).type == SourceType.PATH) {
                    ((StickerListener) activity).onStickerReady(item.path);
                } else if (stickers.get(position).type == SourceType.URL) {
                    // The position goes along so the task can replace this entry once the file is
                    // saved.
                    downloadSticker(item.url, position);
                } else if (stickers.get(position).type == SourceType.DOWNLOAD) {
                    ((StickerListener) activity).onDownloadRequested();

                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        /**
         * Looks up the four item views once per holder, so binding does not search the view tree
         * again.
         */
        public class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView thumbnail, downloadSymbol, placeHolder;
            RelativeLayout container;

            public StickerViewHolder(View view) {
                super(view);
                thumbnail = view.findViewById(R.id.funnyStickersItemImageView);
                downloadSymbol = view.findViewById(R.id.stickersDownloadSymbol);
                container = view.findViewById(R.id.stickersLayout);
                placeHolder = view.findViewById(R.id.placeHolderImageView);
                // Each cell is sized from the screen width: a third of it wide and a fifth of it
                // tall. For example, a width of 1080 px gives 360 by 216 px, and the int casts
                // drop any fraction.
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                FrameLayout.LayoutParams layouts = new FrameLayout.LayoutParams((int) (screenWidth / 3.0f), (int) (screenWidth / 5.0f));
                view.setLayoutParams(layouts);
            }
        }
    }

    /**
     * One grid entry. Only the field that matches `type` is set; the other is null, and both are
     * null for DOWNLOAD.
     */
    class StickerItem {
        private String path, url;
        private SourceType type;

        StickerItem(String path, String url, SourceType type) {
            this.path = path;
            this.url = url;
            this.type = type;
        }
    }

    /**
     * Public entry point for saving every remote sticker on this page. It creates the folder first
     * so the saves have somewhere to go. If there is no network it only shows a toast and starts
     * nothing.
     */
    public void downloadAllStickers() {
        try {
            File folder = new File(StorageUtils.getStorageDir(recyclerView.getContext()) + "/Funny Photo Editor" + folderSuffix);
            if (!folder.exists())
                folder.mkdirs();
            if (NetworkUtils.isNetworkAvailable(activity)) {
                // The task gets the live `stickers` list, not a copy, so it walks the same entries
                // the grid is showing.
                new DownloadAllTask(stickers).execute();
            } else {
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class DownloadAllTask extends AsyncTask<Void, Void, ArrayList<StickerItem>> {

        private Dialog dialog;
        ProgressBar progressBar;
        TextView progressText;
        ArrayList<StickerItem> stickerItems;
        /**
         * Index of the entry being processed. It is written on the background thread and read by
         * updateProgress on the main thread.
         */
        int progress = 0;

        DownloadAllTask(ArrayList<StickerItem> stickerItems) {
            this.stickerItems = stickerItems;
        }

        @SuppressLint("SetTextI18n")
        private void updateProgress() {
            float f = (float) (((progress) * 100) / stickerItems.size());
            progressBar.setProgress((int) f);
            progressText.setText(((int) f) + "%");
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                dialog = new Dialog(activity, R.style.MaterialDialogSheet);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.downloading_all_stickers_dialog_layout);

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(Objects.requireNonNull(dialog.getWindow()).getAttributes());
                int widthScreen = getResources().getDisplayMetrics().widthPixels;

                lp.width = (int) (widthScreen * 0.85F);
                dialog.getWindow().setAttributes(lp);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                progressBar = dialog.findViewById(R.id.progressbar_stickers_download);
                progressText = dialog.findViewById(R.id.progressStickersTV);
                progressBar.setMax(100);
                progressBar.setProgress(0);


                // mutate() gives this bar its own drawable state, so the color filter does not
                // tint other views that share the same drawable.
                Drawable drawable = progressBar.getProgressDrawable().mutate();
                drawable.setColorFilter(Color.parseColor("#FF8383"), PorterDuff.Mode.SRC_IN);
                progressBar.setProgressDrawable(drawable);
                dialog.show();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected ArrayList<StickerItem> doInBackground(Void... voids) {
            ArrayList<StickerItem> pathList = new ArrayList<>();
            for (int i = 0; i < stickerItems.size(); i++) {
                progress = i;
                // The update is posted to the main thread because the dialog's views may only be
                // touched there.
                activity.runOnUiThread(this::updateProgress);
                if (stickerItems.get(i).type == SourceType.URL) {
                    URL mediaUrl = null;
                    HttpURLConnection httpConn;
                    InputStream inputStream = null;
                    Bitmap bitmap = null;
                    File file = null;
                    FileOutputStream fos = null;
                    try {
                        String url = stickerItems.get(i).url;
                        // An address that cannot be parsed throws MalformedURLException, a
                        // subclass of IOException. mediaUrl then stays null and this item produces
                        // no file.
                        mediaUrl = new URL(url);
                    } catch (IOException e) {
                        e.printStackTrace();
                        // cancel(true) marks the whole task cancelled. The loop keeps going, but
                        // AsyncTask then calls onCancelled instead of onPostExecute, and
                        // onCancelled hands the files saved in this run to onPostExecute.
                        cancel(true);
                    } catch (NullPointerException npe) {
                        npe.printStackTrace();
                        cancel(true);
                    } catch (Exception e) {
                        e.printStackTrace();
                        cancel(true);
                    }

                    // No connection is attempted when the URL could not be built
                    if (mediaUrl != null) {
                        try {
                            httpConn = (HttpURLConnection) mediaUrl.openConnection();
                            httpConn.setDoInput(true);
                            httpConn.connect();
                            inputStream = httpConn.getInputStream();
                            // decodeStream returns null when the response is not a decodable
                            // image. A null bitmap makes the save step below write nothing.
                            bitmap = BitmapFactory.decodeStream(inputStream);

                        } catch (IOException e) {
                            e.printStackTrace();
                            cancel(true);
                            bitmap = null;
                        } catch (NullPointerException npe) {
                            npe.printStackTrace();
                            cancel(true);
                            bitmap = null;
                        } catch (Exception e) {
                            e.printStackTrace();
                            cancel(true);
                            bitmap = null;
                        }
                    }


                    try {
                        // The file name keeps the slash from the URL path: a path of
                        // "/images/cap3.png" gives "/cap3.png". new File(parent, child) resolves
                        // that name inside the folder.
                        String path = mediaUrl != null ? mediaUrl.getPath() : null;
                        // An empty URL path makes lastIndexOf return -1, and substring(-1) throws.
                        // The catch below handles that, so the item is skipped.
                        String fileName = path != null ? path.substring(path.lastIndexOf('/')) : null;
                        file = fileName != null ? new File(new File(StorageUtils.getStorageDir(recyclerView.getContext()) + "/Funny Photo Editor" + folderSuffix), fileName) : null;
                        // The stream is opened only when a bitmap exists, so a failed download
                        // never leaves an empty file behind.
                        fos = file != null && bitmap != null ? new FileOutputStream(file) : null;
                        if (bitmap != null) {
                            // PNG is lossless, so the quality argument of 100 has no effect on the
                            // output.
                            bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                        }

                        if (fos != null) {
                            // The stream is closed here and again in finally; closing an already
                            // closed FileOutputStream does nothing.
                            fos.flush();
                            fos.close();
                        }
                        if (file != null && bitmap != null) {
                            // Registers the file with the media scanner as image/png, with no
                            // completion callback.
                            MediaScannerConnection.scanFile(activity, new String[]{file.getPath()}, new String[]{"image/png"}, null);
                            // The new entry stores the absolute path, the same form that
                            // onStickerReady receives.
                            pathList.add(new StickerItem(file.getAbsolutePath(), null, SourceType.PATH));
                        }
                    } catch (Exception e) {
                        // A file that was partly written when an exception was thrown is deleted,
                        // so the folder keeps no half-saved image.
                        if (file != null) {
                            file.delete();
                        }
                        e.printStackTrace();
                    } finally {
                        try {
                            if (fos != null) {
                                fos.close();
                            }
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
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
            // Saved entries come back in the same order as their URL entries in the source list.
            return pathList;
        }

        @Override
        protected void onCancelled(ArrayList<StickerItem> pathL) {
            super.onCancelled(pathL);
            onPostExecute(pathL);
        }

        @Override
        protected void onPostExecute(ArrayList<StickerItem> pathL) {
            try {
                super.onPostExecute(pathL);
                if (pathL != null) {
                    // New local entries go right after the existing local ones. The loop below then
                    // drops the tile and every URL entry whose file now exists in the folder.
                    int insertAt = 0;
                    for (StickerItem itemToModal : stickers) {
                        if (itemToModal.type != SourceType.URL) {
                            insertAt++;
                        }
                    }
                    stickers.addAll(insertAt, pathL);
                    ArrayList<StickerItem> tempList = new ArrayList<>(stickers);
                    int indexCount = 0;
                    for (StickerItem item : tempList) {
                        if (item.type == SourceType.DOWNLOAD) {
                            // StickerItem does not override equals, so remove matches by identity
                            // and takes out exactly this object.
                            stickers.remove(item);
                        } else if (item.type == SourceType.URL) {
                            String url = item.url;
                            // This name has no leading slash ("cap3.png"), but it resolves to the
                            // same file the save path produced with "/cap3.png".
                            String fileNAme = url.substring(url.lastIndexOf("/") + 1);
                            File folder = new File(StorageUtils.getStorageDir(recyclerView.getContext()) + "/Funny Photo Editor" + folderSuffix);
                            File concatenatedFile = new File(folder, fileNAme);
                            if (concatenatedFile.exists()) {
                                stickers.remove(item);
                            }
                        }
                        // This counts every local entry in the snapshot, including those just
                        // inserted, and the list is scrolled to that position.
                        if (item.type == SourceType.PATH) {
                            indexCount++;
                        }
                    }
                    // A full refresh, because the insert and the removals shift many positions at
                    // once and all click listeners need their positions rebound.
                    adapter.notifyDataSetChanged();
                    recyclerView.scrollToPosition(indexCount);
                    tempList.clear();
                    // The dialog is dismissed on every branch, the exception path included, since
                    // it cannot be cancelled by the user.
                    dialog.dismiss();
                } else {
                    dialog.dismiss();
                    Toast.makeText(activity, "Failed to download.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception exception) {
                exception.printStackTrace();
                dialog.dismiss();
            }
        }
    }

    /**
     * The single-sticker path. It creates the folder, checks the network, and then starts a task
     * that carries the tapped position.
     */
    private void downloadSticker(String url, int position) {
        try {
            File folder = new File(StorageUtils.getStorageDir(recyclerView.getContext()) + "/Funny Photo Editor" + folderSuffix);
            if (!folder.exists()) folder.mkdirs();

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
        private String sourceUrl;
        private ProgressDialog progressDialog;
        private int position;

        DownloadStickerTask(String url, int position) {
            sourceUrl = url;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // Shown for the whole download. It is dismissed on both branches of onPostExecute
                // and in onCancelled.
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage("Downloading, please wait...");
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }


        @Override
        protected String doInBackground(String... params) {
            URL mediaUrl = null;
            HttpURLConnection httpConn;
            InputStream inputStream = null;
            Bitmap bitmap = null;
            File file = null;
            FileOutputStream fos = null;
            try {
                // A missing or unparsable address leaves mediaUrl null and cancels the task, so
                // onCancelled runs instead of onPostExecute.
                mediaUrl = new URL(sourceUrl);
            } catch (IOException e) {
                e.printStackTrace();
                cancel(true);
            } catch (NullPointerException npe) {
                npe.printStackTrace();
                cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }

            // No connection is attempted when the URL could not be built
            if (mediaUrl != null) {
                try {
                    httpConn = (HttpURLConnection) mediaUrl.openConnection();
                    httpConn.setDoInput(true);
                    httpConn.connect();
                    inputStream = httpConn.getInputStream();
                    // A response that cannot be decoded gives a null bitmap without an exception.
                    // The task is then not cancelled, and onPostExecute sees a null result.
                    bitmap = BitmapFactory.decodeStream(inputStream);

                } catch (IOException e) {
                    e.printStackTrace();
                    cancel(true);
                    bitmap = null;
                } catch (NullPointerException npe) {
                    npe.printStackTrace();
                    cancel(true);
                    bitmap = null;
                } catch (Exception e) {
                    e.printStackTrace();
                    cancel(true);
                    bitmap = null;
                }
            }

            try {
                String path = mediaUrl != null ? mediaUrl.getPath() : null;
                // Uses the same naming as the bulk download, so "/images/cap3.png" is saved as
                // "cap3.png" inside the sticker folder.
                String fileName = path != null ? path.substring(path.lastIndexOf('/')) : null;
                file = fileName != null ? new File(new File(StorageUtils.getStorageDir(recyclerView.getContext()) + "/Funny Photo Editor" + folderSuffix), fileName) : null;
                fos = file != null && bitmap != null ? new FileOutputStream(file) : null;
                if (bitmap != null) {
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fos);
                }

                if (fos != null) {
                    fos.flush();
                    fos.close();
                }
                if (file != null && bitmap != null) {
                    MediaScannerConnection.scanFile(activity, new String[]{file.getPath()}, new String[]{"image/png"}, null);
                    // The absolute path of the saved file is returned. Null comes back when no
                    // file name could be derived, no image was decoded or writing threw.
                    return file.getAbsolutePath();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (fos != null) {
                        fos.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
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

        @Override
        protected void onPostExecute(String f) {
            try {
                super.onPostExecute(f);
                if (f != null) {
                    progressDialog.dismiss();
                    // The adapter is told about the removal at the tapped position before the
                    // entry is taken out of the list; both happen in this same main-thread call.
                    adapter.notifyItemRemoved(position);
                    stickers.remove(position);
                    int pathCount = 0;

                    for (StickerItem item : stickers) {
                        if (item.type == SourceType.PATH)
                            pathCount++;
                    }

                    // Skip the "download all" tile that heads the list
                    if (!stickers.isEmpty() && stickers.get(0).type == SourceType.DOWNLOAD) {
                        pathCount = pathCount + 1;
                    }
                     stickers.add(pathCount, new StickerItem(f, null, SourceType.PATH));

                    adapter.notifyItemInserted(pathCount);
                    // Rebinds everything from the insertion point onward, so the click listeners
                    // of the shifted items capture their new positions.
                    adapter.notifyItemRangeChanged(pathCount, stickers.size());
                    recyclerView.scrollToPosition(pathCount);
                    // onStickerReady fires 500 ms after the insert and the scroll are issued.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> {
                        notifyDownloaded(f);
                    }, 500);

                } else {
                    progressDialog.dismiss();
                    Toast.makeText(activity, "null image downloading...", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled(String f) {
            super.onCancelled(f);
            try {
                progressDialog.dismiss();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Called on the main thread through the Handler, after the new entry has been inserted and
         * scrolled to.
         */
        private void notifyDownloaded(String f) {
            ((StickerListener) activity).onStickerReady(f);
        }
    }

    /**
     * Scans the shared folder in FileNameComparator order and keeps image files whose name matches
     * the category. A missing folder is created, and any exception gives back whatever had been
     * collected.
     */
    private ArrayList<StickerItem> loadLocalStickers() {
        ArrayList<StickerItem> pathList = new ArrayList<>();
        try {
            File folder = new File(StorageUtils.getStorageDir(recyclerView.getContext()) + "/Funny Photo Editor" + folderSuffix);
            if (!folder.exists()) {
                folder.mkdirs();
            }
            File[] list = folder.listFiles();
            // listFiles returns null when the folder is not a directory or cannot be read; that
            // case and an empty folder both yield an empty list.
            if (list != null && (list.length > 0)) {
                Arrays.sort(list, FileNameComparator.INSTANCE);
                pathList.clear();
                for (File file : list) {
                    // Each name is lower-cased and trimmed, with a separator in front, so the
                    // category string must appear right at the start of the name. With a category
                    // string of CROWN, "/crown3.png" contains "/crown" but "/flowerscrown3.png"
                    // does not.
                    String stickerFile = File.separator + file.getName().toLowerCase().trim();
                    String stickerCategory = File.separator + category.toString().toLowerCase();
                    // The extension check is only a suffix test without a dot, so any name ending
                    // in "png", "jpg" or "jpeg" passes.
                    if ((stickerFile.endsWith("png") || stickerFile.endsWith("jpg") || stickerFile.endsWith("jpeg")) && stickerFile.contains(stickerCategory)) {
                        pathList.add(new StickerItem(file.getAbsolutePath(), null, SourceType.PATH));
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return pathList;
    }

    /**
     * Turns each address from populateUrls into a URL entry unless its file is already in the
     * folder. The name keeps its leading slash ("/cap3.png") and resolves inside the folder, just
     * as the download tasks name the files they save.
     */
    private ArrayList<StickerItem> loadRemoteStickers() {
        ArrayList<StickerItem> urlList = new ArrayList<>();
        for (String url : urls) {
            String fileNAme = url.substring(url.lastIndexOf("/"));
            File folder = new File(StorageUtils.getStorageDir(recyclerView.getContext()) + "/Funny Photo Editor" + folderSuffix);
            File concatenatedFile = new File(folder, fileNAme);
            if (!concatenatedFile.exists()) {
                urlList.add(new StickerItem(null, url, SourceType.URL));
            }
        }
        return urlList;
    }

    /**
     * Fills `urls` with twenty fixed addresses for the current category, numbered 1 to 20. A
     * category with no case here leaves the list empty, so the page shows only local files and no
     * tile. A null category makes the switch throw, which the caller catches.
     */
    private void populateUrls() {
        urls.clear();
        switch (category) {
            case MUSTACHE: {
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
            }
            break;
            case LOVETATTOOS: {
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
            }
            break;
            case GLOWING: {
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
            }
            break;

            case EYEEXPRESSION: {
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
            }
            break;

            case CAP: {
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
            }
            break;

            case CROWN: {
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
            }
            break;

            case GOGGLE: {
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
            }
            break;

            case FLOWERSCROWN: {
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
            }
            break;

        }
    }

}
