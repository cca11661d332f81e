/*
 * Shows one sticker category as a three-column grid that mixes sticker images already saved in the
 * app's sticker folder, online stickers not yet saved, and, when at least two are still online, a
 * tile that asks the host activity to fetch them all. onCreateView reads the category and starts
 * LoadStickersTask, which fills the shared stickers list off the main thread and then attaches
 * StickerAdapter; the adapter and both download tasks read and edit that one list. Tapping a saved
 * sticker hands its path to the host through StickerListener, and tapping an online one runs
 * DownloadStickerTask to save it and move it among the saved ones. downloadAllStickers runs
 * DownloadAllStickersTask over every online item. An online sticker counts as saved when a file
 * named after its URL's last path segment exists in the folder built from
 * StorageUtils.getStoragePath.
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
import android.util.DisplayMetrics;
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
import comparators.FileNameComparator;

public class FunnyStickersFragment extends Fragment {
    /**
     * The grid's backing list, kept in the order download-all tile, saved stickers, online
     * stickers. The adapter reads it by position, and the tasks edit it in place on the main
     * thread after their background work.
     */
    private ArrayList<StickerItem> stickers = new ArrayList<>();
    /**
     * Online URLs of the current category, refilled by addCategoryUrls and read only by
     * findMissingStickers.
     */
    private ArrayList<String> stickerUrls = new ArrayList<>();
    private RecyclerView recyclerView;
    /**
     * Set by the second constructor and read again from the arguments in onCreateView, so a page
     * rebuilt through the no-argument constructor still gets its category.
     */
    private FunnyImageEditingActivity.StickerCategory category;

    /**
     * Created in LoadStickersTask.onPostExecute. The download tasks call notify methods on it, so
     * they expect the first load to have finished.
     */
    private StickerAdapter adapter;
    /**
     * Host activity stored by onAttach. It is the context for dialogs, toasts, Glide and media
     * scans, and it is cast to StickerListener whenever a sticker is chosen.
     */
    private Activity activity;

    // The fragment manager recreates a page with this constructor; onCreateView then reads the
    // category back from the arguments.
    public FunnyStickersFragment() {
    }

    /**
     * Stores the category both in the field and in the arguments bundle under the key "category",
     * which onCreateView reads back. putSerializable only accepts the category because its type is
     * Serializable.
     */
    public FunnyStickersFragment(FunnyImageEditingActivity.StickerCategory category) {
        this.category = category;
        Bundle arguments = new Bundle();
        arguments.putSerializable("category", category);
        setArguments(arguments);
    }

    // Builds the sticker list from local files and not yet downloaded online stickers, then sets up the grid
    public class LoadStickersTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Runs on a background thread. Any exception is printed and leaves the list holding
            // whatever was added before it, and onPostExecute still attaches the adapter.
            try {
                // Clearing first keeps a repeated run, such as one after the view is recreated,
                // from duplicating items already in the shared list.
                stickers.clear();
                //STEP 1: Load local stickers
                ArrayList<StickerItem> localStickers = loadLocalStickers();
                stickers.addAll(localStickers);
                //STEP 2: Get Online stickers based of category
                FunnyStickersFragment.this.addCategoryUrls();
                //STEP 3: Find online stickers that are not downloaded yet
                ArrayList<StickerItem> missingStickers = findMissingStickers(); //get missing images
                // a "download all" tile goes first when two or more stickers are still online
                if (missingStickers.size() >= 2) {
                    // Index 0 puts the tile ahead of the saved stickers added above. Example: 3
                    // saved files and 5 missing URLs give tile, 3 saved, 5 online, 9 items in all;
                    // with only 1 missing URL no tile is added and the list has 4 items.
                    FunnyStickersFragment.this.stickers.add(0, new StickerItem(null, null, StickerSource.DOWNLOAD));
                }
                // Online items go last, so the tile, saved and online order that the download
                // tasks count on holds from the start.
                stickers.addAll(missingStickers);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // This runs on the main thread, so the grid gets its layout manager and adapter
                // only after the list is complete. The three columns match the item width that
                // StickerViewHolder sets to a third of the screen.
                GridLayoutManager gridLayoutManager = new GridLayoutManager(activity, 3, RecyclerView.VERTICAL, false);
                recyclerView.setLayoutManager(gridLayoutManager);
                adapter = new StickerAdapter(activity);
                recyclerView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    // Adapter Stickers
    public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * The host activity passed from LoadStickersTask, used for Glide requests and for
         * inflating rows.
         */
        private final Context context;

        StickerAdapter(Context context) {
            this.context = context;
        }

        @Override
        public int getItemCount() {
            // Counts every item in the shared list, including the download-all tile.
            return stickers.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            // Rows are recycled, so each branch resets the visibilities that matter for its kind
            // of item. The surrounding catch also absorbs a failed cast or a position no longer in
            // the list.
            try {
                StickerViewHolder sticker = (StickerViewHolder) holder;
                if (stickers.get(position).source == StickerSource.PATH) {
                    try {
                        // A saved sticker shows no download badge. The placeholder is hidden and
                        // the row content shown only once Glide reports the file image ready.
                        sticker.downloadIcon.setVisibility(View.GONE);
                        Glide.with(context)
                                .load(stickers.get(position).path)
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        // Returning false lets Glide go on with its default
                                        // failure handling for the target.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        if (((StickerViewHolder) holder).placeHolderImage.getVisibility() == View.VISIBLE) {
                                            ((StickerViewHolder) holder).placeHolderImage.setVisibility(View.GONE);
                                        }
                                        if (((StickerViewHolder) holder).stickerLayout.getVisibility() != View.VISIBLE) {
                                            ((StickerViewHolder) holder).stickerLayout.setVisibility(View.VISIBLE);
                                        }
                                        // Returning false lets Glide still place the image into
                                        // the target view.
                                        return false;
                                    }
                                })
                                .into(sticker.image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (stickers.get(position).source == StickerSource.URL) {
                    try {
                        // An online sticker starts with the placeholder visible and the row
                        // content invisible rather than gone, so the row keeps its space while the
                        // image loads.
                        if (sticker.placeHolderImage.getVisibility() != View.VISIBLE) {
                            sticker.placeHolderImage.setVisibility(View.VISIBLE);
                        }
                        if (sticker.stickerLayout.getVisibility() == View.VISIBLE) {
                            sticker.stickerLayout.setVisibility(View.INVISIBLE);
                        }
                        // The placeholder drawable fills the image view while the URL is fetched.
                        Glide.with(context)
                                .load(stickers.get(position).url)
                                .apply(new RequestOptions()
                                        .placeholder(R.drawable.ic_sticker_place_holder))
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        if (((StickerViewHolder) holder).placeHolderImage.getVisibility() == View.VISIBLE) {
                                            ((StickerViewHolder) holder).placeHolderImage.setVisibility(View.GONE);
                                        }
                                        if (((StickerViewHolder) holder).stickerLayout.getVisibility() != View.VISIBLE) {
                                            ((StickerViewHolder) holder).stickerLayout.setVisibility(View.VISIBLE);
                                        }
                                        // The download badge appears only after the preview has
                                        // loaded, marking a sticker that is shown but not yet
                                        // saved. The invalidate calls ask both image views to
                                        // redraw.
                                        sticker.downloadIcon.setVisibility(View.VISIBLE);
                                        sticker.image.invalidate();
                                        sticker.placeHolderImage.invalidate();
                                        return false;
                                    }
                                })
                                .into(sticker.image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (stickers.get(position).source == StickerSource.DOWNLOAD) {
                    try {
                        // The download-all tile uses a bundled drawable, so it shows at once with
                        // neither placeholder nor badge.
                        sticker.downloadIcon.setVisibility(View.GONE);
                        if (((StickerViewHolder) holder).placeHolderImage.getVisibility() == View.VISIBLE) {
                            ((StickerViewHolder) holder).placeHolderImage.setVisibility(View.GONE);
                        }
                        if (((StickerViewHolder) holder).stickerLayout.getVisibility() != View.VISIBLE) {
                            ((StickerViewHolder) holder).stickerLayout.setVisibility(View.VISIBLE);
                        }
                        Glide.with(context)
                                .load(R.drawable.download55)
                                .into(sticker.image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The lambda captures position as it was at bind time. After items shift, a row's
                // listener matches its item again only once the row is rebound, which
                // DownloadStickerTask triggers through notifyItemRangeChanged.
                sticker.image.setOnClickListener(v -> onStickerClick(position, v));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Chooses by the item's kind: a saved sticker goes straight to the host activity, an
         * online one is downloaded first, and the tile asks the host for a bulk download. If the
         * host does not implement StickerListener, the cast throws and the catch prints it.
         */
        private void onStickerClick(int position, View v) {
            try {
                StickerItem sticker = stickers.get(position);
                if (stickers.get(position).source == StickerSource.PATH) {
                    ((StickerListener) activity).onStickerReady(sticker.path);
                } else if (stickers.get(position).source == StickerSource.URL) {
                    // Passes the position so DownloadStickerTask can replace this exact item once
                    // its file is saved.
                    downloadSticker(sticker.url, position);
                } else if (stickers.get(position).source == StickerSource.DOWNLOAD) {
                    ((StickerListener) activity).onDownloadRequested();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Every row uses the same layout and the view type is not read, because the three
            // kinds differ only in what onBindViewHolder loads and shows.
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = layoutInflater.inflate(R.layout.funny_stickers_item, parent, false);
            return new StickerViewHolder(view);
        }

        /**
         * Holds the four views a row switches between: the sticker image, its download badge, the
         * placeholder and the layout that wraps the sticker.
         */
        public class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView image, downloadIcon, placeHolderImage;
            RelativeLayout stickerLayout;

            public StickerViewHolder(@NonNull View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.funnyStickersItemImageView);
                downloadIcon = itemView.findViewById(R.id.stickersDownloadSymbol);
                stickerLayout = itemView.findViewById(R.id.stickersLayout);
                placeHolderImage = itemView.findViewById(R.id.placeHolderImageView);
                // Both dimensions come from the screen width. A 1080-pixel-wide screen gives cells
                // of 360 by 216 pixels, so three cells side by side fill the width of the
                // three-column grid.
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int heightPixels = displayMetrics.widthPixels;
                int divideByTwo = (int) (heightPixels / 3.0f);
                // These params replace the size from the row layout, so every cell has the same
                // fixed size whatever the image's own size.
                itemView.setLayoutParams(new FrameLayout.LayoutParams(
                        divideByTwo,
                        (int) (heightPixels / 5.0f)));
            }
        }
    }

    // Miscellaneous methods...
    public void downloadAllStickers() {
        // Runs DownloadAllStickersTask over the fragment's own list, so the task reads and later
        // edits the same items the grid shows. The folder is created first so the task can write
        // into it. With no network only a toast appears and nothing changes.
        try {
            File stickersPath = new File(
                    StorageUtils.getStoragePath(recyclerView.getContext()) +
                            "/Funny Photo Editor" + stickersFolderSuffix);
            if (!stickersPath.exists()) {
                stickersPath.mkdirs();
            }
            if (NetworkUtils.isNetworkAvailable(activity)) {
                new DownloadAllStickersTask(stickers).execute();
            } else {
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Dot-prefixed folder name appended after "/Funny Photo Editor". Every read and write of
     * sticker files builds its path from these two parts under the storage root.
     */
    private static String stickersFolderSuffix = "/.funnyImagesStickers";

    /**
     * Same checks as downloadAllStickers, but for one online item. position is the item's index in
     * stickers at the moment it was tapped.
     */
    private void downloadSticker(String url, int position) {
        try {
            File stickersPath = new File(
                    StorageUtils.getStoragePath(recyclerView.getContext()) +
                            "/Funny Photo Editor" + stickersFolderSuffix);
            if (!stickersPath.exists()) {
                stickersPath.mkdirs();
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
     * Replaces stickerUrls with the fixed list for the current category. Each case shown adds 20
     * URLs numbered 1 to 20. A category without a case leaves the list empty, so only saved
     * stickers appear. It must run before findMissingStickers, which reads this list.
     */
    private void addCategoryUrls() {
        stickerUrls.clear();
        // A switch on a null category throws NullPointerException, which the catch in
        // LoadStickersTask prints.
        switch (category) {
            case CAP:
                stickerUrls.add("https://media.example/cap1.png");
                stickerUrls.add("https://media.example/cap2.png");
                stickerUrls.add("https://media.example/cap3.png");
                stickerUrls.add("https://media.example/cap4.png");
                stickerUrls.add("https://media.example/cap5.png");
                stickerUrls.add("https://media.example/cap6.png");
                stickerUrls.add("https://media.example/cap7.png");
                stickerUrls.add("https://media.example/cap8.png");
                stickerUrls.add("https://media.example/cap9.png");
                stickerUrls.add("https://media.example/cap10.png");
                stickerUrls.add("https://media.example/cap11.png");
                stickerUrls.add("https://media.example/cap12.png");
                stickerUrls.add("https://media.example/cap13.png");
                stickerUrls.add("https://media.example/cap14.png");
                stickerUrls.add("https://media.example/cap15.png");
                stickerUrls.add("https://media.example/cap16.png");
                stickerUrls.add("https://media.example/cap17.png");
                stickerUrls.add("https://media.example/cap18.png");
                stickerUrls.add("https://media.example/cap19.png");
                stickerUrls.add("https://media.example/cap20.png");
                break;
            case CROWN:
                stickerUrls.add("https://media.example/crown1.png");
                stickerUrls.add("https://media.example/crown2.png");
                stickerUrls.add("https://media.example/crown3.png");
                stickerUrls.add("https://media.example/crown4.png");
                stickerUrls.add("https://media.example/crown5.png");
                stickerUrls.add("https://media.example/crown6.png");
                stickerUrls.add("https://media.example/crown7.png");
                stickerUrls.add("https://media.example/crown8.png");
                stickerUrls.add("https://media.example/crown9.png");
                stickerUrls.add("https://media.example/crown10.png");
                stickerUrls.add("https://media.example/crown11.png");
                stickerUrls.add("https://media.example/crown12.png");
                stickerUrls.add("https://media.example/crown13.png");
                stickerUrls.add("https://media.example/crown14.png");
                stickerUrls.add("https://media.example/crown15.png");
                stickerUrls.add("https://media.example/crown16.png");
                stickerUrls.add("https://media.example/crown17.png");
                stickerUrls.add("https://media.example/crown18.png");
                stickerUrls.add("https://media.example/crown19.png");
                stickerUrls.add("https://media.example/crown20.png");
                break;
            case GLOWING:
                stickerUrls.add("https://media.example/glowing1.png");
                stickerUrls.add("https://media.example/glowing2.png");
                stickerUrls.add("https://media.example/glowing3.png");
                stickerUrls.add("https://media.example/glowing4.png");
                stickerUrls.add("https://media.example/glowing5.png");
                stickerUrls.add("https://media.example/glowing6.png");
                stickerUrls.add("https://media.example/glowing7.png");
                stickerUrls.add("https://media.example/glowing8.png");
                stickerUrls.add("https://media.example/glowing9.png");
                stickerUrls.add("https://media.example/glowing10.png");
                stickerUrls.add("https://media.example/glowing11.png");
                stickerUrls.add("https://media.example/glowing12.png");
                stickerUrls.add("https://media.example/glowing13.png");
                stickerUrls.add("https://media.example/glowing14.png");
                stickerUrls.add("https://media.example/glowing15.png");
                stickerUrls.add("https://media.example/glowing16.png");
                stickerUrls.add("https://media.example/glowing17.png");
                stickerUrls.add("https://media.example/glowing18.png");
                stickerUrls.add("https://media.example/glowing19.png");
                stickerUrls.add("https://media.example/glowing20.png");
                break;
            case GOGGLE:
                stickerUrls.add("https://media.example/goggle1.png");
                stickerUrls.add("https://media.example/goggle2.png");
                stickerUrls.add("https://media.example/goggle3.png");
                stickerUrls.add("https://media.example/goggle4.png");
                stickerUrls.add("https://media.example/goggle5.png");
                stickerUrls.add("https://media.example/goggle6.png");
                stickerUrls.add("https://media.example/goggle7.png");
                stickerUrls.add("https://media.example/goggle8.png");
                stickerUrls.add("https://media.example/goggle9.png");
                stickerUrls.add("https://media.example/goggle10.png");
                stickerUrls.add("https://media.example/goggle11.png");
                stickerUrls.add("https://media.example/goggle12.png");
                stickerUrls.add("https://media.example/goggle13.png");
                stickerUrls.add("https://media.example/goggle14.png");
                stickerUrls.add("https://media.example/goggle15.png");
                stickerUrls.add("https://media.example/goggle16.png");
                stickerUrls.add("https://media.example/goggle17.png");
                stickerUrls.add("https://media.example/goggle18.png");
                stickerUrls.add("https://media.example/goggle19.png");
                stickerUrls.add("https://media.example/goggle20.png");
                break;
            case MUSTACHE:
                stickerUrls.add("https://media.example/mustache1.png");
                stickerUrls.add("https://media.example/mustache2.png");
                stickerUrls.add("https://media.example/mustache3.png");
                stickerUrls.add("https://media.example/mustache4.png");
                stickerUrls.add("https://media.example/mustache5.png");
                stickerUrls.add("https://media.example/mustache6.png");
                stickerUrls.add("https://media.example/mustache7.png");
                stickerUrls.add("https://media.example/mustache8.png");
                stickerUrls.add("https://media.example/mustache9.png");
                stickerUrls.add("https://media.example/mustache10.png");
                stickerUrls.add("https://media.example/mustache11.png");
                stickerUrls.add("https://media.example/mustache12.png");
                stickerUrls.add("https://media.example/mustache13.png");
                stickerUrls.add("https://media.example/mustache14.png");
                stickerUrls.add("https://media.example/mustache15.png");
                stickerUrls.add("https://media.example/mustache16.png");
                stickerUrls.add("https://media.example/mustache17.png");
                stickerUrls.add("https://media.example/mustache18.png");
                stickerUrls.add("https://media.example/mustache19.png");
                stickerUrls.add("https://media.example/mustache20.png");
                break;
            case LOVETATTOOS:
                stickerUrls.add("https://media.example/lovetattoos1.png");
                stickerUrls.add("https://media.example/lovetattoos2.png");
                stickerUrls.add("https://media.example/lovetattoos3.png");
                stickerUrls.add("https://media.example/lovetattoos4.png");
                stickerUrls.add("https://media.example/lovetattoos5.png");
                stickerUrls.add("https://media.example/lovetattoos6.png");
                stickerUrls.add("https://media.example/lovetattoos7.png");
                stickerUrls.add("https://media.example/lovetattoos8.png");
                stickerUrls.add("https://media.example/lovetattoos9.png");
                stickerUrls.add("https://media.example/lovetattoos10.png");
                stickerUrls.add("https://media.example/lovetattoos11.png");
                stickerUrls.add("https://media.example/lovetattoos12.png");
                stickerUrls.add("https://media.example/lovetattoos13.png");
                stickerUrls.add("https://media.example/lovetattoos14.png");
                stickerUrls.add("https://media.example/lovetattoos15.png");
                stickerUrls.add("https://media.example/lovetattoos16.png");
                stickerUrls.add("https://media.example/lovetattoos17.png");
                stickerUrls.add("https://media.example/lovetattoos18.png");
                stickerUrls.add("https://media.example/lovetattoos19.png");
                stickerUrls.add("https://media.example/lovetattoos20.png");
                break;
            case FLOWERSCROWN:
                stickerUrls.add("https://media.example/flowerscrown1.png");
                stickerUrls.add("https://media.example/flowerscrown2.png");
                stickerUrls.add("https://media.example/flowerscrown3.png");
                stickerUrls.add("https://media.example/flowerscrown4.png");
                stickerUrls.add("https://media.example/flowerscrown5.png");
                stickerUrls.add("https://media.example/flowerscrown6.png");
                stickerUrls.add("https://media.example/flowerscrown7.png");
                stickerUrls.add("https://media.example/flowerscrown8.png");
                stickerUrls.add("https://media.example/flowerscrown9.png");
                stickerUrls.add("https://media.example/flowerscrown10.png");
                stickerUrls.add("https://media.example/flowerscrown11.png");
                stickerUrls.add("https://media.example/flowerscrown12.png");
                stickerUrls.add("https://media.example/flowerscrown13.png");
                stickerUrls.add("https://media.example/flowerscrown14.png");
                stickerUrls.add("https://media.example/flowerscrown15.png");
                stickerUrls.add("https://media.example/flowerscrown16.png");
                stickerUrls.add("https://media.example/flowerscrown17.png");
                stickerUrls.add("https://media.example/flowerscrown18.png");
                stickerUrls.add("https://media.example/flowerscrown19.png");
                stickerUrls.add("https://media.example/flowerscrown20.png");
                break;
            case EYEEXPRESSION:
                stickerUrls.add("https://media.example/eyeexpression1.png");
                stickerUrls.add("https://media.example/eyeexpression2.png");
                stickerUrls.add("https://media.example/eyeexpression3.png");
                stickerUrls.add("https://media.example/eyeexpression4.png");
                stickerUrls.add("https://media.example/eyeexpression5.png");
                stickerUrls.add("https://media.example/eyeexpression6.png");
                stickerUrls.add("https://media.example/eyeexpression7.png");
                stickerUrls.add("https://media.example/eyeexpression8.png");
                stickerUrls.add("https://media.example/eyeexpression9.png");
                stickerUrls.add("https://media.example/eyeexpression10.png");
                stickerUrls.add("https://media.example/eyeexpression11.png");
                stickerUrls.add("https://media.example/eyeexpression12.png");
                stickerUrls.add("https://media.example/eyeexpression13.png");
                stickerUrls.add("https://media.example/eyeexpression14.png");
                stickerUrls.add("https://media.example/eyeexpression15.png");
                stickerUrls.add("https://media.example/eyeexpression16.png");
                stickerUrls.add("https://media.example/eyeexpression17.png");
                stickerUrls.add("https://media.example/eyeexpression18.png");
                stickerUrls.add("https://media.example/eyeexpression19.png");
                stickerUrls.add("https://media.example/eyeexpression20.png");
                break;
        }
    }

    /**
     * Turns each URL of the current category into an online item unless its file is already in the
     * sticker folder, keeping the URL order. The name keeps its leading slash: for a URL ending in
     * /cap3.png it is /cap3.png, and File(parent, child) joins it under the folder as cap3.png.
     */
    private ArrayList<StickerItem> findMissingStickers() {
        ArrayList<StickerItem> missingStickers = new ArrayList<>();
        for (String url : stickerUrls) {
            String fileName = url.substring(url.lastIndexOf("/"));
            // The folder path is rebuilt for each URL. It depends only on the storage root, so it
            // comes out the same every time.
            File localFile = new File(
                    StorageUtils.getStoragePath(recyclerView.getContext()) +
                            "/Funny Photo Editor" + stickersFolderSuffix);
            File file = new File(localFile, fileName);
            if (!file.exists())
                missingStickers.add(new StickerItem(null, url, StickerSource.URL));
        }

        return missingStickers;
    }

    /**
     * Lists the saved image files whose names begin with the category text, sorts them with
     * FileNameComparator and wraps each as a saved item. The folder is created if absent, so on a
     * first run the listing is empty.
     */
    private ArrayList<StickerItem> loadLocalStickers() {
        ArrayList<StickerItem> localStickers = new ArrayList<>();

        String folderName = "/Funny Photo Editor" + stickersFolderSuffix;
        File stickersFolder = new File(
                StorageUtils.getStoragePath(recyclerView.getContext()) +
                        folderName);
        if (!stickersFolder.exists()) {
            stickersFolder.mkdirs();
        }

        // listFiles returns null when the path is not a readable directory. The check below then
        // leaves the result empty.
        File[] filesArr = stickersFolder.listFiles();
        if (filesArr != null && filesArr.length > 0) {
            Arrays.sort(filesArr, FileNameComparator.INSTANCE);
            localStickers.clear();
            for (File file : filesArr) {
                // Prefixing the separator makes the contains test below match the category only at
                // the start of the name. If the category's text is crown, crown4.png becomes
                // /crown4.png and matches /crown, while flowerscrown4.png becomes
                // /flowerscrown4.png and does not, so the two crown categories stay apart.
                String imageName = File.separator + file.getName().toLowerCase().trim();
                String stickerCategory = File.separator + category.toString().toLowerCase();
                // The ending test ignores case because the name was lowercased. Only names ending
                // in png, jpg or jpeg count.
                if (imageName.endsWith("png") || imageName.endsWith("jpg") || imageName.endsWith("jpeg")) {
                    if (imageName.contains(stickerCategory))
                        localStickers.add(new StickerItem(file.getAbsolutePath(), null, StickerSource.PATH));
                }
            }
        }
        return localStickers;
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for the tasks, which run after attachment and need an activity for dialogs, toasts
        // and runOnUiThread.
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireArguments throws if no bundle was set, so the fragment must be built through the
        // category constructor or given the same arguments.
        category = (FunnyImageEditingActivity.StickerCategory) requireArguments().getSerializable("category");
        View rootView = inflater.inflate(R.layout.stickers_fragment_layout, container, false);
        recyclerView = rootView.findViewById(R.id.stickers_RecyclerView_Funny);
        // recyclerView is assigned before the task starts because the background work calls
        // recyclerView.getContext() to find the storage path.
        new LoadStickersTask().execute();
        return rootView;
    }

    /**
     * PATH is a saved file read from path. URL is an online sticker not yet saved, read from url.
     * DOWNLOAD is the single download-all tile, with neither field set.
     */
    private enum StickerSource {PATH, URL, DOWNLOAD}

    @SuppressLint("StaticFieldLeak")
    public class DownloadAllStickersTask extends AsyncTask<Void, Void, ArrayList<StickerItem>> {
        /**
         * The list passed in by downloadAllStickers, which is the fragment's own list. It shadows
         * the outer field of the same name, so onPostExecute names the fragment's list explicitly.
         */
        ArrayList<StickerItem> stickers;
        private Dialog dialog;
        ProgressBar progressBar;
        TextView progressText;
        /**
         * Index of the item being processed. The background loop writes it and updateProgress
         * reads it on the main thread, so the bar shows whatever index the loop has reached when
         * the posted update runs.
         */
        int progressIndex = 0;

        DownloadAllStickersTask(ArrayList<StickerItem> stickers) {
            this.stickers = stickers;
        }

        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();
                // The dialog has no title, a transparent window background and 85% of the screen
                // width, which is 918 pixels on a 1080-pixel screen. Back presses and outside
                // touches cannot cancel it, so it stays until onPostExecute or onCancelled
                // dismisses it.
                dialog = new Dialog(activity, R.style.MaterialDialogSheet);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.downloading_all_stickers_dialog_layout);
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
                dialog.getWindow().setAttributes(layoutParams);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                progressBar = dialog.findViewById(R.id.progressbar_stickers_download);
                progressText = dialog.findViewById(R.id.progressStickersTV);
                // A maximum of 100 lets updateProgress pass its percent straight to setProgress.
                progressBar.setMax(100);
                progressBar.setProgress(0);

                // mutate gives this bar its own drawable state, so the tint does not carry over to
                // other bars that share the drawable.
                Drawable drawable = progressBar.getProgressDrawable().mutate();
                drawable.setColorFilter(Color.parseColor("#FF8383"), PorterDuff.Mode.SRC_IN);
                progressBar.setProgressDrawable(drawable);

                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        @SuppressLint("SetTextI18n")
        protected ArrayList<StickerItem> doInBackground(Void... voids) {
            // Collects a saved item for each file written. Items that fail are simply absent, and
            // non-URL items are skipped but still advance the progress.
            ArrayList<StickerItem> returnStickers = new ArrayList<>();

            for (int i = 0; i < stickers.size(); i++) {
                progressIndex = i;
                // Progress is posted before each item is handled, so it reports items started, not
                // finished.
                activity.runOnUiThread(this::updateProgress);
                if (stickers.get(i).source == StickerSource.URL) {
                    URL fileURL = null;
                    String fileName = null;
                    Bitmap imageBitmap = null;
                    InputStream inputStream = null;
                    File downloadedFile = null;
                    FileOutputStream fileOutputStream = null;
                    try {
                        try {
                            String url = stickers.get(i).url;
                            fileURL = new URL(url);
                            HttpURLConnection connection = (HttpURLConnection) fileURL.openConnection();
                            connection.setDoInput(true);
                            connection.connect();
                            inputStream = connection.getInputStream();
                            // decodeStream returns null for content it cannot decode. Unlike an
                            // exception, that does not cancel the task, and the item just produces
                            // no file.
                            imageBitmap = BitmapFactory.decodeStream(inputStream);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // cancel(true) only flags the task. With no isCancelled check, the
                            // loop goes on to the remaining items.
                            cancel(true);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            cancel(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            cancel(true);
                        }

                        try {
                            String filePath = null;

                            // Each step checks for null, so a failed fetch falls through with
                            // nothing written: no bitmap means no target file and no stream.
                            if (fileURL != null) {
                                filePath = fileURL.getPath();
                            }

                            if (filePath != null) {
                                // The name keeps the leading slash, as in findMissingStickers, so
                                // both work out the same file for a URL.
                                fileName = filePath.substring(filePath.lastIndexOf('/'));
                            }

                            if (fileName != null && imageBitmap != null) {
                                // Local path of image
                                File folderPath = new File(
                                        StorageUtils.getStoragePath(recyclerView.getContext()) +
                                                "/Funny Photo Editor" + stickersFolderSuffix);

                                downloadedFile = new File(folderPath, fileName);
                            }

                            if (downloadedFile != null) {
                                fileOutputStream = new FileOutputStream(downloadedFile);
                            }
                            if (imageBitmap != null) {
                                // PNG output ignores the quality value, since PNG is lossless.
                                imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                            }
                            if (fileOutputStream != null) {
                                fileOutputStream.flush();
                                fileOutputStream.close();
                            }

                            if (downloadedFile != null) {
                                // Asks the media scanner to index the new file. The callback is
                                // null, so nothing waits for the scan.
                                MediaScannerConnection.scanFile(activity,
                                        new String[]{downloadedFile.getPath()},
                                        new String[]{"image/png"},
                                        null);
                                // An absolute path lets the new item be loaded and handed to the
                                // host exactly like a file found by loadLocalStickers.
                                returnStickers.add(new StickerItem(downloadedFile.getAbsolutePath(), null, StickerSource.PATH));
                            }
                        } catch (Exception e) {
                            // A write failure deletes the partly written file, so a later load
                            // does not count it as saved.
                            if (downloadedFile != null)
                                downloadedFile.delete();
                            e.printStackTrace();
                        } finally {
                            // The output stream may already be closed above; closing it again does
                            // nothing. This block also covers the exception paths.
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
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            return returnStickers;
        }

        /**
         * Multiplies before dividing in int arithmetic, so the percent truncates: with 23 items
         * and index 7, 700 / 23 is 30, shown as 30%. The last index is one less than the size, so
         * 21 items end at 2000 / 21 = 95%. Math.round has nothing to round, since the number is
         * already whole.
         */
        private void updateProgress() {
            float index = Math.round(progressIndex * 100 / stickers.size());
            progressBar.setProgress((int) index);
            progressText.setText((int) index + "%");
        }

        @Override
        protected void onPostExecute(ArrayList<StickerItem> result) {
            try {
                super.onPostExecute(result);
                // Merges the saved items into the fragment's list, then drops the tile and every
                // online item whose file now exists. The work walks a copy, because removing from
                // the list being iterated would throw ConcurrentModificationException.
                int pos = 0;
                if (result != null) {
                    // insertAt counts the items that are not online, which all sit before the
                    // online ones, so the new items land right after the saved stickers and the
                    // tile. Example: tile, 3 saved and 5 online give insertAt 4.
                    int insertAt = 0;
                    for (StickerItem itemToModal : FunnyStickersFragment.this.stickers) {
                        if (itemToModal.source != StickerSource.URL) {
                            insertAt++;
                        }
                    }
                    FunnyStickersFragment.this.stickers.addAll(insertAt, result);
                    ArrayList<StickerItem> copyList = new ArrayList<>(FunnyStickersFragment.this.stickers);
                    // Continuing the example, if all 5 files were saved the list ends as 8 saved
                    // items and pos is 8. If one failed, 4 are inserted, its online item stays,
                    // and pos 7 is that item, since the tile is gone and pos counts only saved
                    // items.
                    for (StickerItem sticker : copyList) {
                        if (sticker.source == StickerSource.DOWNLOAD) {
                            // The tile is removed whether or not every download succeeded.
                            FunnyStickersFragment.this.stickers.remove(sticker);
                        } else if (sticker.source == StickerSource.URL) {
                            // The +1 drops the slash, and File(parent, child) resolves the name
                            // written above to the same file, so the two match.
                            String name = sticker.url.substring(sticker.url.lastIndexOf("/") + 1);
                            File imagePath = new File(
                                    StorageUtils.getStoragePath(recyclerView.getContext()) +
                                            "/Funny Photo Editor" + stickersFolderSuffix);
                            File imageFile = new File(imagePath, name);
                            if (imageFile.exists()) FunnyStickersFragment.this.stickers.remove(sticker);
                        }
                        if (sticker.source == StickerSource.PATH) {
                            pos++;
                        }
                    }
                    // notifyDataSetChanged covers both the insertions and the removals. The scroll
                    // brings the first remaining online item, or the end of the list, into view.
                    adapter.notifyDataSetChanged();
                    recyclerView.scrollToPosition(pos);
                    copyList.clear();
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

        @Override
        protected void onCancelled() {
            super.onCancelled();
            // a failed download cancels the task, so onPostExecute will not close the dialog
            if (dialog != null) {
                dialog.dismiss();
            }
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class DownloadStickerTask extends AsyncTask<String, String, String> {
        /**
         * The online URL to fetch, and the item's index at tap time, which onPostExecute removes.
         */
        private String url;
        private int position;
        private ProgressDialog progressDialog;

        DownloadStickerTask(String url, int position) {
            this.url = url;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();
                // This dialog is dismissed in onPostExecute on both outcomes.
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage("Downloading, please wait...");
                progressDialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... f_url) {
            String fileName = null;
            Bitmap imageBitmap = null;
            InputStream inputStream = null;
            File downloadedFile = null;
            FileOutputStream fileOutputStream = null;
            URL fileURL = null;
            try {
                try {
                    fileURL = new URL(url);
                    HttpURLConnection connection = (HttpURLConnection) fileURL.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    inputStream = connection.getInputStream();
                    imageBitmap = BitmapFactory.decodeStream(inputStream);
                } catch (IOException e) {
                    e.printStackTrace();
                    // After cancel(true), onCancelled passes the result on to onPostExecute. With
                    // no bitmap no file is written and null is returned.
                    cancel(true);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                    cancel(true);
                } catch (Exception e) {
                    e.printStackTrace();
                    cancel(true);
                }
                try {
                    String filePath = null;

                    if (fileURL != null) {
                        filePath = fileURL.getPath();
                    }

                    if (filePath != null) {
                        // Keeps the leading slash, matching findMissingStickers.
                        fileName = filePath.substring(filePath.lastIndexOf('/'));
                    }

                    if (fileName != null && imageBitmap != null) {
                        // Local path of image for image URLs
                        File stickersPath = new File(
                                StorageUtils.getStoragePath(recyclerView.getContext()) +
                                        "/Funny Photo Editor" + stickersFolderSuffix);

                        downloadedFile = new File(stickersPath, fileName);
                    }

                    if (downloadedFile != null) {
                        fileOutputStream = new FileOutputStream(downloadedFile);
                    }
                    if (imageBitmap != null) {
                        // Write the bitmap as PNG
                        imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                    }

                    if (fileOutputStream != null) {
                        fileOutputStream.flush();
                        fileOutputStream.close();
                    }
                    if (downloadedFile != null) {
                        MediaScannerConnection.scanFile(activity,
                                new String[]{downloadedFile.getPath()},
                                new String[]{"image/png"},
                                null);
                        // The return inside try still runs the finally block, which closes the
                        // streams.
                        return downloadedFile.getAbsolutePath();
                    } else {
                        return null;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                } finally {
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
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Hands the saved path to the host activity through StickerListener.
         */
        private void notifyReady(String result) {
            ((StickerListener) activity).onStickerReady(result);
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                super.onPostExecute(result);
                // Moves the tapped online item into the saved section. Example: tile, 2 saved and
                // 3 online, with the second online item tapped at position 4. Removal leaves tile,
                // 2 saved and 2 online. pos is 2 saved plus 1 for the tile, which is 3, so the new
                // item sits right after the saved ones.
                if (result != null) {
                    progressDialog.dismiss();
                    adapter.notifyItemRemoved(position);
                    stickers.remove(position);
                    int pos = 0;
                    for (StickerItem sticker : stickers) {
                        if (sticker.source == StickerSource.PATH) pos++;
                    }
                    // the new local sticker goes after the local ones and after the "download all" tile, if shown
                    if (!stickers.isEmpty() && stickers.get(0).source == StickerSource.DOWNLOAD) pos++;

                    stickers.add(pos, new StickerItem(result, null, StickerSource.PATH));
                    adapter.notifyItemInserted(pos);
                    // Rows from pos onward have moved. Rebinding them gives their click listeners
                    // current positions.
                    adapter.notifyItemRangeChanged(pos, stickers.size());
                    recyclerView.scrollToPosition(pos);
                    // The host receives the path 500 ms later on the main thread, after the grid
                    // has been updated.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> notifyReady(result), 500);
                } else {
                    // A null result closes the dialog and shows this toast. The list and the URL
                    // item stay unchanged.
                    progressDialog.dismiss();
                    Toast.makeText(activity, "null image downloading...", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled(String result) {
            onPostExecute(result);
        }
    }

    /**
     * One grid entry: path is set only for saved items, url only for online ones, and the tile has
     * neither. The private fields are still readable across the fragment because they sit in the
     * same top-level class.
     */
    class StickerItem {
        private StickerSource source;
        private String path;
        private String url;

        StickerItem(String path, String url, StickerSource source) {
            this.path = path;
            this.url = url;
            this.source = source;
        }
    }

    /**
     * Implemented by the host activity, which onAttach stores and the fragment casts to this type
     * at each call. onStickerReady receives an absolute file path. onDownloadRequested is sent
     * when the tile is tapped and carries no data.
     */
    public interface StickerListener {
        void onStickerReady(String path);

        void onDownloadRequested();
    }
}
