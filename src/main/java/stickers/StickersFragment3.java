/*
 * Shows one sticker category as a three-column grid that mixes sticker files already saved in a
 * shared storage folder with remote stickers not yet saved, and saves remote ones on demand.
 * onCreateView reads the category from the arguments and starts StickerLoadTask, which fills the
 * shared stickers list in the background and attaches the adapter afterwards. Tapping a tile does
 * one of three things: it hands a saved file path to the host activity through StickerListener,
 * starts DownloadStickerTask for one URL, or asks the host for a bulk download, which
 * downloadAllStickers runs as DownloadAllTask. Both download tasks write PNG files into the same
 * folder and register them with the media scanner. They then rewrite the stickers list on the main
 * thread and notify the adapter, so the list and the adapter must be kept in step.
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

/**
 * Owns the stickers list that the adapter and all three tasks read and rewrite; after the first
 * load, every rewrite happens on the main thread inside an onPostExecute.
 */
public class StickersFragment3 extends Fragment {

    /**
     * Set in onAttach and used as the context for toasts, dialogs and network checks, and as the
     * StickerListener target; null until the fragment is attached.
     */
    private Activity activity;
    /**
     * Kept both here and in the arguments; onCreateView overwrites it from the arguments, so a
     * recreated fragment still has its category before populateUrls or loadLocalStickers runs.
     */
    private FunnyImageEditingActivity.StickerCategory category;
    private RecyclerView recyclerView;
    /**
     * Display order kept by the tasks: an optional download-all tile at index 0, then saved PATH
     * stickers, then URL stickers still to be fetched.
     */
    private ArrayList<Sticker> stickers = new ArrayList<>();
    /**
     * Created in StickerLoadTask.onPostExecute; the download tasks call it directly, so it is null
     * until the first load has finished.
     */
    private StickerAdapter adapter;
    /**
     * Rebuilt by populateUrls for the current category; findMissingStickers turns the entries
     * without a saved file into URL tiles.
     */
    private ArrayList<String> urls = new ArrayList<>();
    /**
     * Appended to the storage path plus "/Funny Photo Editor" in every method that touches files,
     * giving the one folder where stickers of all categories are saved; the leading dot marks it
     * hidden on Unix-style file systems.
     */
    private static String stickersFolder = "/.funnyImagesStickers";

    // The fragment manager recreates a page with this constructor; onCreateView then reads the
    // category back from the arguments.
    public StickersFragment3(){
    }

    /**
     * Stores the category under "category", the key onCreateView reads, so the value survives
     * recreation through the no-argument constructor; putSerializable works because Java enums are
     * Serializable.
     */
    public StickersFragment3(FunnyImageEditingActivity.StickerCategory category){
        this.category = category;
        Bundle arguments = new Bundle();
        arguments.putSerializable("category", category);
        setArguments(arguments);
    }

