/*
 * Shows a three-column grid of stickers for one category and lets the user pick, download one, or
 * download every missing sticker for that category. LoadStickersTask fills the shared stickers
 * list in the background, then builds a StickersAdapter over it. That list holds files already
 * saved in the sticker folder, then URL items for this category's files that are not there yet,
 * and a download-all tile when two or more remain. Taps go through the adapter to the host
 * activity, which must implement StickerListener, or start DownloadStickerTask or DownloadAllTask.
 * Both tasks write PNGs into the same folder and then reorder the shared list in place.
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
 * Fragment that lists, downloads and hands over stickers of one category; the host activity must
 * implement StickerListener, because clicks cast the activity to it.
 */
public class GogglesStickersFragment extends Fragment {

    /**
     * Created only in LoadStickersTask.onPostExecute, so it stays null until the first load ends;
     * the download tasks call notify methods on it.
     */
    private GogglesStickersFragment.StickersAdapter adapter;

    /**
     * Set in onAttach from the attach context; used as the dialog and toast context and cast to
     * StickerListener when the user picks or asks to download.
     */
    private Activity activity;

    /**
     * Assigned in onCreateView before LoadStickersTask starts; the storage helpers read its
     * context to find the sticker folder, so it must be set first.
     */
    private RecyclerView recyclerView;

    /**
     * The one list the adapter shows, changed by the load task and both download tasks. Its order
     * is an optional download-all tile at index 0, then PATH items, then URL items, and the insert
     * positions in the tasks depend on that.
     */
    private final ArrayList<StickerItem> stickers = new ArrayList<>();

    /**
     * Remote image addresses for the current category, refilled by loadCategoryUrls on each load
     * and read by loadRemoteStickers.
     */
    private final ArrayList<String> urls = new ArrayList<>();

    /**
     * Read from the arguments in onCreateView; its toString() text, lower-cased, is the file-name
     * prefix that loadLocalStickers matches.
     */
    private FunnyImageEditingActivity.STICKERS_CATEGORY category;

