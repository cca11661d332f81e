/*
 * Shows a three-column grid of stickers for one category. The grid mixes images already saved in a
 * hidden folder on device storage with remote PNGs that are not saved yet. LoadStickersTask builds
 * the shared stickers list off the main thread from the folder contents and the category's fixed
 * address list, then installs StickerAdapter, which binds each entry by its ItemType. Tapping a
 * saved sticker hands its path to the host activity through StickerListener, and tapping a remote
 * one runs ImageDownloadTask. Tapping the download-all tile asks the host, which can call
 * downloadAllStickers to run DownloadAllTask; both download tasks write PNG files into the same
 * folder, then rearrange the stickers list and notify the adapter.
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
import com.bumptech.glide.Glide;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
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

public class StickersFragment4 extends Fragment {

    /**
     * Set by the one-argument constructor and set again from the arguments in onCreateView.
     * populateUrls and loadLocalStickers both read it, so it must be set before LoadStickersTask
     * runs.
     */
    private FunnyImageEditingActivity.StickerCategory category;

    private Activity activity;
    /**
     * Each method that reads or writes sticker files appends this to the storage root and "/Funny
     * Photo Editor", so they all use one folder. The leading dot marks the folder as hidden under
     * the usual file-system convention.
     */
    private static String folderSuffix="/.funnyImagesStickers";

    private RecyclerView recyclerView;
    private StickerAdapter adapter;

    /**
     * Callbacks the host activity must implement, because the fragment casts its activity to this
     * type. onStickerReady receives the absolute path of a saved sticker, and onDownloadRequested
     * fires when the download-all tile is tapped.
     */
    public interface StickerListener {
        void onStickerReady(String stickerPath);
        void onDownloadRequested();
    }

    /**
     * The list the adapter shows, in order: an optional DOWNLOAD tile at index 0, then saved PATH
     * items, then URL items still to fetch. Loading, single downloads and the download-all task
     * all edit this one list in place, and the adapter reads it by position.
     */
    private ArrayList<StickerItem> stickers = new ArrayList<>();
    /**
     * Remote addresses for the current category, filled by populateUrls and compared against the
     * folder contents by findMissingUrls.
     */
    private ArrayList<String> urls = new ArrayList<>();

    // The fragment manager recreates a page with this constructor; onCreateView then reads the
    // category back from the arguments.
    public StickersFragment4() {
    }

    /**
     * Stores the category both in the field and in the arguments bundle, so the value survives
     * when the fragment is recreated through the no-argument constructor.
     */
    public StickersFragment4(FunnyImageEditingActivity.StickerCategory category) {
        this.category = category;
        Bundle arguments = new Bundle();
        arguments.putSerializable("category", category);
        setArguments(arguments);
    }

    /**
     * Each listed case adds twenty addresses whose last path segment is the category word plus a
     * number from 1 to 20, and the saved file is named after that last segment. Clearing first
     * keeps a repeated load from doubling the list, and a category with no case leaves the list
     * empty.
     */
    private void populateUrls() {
        urls.clear();

        // A null category throws here; when LoadStickersTask calls this, the exception is caught
        // and printed, and the list keeps whatever local items were already added.
        switch (category) {
            case CAP:
                urls.add("https://storage.googleapis.com/vectorstickers/cap1.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap2.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap3.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap4.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap5.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap6.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap7.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap8.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap9.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap10.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap11.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap12.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap13.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap14.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap15.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap16.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap17.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap18.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap19.png");
                urls.add("https://storage.googleapis.com/vectorstickers/cap20.png");
                break;
            case CROWN:
                urls.add("https://storage.googleapis.com/vectorstickers/crown1.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown2.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown3.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown4.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown5.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown6.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown7.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown8.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown9.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown10.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown11.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown12.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown13.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown14.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown15.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown16.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown17.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown18.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown19.png");
                urls.add("https://storage.googleapis.com/vectorstickers/crown20.png");
                break;
            case GLOWING:
                urls.add("https://storage.googleapis.com/vectorstickers/glowing1.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing2.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing3.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing4.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing5.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing6.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing7.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing8.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing9.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing10.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing11.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing12.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing13.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing14.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing15.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing16.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing17.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing18.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing19.png");
                urls.add("https://storage.googleapis.com/vectorstickers/glowing20.png");
                break;
            case GOGGLE:
                urls.add("https://storage.googleapis.com/vectorstickers/goggle1.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle2.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle3.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle4.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle5.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle6.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle7.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle8.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle9.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle10.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle11.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle12.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle13.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle14.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle15.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle16.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle17.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle18.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle19.png");
                urls.add("https://storage.googleapis.com/vectorstickers/goggle20.png");
                break;
            case MUSTACHE:
                urls.add("https://storage.googleapis.com/vectorstickers/mustache1.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache2.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache3.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache4.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache5.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache6.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache7.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache8.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache9.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache10.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache11.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache12.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache13.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache14.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache15.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache16.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache17.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache18.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache19.png");
                urls.add("https://storage.googleapis.com/vectorstickers/mustache20.png");
                break;
            case LOVETATTOOS:
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos1.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos2.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos3.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos4.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos5.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos6.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos7.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos8.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos9.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos10.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos11.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos12.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos13.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos14.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos15.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos16.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos17.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos18.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos19.png");
                urls.add("https://storage.googleapis.com/vectorstickers/lovetattoos20.png");
                break;
            case FLOWERSCROWN:
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown1.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown2.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown3.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown4.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown5.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown6.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown7.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown8.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown9.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown10.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown11.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown12.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown13.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown14.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown15.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown16.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown17.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown18.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown19.png");
                urls.add("https://storage.googleapis.com/vectorstickers/flowerscrown20.png");
                break;
            case EYEEXPRESSION:
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression1.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression2.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression3.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression4.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression5.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression6.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression7.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression8.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression9.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression10.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression11.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression12.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression13.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression14.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression15.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression16.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression17.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression18.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression19.png");
                urls.add("https://storage.googleapis.com/vectorstickers/eyeexpression20.png");
                break;
        }

    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // Kept for the dialogs, toasts, network checks and listener casts below; the cast assumes
        // the host context is an Activity.
        activity = (Activity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Reads the category from the arguments on every view creation, which covers instances
        // built through the no-argument constructor; requireArguments throws if no bundle was set.
        category = (FunnyImageEditingActivity.StickerCategory) requireArguments().getSerializable("category");
        View v = inflater.inflate(R.layout.stickers_fragment_layout,container,false);

        recyclerView = v.findViewById(R.id.stickers_RecyclerView_Funny);

        // Loading runs off the main thread and the adapter is set only afterwards, so the grid
        // stays empty until LoadStickersTask finishes.
        new LoadStickersTask().execute();
        return v;
    }

    /**
     * Binds entries of the fragment's stickers list directly, so any change to that list must be
     * followed by a notify call on this adapter.
     */
    public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Context context;

        StickerAdapter(Context context) {
            this.context = context;
        }

        /**
         * Holds the image, the layout around it, the placeholder and the download badge of one
         * grid cell.
         */
        public class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView stickerImage;
            RelativeLayout stickerLayout;
            ImageView placeHolder;
            ImageView downloadIcon;

            public StickerViewHolder(@NonNull View itemView) {
                super(itemView);
                stickerImage = itemView.findViewById(R.id.funnyStickersItemImageView);
                downloadIcon = itemView.findViewById(R.id.stickersDownloadSymbol);
                stickerLayout = itemView.findViewById(R.id.stickersLayout);
                placeHolder = itemView.findViewById(R.id.placeHolderImageView);

                // Each cell is sized from the screen width rather than from the parent: on a 1080
                // px wide screen the cell is 1080/3 = 360 px wide and 1080/5 = 216 px tall,
                // matching the three-column grid.
                int deviceWidth = getResources().getDisplayMetrics().widthPixels;

                int width = (int)((float)deviceWidth/3f);
                int height = (int)((float)deviceWidth/5f);

                itemView.setLayoutParams(new FrameLayout.LayoutParams(width,height));
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.funny_stickers_item,parent,false);

            return new StickerViewHolder(v);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holderr, int position) {
            try {
                StickerViewHolder holder = (StickerViewHolder) holderr;
                // Holders are reused between positions, so each branch resets the visibility of
                // the views it depends on instead of trusting what an earlier binding left behind.
                if(stickers.get(position).type==ItemType.PATH) {

                    holder.downloadIcon.setVisibility(View.GONE);

                    Glide.with(context)
                            .load(stickers.get(position).path)
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // Returning false from both callbacks lets Glide still deliver
                                    // the drawable to the image view. This callback only swaps the
                                    // placeholder for the sticker layout once the saved file has
                                    // loaded.
                                    if (holder.placeHolder.getVisibility()==View.VISIBLE)
                                    holder.placeHolder.setVisibility(View.GONE);
                                    if (holder.stickerLayout.getVisibility()!=View.VISIBLE)
                                    holder.stickerLayout.setVisibility(View.VISIBLE);
                                    return false;
                                }
                            })
                            .into(holder.stickerImage);
                }
                else if(stickers.get(position).type==ItemType.URL) {
                    // A remote sticker starts with the placeholder shown and the layout invisible
                    // rather than gone, which keeps its space in the cell while the image loads.
                    if(holder.placeHolder.getVisibility()!=View.VISIBLE)
                        holder.placeHolder.setVisibility(View.VISIBLE);
                    if(holder.stickerLayout.getVisibility() ==View.VISIBLE)
                    holder.stickerLayout.setVisibility(View.INVISIBLE);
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
                                    if (holder.placeHolder.getVisibility()==View.VISIBLE)
                                        holder.placeHolder.setVisibility(View.GONE);
                                    if (holder.stickerLayout.getVisibility()!=View.VISIBLE)
                                        holder.stickerLayout.setVisibility(View.VISIBLE);
                                    // The download badge appears only after the remote image has
                                    // arrived. It marks a sticker that is shown but not yet saved.
                                    holder.downloadIcon.setVisibility(View.VISIBLE);
                                    holder.stickerImage.invalidate();
                                    holder.placeHolder.invalidate();
                                    return false;
                                }
                            })
                            .into(holder.stickerImage);
                }
                else if(stickers.get(position).type==ItemType.DOWNLOAD) {

                    // The download-all tile shows a bundled drawable, so it needs no placeholder
                    // and no download badge.
                    holder.downloadIcon.setVisibility(View.GONE);
                    if (holder.placeHolder.getVisibility()==View.VISIBLE)
                        holder.placeHolder.setVisibility(View.GONE);
                    if (holder.stickerLayout.getVisibility()!=View.VISIBLE)
                        holder.stickerLayout.setVisibility(View.VISIBLE);
                        Glide.with(context)
                                .load(R.drawable.download55)
                                .into(holder.stickerImage);
                }

                // The listener captures the position at bind time, and onItemClick looks the item
                // up again by that position.
                holder.stickerImage.setOnClickListener(view -> onItemClick(position, view));
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Dispatches by item type: a saved sticker goes straight to the host, a remote one is
         * downloaded first, and the tile asks the host to start a bulk download. If the host does
         * not implement StickerListener, the cast throws, and the exception is caught and printed
         * here.
         */
        private void onItemClick(int position, View view) {
            try {
                StickerItem item = stickers.get(position);

                if(stickers.get(position).type==ItemType.PATH) {
                    ((StickerListener) activity).onStickerReady(item.path);
                }
                else if(stickers.get(position).type==ItemType.URL) {
                    downloadSticker(item.url,position);
                }
                else if(stickers.get(position).type==ItemType.DOWNLOAD) {
                    ((StickerListener) activity).onDownloadRequested();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * The count follows the shared stickers list, so the grid length changes whenever the
         * tasks add or remove entries.
         */
        @Override
        public int getItemCount() {
            return stickers.size();
        }
    }

    /**
     * Makes sure the sticker folder exists before starting the task. When NetworkUtils reports no
     * connection, it shows a toast and starts nothing.
     */
    private void downloadSticker(String url, int position) {
        try {
            File file = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor"+folderSuffix);
            if (!file.exists()) {
                file.mkdirs(); // 'file' folder Created here
            }
            if(NetworkUtils.isNetworkAvailable(activity))
                new ImageDownloadTask(url,position).execute();
            else
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Downloads one remote sticker, saves it as a PNG in the sticker folder and turns its URL
     * entry into a PATH entry. The stored position is the entry's index in stickers at the time
     * the cell was bound.
     */
    @SuppressLint("StaticFieldLeak")
    public class ImageDownloadTask extends AsyncTask<String, String, String> {
        private String imageUrl;
        private int position;
        private ProgressDialog progressDialog;

        ImageDownloadTask(String imageUrl ,int position) {
            this.imageUrl = imageUrl;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();
                // The dialog stays up until onPostExecute dismisses it in either of its branches.
                progressDialog = new ProgressDialog(StickersFragment4.this.activity);
                progressDialog.setMessage("Downloading, please wait...");
                progressDialog.show();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected String doInBackground(String... strings) {
            // Works in two phases. The first fetches and decodes the image, and any failure there
            // calls cancel(true), so AsyncTask delivers the result to onCancelled instead of
            // onPostExecute. The second phase still runs, but it writes only when both the address
            // and a decoded bitmap exist.
            Bitmap bitmap = null;
            URL Url = null;
            InputStream is = null;
            FileOutputStream output = null;
            try {
                Url = new URL(imageUrl);
                HttpURLConnection connection = (HttpURLConnection) Url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                is = connection.getInputStream();
                bitmap = BitmapFactory.decodeStream(is);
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
                String path = null;
                if (Url != null) {
                    path = Url.getPath();
                }
                String filename = null;
                if (path != null) {
                    // The file name keeps its leading slash, for example "/cap3.png" for an
                    // address ending in cap3.png. File appends it to the folder path, which gives
                    // the same name findMissingUrls checks.
                    filename = path.substring(path.lastIndexOf('/'));
                }
                File file = null;
                if (filename != null && bitmap != null) {
                    File direct = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor"+folderSuffix);
                    file = new File(direct, filename);
                }

                if (file != null) {
                    output = new FileOutputStream(file);
                }

                if (bitmap != null) {
                    // PNG is lossless, so the quality value of 100 does not change the output.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                }

                if (output != null) {
                    output.flush();
                    output.close();
                }

                // Tells the media scanner about the new file and returns its absolute path; a null
                // result means nothing was written.
                if (file != null) {
                    MediaScannerConnection.scanFile(StickersFragment4.this.activity,
                            new String[]{file.getPath()},
                            new String[]{"image/png"},
                            null);
                    return file.getAbsolutePath();
                } else {
                    return null;
                }
            } catch (Exception e) {
                e.printStackTrace();

            } finally {
                // Both streams are closed here whatever happened above. Closing the output again
                // after the close inside the try has no further effect under the Closeable
                // contract.
                try {
                    if (output != null) {
                        output.close();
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
            // Reached when the save phase threw, so the caller sees the same null as when nothing
            // was written.
            return null;
        }

        @Override
        protected void onPostExecute(String path) {
            try {
                super.onPostExecute(path);
                // A non-null path means the file was written.
                if (path != null) {
                    progressDialog.dismiss();

                    // Drops the tapped URL entry at its bound position; the saved copy is re-added
                    // below as a PATH entry.
                    adapter.notifyItemRemoved(position);

                    stickers.remove(position);

                    // insert after the local stickers, and after the download-all item when it is shown
                    int lastAdded = 0;
                    // Worked example: with [DOWNLOAD, P, P, P, U, U] after the removal, three PATH
                    // items plus the tile give 4. The new entry therefore lands right after the
                    // last saved sticker.
                    for(StickerItem item : stickers) {
                        if(item.type==ItemType.PATH) {
                            lastAdded++;
                        }
                    }
                    // The download-all item, while still shown, takes the slot at the front.
                    if(!stickers.isEmpty() && stickers.get(0).type==ItemType.DOWNLOAD) {
                        lastAdded++;
                    }
                    try{
                        stickers.add(lastAdded, new StickerItem(path,null, ItemType.PATH));
                        adapter.notifyItemInserted(lastAdded);
                        // Rebinds from the insertion point on, so the click listeners there pick
                        // up the shifted positions they capture at bind time.
                        adapter.notifyItemRangeChanged(lastAdded,stickers.size());
                        recyclerView.scrollToPosition(lastAdded);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    // The host gets the saved path 500 ms after the list update, posted on the
                    // main looper.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> notifyListener(path), 500);
                } else {
                    // Reached both when the save produced no file and, through onCancelled, when
                    // the fetch failed.
                    progressDialog.dismiss();
                    Toast.makeText(activity, "null image downloading...", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled(String path) {
            onPostExecute(path);
        }

        /**
         * The cast requires the host activity to implement StickerListener.
         */
        private void notifyListener(String path) {
            ((StickerListener) activity).onStickerReady(path);
        }
    }

    /**
     * PATH entries hold a saved file, URL entries hold a remote address not yet saved, and
     * DOWNLOAD is the download-all tile.
     */
    private enum ItemType {
        PATH,URL,DOWNLOAD
    }
    /**
     * The constructor calls in this class set only the field that matches the type; the DOWNLOAD
     * tile leaves both path and url null.
     */
    class StickerItem {
        private String url;

        private ItemType type;

        private String path;

        StickerItem(String path, String url, ItemType type) {
            this.path = path;
            this.url = url;
            this.type = type;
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
            try{
                // Clearing first makes a repeated load start from an empty list instead of
                // appending duplicates.
                stickers.clear();

                ArrayList<StickerItem> localStickers = loadLocalStickers();

                stickers.addAll(localStickers);

                populateUrls();

                // This local urls shadows the field of the same name; it holds URL items, not
                // address strings.
                ArrayList<StickerItem> urls = findMissingUrls();
                // The tile goes to index 0 only when at least two stickers are missing, so a
                // single missing sticker is fetched only by tapping it. For example, 2 missing
                // gives the tile and 1 missing does not.
                if(urls.size()>=2)
                    stickers.add(0,new StickerItem(null,null,ItemType.DOWNLOAD));
                stickers.addAll(urls);
            }catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Three columns, matching the width/3 cell size set in StickerViewHolder.
            recyclerView.setLayoutManager(new GridLayoutManager(activity,3,RecyclerView.VERTICAL,false));
            adapter = new StickerAdapter(activity);
            recyclerView.setAdapter(adapter);
        }
    }

    /**
     * Lists the sticker folder, sorts it with FileNameComparator, and keeps the image files whose
     * names start with the category's text. Any failure is printed and returns whatever was
     * collected so far.
     */
    private ArrayList<StickerItem> loadLocalStickers() {
        ArrayList<StickerItem> localStickers = new ArrayList<>();
        try {
            File file = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor" + folderSuffix);
            // Creating the folder here lets a first run list an empty folder instead of a missing
            // one.
            if (!file.exists()) {
                file.mkdirs(); // 'file' folder Created here
            }
            // get all items from local directory and store into 'localStickers'
            File[] files = file.listFiles();
            if (files!=null && files.length > 0) {
                Arrays.sort(files, FileNameComparator.INSTANCE);
                localStickers.clear(); // clear previous items if any
                for (File file1 : files) {
                    // Putting the separator in front of both strings makes contains match only at
                    // the start of the name. For category text "crown", "/crown4.png" contains
                    // "/crown" but "/flowerscrown4.png" does not.
                    String fname = File.separator + (file1.getName().toLowerCase().trim());
                    String fcategory = File.separator + category.toString().toLowerCase();
                    // Only names ending in png, jpg or jpeg are kept. The test has no dot, so it
                    // checks only the last letters.
                    if (fname.endsWith("png") || fname.endsWith("jpg") || fname.endsWith("jpeg")) {
                        if (fname.contains(fcategory))
                            localStickers.add(new StickerItem(file1.getAbsolutePath(),null, ItemType.PATH));
                    }
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
        return localStickers;
    }

    /**
     * Returns a URL item for each address in urls whose file is not yet in the sticker folder, in
     * the order of urls. An empty urls gives an empty result.
     */
    private ArrayList<StickerItem> findMissingUrls() {
        ArrayList<StickerItem> missingUrls = new ArrayList<>();
        try {
            for (String url : urls) {
                // The name keeps its leading slash, for example "/crown7.png", and is joined under
                // the folder the same way ImageDownloadTask names the file it saves.
                String filename = url.substring(url.lastIndexOf("/"));

                File file = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor" + folderSuffix);

                File file1 = new File(file,filename);
                if(!file1.exists()) {
                    missingUrls.add(new StickerItem(null,url,ItemType.URL));
                }
            }
        }catch (Exception e){
            e.printStackTrace();
        }
       return missingUrls;
    }

    /**
     * Starts DownloadAllTask on the current stickers list after making sure the folder exists.
     * With no network it only shows a toast.
     */
    public void downloadAllStickers() {
        try{
            File file = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor"+folderSuffix);
            if (!file.exists()) {
                file.mkdirs(); // 'file' folder Created here
            }
            if(NetworkUtils.isNetworkAvailable(activity))
                new DownloadAllTask(stickers).execute();
            else
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @SuppressLint("StaticFieldLeak")
    public class DownloadAllTask extends AsyncTask<Void, Void, ArrayList<StickerItem>> {
        ArrayList<StickerItem> items;
        int progress = 0;

        ProgressBar progressBar;
        TextView progressText;
        private Dialog dialog;

        /**
         * Keeps a reference to the list it is given, not a copy; downloadAllStickers passes
         * stickers itself.
         */
        DownloadAllTask(ArrayList<StickerItem> data) {
            this.items = data;
        }

        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();

                dialog = new Dialog(activity, R.style.MaterialDialogSheet);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.downloading_all_stickers_dialog_layout);
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                // The dialog is 85% of the screen width, for example 918 px on a 1080 px screen.
                layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
                dialog.getWindow().setAttributes(layoutParams);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);

                progressBar = dialog.findViewById(R.id.progressbar_stickers_download);
                progressText = dialog.findViewById(R.id.progressStickersTV);

                progressBar.setMax(100);
                progressBar.setProgress(0);

                // mutate gives this bar its own drawable state, so the colour filter does not
                // spread to other views sharing the same drawable.
                Drawable drawable = progressBar.getProgressDrawable().mutate();
                drawable.setColorFilter(Color.parseColor("#FF8383"), PorterDuff.Mode.SRC_IN);
                progressBar.setProgressDrawable(drawable);

                dialog.show();
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected ArrayList<StickerItem> doInBackground(Void... voids) {
            // A fetch failure calls cancel(true), which does not stop the loop. Instead, the final
            // list is routed to onCancelled, which passes it on to onPostExecute.
            ArrayList<StickerItem> downloaded = null;
            try {
                downloaded = new ArrayList<>();
                for (int i = 0; i < items.size(); i++) {
                    final int j = i;
                    // progress is set before item i is handled, so the percentage counts items
                    // started. With 21 items, item 4 shows 4*100/21 = 19% and the last item shows
                    // 95%.
                    progress = i;
                    // The progress views are touched only on the main thread, through
                    // runOnUiThread.
                    activity.runOnUiThread(this::updateProgress);
                    // The DOWNLOAD tile and PATH entries are skipped; only URL entries are
                    // fetched.
                    if (items.get(j).type == ItemType.URL) {
                        URL Url = null;
                        Bitmap bitmap = null;
                        InputStream is = null;
                        try {
                            Url = new URL(items.get(j).url);
                            HttpURLConnection connection = (HttpURLConnection) Url.openConnection();
                            connection.setDoInput(true);
                            connection.connect();
                            is = connection.getInputStream();
                            bitmap = BitmapFactory.decodeStream(is);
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
                        File file = null;
                        FileOutputStream output = null;
                        try {

                            String path = null;
                            if (Url != null) {
                                path = Url.getPath();
                            }
                            String filename = null;
                            if (path != null) {
                                // As in ImageDownloadTask, the name keeps its leading slash.
                                filename = path.substring(path.lastIndexOf('/'));
                            }
                            if (filename != null && bitmap != null) {
                                File direct = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor" + folderSuffix);
                                file = new File(direct, filename);
                            }

                            if (file != null) {
                                output = new FileOutputStream(file);
                            }

                            if (bitmap != null) {
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, output);
                            }

                            if (output != null) {
                                output.flush();
                                output.close();
                            }

                            if (file != null) {
                                MediaScannerConnection.scanFile(StickersFragment4.this.activity,
                                        new String[]{file.getPath()},
                                        new String[]{"image/png"},
                                        null);
                                // Each saved file is collected as a PATH item, and onPostExecute
                                // adds these to the list.
                                downloaded.add(new StickerItem(file.getAbsolutePath(), null, ItemType.PATH));
                            }

                        } catch (Exception e) {
                            // A failed write deletes the file, so loadLocalStickers never lists a
                            // half-written image as a saved sticker.
                            if (file != null) {
                                file.delete();
                            }
                            e.printStackTrace();
                        }finally {
                            try {
                                if (output != null) {
                                    output.close();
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
                    }
                }
            }catch (Exception e){
                e.printStackTrace();
            }
            return downloaded;
        }

        @Override
        protected void onPostExecute(ArrayList<StickerItem> items) {
            try {
                super.onPostExecute(items);
                // This items is the parameter, the list of new PATH entries, and it shadows the
                // field that refers to stickers. An empty list still runs the merge below, which
                // removes the tile.
                if (items!=null) {
                    // Counting the non-URL entries gives the index just past the tile and the
                    // saved stickers. With [DOWNLOAD, P, P, U, U, U] it is 3, so the new entries
                    // go in front of the first URL entry.
                    int insertAt = 0;
                    for (StickerItem itemToModal : stickers) {
                        if (itemToModal.type != ItemType.URL) {
                            insertAt++;
                        }
                    }
                    stickers.addAll(insertAt, items);

                    // The loop walks a copy so that entries can be removed from stickers without a
                    // ConcurrentModificationException.
                    ArrayList<StickerItem> temp = new ArrayList<>(stickers);
                    int lastAdded = 0;
                    for (StickerItem item : temp) {
                        String filename;
                        // The tile is removed whatever the outcome of the individual downloads.
                        if (item.type == ItemType.DOWNLOAD) {
                            stickers.remove(item);
                            continue;
                        }
                        // Here the name drops the leading slash (+1), which points at the same
                        // file under the folder as the slash-prefixed names used elsewhere.
                        if (item.type == ItemType.URL) {
                            filename = item.url;
                            filename = filename.substring(filename.lastIndexOf("/") + 1);
                            File file = new File(StorageUtils.getStoragePath(recyclerView.getContext()) + "/Funny Photo Editor" + folderSuffix);
                            File file1 = new File(file, filename);
                            // URL items whose file now exists are removed, because the PATH items
                            // inserted above stand in for them.
                            if (file1.exists()) {
                                stickers.remove(item);
                            }
                        }
                        // lastAdded counts PATH items in the copy, including the newly inserted
                        // ones.
                        if (item.type == ItemType.PATH) {
                            lastAdded++;
                        }
                    }
                    // Several inserts and removals happened above, so the whole list is rebound at
                    // once.
                    adapter.notifyDataSetChanged();
                    recyclerView.scrollToPosition(lastAdded);
                    temp.clear();
                    dialog.dismiss();
                }
                else {
                    // items is null only if doInBackground failed before creating its list.
                    dialog.dismiss();
                    Toast.makeText(activity, "Failed to download.", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){
                e.printStackTrace();
                dialog.dismiss();
            }
        }

        @Override
        protected void onCancelled(ArrayList<StickerItem> items) {
            onPostExecute(items);
        }

        @SuppressLint("SetTextI18n")
        private void updateProgress() {
            // Integer percentage of items started, for example 10 of 40 gives 25. It is posted
            // only from inside the loop, where items has at least one entry.
            int p = progress * 100 / items.size();
            progressBar.setProgress(p);
            progressText.setText(p + "%");
        }
    }
}