    // Create your list of url of all stickers here...!!
    private void populateUrls(){
        // Cleared first so that a second load for the same fragment does not duplicate entries.
        urls.clear();

        // Each case adds twenty numbered URLs. A category with no case leaves the list empty, so
        // that page shows only saved stickers. A null category makes the switch throw, which
        // StickerLoadTask catches, keeping whatever was already in the list.
        switch (category){

            // The file name after the last slash, such as "cap1.png", is also the name the
            // download tasks save under, which is how findMissingStickers recognises a downloaded
            // copy.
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
     * Binds each Sticker to one item view according to its type; it reads the fragment's stickers
     * list directly instead of holding a copy, so every change to that list must be followed by a
     * notify call.
     */
    public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        /**
         * Used for inflating and as the Glide context; the fragment passes the attached activity.
         */
        private final Context context;

        StickerAdapter(@NonNull Context context){
            this.context = context;
        }


        /**
         * position is the index captured when the row was bound. Any exception, including a
         * ClassCastException when the activity does not implement StickerListener, is caught and
         * only printed.
         */
        private void onItemClick(int position, View view){
            try {
                Sticker sticker = stickers.get(position);
                // PATH hands the saved file's absolute path to the host at once, URL starts a
                // single download that later inserts a PATH tile, and DOWNLOAD leaves the bulk
                // download to the host.
                if (stickers.get(position).type == StickerType.PATH)
                    ((StickerListener) activity).onStickerReady(sticker.path);

                else if (stickers.get(position).type == StickerType.URL)
                    downloadSticker(sticker.url, position);

                else if (stickers.get(position).type == StickerType.DOWNLOAD)
                    ((StickerListener) activity).onDownloadRequested();

            } catch (Exception e){
                e.printStackTrace();
            }
        }


        /**
         * All three types share one layout and one view holder; getItemViewType is not overridden,
         * so viewType is always the default 0.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view = LayoutInflater.from(context).inflate(R.layout.funny_stickers_item,parent,false);
            return new StickerViewHolder(view);
        }

        /**
         * Views are recycled, so each branch sets the visibility of the placeholder, the layout
         * and the download symbol itself; otherwise a row last used for a URL tile could keep its
         * badge or stay hidden.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {

            try {
                StickerViewHolder viewHolder = (StickerViewHolder) holder;

                // For saved stickers the placeholder and layout visibility change only when Glide
                // reports the image ready; on failure they stay as the recycled row left them.
                if (stickers.get(position).type == StickerType.PATH){

                    try {
                        viewHolder.downloadSymbol.setVisibility(View.GONE);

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

                                        if (viewHolder.placeHolder.getVisibility() == View.VISIBLE)
                                            viewHolder.placeHolder.setVisibility(View.GONE);

                                        if (viewHolder.layout.getVisibility() != View.VISIBLE)
                                            viewHolder.layout.setVisibility(View.VISIBLE);

                                        // Returning false lets Glide still set the drawable into
                                        // the ImageView; true would mean the listener had consumed
                                        // the result.
                                        return false;
                                    }
                                })
                                .into(viewHolder.imageView);


                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }


                else if (stickers.get(position).type == StickerType.URL){


                    try {

                        // While the remote image loads, the placeholder view is shown and the
                        // layout is made INVISIBLE rather than GONE, which keeps its space in the
                        // row.
                        if (viewHolder.placeHolder.getVisibility() != View.VISIBLE)
                            viewHolder.placeHolder.setVisibility(View.VISIBLE);

                        if (viewHolder.layout.getVisibility() == View.VISIBLE)
                            viewHolder.layout.setVisibility(View.INVISIBLE);

                        // The placeholder drawable fills the ImageView itself while the network
                        // request runs, in addition to the separate placeholder view.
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

                                        if (viewHolder.placeHolder.getVisibility() == View.VISIBLE)
                                            viewHolder.placeHolder.setVisibility(View.GONE);

                                        if (viewHolder.layout.getVisibility() != View.VISIBLE)
                                            viewHolder.layout.setVisibility(View.VISIBLE);

                                        // The download badge appears only once the remote preview
                                        // has loaded, marking the tile as not yet saved.
                                        viewHolder.downloadSymbol.setVisibility(View.VISIBLE);

                                        viewHolder.imageView.invalidate();
                                        viewHolder.placeHolder.invalidate();

                                        return false;
                                    }
                                })
                                .into(viewHolder.imageView);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }


                }

                else if (stickers.get(position).type == StickerType.DOWNLOAD){

                    // The download-all tile shows a bundled drawable, so it needs no placeholder
                    // and no badge.
                    try {
                            viewHolder.downloadSymbol.setVisibility(View.GONE);

                            if (viewHolder.placeHolder.getVisibility() == View.VISIBLE)
                                viewHolder.placeHolder.setVisibility(View.GONE);

                            if (viewHolder.layout.getVisibility() != View.VISIBLE)
                                viewHolder.layout.setVisibility(View.VISIBLE);

                            Glide.with(context)
                                .load(R.drawable.download55)
                                .into(viewHolder.imageView);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                }

                // The lambda captures this bind's position, and the value is refreshed only when
                // the row is bound again, which is why DownloadStickerTask notifies the changed
                // range after inserting.
                viewHolder.imageView.setOnClickListener(view -> onItemClick(position, view));

            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        @Override
        public int getItemCount() {
            // Reads the live list, so the count changes as soon as a task edits stickers, even
            // before any notify call.
            return stickers.size();
        }


        public class StickerViewHolder extends RecyclerView.ViewHolder {

            ImageView imageView;
            ImageView downloadSymbol;
            ImageView placeHolder;
            RelativeLayout layout;

            public StickerViewHolder(@NonNull View itemView) {
                super(itemView);

                imageView = (ImageView) itemView.findViewById(R.id.funnyStickersItemImageView);
                downloadSymbol = (ImageView) itemView.findViewById(R.id.stickersDownloadSymbol);
                layout = (RelativeLayout) itemView.findViewById(R.id.stickersLayout);
                placeHolder = (ImageView) itemView.findViewById(R.id.placeHolderImageView);

                // Item size comes from the screen width, not the parent: width/3 by width/5. For
                // example, a 1080-pixel-wide screen gives 360 by 216 pixels, so three items fill
                // one row of the three-column grid when the RecyclerView spans the screen.
                int width = (getResources().getDisplayMetrics().widthPixels);

                // Set height & width at runtime...
                itemView.setLayoutParams(new FrameLayout.LayoutParams((int) (width/3f), (int) (width/5.0f)));

            }
        }

    }




    /**
     * One grid entry whose type decides which field is set: path for PATH, url for URL, neither
     * for the DOWNLOAD tile. Equality is by identity, which the remove calls in DownloadAllTask
     * rely on.
     */
    class Sticker {

        private String url;
        private String path;
        private StickerType type;

        Sticker(String path, String url, StickerType type){
            this.path = path;
            this.url = url;
            this.type = type;
        }
    }

    /**
     * PATH is a file already saved in the stickers folder, URL a remote image not yet saved,
     * DOWNLOAD the single download-all tile.
     */
    private enum StickerType {
        PATH,
        URL,
        DOWNLOAD,
    }


    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast assumes an Activity host; every later StickerListener call casts this same
        // reference.
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads the category back before anything uses it, because the field is empty when the
        // fragment was recreated through the no-argument constructor; requireArguments throws if
        // no arguments were set.
        category = (FunnyImageEditingActivity.StickerCategory) requireArguments().getSerializable("category");

        View view = inflater.inflate(R.layout.stickers_fragment_layout, container, false);
        // The load task's background work reads recyclerView's context, so this assignment must
        // stay ahead of the execute call below.
        recyclerView = (RecyclerView) view.findViewById(R.id.stickers_RecyclerView_Funny);

        //  Load stickers in background
        new StickerLoadTask().execute();

        return view;
    }


    // Load stickers in background...!!
    @SuppressLint("StaticFieldLeak")
    public class StickerLoadTask extends AsyncTask<Void,Void,Void> {


        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        /**
         * Rebuilds the list in display order: saved stickers, then URL tiles for every URL without
         * a saved file, with the download-all tile in front only when at least two downloads
         * remain. Any exception stops the build and leaves what was added so far.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            try {

                // Load All Local Stickers...
                stickers.clear();
                ArrayList<Sticker> loadStickers = loadLocalStickers();
                stickers.addAll(loadStickers);

                // Populate urls...
                populateUrls();

                // Download able stickers have URLs...
                ArrayList<Sticker> onlineStickers = findMissingStickers();

                // For example, six of twenty files missing gives the tile at index 0, the saved
                // stickers after it and six URL tiles at the end; one missing gives just the saved
                // stickers and one URL tile.
                if (onlineStickers.size() >= 2){
                    // Add download stickers option at first...
                    stickers.add(0,new Sticker(null,null,StickerType.DOWNLOAD));
                }

                stickers.addAll(onlineStickers);

            } catch (Exception e){
                e.printStackTrace();
            }

            return null;
        }

        /**
         * Runs on the main thread once the list is complete, so the adapter is created only when
         * the data is ready and the first layout shows the full list.
         */
        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            try {
                // Recyclerview...
                recyclerView.setLayoutManager(new GridLayoutManager(activity, 3, RecyclerView.VERTICAL, false));
                adapter = new StickerAdapter(activity);
                recyclerView.setAdapter(adapter);

            } catch (Exception e){
                e.printStackTrace();
            }

        }
    }