    /**
     * Builds the fragment with its category stored in the arguments Bundle, so the value survives
     * re-creation of the fragment by the system.
     */
    public static GogglesStickersFragment newInstance(FunnyImageEditingActivity.STICKERS_CATEGORY category) {
        GogglesStickersFragment fragment = new GogglesStickersFragment();
        Bundle args = new Bundle();
        // The key "goggles_stickers" must match the one onCreateView reads back, or category stays
        // null and no stickers load.
        args.putSerializable("goggles_stickers", category);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Refills urls with the 20 addresses of the current category. The file name after the last
     * slash, such as "cap7.png", is later the name on disk, so local and remote stickers are
     * matched by it.
     */
    private void loadCategoryUrls() {
        urls.clear();

        // Each of the eight named cases adds exactly 20 addresses; any other category falls to the
        // default and leaves urls empty, so no URL items and no download-all tile appear.
        switch (category) {
            case CAP:
                urls.add("https://assets.example/packs/cap1.png");
                urls.add("https://assets.example/packs/cap2.png");
                urls.add("https://assets.example/packs/cap3.png");
                urls.add("https://assets.example/packs/cap4.png");
                urls.add("https://assets.example/packs/cap5.png");
                urls.add("https://assets.example/packs/cap6.png");
                urls.add("https://assets.example/packs/cap7.png");
                urls.add("https://assets.example/packs/cap8.png");
                urls.add("https://assets.example/packs/cap9.png");
                urls.add("https://assets.example/packs/cap10.png");
                urls.add("https://assets.example/packs/cap11.png");
                urls.add("https://assets.example/packs/cap12.png");
                urls.add("https://assets.example/packs/cap13.png");
                urls.add("https://assets.example/packs/cap14.png");
                urls.add("https://assets.example/packs/cap15.png");
                urls.add("https://assets.example/packs/cap16.png");
                urls.add("https://assets.example/packs/cap17.png");
                urls.add("https://assets.example/packs/cap18.png");
                urls.add("https://assets.example/packs/cap19.png");
                urls.add("https://assets.example/packs/cap20.png");
                break;

            case MUSTACHE:
                urls.add("https://assets.example/packs/mustache1.png");
                urls.add("https://assets.example/packs/mustache2.png");
                urls.add("https://assets.example/packs/mustache3.png");
                urls.add("https://assets.example/packs/mustache4.png");
                urls.add("https://assets.example/packs/mustache5.png");
                urls.add("https://assets.example/packs/mustache6.png");
                urls.add("https://assets.example/packs/mustache7.png");
                urls.add("https://assets.example/packs/mustache8.png");
                urls.add("https://assets.example/packs/mustache9.png");
                urls.add("https://assets.example/packs/mustache10.png");
                urls.add("https://assets.example/packs/mustache11.png");
                urls.add("https://assets.example/packs/mustache12.png");
                urls.add("https://assets.example/packs/mustache13.png");
                urls.add("https://assets.example/packs/mustache14.png");
                urls.add("https://assets.example/packs/mustache15.png");
                urls.add("https://assets.example/packs/mustache16.png");
                urls.add("https://assets.example/packs/mustache17.png");
                urls.add("https://assets.example/packs/mustache18.png");
                urls.add("https://assets.example/packs/mustache19.png");
                urls.add("https://assets.example/packs/mustache20.png");
                break;

            case GOGGLE:
                urls.add("https://assets.example/packs/goggle1.png");
                urls.add("https://assets.example/packs/goggle2.png");
                urls.add("https://assets.example/packs/goggle3.png");
                urls.add("https://assets.example/packs/goggle4.png");
                urls.add("https://assets.example/packs/goggle5.png");
                urls.add("https://assets.example/packs/goggle6.png");
                urls.add("https://assets.example/packs/goggle7.png");
                urls.add("https://assets.example/packs/goggle8.png");
                urls.add("https://assets.example/packs/goggle9.png");
                urls.add("https://assets.example/packs/goggle10.png");
                urls.add("https://assets.example/packs/goggle11.png");
                urls.add("https://assets.example/packs/goggle12.png");
                urls.add("https://assets.example/packs/goggle13.png");
                urls.add("https://assets.example/packs/goggle14.png");
                urls.add("https://assets.example/packs/goggle15.png");
                urls.add("https://assets.example/packs/goggle16.png");
                urls.add("https://assets.example/packs/goggle17.png");
                urls.add("https://assets.example/packs/goggle18.png");
                urls.add("https://assets.example/packs/goggle19.png");
                urls.add("https://assets.example/packs/goggle20.png");
                break;

            case CROWN:
                urls.add("https://assets.example/packs/crown1.png");
                urls.add("https://assets.example/packs/crown2.png");
                urls.add("https://assets.example/packs/crown3.png");
                urls.add("https://assets.example/packs/crown4.png");
                urls.add("https://assets.example/packs/crown5.png");
                urls.add("https://assets.example/packs/crown6.png");
                urls.add("https://assets.example/packs/crown7.png");
                urls.add("https://assets.example/packs/crown8.png");
                urls.add("https://assets.example/packs/crown9.png");
                urls.add("https://assets.example/packs/crown10.png");
                urls.add("https://assets.example/packs/crown11.png");
                urls.add("https://assets.example/packs/crown12.png");
                urls.add("https://assets.example/packs/crown13.png");
                urls.add("https://assets.example/packs/crown14.png");
                urls.add("https://assets.example/packs/crown15.png");
                urls.add("https://assets.example/packs/crown16.png");
                urls.add("https://assets.example/packs/crown17.png");
                urls.add("https://assets.example/packs/crown18.png");
                urls.add("https://assets.example/packs/crown19.png");
                urls.add("https://assets.example/packs/crown20.png");
                break;

            case GLOWING:
                urls.add("https://assets.example/packs/glowing1.png");
                urls.add("https://assets.example/packs/glowing2.png");
                urls.add("https://assets.example/packs/glowing3.png");
                urls.add("https://assets.example/packs/glowing4.png");
                urls.add("https://assets.example/packs/glowing5.png");
                urls.add("https://assets.example/packs/glowing6.png");
                urls.add("https://assets.example/packs/glowing7.png");
                urls.add("https://assets.example/packs/glowing8.png");
                urls.add("https://assets.example/packs/glowing9.png");
                urls.add("https://assets.example/packs/glowing10.png");
                urls.add("https://assets.example/packs/glowing11.png");
                urls.add("https://assets.example/packs/glowing12.png");
                urls.add("https://assets.example/packs/glowing13.png");
                urls.add("https://assets.example/packs/glowing14.png");
                urls.add("https://assets.example/packs/glowing15.png");
                urls.add("https://assets.example/packs/glowing16.png");
                urls.add("https://assets.example/packs/glowing17.png");
                urls.add("https://assets.example/packs/glowing18.png");
                urls.add("https://assets.example/packs/glowing19.png");
                urls.add("https://assets.example/packs/glowing20.png");
                break;

            case LOVETATTOOS:
                urls.add("https://assets.example/packs/lovetattoos1.png");
                urls.add("https://assets.example/packs/lovetattoos2.png");
                urls.add("https://assets.example/packs/lovetattoos3.png");
                urls.add("https://assets.example/packs/lovetattoos4.png");
                urls.add("https://assets.example/packs/lovetattoos5.png");
                urls.add("https://assets.example/packs/lovetattoos6.png");
                urls.add("https://assets.example/packs/lovetattoos7.png");
                urls.add("https://assets.example/packs/lovetattoos8.png");
                urls.add("https://assets.example/packs/lovetattoos9.png");
                urls.add("https://assets.example/packs/lovetattoos10.png");
                urls.add("https://assets.example/packs/lovetattoos11.png");
                urls.add("https://assets.example/packs/lovetattoos12.png");
                urls.add("https://assets.example/packs/lovetattoos13.png");
                urls.add("https://assets.example/packs/lovetattoos14.png");
                urls.add("https://assets.example/packs/lovetattoos15.png");
                urls.add("https://assets.example/packs/lovetattoos16.png");
                urls.add("https://assets.example/packs/lovetattoos17.png");
                urls.add("https://assets.example/packs/lovetattoos18.png");
                urls.add("https://assets.example/packs/lovetattoos19.png");
                urls.add("https://assets.example/packs/lovetattoos20.png");
                break;

            case FLOWERSCROWN:
                urls.add("https://assets.example/packs/flowerscrown1.png");
                urls.add("https://assets.example/packs/flowerscrown2.png");
                urls.add("https://assets.example/packs/flowerscrown3.png");
                urls.add("https://assets.example/packs/flowerscrown4.png");
                urls.add("https://assets.example/packs/flowerscrown5.png");
                urls.add("https://assets.example/packs/flowerscrown6.png");
                urls.add("https://assets.example/packs/flowerscrown7.png");
                urls.add("https://assets.example/packs/flowerscrown8.png");
                urls.add("https://assets.example/packs/flowerscrown9.png");
                urls.add("https://assets.example/packs/flowerscrown10.png");
                urls.add("https://assets.example/packs/flowerscrown11.png");
                urls.add("https://assets.example/packs/flowerscrown12.png");
                urls.add("https://assets.example/packs/flowerscrown13.png");
                urls.add("https://assets.example/packs/flowerscrown14.png");
                urls.add("https://assets.example/packs/flowerscrown15.png");
                urls.add("https://assets.example/packs/flowerscrown16.png");
                urls.add("https://assets.example/packs/flowerscrown17.png");
                urls.add("https://assets.example/packs/flowerscrown18.png");
                urls.add("https://assets.example/packs/flowerscrown19.png");
                urls.add("https://assets.example/packs/flowerscrown20.png");
                break;

            case EYEEXPRESSION:
                urls.add("https://assets.example/packs/eyeexpression1.png");
                urls.add("https://assets.example/packs/eyeexpression2.png");
                urls.add("https://assets.example/packs/eyeexpression3.png");
                urls.add("https://assets.example/packs/eyeexpression4.png");
                urls.add("https://assets.example/packs/eyeexpression5.png");
                urls.add("https://assets.example/packs/eyeexpression6.png");
                urls.add("https://assets.example/packs/eyeexpression7.png");
                urls.add("https://assets.example/packs/eyeexpression8.png");
                urls.add("https://assets.example/packs/eyeexpression9.png");
                urls.add("https://assets.example/packs/eyeexpression10.png");
                urls.add("https://assets.example/packs/eyeexpression11.png");
                urls.add("https://assets.example/packs/eyeexpression12.png");
                urls.add("https://assets.example/packs/eyeexpression13.png");
                urls.add("https://assets.example/packs/eyeexpression14.png");
                urls.add("https://assets.example/packs/eyeexpression15.png");
                urls.add("https://assets.example/packs/eyeexpression16.png");
                urls.add("https://assets.example/packs/eyeexpression17.png");
                urls.add("https://assets.example/packs/eyeexpression18.png");
                urls.add("https://assets.example/packs/eyeexpression19.png");
                urls.add("https://assets.example/packs/eyeexpression20.png");
                break;

            // Categories with no case keep an empty urls list, so only stickers already saved are
            // shown for them.
            default:
                break;
        }
    }

    /**
     * Keeps the attach context as an Activity for later dialogs, toasts and listener callbacks.
     */
    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);