    /**
     * Returns the saved sticker files of the current category, sorted by FileNameComparator, and
     * creates the folder first if it is missing. Errors are printed and whatever was collected is
     * returned, so the caller always gets a list, possibly empty.
     */
    @NonNull
    private ArrayList<Sticker> loadLocalStickers(){
        ArrayList<Sticker> s = new ArrayList<>();

        try {

            File dir = new File(StorageUtils.getStoragePath(recyclerView.getContext())+"/Funny Photo Editor"+stickersFolder);

            if (!dir.exists()) {
                //noinspection ResultOfMethodCallIgnored
                dir.mkdirs();
            }

            // listFiles returns null when the folder cannot be read, which the next check treats
            // like an empty folder.
            File[] files = dir.listFiles();

            if (files != null && files.length > 0) {

                // Sorting gives the saved stickers the same order on every load, because
                // File.listFiles guarantees no order.
                Arrays.sort(files, FileNameComparator.INSTANCE);

                s.clear();

                for (File file : files) {

                    // The separator goes in front of the lowercased name so the category test
                    // below matches only at the start of the name: a category string "crown"
                    // matches "/crown3.png" but not "/flowerscrown3.png". This is how files of
                    // other categories in the shared folder are skipped.
                    String name = File.separator+(file.getName().toLowerCase()).trim();
                    String localStickerCategory = File.separator+category.toString().toLowerCase();


                    // Only names ending in png, jpg or jpeg pass to the category test; anything
                    // else is skipped.
                    if (!name.endsWith("png") && !name.endsWith("jpg") && !name.endsWith("jpeg"))
                        continue;

                    else if (name.contains(localStickerCategory))
                        s.add(new Sticker(file.getAbsolutePath(), null, StickerType.PATH));
                }

            }

        } catch (Exception e){
            e.printStackTrace();
        }

        return s;
    }

    /**
     * Checks every URL of the category against the stickers folder and returns a URL tile for each
     * one that has no file of the same name, in the order of urls.
     */
    @NonNull
    private ArrayList<Sticker> findMissingStickers() {

        ArrayList<Sticker> missingStickers = new ArrayList<>();

        for (String url : urls){
            // Image name...
            String urlPath = url.substring(url.lastIndexOf("/"));

            // Stickers Folder...
            File f = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor" + stickersFolder);

            // urlPath keeps its leading slash, for example "/cap3.png"; File(parent, child) still
            // joins it under the folder, giving the same file the download tasks write.
            if (!new File(f,urlPath).exists()){
                missingStickers.add(new Sticker(null, url, StickerType.URL));
            }
        }

        return missingStickers;
    }


    /**
     * Ensures the folder exists, then starts one DownloadStickerTask for the tapped URL tile, or
     * shows a toast when no network is available. position is the tile's current index, which the
     * task later removes and replaces.
     */
    private void downloadSticker(String url, int position){
        try {

            File f = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor" + stickersFolder);
            if (!f.exists())
                f.mkdirs();

            // Check internet connection...
            if (NetworkUtils.isNetworkAvailable(activity))
                new DownloadStickerTask(url, position).execute();
            else
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();

        } catch (Exception e){
            e.printStackTrace();
        }
    }


    /**
     * Public entry for the bulk download: ensures the folder exists and, when a network is
     * available, runs DownloadAllTask over the fragment's live stickers list. It reads
     * recyclerView, so it must not be called before onCreateView.
     */
    public void downloadAllStickers(){
        try {

            File f = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor" + stickersFolder);
            if (!f.exists())
                f.mkdirs();

            // Check internet connection...
            if (NetworkUtils.isNetworkAvailable(activity))
                new DownloadAllTask(stickers).execute();
            else
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();

        } catch (Exception e){
            e.printStackTrace();
        }

    }