        // The cast throws if the fragment is attached to a context that is not an Activity.
        activity = (Activity) context;
    }

    /**
     * Inflates the grid layout, reads the category and starts the background load; the grid stays
     * empty until that task's onPostExecute sets the adapter.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.stickers_fragment_layout, container, false);

        // When the fragment was made without newInstance there are no arguments, category stays
        // null, and the load fails inside the task's catch, leaving an empty grid.
        Bundle args = getArguments();
        if (args != null) {
            category = (FunnyImageEditingActivity.STICKERS_CATEGORY) args.get("goggles_stickers");
        }
        // This must come before the task starts, since the task's storage lookups call
        // recyclerView.getContext().
        recyclerView = rootView.findViewById(R.id.stickers_RecyclerView_Funny);

        // Loading runs off the main thread because it lists the sticker folder and checks a file
        // for each URL.
        new GogglesStickersFragment.LoadStickersTask().execute();

        return rootView;
    }

    /**
     * Builds the sticker list in the background and attaches the adapter on the main thread.
     */
    @SuppressLint("StaticFieldLeak")
    public class LoadStickersTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Fills stickers in the order the other code expects: saved PATH items, then URL items for
         * files not yet on disk, with the download-all tile put at index 0 ahead of both. Example:
         * 3 caps saved and 17 missing gives the download-all tile, 3 PATH items and 17 URL items,
         * 21 in all.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {

                // Clearing first keeps a repeat load from stacking duplicates onto the earlier
                // list.
                stickers.clear();

                // Local files come first so the saved stickers sit at the top of the grid.
                ArrayList<StickerItem> localStickers = loadLocalStickers();
                stickers.addAll(localStickers);

                // urls must be filled before loadRemoteStickers, which only walks that list.
                loadCategoryUrls();

                // Only addresses whose file is missing from the folder come back, so a sticker
                // never shows twice, once as a file and once as a URL.
                ArrayList<StickerItem> remote = loadRemoteStickers();
                // The download-all tile is shown only when at least two stickers are still remote;
                // with one left, tapping that one item is enough.
                if (remote.size() >= 2) {
                    stickers.add(0, new StickerItem(null, null, DATA_TYPE.DOWNLOAD));
                }
                stickers.addAll(remote);

            } catch (Exception e) {
                // Any failure is only printed; whatever stickers were added before it are still
                // shown.
                e.printStackTrace();
            }
            return null;
        }

        /**
         * Runs on the main thread, which is the only place the adapter and layout manager may be
         * set.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // Three columns, matching the item width of a third of the screen set in
            // StickerViewHolder.
            recyclerView.setLayoutManager(new GridLayoutManager(activity, 3, RecyclerView.VERTICAL, false));
            // The adapter reads the fragment's stickers list directly, so later changes need only
            // a notify call, not a new adapter.
            adapter = new GogglesStickersFragment.StickersAdapter(activity);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Binds the three item types in stickers to one cell layout and routes each tap by type.
     */
    public class StickersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Context context;

        StickersAdapter(Context context) {
            this.context = context;
        }

        /**
         * All items share one view type, so viewType is not used.
         */
        @NonNull
        @Override
        public StickersAdapter.StickerViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View listItem = LayoutInflater.from(context).inflate(R.layout.funny_stickers_item, parent, false);
            return new StickersAdapter.StickerViewHolder(listItem);
        }

        /**
         * Sets cell visibility and image by item type, then adds a click handler. The visibility
         * of every view is set again on each bind because recycled holders keep the state of the
         * item they showed before.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            try {

                // The cast is safe here because onCreateViewHolder only returns StickerViewHolder.
                final StickersAdapter.StickerViewHolder sHolder = (StickersAdapter.StickerViewHolder) holder;

                // Saved file: no download badge, the image loads from the local path.
                if (stickers.get(position).type == DATA_TYPE.PATH) {
                    sHolder.downloadIcon.setVisibility(View.GONE);

                    // The listeners return false, so Glide still puts the drawable into the
                    // ImageView itself; they only switch the views.
                    com.bumptech.glide.Glide.with(context)
                            .load(stickers.get(position).path)
                            .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                                // On failure nothing changes, so the cell keeps whatever
                                // placeholder state it had.
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                // Once the file image is ready, the placeholder is hidden and the
                                // sticker frame is shown.
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                    if (sHolder.placeholder.getVisibility() == View.VISIBLE) {
                                        sHolder.placeholder.setVisibility(View.GONE);
                                    }
                                    if (sHolder.layout.getVisibility() != View.VISIBLE) {
                                        sHolder.layout.setVisibility(View.VISIBLE);
                                    }
                                    return false;
                                }
                            })
                            .into(sHolder.image);


                } else if (stickers.get(position).type == DATA_TYPE.URL) {

                    // Remote sticker: the placeholder shows while the image loads, and the frame
                    // is INVISIBLE, not GONE, so the cell keeps its size.
                    if (sHolder.placeholder.getVisibility() != View.VISIBLE) {
                        sHolder.placeholder.setVisibility(View.VISIBLE);
                    }
                    if (sHolder.layout.getVisibility() == View.VISIBLE) {
                        sHolder.layout.setVisibility(View.INVISIBLE);
                    }
                    // The RequestOptions placeholder fills the ImageView until the network image
                    // arrives.
                    com.bumptech.glide.Glide.with(context)
                            .load(stickers.get(position).url)
                            .apply(new com
                                    .bumptech
                                    .glide
                                    .request
                                    .RequestOptions()
                                    .placeholder(R.drawable.ic_sticker_place_holder))
                            .listener(new com.bumptech.glide.request.RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                // The download badge appears only after the remote image is ready,
                                // marking a sticker that is not yet saved.
                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    if (sHolder.placeholder.getVisibility() == View.VISIBLE) {
                                        sHolder.placeholder.setVisibility(View.GONE);
                                    }
                                    if (sHolder.layout.getVisibility() != View.VISIBLE) {
                                        sHolder.layout.setVisibility(View.VISIBLE);
                                    }
                                    sHolder.downloadIcon.setVisibility(View.VISIBLE);
                                    // Both views are invalidated so they redraw at once with their
                                    // new visibility.
                                    sHolder.image.invalidate();
                                    sHolder.placeholder.invalidate();
                                    return false;
                                }
                            }).into(sHolder.image);


                } else if (stickers.get(position).type == DATA_TYPE.DOWNLOAD) {
                    // The download-all tile shows a built-in drawable with no badge or
                    // placeholder.
                    sHolder.downloadIcon.setVisibility(View.GONE);

                    if (sHolder.placeholder.getVisibility() == View.VISIBLE) {
                        sHolder.placeholder.setVisibility(View.GONE);
                    }
                    if (sHolder.layout.getVisibility() != View.VISIBLE) {
                        sHolder.layout.setVisibility(View.VISIBLE);
                    }
                    com.bumptech.glide.Glide.with(context)
                            .load(R.drawable.download55)
                            .into(sHolder.image);
                }

                // The position is the one captured at bind time; the download tasks call notify
                // methods after moving items so that shifted cells rebind and capture their new
                // positions.
                sHolder.image.setOnClickListener(view -> {
                    try {

                        // The item is read again at click time, so it reflects the list as it is
                        // then.
                        StickerItem item = stickers.get(position);
                        if (stickers.get(position).type == DATA_TYPE.PATH) {
                            ((StickerListener) activity).onStickerSelected(item.path);
                        } else if (stickers.get(position).type == DATA_TYPE.URL) {
                            // Tapping a remote sticker downloads it first; it goes to the host
                            // only after the save, in DownloadStickerTask.onPostExecute.
                            downloadSticker(item.url, position);
                        } else if (stickers.get(position).type == DATA_TYPE.DOWNLOAD) {
                            ((StickerListener) activity).onDownloadRequested();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                });


            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Counts every item, including the download-all tile.
         */
        @Override
        public int getItemCount() {
            return stickers.size();
        }

        /**
         * Holds the cell views and forces each cell to a fixed size based on the screen width.
         */
        public class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView image, downloadIcon;
            RelativeLayout layout;
            ImageView placeholder;

            public StickerViewHolder(@NonNull View itemView) {
                super(itemView);

                image = itemView.findViewById(R.id.funnyStickersItemImageView);
                downloadIcon = itemView.findViewById(R.id.stickersDownloadSymbol);
                layout = itemView.findViewById(R.id.stickersLayout);
                placeholder = itemView.findViewById(R.id.placeHolderImageView);
                // Screen width in pixels, read from the fragment's resources.
                int device_width = getResources().getDisplayMetrics().widthPixels;
                // Each cell is a third of the screen wide and a fifth tall; on a 1080-pixel-wide
                // screen that is 360 by 216 pixels.
                itemView.setLayoutParams(new FrameLayout.LayoutParams((int) (device_width / 3.0f), (int) (device_width / 5.0f)));

            }
        }
    }

    /**
     * One grid entry: PATH items carry a file path, URL items an address, and the download-all
     * tile carries neither.
     */
    static class StickerItem {
        private final String path, url;
        private final DATA_TYPE type;

        StickerItem(String path, String url, DATA_TYPE type) {
            this.path = path;
            this.url = url;
            this.type = type;
        }
    }

    /**
     * PATH is a saved file, URL a sticker not yet downloaded, DOWNLOAD the tile that asks for all
     * remaining ones.
     */
    private enum DATA_TYPE {
        PATH, URL, DOWNLOAD;
    }


    /**
     * Downloads one tapped sticker, saves it as a PNG in the sticker folder, moves it into the
     * saved block of the list and then hands its path to the host.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadStickerTask extends AsyncTask<String, String, String> {

        private final String url;

        /**
         * Index of the tapped URL item in stickers; onPostExecute removes the item at this index.
         */
        private final int position;

        /**
         * Modal progress shown from onPreExecute until the result arrives.
         */
        private ProgressDialog progressDialog;

        DownloadStickerTask(String url, int position) {
            this.url = url;
            this.position = position;
        }

        /**
         * Shows the progress dialog on the main thread before the network work starts.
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

        /**
         * Returns the absolute path of the saved PNG, or null when the download, decode or write
         * fails.
         */
        @Override
        protected String doInBackground(String... strings) {
            URL strUrl = null;
            Bitmap bitmap = null;
            InputStream inputStream = null;
            try {
                // Any failure in the connection or decode calls cancel(true), so the result goes
                // to onCancelled and not to onPostExecute; the code below still runs, and bitmap
                // stays null.
                strUrl = new URL(this.url);
                HttpURLConnection con = (HttpURLConnection) strUrl.openConnection();
                con.setDoInput(true);
                con.connect();
                inputStream = con.getInputStream();
                // decodeStream returns null when the bytes are not an image, which also leads to a
                // null result.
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
                String strUrlLocal;
                if (strUrl != null) {
                    strUrlLocal = strUrl.getPath();
                } else {
                    strUrlLocal = null;
                }
                if (strUrlLocal != null) {
                    // Keeps the last path part with its leading slash; "/packs/cap7.png" gives
                    // "/cap7.png", the same name loadRemoteStickers checks for.
                    strUrlLocal = strUrlLocal.substring(strUrlLocal.lastIndexOf('/'));
                }
                File myImagePath = null;

                // A file is made only when there is both a name and a decoded bitmap.
                if (strUrlLocal != null && bitmap != null) {
                    // The same folder path is built in every method that touches saved stickers;
                    // they must stay the same or saved files are not recognised as present.
                    myImagePath = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
                    myImagePath = new File(myImagePath, strUrlLocal);

                }
                FileOutputStream mFileOutputStream = null;
                if (myImagePath != null) {
                    mFileOutputStream = new FileOutputStream(myImagePath);
                }

                if (bitmap != null) {
                    // PNG keeps transparency; the quality value of 100 has no effect on the
                    // lossless PNG format.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, mFileOutputStream);
                }

                if (mFileOutputStream != null) {
                    mFileOutputStream.flush();
                    mFileOutputStream.close();
                }

                // Tells the media scanner about the new file so other apps can see it.
                if (myImagePath != null) {

                    MediaScannerConnection.scanFile(activity,
                            new String[]{myImagePath.getPath()},
                            new String[]{"image/png"},
                            null);

                    // The absolute path is the value passed on to the host's onStickerSelected.
                    return myImagePath.getAbsolutePath();
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (inputStream != null) {
                    try {
                        inputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return null;
        }

        /**
         * Forwards to onPostExecute so a cancelled download still closes the dialog and shows the
         * failure toast.
         */
        @Override
        protected void onCancelled(String s) {
            onPostExecute(s);
        }

        /**
         * On success, moves the sticker from the URL block into the PATH block and selects it
         * after a short delay. Example: [download-all, P, P, U, tapped U at 4, U]; removing index
         * 4 leaves two PATH items, padding is 2 plus 1 for the tile, so the new PATH item goes to
         * index 3, right after the saved ones.
         */
        @Override
        protected void onPostExecute(String s) {
            try {
                super.onPostExecute(s);

                // A null result, from a failed or cancelled download, only closes the dialog and
                // shows a toast.
                if (s != null) {

                    progressDialog.dismiss();

                    adapter.notifyItemRemoved(position);
                    // The tapped URL item is removed before counting, so it is not counted twice.
                    stickers.remove(position);

                    // padding counts the local stickers left after the tapped item was removed. The
                    // new file is inserted right after the last local sticker.
                    int padding = 0;
                    for (StickerItem item : stickers) {
                        if (item.type == DATA_TYPE.PATH) {
                            padding++;
                        }
                    }

                    // the download-all item, when present, sits at the top
                    if (!stickers.isEmpty() && stickers.get(0).type == DATA_TYPE.DOWNLOAD) {
                        padding += 1;
                    }

                    try {
                        // The insert point comes from padding so the list keeps its tile, PATH,
                        // URL order.
                        stickers.add(padding, new StickerItem(s, null, DATA_TYPE.PATH));
                        adapter.notifyItemInserted(padding);
                        // Rebinds every cell from the insert point on, so their click handlers
                        // pick up the shifted positions.
                        adapter.notifyItemRangeChanged(padding, stickers.size());
                        // Scrolls to the new sticker so the user sees where it went.
                        recyclerView.scrollToPosition(padding);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The selection goes to the host after 500 ms, on the main thread, after the
                    // grid has been updated.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> ((StickerListener) activity)
                            .onStickerSelected(s), 500);

                } else {
                    // Failure path: the dialog closes and nothing in the list changes.
                    progressDialog.dismiss();
                    Toast.makeText(activity, "null image downloading...", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Returns the saved stickers of the current category: image files in the sticker folder whose
     * names start with the category name, sorted with LastModifiedFileComparator.COMPARATOR.
     */
    private ArrayList<StickerItem> loadLocalStickers() {
        ArrayList<StickerItem> list = new ArrayList<>();

        try {
            // The folder is under Constants.getStoragePath, which needs a context and so depends
            // on recyclerView being set.
            File file = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");

            // Making the folder here lets the later downloads write into it without checking
            // again.
            if (!file.exists()) {
                file.mkdirs();
            }

            // listFiles returns null when the path is not a readable directory; the next check
            // then treats it as empty.
            File[] listFiles = file.listFiles();


            if ((listFiles != null ? listFiles.length : 0) > 0) {

                // Sorting before filtering fixes the order in which saved stickers appear at the
                // top of the grid.
                Arrays.sort(listFiles, LastModifiedFileComparator.COMPARATOR);
                list.clear();

                for (File value : listFiles) {
                    // A separator is put in front so the contains check below only matches at the
                    // start of the name.
                    String fileName = File.separator + value.getName().toLowerCase().trim();
                    // For the CAP category this gives "/cap", so "/cap12.png" matches but a name
                    // with "cap" in the middle does not; a null category throws here and the catch
                    // returns an empty list.
                    String categoryName = File.separator + category.toString().toLowerCase();
                    // Checks the name ending only, in lower case, so "Cap3.PNG" passes too.
                    if (fileName.endsWith("png") || fileName.endsWith("jpg") || fileName.endsWith("jpeg")) {
                        if (fileName.contains(categoryName)) {
                            list.add(new StickerItem(value.getAbsolutePath(), null, DATA_TYPE.PATH));
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Returns a URL item for each address in urls whose file name is not yet in the sticker
     * folder; an empty urls list gives an empty result.
     */
    private ArrayList<StickerItem> loadRemoteStickers() {

        ArrayList<StickerItem> list = new ArrayList<>();

        try {

            for (String url : urls) {
                // Keeps the leading slash, for example "/cap7.png", which File joins under the
                // folder as cap7.png.
                String fileName = url.substring(url.lastIndexOf("/"));
                File file = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
                File myImagePath = new File(file, fileName);

                // Addresses already saved are skipped because loadLocalStickers already listed
                // them as PATH items.
                if (!myImagePath.exists()) {
                    list.add(new StickerItem(null, url, DATA_TYPE.URL));
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
        return list;
    }

    /**
     * Starts DownloadStickerTask for one tapped sticker when NetworkUtils reports a network,
     * otherwise shows a toast and leaves the list unchanged.
     */
    private void downloadSticker(String url, int position) {

        try {
            // The folder is created first so DownloadStickerTask can open its output file in it.
            File file = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
            if (!file.exists()) {
                file.mkdirs();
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
     * Downloads every URL item in the given list one by one, showing a percent dialog, then puts
     * the saved files into the PATH block and drops the tile and the saved URL items.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadAllTask extends AsyncTask<Void, Void, ArrayList<StickerItem>> {

        ProgressBar progressBar;
        TextView progressText;
        private Dialog dialog;
        /**
         * Index of the item being worked on, written on the background thread and read by the
         * posted UI updates.
         */
        int progress = 0;

        /**
         * The list to walk; downloadAllStickers passes the fragment's own stickers list, so this
         * is the same list the adapter shows.
         */
        ArrayList<StickerItem> items;

        DownloadAllTask(ArrayList<StickerItem> items) {
            this.items = items;
        }

        /**
         * Builds a non-cancellable dialog with a tinted progress bar; if any step throws, the
         * dialog is not shown.
         */
        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();
                dialog = new Dialog(activity, R.style.MaterialDialogSheet);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                // getWindow can return null, and requireNonNull turns that into an exception
                // caught below.
                Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(0));  // this line only to make the outer
                // background transparent.
                dialog.setContentView(R.layout.downloading_all_stickers_dialog_layout);

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                // The dialog takes 85 percent of the screen width; on a 1080-pixel-wide screen
                // that is 918 pixels.
                lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
                dialog.getWindow().setAttributes(lp);
                // Both flags keep the user from closing the dialog while the download is running.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                progressBar = dialog.findViewById(R.id.progressbar_stickers_download);
                progressText = dialog.findViewById(R.id.progressStickersTV);
                progressBar.setMax(100);
                progressBar.setProgress(0);
                // mutate gives this bar its own drawable, so the colour filter does not change
                // other bars that share it.
                Drawable progressBarDrawable = progressBar.getProgressDrawable().mutate();
                progressBarDrawable.setColorFilter(Color.parseColor("#FF8383"), PorterDuff.Mode.SRC_IN);
                progressBar.setProgressDrawable(progressBarDrawable);

                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Returns the new PATH items for every sticker that was saved; stickers that fail are
         * skipped, and only a failure outside the per-item code leaves the list short.
         */
        @SuppressLint("SetTextI18n")
        @Override
        protected ArrayList<StickerItem> doInBackground(Void... params) {
            ArrayList<StickerItem> temp = null;
            try {
                temp = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    progress = i;
                    // Views may only be changed on the main thread, so each progress update is
                    // posted there.
                    activity.runOnUiThread(() -> {
                        // Integer percent of items started: with 21 items and i equal to 5, 500
                        // divided by 21 gives 23 percent; the last step shows 95 percent for 21
                        // items.
                        float val = (progress * 100 / items.size());
                        progressBar.setProgress((int) val);
                        progressText.setText("" + (int) val + "%");
                    });
                    // PATH items and the download-all tile are not downloaded; only URL items are.
                    if (items.get(i).type == DATA_TYPE.URL) {

                        URL strUrl = null;
                        Bitmap bitmap = null;
                        InputStream inputStream = null;
                        try {
                            strUrl = new URL(items.get(i).url);
                            HttpURLConnection con = (HttpURLConnection) strUrl.openConnection();
                            con.setDoInput(true);
                            con.connect();
                            inputStream = con.getInputStream();
                            bitmap = BitmapFactory.decodeStream(inputStream);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // cancel(true) marks the task cancelled but the loop goes on to the
                            // next item; the final list is then delivered through onCancelled.
                            cancel(true);
                        } catch (NullPointerException e) {
                            e.printStackTrace();
                            cancel(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            cancel(true);
                        }

                        // Declared outside the try so the catch can delete a file that was only
                        // partly written.
                        File myImagePath = null;
                        try {
                            String strUrlLocal;
                            if (strUrl != null) {
                                strUrlLocal = strUrl.getPath();
                            } else {
                                strUrlLocal = null;
                            }
                            if (strUrlLocal != null) {
                                // Keeps the leading slash, so "/packs/crown4.png" is saved as
                                // crown4.png in the folder.
                                strUrlLocal = strUrlLocal.substring(strUrlLocal.lastIndexOf('/'));
                            }

                            if (strUrlLocal != null && bitmap != null) {
                                myImagePath = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
                                myImagePath = new File(myImagePath, strUrlLocal);
                            }
                            FileOutputStream mFileOutputStream = null;
                            if (myImagePath != null) {
                                mFileOutputStream = new FileOutputStream(myImagePath);
                            }

                            if (bitmap != null) {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, mFileOutputStream);
                            }

                            if (mFileOutputStream != null) {
                                mFileOutputStream.flush();
                                mFileOutputStream.close();
                            }

                            if (myImagePath != null) {

                                MediaScannerConnection.scanFile(activity,
                                        new String[]{myImagePath.getPath()},
                                        new String[]{"image/png"},
                                        null);

                                // Only files that were written get a PATH item, so the list below
                                // holds just the successful downloads.
                                temp.add(new StickerItem(myImagePath.getAbsolutePath(), null, DATA_TYPE.PATH));
                            }
                        } catch (Exception e) {
                            // drop the partly written file
                            if (myImagePath != null) {
                                myImagePath.delete();
                            }
                            e.printStackTrace();
                        } finally {
                            if (inputStream != null) {
                                try {
                                    inputStream.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return temp;
        }

        /**
         * Forwards to onPostExecute, so a run with any failed item still updates the grid with the
         * stickers that were saved.
         */
        @Override
        protected void onCancelled(ArrayList<StickerItem> list) {
            onPostExecute(list);
        }

        /**
         * Puts the new PATH items after the current tile and PATH block, then removes the tile and
         * every URL item whose file now exists. Example: [tile, P, P, U1, U2] with only U1 saved
         * inserts at 3, giving [tile, P, P, P1, U1, U2]; removing the tile and U1 leaves [P, P,
         * P1, U2], padding is 3, and the grid scrolls to U2.
         */
        @Override
        protected void onPostExecute(ArrayList<StickerItem> list) {
            try {
                super.onPostExecute(list);

                if (list != null) {

                    // New PATH items go right after the saved ones, before any URLs that remain.
                    int insertAt = 0;
                    // Counts the tile and the PATH items, which always come before every URL item.
                    for (StickerItem item : stickers) {
                        if (item.type != DATA_TYPE.URL) {
                            insertAt++;
                        }
                    }
                    // The new files join the end of the saved block and so stay ahead of the URL
                    // items that remain.
                    stickers.addAll(insertAt, list);
                    int padding = 0;

                    // The loop runs over a copy so that removing from stickers does not throw
                    // ConcurrentModificationException. The newly saved PATH items were already
                    // inserted above, so they are counted in padding too.
                    ArrayList<StickerItem> temp = new ArrayList<>(stickers);
                    for (StickerItem item : temp) {
                        // The tile is removed here and does not come back, even if some stickers
                        // are still remote.
                        if (item.type == DATA_TYPE.DOWNLOAD) {
                            stickers.remove(item);
                        } else if (item.type == DATA_TYPE.URL) {
                            // The +1 drops the slash here, unlike the other name lookups, but File
                            // gives the same path either way.
                            String fileName = item.url.substring(item.url.lastIndexOf("/") + 1);
                            File file = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
                            File myImagePath = new File(file, fileName);
                            // A URL item is removed only when its file is on disk, so failed
                            // downloads stay in the grid for another try.
                            if (myImagePath.exists()) {
                                stickers.remove(item);
                            }
                        }
                        // padding ends as the number of PATH items, which is the index of the
                        // first URL item left.
                        if (item.type == DATA_TYPE.PATH) {
                            padding++;
                        }
                    }
                    // The whole list is refreshed because items were both added and removed at
                    // many places.
                    adapter.notifyDataSetChanged();
                    // Scrolls to the first sticker still remote, or to the end when none remain.
                    recyclerView.scrollToPosition(padding);

                    temp.clear();
                    dialog.dismiss();
                } else {

                    // A null list means the loop never started, so nothing in the grid changes.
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
     * Starts DownloadAllTask over the whole stickers list; it can be called from outside the
     * fragment, and shows a toast instead when NetworkUtils reports no network.
     */
    public void downloadAllStickers() {
        try {
            File file = new File(Constants.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");

            if (!file.exists()) {
                file.mkdirs();
            }
            // The folder is made before this check so the task can write into it.
            if (NetworkUtils.isNetworkAvailable(activity)) {
                // The task gets the live stickers list and picks out its URL items.
                new DownloadAllTask(stickers).execute();
            } else {
                Toast.makeText(activity, "Please Check Your Internet Connection.",
                        Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The host activity must implement this; the adapter and DownloadStickerTask cast activity to
     * it.
     */
    public interface StickerListener {
        /**
         * Receives the absolute path of a saved sticker file, after a tap on a PATH item or after
         * a single download finishes.
         */
        void onStickerSelected(String path);

        /**
         * Called when the download-all tile is tapped; the fragment only reports the tap and
         * downloads nothing itself.
         */
        void onDownloadRequested();
    }
}