    @SuppressLint("StaticFieldLeak")
    public class DownloadAllTask extends AsyncTask<Void,Void,ArrayList<Sticker>> {

        /**
         * The same list object as the fragment's stickers, not a copy; this task only reads it in
         * the background, and onPostExecute edits it on the main thread through
         * StickersFragment3.this.stickers.
         */
        ArrayList<Sticker> stickers;

        DownloadAllTask(ArrayList<Sticker> stickers){
            this.stickers = stickers;
        }

        Dialog dialog;
        ProgressBar progressBar;
        TextView progressText;
        /**
         * Index of the entry being processed; written on the background thread and read by
         * updateProgress on the main thread.
         */
        int progress = 0;

        /**
         * The percentage is progress*100 divided by the full list size, tiles of every type
         * included, so index 5 of 20 entries shows 25%. It runs once per entry before that entry
         * is fetched, so the last value shown for 20 entries is 95%. An empty list never calls it,
         * so the division never sees zero.
         */
        private void updateProgress(){
            progressBar.setProgress((progress * 100) / stickers.size());
            progressText.setText(((progress * 100) / stickers.size()) + "%");
        }


        /**
         * Builds a non-cancelable dialog so the user cannot leave it while files are written;
         * onPostExecute dismisses it in each of its branches.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {

                dialog = new Dialog(activity, R.style.MaterialDialogSheet);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                //noinspection ConstantConditions
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.downloading_all_stickers_dialog_layout);

                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                // The dialog takes 85% of the screen width, for example 918 pixels on a
                // 1080-pixel-wide screen.
                lp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
                dialog.getWindow().setAttributes(lp);

                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                progressBar = (ProgressBar) dialog.findViewById(R.id.progressbar_stickers_download);
                progressText = dialog.findViewById(R.id.progressStickersTV);

                progressBar.setMax(100);
                progressBar.setProgress(0);

                // change progressBar color...
                Drawable drawable = progressBar.getProgressDrawable().mutate();
                // mutate gives this bar its own drawable state, so the color filter does not tint
                // other progress bars that share the same drawable.
                drawable.setColorFilter(Color.parseColor("#FF8383"), PorterDuff.Mode.SRC_IN);
                progressBar.setProgressDrawable(drawable);

                dialog.show();

            } catch (Exception e){
                e.printStackTrace();
            }
        }


        // Download All Stickers in background...!!
        @SuppressLint("SetTextI18n")
        @Override
        protected ArrayList<Sticker> doInBackground(Void... voids) {

            // Collects only the stickers that were actually saved; a failed download adds nothing,
            // so a partial success still reaches onPostExecute.
            ArrayList<Sticker> downloadedStickers = new ArrayList<>();
            try {

                for (int i = 0; i < stickers.size(); i++){

                    progress = i;      // Set progress...
                    // progress is read when the posted runnable runs, so a fast loop may skip
                    // values, but the bar never moves backward.
                    activity.runOnUiThread(this::updateProgress);   // Update at UI thread...


                    Bitmap bitmap = null;

                    // Only URL tiles are fetched; PATH and DOWNLOAD entries just advance the
                    // progress.
                    if (stickers.get(i).type == StickerType.URL){

                        URL url = null;
                        InputStream inputStream = null;
                        File file = null;
                        FileOutputStream foutputStream = null;

                        try {
                            url = new URL(stickers.get(i).url);

                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setDoInput(true);
                            connection.connect();

                            inputStream = connection.getInputStream();
                            // decodeStream returns null for data it cannot decode, and the save
                            // step below then treats the entry as nothing to write.
                            bitmap = BitmapFactory.decodeStream(inputStream);

                        } catch (IOException e) {
                            e.printStackTrace();
                            // cancel(true) marks the task cancelled and interrupts this thread,
                            // but the loop does not check isCancelled and goes on with the next
                            // entries; the result then arrives in onCancelled instead of
                            // onPostExecute.
                            cancel(true);

                        } catch (NullPointerException e){
                            e.printStackTrace();
                            cancel(true);

                        } catch (Exception e) {
                            e.printStackTrace();
                            cancel(true);
                        }


                        try {
                            // The name is the last segment of the parsed URL's path, with its
                            // leading slash, so a query string never becomes part of the file
                            // name.
                            String urlPath = null,
                                    // Get the image path...
                                    imagePath = url != null ? url.getPath() : null;

                            // Image name...
                            if (imagePath != null)
                                urlPath = imagePath.substring(imagePath.lastIndexOf('/'));

                            // A file is chosen only when both a name and a decoded bitmap exist;
                            // otherwise file stays null and no stream is opened.
                            if (urlPath != null && bitmap != null){
                                // Stickers Folder...
                                File imagesDir = new File(StorageUtils.getStoragePath(recyclerView.getContext())+"/Funny Photo Editor"+stickersFolder);

                                // Target file in the stickers folder...
                                file = new File(imagesDir, urlPath);
                            }

                            // Every image is re-encoded as PNG under its original file name,
                            // whatever its source format; the quality value 100 is ignored for
                            // PNG, which is lossless.
                            foutputStream = file != null ? new FileOutputStream(file) : null;
                            // Store image to the created file...
                            if (bitmap != null)
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, foutputStream);

                            // The stream is closed here and again in finally; closing a
                            // FileOutputStream a second time has no effect.
                            if (foutputStream != null) {
                                foutputStream.flush();
                                foutputStream.close();
                            }

                            // The saved file becomes a PATH tile that onPostExecute adds to the
                            // fragment's list.
                            if (file != null) {
                                // The media scanner call returns at once and scans the new PNG
                                // asynchronously.
                                MediaScannerConnection.scanFile(activity, new String[]{file.getPath()}, new String[]{"image/png"}, null);
                                downloadedStickers.add(new Sticker(file.getAbsolutePath(), null, StickerType.PATH));
                            }

                        } catch (Exception e) {
                            // A failure after the file was opened deletes it, so a half-written
                            // image is not later taken for a saved sticker by findMissingStickers
                            // or loadLocalStickers.
                            try {
                                if (file != null)
                                    //noinspection ResultOfMethodCallIgnored
                                    file.delete();

                            } catch (Exception e1) {
                                e1.printStackTrace();
                            }

                            e.printStackTrace();

                        } finally {
                            // Both streams are closed here on every path, including when the
                            // request or decoding failed.
                            try {
                                if (foutputStream != null)
                                    foutputStream.close();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                            try {
                                if (inputStream != null)
                                    inputStream.close();

                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }

                }

            } catch (NumberFormatException e){
                e.printStackTrace();
            }


            return downloadedStickers;
        }


        /**
         * Runs on the main thread and is also reached through onCancelled, so it must cope with a
         * result that holds only some of the downloads.
         */
        @Override
        protected void onPostExecute(ArrayList<Sticker> downloadedStickers) {
            super.onPostExecute(downloadedStickers);

            try {
                if (downloadedStickers != null) {

                    // Newly saved stickers are inserted first, after the saved ones. Then the
                    // download-all tile and every URL tile whose file now exists are dropped.
                    int insertAt = 0;
                    // insertAt counts PATH and DOWNLOAD entries; in the usual order (tile, saved
                    // stickers, URL tiles) that is the index of the first URL tile. For example,
                    // the tile, 3 saved stickers and 5 URL tiles give insertAt 4.
                    for (Sticker itemToModal : StickersFragment3.this.stickers){
                        if (itemToModal.type != StickerType.URL){
                            insertAt++;
                        }
                    }
                    // With all 5 downloads saved, the list is now the tile, 3 saved, 5 new and 5
                    // URL tiles until the cleanup below.
                    StickersFragment3.this.stickers.addAll(insertAt, downloadedStickers);

                    // The loop runs over a copy because it removes from the live list; removing
                    // while iterating the live list would throw ConcurrentModificationException.
                    ArrayList<Sticker> temp = new ArrayList<>(StickersFragment3.this.stickers);
                    int n = 0;

                    for (Sticker s : temp){
                        if (s.type == StickerType.DOWNLOAD){
                            // The download-all tile is dropped after every bulk run, even when
                            // some downloads failed.
                            StickersFragment3.this.stickers.remove(s);
                        }

                        else if (s.type == StickerType.URL){
                            // Image name...
                            String urlPath = s.url;
                            // Here the name is taken without the slash, for example "cap3.png",
                            // which resolves to the same file as in findMissingStickers; only URL
                            // tiles whose file now exists are removed, so failed ones stay
                            // tappable.
                            urlPath = urlPath.substring(urlPath.lastIndexOf("/")+1);

                            // Stickers Folder...
                            File f = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor" + stickersFolder);

                            if (new File(f,urlPath).exists()){
                                StickersFragment3.this.stickers.remove(s);
                            }
                        }

                        // n counts PATH tiles in the snapshot, including those just inserted.
                        if (s.type == StickerType.PATH)
                            n++;
                    }

                    // The list changed in several places, so a full rebind is used, which also
                    // refreshes the positions captured by the click listeners.
                    adapter.notifyDataSetChanged();
                    // Continuing the example, 3 saved plus 5 new stickers give n = 8, which equals
                    // the list length once the tile and the five URL tiles are gone.
                    recyclerView.scrollToPosition(n);

                    temp.clear();
                    // Dismissed only after the adapter update, so the new grid is already in place
                    // when the dialog closes.
                    dialog.dismiss();

                } else {
                    dialog.dismiss();
                    Toast.makeText(activity, "Failed to download.", Toast.LENGTH_SHORT).show();
                }

            } catch (Exception e){
                e.printStackTrace();
                dialog.dismiss();
            }

        }

        @Override
        protected void onCancelled(ArrayList<Sticker> downloadedStickers) {
            // Sends cancellation through the same handling, so stickers saved before or after a
            // cancel are still inserted and the dialog is dismissed.
            onPostExecute(downloadedStickers);
        }
    }



    // Download Selected Stickers in background...!!
    @SuppressLint("StaticFieldLeak")
    public class DownloadStickerTask extends AsyncTask<String, String, String> {

        /**
         * Absolute URL of the tapped tile, as stored in its Sticker.
         */
        private String url;
        /**
         * Index of the tapped URL tile at click time; onPostExecute removes that index, so the
         * list must not shift while the download runs.
         */
        private int position;
        /**
         * Shown in onPreExecute and dismissed in onPostExecute on both outcomes.
         */
        private ProgressDialog progressDialog;

        // Constructor
        DownloadStickerTask(String url, int position){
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
            } catch (Exception e){
                e.printStackTrace();
            }

        }

        /**
         * Downloads and decodes one image, saves it as PNG under the URL's last path segment, and
         * returns the absolute path, or null when nothing was saved.
         */
        @Override
        protected String doInBackground(String... args) {

            URL aURL = null;
            HttpURLConnection conn;
            InputStream is = null;
            File myImagesDir = null;
            FileOutputStream fout = null;

            Bitmap bitmap = null;

            try {
                aURL = new URL(url);
                conn = (HttpURLConnection) aURL.openConnection();
                conn.setDoInput(true);
                conn.connect();
                is = conn.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);

            } catch (IOException e) {
                e.printStackTrace();
                // As in DownloadAllTask, cancel(true) does not end this method; the null bitmap
                // skips the save, and the null result goes through onCancelled to the failure
                // branch of onPostExecute.
                cancel(true);
            }
            catch (NullPointerException e){
                e.printStackTrace();
                cancel(true);
            }

            catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }

            try {

                // Get the image path...
                String imagePath = aURL != null ? aURL.getPath() : null,
                         // Image name...
                        urlPath = imagePath != null ? imagePath.substring(imagePath.lastIndexOf('/')) : null;


                // Target file in the stickers folder...
                if (urlPath != null && bitmap != null){
                    File f = new File(StorageUtils.getStoragePath(recyclerView.getContext())+"/Funny Photo Editor"+stickersFolder);

                    // Create a new file...
                    myImagesDir = new File(f, urlPath);
                }

                // With no bitmap or no name, no stream is opened and the method falls through to
                // return null.
                fout = myImagesDir != null ? new FileOutputStream(myImagesDir) : null;
                // Store image to the created file...
                if (bitmap != null)
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fout);

                if (fout != null) {
                    fout.flush();
                    fout.close();
                }

                // The media scan is started and the path returned before the finally block closes
                // the streams again.
                if (myImagesDir != null) {
                    MediaScannerConnection.scanFile(activity, new String[]{myImagesDir.getPath()}, new String[]{"image/png"}, null);
                    return myImagesDir.getAbsolutePath();
                }

            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                try {
                    if (fout != null) {
                        fout.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
                try {
                    if (is != null) {
                        is.close();
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }

            return null;
        }

        /**
         * Hands the saved path to the host activity; the cast assumes the host implements
         * StickerListener.
         */
        private void notifyListener(String path){
            ((StickerListener) activity).onStickerReady(path);
        }

        /**
         * On success it swaps the tapped URL tile for a PATH tile placed right after the saved
         * stickers and then tells the host; on null it only reports the failure.
         */
        @Override
        protected void onPostExecute(String s) {

            try {
                super.onPostExecute(s);

                if (s != null) {
                    progressDialog.dismiss();

                    // The tapped URL tile is removed first, so the PATH count below sees the list
                    // without it.
                    adapter.notifyItemRemoved(position);
                    stickers.remove(position);

                    int downloadedAndLocalStickers = 0;

                    // Counts the saved stickers to find where the new one goes.
                    for (Sticker sticker : stickers) {
                        if (sticker.type == StickerType.PATH)
                            downloadedAndLocalStickers++;
                    }

                    // This offset counts the download-all tile while it is still shown at
                    // index 0, whatever the number of URL tiles left. For example, with the
                    // tile, 3 local stickers and 5 URL tiles, clicking one URL tile leaves 3 PATH
                    // and 4 URL entries, so the new sticker goes to index 4, right after the local
                    // ones.
                    if (!stickers.isEmpty() && stickers.get(0).type == StickerType.DOWNLOAD)
                        downloadedAndLocalStickers++;

                    try {
                        stickers.add(downloadedAndLocalStickers, new Sticker(s, null, StickerType.PATH));
                        adapter.notifyItemInserted(downloadedAndLocalStickers);
                        // Rebinding from the insert point onward refreshes the positions that the
                        // click listeners of the moved rows captured.
                        adapter.notifyItemRangeChanged(downloadedAndLocalStickers, stickers.size());
                        recyclerView.scrollToPosition(downloadedAndLocalStickers);

                    } catch (Exception e){
                        e.printStackTrace();
                    }

                    // The host is told 500 ms later through a main-looper Handler instead of from
                    // inside onPostExecute; the path it gets is the one stored in the new tile.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> notifyListener(s),500);
                    
                } 
                else {
                    progressDialog.dismiss();
                    // Reached for any null result, whether the request failed or the data did not
                    // decode to a bitmap.
                    Toast.makeText(activity, "null image downloading...", Toast.LENGTH_SHORT).show();
                }
                
            } catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled(String s) {
            // Sends a cancelled download through the same success or failure handling.
            onPostExecute(s);
        }
    }

    /**
     * Implemented by the host activity; every call casts the attached activity to this type.
     */
    public interface StickerListener {
        /**
         * Receives the absolute path of a saved sticker file, either tapped in the grid or just
         * downloaded.
         */
        void onStickerReady(String stickerPath);
        /**
         * Called when the download-all tile is tapped; the bulk download itself runs through the
         * public downloadAllStickers method.
         */
        void onDownloadRequested();
    }

}
