/*
 * Shows one sticker category as a three-column grid, mixing images already saved under the app's
 * storage folder with remote images not yet saved there, and downloads remote ones singly or all
 * at once. onCreateView reads the category and starts LoadStickersTask, which fills the shared
 * stickers list and then attaches StickersAdapter. Taps are routed by item type: saved images and
 * the download-all tile go to the host activity through StickerListener, while remote images start
 * SingleStickerDownloadTask. Both download tasks write PNG files into the same folder and then
 * rearrange the shared list so saved items stay ahead of remote ones.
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

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;

import galsavio.funny_photo_editor.FunnyImageEditingActivity;
import galsavio.funny_photo_editor.R;
import galsavio.funny_photo_editor.StorageUtils;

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

public class StickersFragment5 extends Fragment {

    /**
     * Set in onAttach; it is used as the Glide and dialog context and is cast to StickerListener
     * on every tap, so the host must implement that interface.
     */
    private  Activity activity;
    private RecyclerView recyclerView;
    private StickersAdapter adapter;
    /**
     * The single list the adapter reads, kept in the order [optional download tile] saved items,
     * then remote items; the tasks insert and remove by index on the assumption that this order
     * holds.
     */
    private ArrayList<StickerItem> stickers = new ArrayList<>();
    private  FunnyImageEditingActivity.StickerCategory category;
    /**
     * Rebuilt by fillUrlsForCategory on each load and compared against the storage folder by
     * collectMissingStickers.
     */
    private ArrayList<String> stickerUrls=new ArrayList<>();
    /**
     * Appended after "/Funny Photo Editor" under StorageUtils' storage path; every method here
     * rebuilds the same folder from it, so loading, the missing-file check and both downloads all
     * agree on where sticker files live.
     */
    private static String folderSuffix="/.funnyImagesStickers";


    // The fragment manager recreates a page with this constructor; onCreateView then reads the
    // category back from the arguments.
    public StickersFragment5(){
    }

    /**
     * Besides setting the field, the category is put into the arguments Bundle, because
     * onCreateView always reads it back from there and overwrites this field.
     */
    public StickersFragment5(FunnyImageEditingActivity.StickerCategory category){
        this.category=category;
        Bundle arguments = new Bundle();
        arguments.putSerializable("category", category);
        setArguments(arguments);
    }

    /**
     * onStickerReady receives the absolute path of a saved sticker file; onDownloadRequested fires
     * when the download-all tile is tapped.
     */
    public interface StickerListener {
        void onStickerReady(String path);
        void onDownloadRequested();
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // Throws ClassCastException if the context is not an Activity; the stored reference
        // outlives this call and is used from background tasks' UI callbacks.
        activity = (Activity) context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // requireArguments throws IllegalStateException if the fragment was created without
        // arguments; the Serializable cast must match the type put in by the category constructor.
        category = (FunnyImageEditingActivity.StickerCategory) requireArguments().getSerializable("category");
        View view;
        view = inflater.inflate(R.layout.stickers_fragment_layout, container, false);
        // recyclerView must be assigned before the task starts, since the background work calls
        // recyclerView.getContext() to locate the storage folder.
        recyclerView = view.findViewById(R.id.stickers_RecyclerView_Funny);
        new LoadStickersTask().execute();
        return view;
    }

    /**
     * Builds the sticker list off the main thread by scanning the storage folder, then attaches
     * the grid and adapter on the main thread once the list is ready.
     */
    @SuppressLint("StaticFieldLeak")
    public class LoadStickersTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... voids) {
            // Clearing first means a repeated load, such as after the view is recreated, starts
            // from an empty list instead of appending duplicates.
            stickers.clear();

            ArrayList<StickerItem> localStickers = loadLocalStickers();
            stickers.addAll(localStickers);

            // The URL list must be filled before collectMissingStickers runs, because that method
            // only walks stickerUrls.
            fillUrlsForCategory();
            ArrayList<StickerItem> remoteStickers = collectMissingStickers();

            // The download-all tile appears only when two or more remote stickers are missing;
            // with 0 or 1 the grid shows just the saved items and any single remote item.
            if (remoteStickers.size()>=2)
            {
                // Index 0 keeps the tile ahead of every saved item, which
                // SingleStickerDownloadTask relies on when it adds one to its insert position.
                stickers.add(0,new StickerItem(null,null,ItemType.DOWNLOAD));
            }

            // Remote items go last, after all saved items, giving the [tile] saved remote order
            // the download tasks depend on.
            stickers.addAll(remoteStickers);

            return null;
        }

        @Override
        protected void onPostExecute(Void unused) {
            super.onPostExecute(unused);
            // Three columns matches the ItemViewHolder width of one third of the screen.
            recyclerView.setLayoutManager(new GridLayoutManager(activity, 3, RecyclerView.VERTICAL, false));

            // The adapter is created only here, after the list is complete, so it never reads a
            // list that the background thread is still filling.
            adapter = new StickersAdapter(activity);
            recyclerView.setAdapter(adapter);

        }


    }

    /**
     * PATH items hold a saved file path, URL items hold a remote address not yet saved, and
     * DOWNLOAD is the download-all tile with neither.
     */
    private enum ItemType {
        PATH, URL, DOWNLOAD
    }

    /**
     * Only the field matching the type is set; the other is null. No equals override, so list
     * removals of a StickerItem match by identity.
     */
    class StickerItem {
        private String path;
        private String url;
        private ItemType type;

        StickerItem(String path,String url,ItemType type)
        {
            this.path=path;
            this.url=url;
            this.type=type;
        }
    }

    /**
     * Every bind and tap reads the outer stickers list directly, so any change to that list must
     * be followed by a matching notify call.
     */
    public class StickersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        private final Context context;

        StickersAdapter(Context context) {
            this.context = context;
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View view;
            view = LayoutInflater.from(context).inflate(R.layout.funny_stickers_item, parent, false);
            return new ItemViewHolder(view);
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            ItemViewHolder itemViewHolder = (ItemViewHolder) holder;
            // Saved stickers load straight from their file path; the placeholder is hidden and the
            // sticker layout shown only once Glide reports the image ready.
            if (stickers.get(position).type==ItemType.PATH)
            {
                itemViewHolder.downloadSymbol.setVisibility(View.GONE);
                Glide.with(context).load(stickers.get(position).path)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {

                                // Returning false lets Glide continue with its normal failure
                                // handling instead of treating the failure as consumed.
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                // Recycled holders may still carry the URL-state visibility, so
                                // both views are reset here when the image arrives.
                                if (itemViewHolder.placeHolderView.getVisibility() == View.VISIBLE) {
                                    itemViewHolder.placeHolderView.setVisibility(View.GONE);
                                }
                                if (itemViewHolder.stickersLayout.getVisibility() != View.VISIBLE) {
                                    itemViewHolder.stickersLayout.setVisibility(View.VISIBLE);
                                }
                                return false;
                            }
                        }).into(itemViewHolder.imageView);
            }
            else if (stickers.get(position).type==ItemType.URL)
            {
                // Remote items start with the placeholder visible and the sticker layout INVISIBLE
                // rather than GONE, so the cell keeps its size while the image loads.
                if (itemViewHolder.placeHolderView.getVisibility() != View.VISIBLE)
                {
                    itemViewHolder.placeHolderView.setVisibility(View.VISIBLE);
                }
                if (itemViewHolder.stickersLayout.getVisibility() == View.VISIBLE)
                {
                    itemViewHolder.stickersLayout.setVisibility(View.INVISIBLE);
                }
                // The placeholder drawable fills the image view while the remote image is fetched;
                // the download symbol is shown only after a successful load.
                Glide.with(context).load(stickers.get(position).url)
                        .apply(new RequestOptions().placeholder(R.drawable.ic_sticker_place_holder))
                                .listener(new RequestListener<Drawable>() {
                    @Override
                    public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                        return false;
                    }

                    @Override
                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                        if (itemViewHolder.placeHolderView.getVisibility() == View.VISIBLE)
                        {
                            itemViewHolder.placeHolderView.setVisibility(View.GONE);
                        }
                        if (itemViewHolder.stickersLayout.getVisibility() != View.VISIBLE)
                        {
                            itemViewHolder.stickersLayout.setVisibility(View.VISIBLE);
                        }
                        itemViewHolder.downloadSymbol.setVisibility(View.VISIBLE);
                        // Both views are invalidated so they redraw after the visibility changes
                        // made inside the Glide callback.
                        itemViewHolder.imageView.invalidate();
                        itemViewHolder.placeHolderView.invalidate();
                        return false;
                    }
                }).into(itemViewHolder.imageView);
            }
            else if (stickers.get(position).type==ItemType.DOWNLOAD)
            {
                // The tile shows a bundled drawable, so it is made visible at once without waiting
                // for a load callback.
                itemViewHolder.downloadSymbol.setVisibility(View.GONE);
                if (itemViewHolder.placeHolderView.getVisibility() == View.VISIBLE)
                {
                    itemViewHolder.placeHolderView.setVisibility(View.GONE);
                }
                if (itemViewHolder.stickersLayout.getVisibility() != View.VISIBLE)
                {
                    itemViewHolder.stickersLayout.setVisibility(View.VISIBLE);
                }
                Glide.with(context).load(R.drawable.download55).into(itemViewHolder.imageView);
            }

            // The lambda captures the position at bind time; after list changes, the adapter's
            // notifyItemRangeChanged calls rebind the affected cells so the captured positions are
            // refreshed.
            itemViewHolder.imageView.setOnClickListener(view -> onItemClick(position,view));
        }

        @Override
        public int getItemCount() {
            return stickers.size();
        }

        /**
         * Dispatches on the item's type: saved stickers go straight to the activity, remote
         * stickers start a single download, and the tile asks the activity to start the bulk
         * download.
         */
        private void onItemClick(int position, View view) {
            StickerItem stickerItem=stickers.get(position);
            if (stickers.get(position).type==ItemType.PATH)
            {
                ((StickerListener)activity).onStickerReady(stickerItem.path);
            }
            else if (stickers.get(position).type==ItemType.URL)
            {
                // The position is passed along so the download task can later remove this exact
                // entry from the list.
                downloadSticker(stickerItem.url,position);
            }
            else if (stickers.get(position).type==ItemType.DOWNLOAD)
            {
                ((StickerListener)activity).onDownloadRequested();
            }

        }

        public class ItemViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            ImageView downloadSymbol,placeHolderView;
            RelativeLayout stickersLayout;
            public ItemViewHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.funnyStickersItemImageView);
                downloadSymbol = itemView.findViewById(R.id.stickersDownloadSymbol);
                stickersLayout = itemView.findViewById(R.id.stickersLayout);
                placeHolderView = itemView.findViewById(R.id.placeHolderImageView);
                // Each cell is a third of the screen wide and a fifth high; on a 1080-pixel-wide
                // screen that is 360 by 216 pixels.
                int screenWidth = getResources().getDisplayMetrics().widthPixels;
                itemView.setLayoutParams(new FrameLayout.LayoutParams((int) (screenWidth / 3f), (int) (screenWidth / 5f)));
            }
        }
    }

    /**
     * Downloads every remote item in the given list one after another behind a modal progress
     * dialog, then merges the saved results into the fragment's list and drops the tile and any
     * remote items now present on disk.
     */
    @SuppressLint("StaticFieldLeak")
    public class AllStickersDownloadTask extends AsyncTask<Void, Void, ArrayList<StickerItem>> {
        private Dialog dialog;
        /**
         * downloadAllStickers passes the fragment's own list, so this field and
         * StickersFragment5.this.stickers are the same object.
         */
        ArrayList<StickerItem>stickers;
        ProgressBar progressBar;
        TextView percentText;
        /**
         * Written from the background loop and read by updateProgress on the main thread.
         */
        int progress=0;

        AllStickersDownloadTask(ArrayList<StickerItem> stickers)
        {
            this.stickers=stickers;
        }

        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();
                // setCancelable(false) and setCanceledOnTouchOutside(false) below keep the dialog
                // up until onPostExecute dismisses it.
                dialog = new Dialog(activity, R.style.MaterialDialogSheet);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.downloading_all_stickers_dialog_layout);

                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                // The window attributes are copied first so only the width changes, to 85% of the
                // screen; on a 1080-pixel screen that is 918 pixels.
                layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
                dialog.getWindow().setAttributes(layoutParams);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                progressBar=dialog.findViewById(R.id.progressbar_stickers_download);
                percentText=dialog.findViewById(R.id.progressStickersTV);
                progressBar.setMax(100);
                progressBar.setProgress(0);

                // mutate gives this progress bar its own drawable state, so the color filter does
                // not spread to other bars using the same drawable.
                Drawable progressDrawable = progressBar.getProgressDrawable().mutate();
                progressDrawable.setColorFilter(Color.parseColor("#FF8383"), PorterDuff.Mode.SRC_IN);
                progressBar.setProgressDrawable(progressDrawable);

                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void updateProgress() {
            // Integer division runs before the float conversion; with 21 entries and progress 7,
            // 700 / 21 gives 33%. Progress is the index of the entry being started, so the last of
            // 21 entries shows 2000 / 21 = 95%.
            float p=(progress*100)/stickers.size();
            progressBar.setProgress((int)p);
            percentText.setText((int)p+"%");
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected ArrayList<StickerItem> doInBackground(Void... voids) {
            ArrayList<StickerItem> downloadStickers = new ArrayList<>();
            for (int ii = 0; ii < stickers.size(); ii++) {
                progress=ii;
                // The UI views may only be touched on the main thread, so the update is posted to
                // it through the activity.
                activity.runOnUiThread(this::updateProgress);
                // Saved items and the tile count toward progress but are otherwise skipped.
                if (stickers.get(ii).type==ItemType.URL) {
                    String url = stickers.get(ii).url;
                    URL myFileUrl = null;
                    File filePath = null;
                    FileOutputStream out = null;
                    InputStream is = null;
                    Bitmap bmImg = null;
                    try {
                        // Any failure calls cancel(true); the loop does not check isCancelled, so
                        // later entries are still tried, and the result goes to onCancelled, which
                        // forwards to onPostExecute.
                        myFileUrl = new URL(url);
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
                    if (myFileUrl != null) {
                        try {
                            HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                            conn.setDoInput(true);
                            conn.connect();
                            is = conn.getInputStream();
                            // decodeStream yields null when the response is not a decodable image,
                            // which leaves filePath null below so nothing is written or added.
                            bmImg = BitmapFactory.decodeStream(is);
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
                    try {
                        String fileName = null;
                        String path = null;
                        if (myFileUrl != null) {
                            path = myFileUrl.getPath();
                        }

                        if (path != null) {
                            // The substring keeps the leading slash, so a path "/a/b/x.png" gives
                            // "/x.png"; new File(folder, "/x.png") still resolves to x.png inside
                            // the folder.
                            fileName = path.substring(path.lastIndexOf('/'));
                        }
                        // A file target is set only when both a name and a decoded bitmap exist,
                        // so a failed download never creates an empty file.
                        if (fileName != null && bmImg != null) {
                            String photoDirectoryPath = StorageUtils.getStoragePath(recyclerView.getContext());
                            File mediaStorageDir = new File(photoDirectoryPath + "/Funny Photo Editor" + folderSuffix);
                            filePath = new File(mediaStorageDir, fileName);
                        }
                        if (filePath != null) {
                            out = new FileOutputStream(filePath);
                        }
                        if (bmImg != null) {
                            // PNG is lossless, so the quality argument of 100 has no effect on the
                            // output.
                            bmImg.compress(Bitmap.CompressFormat.PNG, 100, out);
                        }
                        if (out != null) {
                            out.flush();
                            out.close();
                        }

                        if (filePath != null) {
                            // Registers the new file with the media scanner so other media apps
                            // can see it.
                            MediaScannerConnection.scanFile(activity, new String[]{filePath.getPath()}, new String[]{"image/png"}, null);
                            // The absolute path becomes a new saved item; these are merged into
                            // the fragment's list in onPostExecute.
                            downloadStickers.add(new StickerItem(filePath.getAbsolutePath(),null,ItemType.PATH));
                        }
                    } catch (Exception e) {
                        // Deleting here removes a partly written file, so a later
                        // collectMissingStickers check does not mistake it for a complete sticker.
                        if (filePath != null) {
                            filePath.delete();
                        }
                        e.printStackTrace();
                    } finally {
                        // The streams are closed again even after a normal close; closing an
                        // already closed stream here has no further effect.
                        if (out != null) {
                            try {
                                out.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                        if (is != null) {
                            try {
                                is.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                }
            }

            return downloadStickers;
        }

        @Override
        protected void onPostExecute(ArrayList<StickerItem> image) {
            try {
                super.onPostExecute(image);
                if (image != null) {
                        // Counting non-URL items gives the index of the first remote item, because
                        // the tile and saved items come first; new saved items are inserted there.
                        int insertAt=0;
                        for(StickerItem itemToModal:StickersFragment5.this.stickers)
                        {
                            if (itemToModal.type!=ItemType.URL)
                            {
                                insertAt++;
                            }
                        }
                        StickersFragment5.this.stickers.addAll(insertAt,image);
                        // Iterating a copy allows items to be removed from the live list without a
                        // ConcurrentModificationException.
                        ArrayList<StickerItem> all=new ArrayList<>(StickersFragment5.this.stickers);
                        int count=0;
                        for(StickerItem item:all)
                        {
                            // The tile is always dropped after a bulk download, whether or not
                            // every item succeeded.
                            if (item.type==ItemType.DOWNLOAD){
                                StickersFragment5.this.stickers.remove(item);
                            }
                            if (item.type==ItemType.URL)
                            {
                                // A remote item is dropped when its file now exists; taking the
                                // text after the last slash names the same file as the "/x.png"
                                // form used when writing.
                                String stickerFileName=item.url.substring(item.url.lastIndexOf("/")+1);
                                String photoDirectoryPath = StorageUtils.getStoragePath(recyclerView.getContext());
                                File mediaStorageDir = new File(photoDirectoryPath + "/Funny Photo Editor" + folderSuffix);
                                File targetFile=new File(mediaStorageDir,stickerFileName);
                                if (targetFile.exists())
                                {
                                    StickersFragment5.this.stickers.remove(item);
                                }
                            }
                            // Counting saved items in the copy gives the index of the first remote
                            // item left. Example: [tile, P1, P2, U1, U2, U3] with U1 and U3 saved
                            // becomes [P1, P2, U1', U3', U2], count is 4, and the grid scrolls to
                            // U2.
                            if (item.type==ItemType.PATH)
                            {
                                count++;
                            }
                        }
                        // A full refresh is used because the insertions and removals above are
                        // scattered across the list.
                        adapter.notifyDataSetChanged();
                        recyclerView.scrollToPosition(count);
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
         * Cancellation happens after a failed entry, and forwarding here still merges whatever
         * downloaded successfully and closes the dialog.
         */
        @Override
        protected void onCancelled(ArrayList<StickerItem> image) {
            onPostExecute(image);
        }
    }

    /**
     * Downloads one remote sticker, replaces its grid entry with the saved file and, shortly
     * afterward, hands the file path to the activity as the selected sticker.
     */
    @SuppressLint("StaticFieldLeak")
    public class SingleStickerDownloadTask extends AsyncTask<String, String, String> {
        private  String url;
        private  ProgressDialog progressDialog;
        /**
         * The index of the tapped remote item at bind time, used to remove it once the file is
         * saved.
         */
        private int position;

        SingleStickerDownloadTask(String url,int position)
        {
            this.url=url;
            this.position=position;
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
         * Assumes the activity implements StickerListener, as onItemClick does.
         */
        private void notifySelected(String path)
        {
            ((StickersFragment5.StickerListener)activity).onStickerReady(path);
        }

        /**
         * Uses the same fetch, decode and save steps as the bulk task but for one address,
         * returning the saved file's absolute path or null when any step fails.
         */
        @Override
        protected String doInBackground(String... strings) {
            URL myFileUrl = null;
            File filePath = null;
            FileOutputStream out = null;
            InputStream is = null;
            Bitmap bmImg = null;
            try {
                myFileUrl = new URL(url);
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
            if (myFileUrl != null) {
                try {
                    HttpURLConnection conn = (HttpURLConnection) myFileUrl.openConnection();
                    conn.setDoInput(true);
                    conn.connect();
                    is = conn.getInputStream();
                    bmImg = BitmapFactory.decodeStream(is);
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
            try {
                String fileName = null;
                String path = null;
                if (myFileUrl != null) {
                    path = myFileUrl.getPath();
                }

                if (path != null) {
                    // As in the bulk task, the leading slash is kept and File still places the
                    // file inside the sticker folder.
                    fileName = path.substring(path.lastIndexOf('/'));
                }
                if (fileName != null && bmImg != null) {
                    String photoDirectoryPath = StorageUtils.getStoragePath(recyclerView.getContext());
                    File mediaStorageDir = new File(photoDirectoryPath + "/Funny Photo Editor" + folderSuffix);
                    filePath = new File(mediaStorageDir, fileName);
                }
                if (filePath != null) {
                    out = new FileOutputStream(filePath);
                }
                if (bmImg != null) {
                    bmImg.compress(Bitmap.CompressFormat.PNG, 100, out);
                }
                if (out != null) {
                    out.flush();
                    out.close();
                }

                if (filePath != null) {
                    MediaScannerConnection.scanFile(activity, new String[]{filePath.getPath()}, new String[]{"image/png"}, null);
                    // Returning here still runs the finally block, so the input stream is closed
                    // on success too.
                    return filePath.getAbsolutePath();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                try {
                    if (out != null) {
                        out.close();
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


        @Override
        protected void onPostExecute(String image) {
            try {
                super.onPostExecute(image);
                if (image != null) {
                    // The remote entry is removed first, then re-added as a saved item further up
                    // the list.
                    progressDialog.dismiss();
                    adapter.notifyItemRemoved(position);
                    stickers.remove(position);
                    // The new item goes right after the last saved item. Example: [tile, P1, P2,
                    // U1, U2] with U2 tapped at index 4 becomes [tile, P1, P2, U1], count is 2
                    // plus 1 for the tile, giving [tile, P1, P2, U2', U1].
                    int count=0;
                        for(StickerItem item:stickers)
                        {
                            if (item.type==ItemType.PATH)
                            {
                                ++count;
                            }
                        }
                    // the download-all tile, while still shown, stays first
                    if (!stickers.isEmpty() && stickers.get(0).type==ItemType.DOWNLOAD)
                    {
                        ++count;
                    }

                    stickers.add(count,new StickerItem(image, null, ItemType.PATH));
                    adapter.notifyItemInserted(count);
                    // Rebinding from the insert point onward refreshes the positions captured by
                    // click listeners of every cell that shifted.
                    adapter.notifyItemRangeChanged(count,stickers.size());
                    recyclerView.scrollToPosition(count);
                    // The 500 ms delay lets the grid show the new item before the activity is told
                    // the sticker is ready.
                    new Handler(Looper.getMainLooper())
                            .postDelayed(() -> {
                                notifySelected(image);
                            }, 500);
                } else {
                    // A null path means the download, decode or save failed, including the
                    // cancelled case forwarded from onCancelled.
                    progressDialog.dismiss();
                    Toast.makeText(activity, "null image downloading...", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled(String image) {
            onPostExecute(image);
        }

    }



    /**
     * Creates the sticker folder if missing, then returns a saved item for each image file whose
     * name starts with the category's text, sorted by FileNameComparator.
     */
    private ArrayList<StickerItem> loadLocalStickers() {
        ArrayList<StickerItem> items = new ArrayList<>();

        String photoDirectoryPath =StorageUtils.getStoragePath(recyclerView.getContext());
        File mediaStorageDir = new File(photoDirectoryPath + "/Funny Photo Editor" + folderSuffix);
        // mkdirs runs here so the later download tasks have a folder to write into.
        if (!mediaStorageDir.exists()) {
            mediaStorageDir.mkdirs();
        }

        // listFiles returns null if the path is not a readable directory, in which case an empty
        // list is returned.
        File[] files = mediaStorageDir.listFiles();
        if (files != null && files.length > 0) {
            Arrays.sort(files, FileNameComparator.INSTANCE);
            items.clear();
            for (File file : files) {
                String fileName=file.getName();
                // Prefixing the separator anchors the match at the start of the name: if the
                // category lowercases to "crown", "/crown3.png" matches but "/flowerscrown3.png"
                // does not, because "/crown" is not in it.
                String name = File.separator + fileName.toLowerCase().trim();
                String cc=category.toString();
                String temp = File.separator + cc.toLowerCase();

                // The extension test has no dot, so any name ending in those letters passes; the
                // name is lowercased first, so "X.PNG" also passes.
                if ((name.endsWith("png") || name.endsWith("jpg") || name.endsWith("jpeg")) && name.contains(temp)) {
                    items.add(new StickerItem(file.getAbsolutePath(), null, ItemType.PATH));
                }
            }
        }
        return items;
    }

    /**
     * Returns a remote item for each category address whose file name is not already in the
     * sticker folder, in the order of stickerUrls.
     */
    private ArrayList<StickerItem> collectMissingStickers() {
        ArrayList<StickerItem> items = new ArrayList<>();
        for (String url : stickerUrls) {
            // The slash is kept here as in the download tasks, so the existence check looks at the
            // same file a download would write.
            String name=url.substring(url.lastIndexOf("/"));
            String photoDirectoryPath =StorageUtils.getStoragePath(recyclerView.getContext());
            File mediaStorageDir = new File(photoDirectoryPath + "/Funny Photo Editor" + folderSuffix);
            File targetFile = new File(mediaStorageDir,name);
            if (!targetFile.exists()) {
                items.add(new StickerItem(null, url, ItemType.URL));
            }
        }
        return items;
    }

    /**
     * Ensures the sticker folder exists, then starts the bulk download if the network is
     * reachable, otherwise shows a toast; any exception is only logged.
     */
    public void downloadAllStickers()
    {
        try{
            String photoDirectoryPath = StorageUtils.getStoragePath(recyclerView.getContext());
            File mediaStorageDir = new File(photoDirectoryPath + "/Funny Photo Editor" + folderSuffix);
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
            if (NetworkUtils.isNetworkAvailable(activity)) {
                // Passes the live list, so the task's progress count covers the tile and saved
                // items as well as the remote ones.
                new AllStickersDownloadTask(stickers).execute();
            } else {
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
    /**
     * Same folder and network checks as downloadAllStickers, then starts a download for the one
     * tapped address.
     */
    private  void downloadSticker(String url,int position)
    {
        try {
            String photoDirectoryPath = StorageUtils.getStoragePath(recyclerView.getContext());
            File mediaStorageDir = new File(photoDirectoryPath + "/Funny Photo Editor" + folderSuffix);
            if (!mediaStorageDir.exists()) {
                mediaStorageDir.mkdirs();
            }
            if (NetworkUtils.isNetworkAvailable(activity)) {
                new SingleStickerDownloadTask(url,position).execute();
            } else {
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Replaces stickerUrls with a fixed set of twenty addresses for the current category; a
     * category with no matching case leaves it empty, so no remote items or tile appear.
     */
    private void fillUrlsForCategory() {
        stickerUrls.clear();
        // category must be non-null here, since a switch on a null enum throws
        // NullPointerException.
        switch (category) {
            case CAP: {
                stickerUrls.add("https://assets.example/cap1.png");
                stickerUrls.add("https://assets.example/cap2.png");
                stickerUrls.add("https://assets.example/cap3.png");
                stickerUrls.add("https://assets.example/cap4.png");
                stickerUrls.add("https://assets.example/cap5.png");
                stickerUrls.add("https://assets.example/cap6.png");
                stickerUrls.add("https://assets.example/cap7.png");
                stickerUrls.add("https://assets.example/cap8.png");
                stickerUrls.add("https://assets.example/cap9.png");
                stickerUrls.add("https://assets.example/cap10.png");
                stickerUrls.add("https://assets.example/cap11.png");
                stickerUrls.add("https://assets.example/cap12.png");
                stickerUrls.add("https://assets.example/cap13.png");
                stickerUrls.add("https://assets.example/cap14.png");
                stickerUrls.add("https://assets.example/cap15.png");
                stickerUrls.add("https://assets.example/cap16.png");
                stickerUrls.add("https://assets.example/cap17.png");
                stickerUrls.add("https://assets.example/cap18.png");
                stickerUrls.add("https://assets.example/cap19.png");
                stickerUrls.add("https://assets.example/cap20.png");
                break;
            }
            case CROWN: {
                stickerUrls.add("https://assets.example/crown1.png");
                stickerUrls.add("https://assets.example/crown2.png");
                stickerUrls.add("https://assets.example/crown3.png");
                stickerUrls.add("https://assets.example/crown4.png");
                stickerUrls.add("https://assets.example/crown5.png");
                stickerUrls.add("https://assets.example/crown6.png");
                stickerUrls.add("https://assets.example/crown7.png");
                stickerUrls.add("https://assets.example/crown8.png");
                stickerUrls.add("https://assets.example/crown9.png");
                stickerUrls.add("https://assets.example/crown10.png");
                stickerUrls.add("https://assets.example/crown11.png");
                stickerUrls.add("https://assets.example/crown12.png");
                stickerUrls.add("https://assets.example/crown13.png");
                stickerUrls.add("https://assets.example/crown14.png");
                stickerUrls.add("https://assets.example/crown15.png");
                stickerUrls.add("https://assets.example/crown16.png");
                stickerUrls.add("https://assets.example/crown17.png");
                stickerUrls.add("https://assets.example/crown18.png");
                stickerUrls.add("https://assets.example/crown19.png");
                stickerUrls.add("https://assets.example/crown20.png");
                break;
            }
            case GLOWING: {
                stickerUrls.add("https://assets.example/glowing1.png");
                stickerUrls.add("https://assets.example/glowing2.png");
                stickerUrls.add("https://assets.example/glowing3.png");
                stickerUrls.add("https://assets.example/glowing4.png");
                stickerUrls.add("https://assets.example/glowing5.png");
                stickerUrls.add("https://assets.example/glowing6.png");
                stickerUrls.add("https://assets.example/glowing7.png");
                stickerUrls.add("https://assets.example/glowing8.png");
                stickerUrls.add("https://assets.example/glowing9.png");
                stickerUrls.add("https://assets.example/glowing10.png");
                stickerUrls.add("https://assets.example/glowing11.png");
                stickerUrls.add("https://assets.example/glowing12.png");
                stickerUrls.add("https://assets.example/glowing13.png");
                stickerUrls.add("https://assets.example/glowing14.png");
                stickerUrls.add("https://assets.example/glowing15.png");
                stickerUrls.add("https://assets.example/glowing16.png");
                stickerUrls.add("https://assets.example/glowing17.png");
                stickerUrls.add("https://assets.example/glowing18.png");
                stickerUrls.add("https://assets.example/glowing19.png");
                stickerUrls.add("https://assets.example/glowing20.png");
                break;
            }
            case GOGGLE: {
                stickerUrls.add("https://assets.example/goggle1.png");
                stickerUrls.add("https://assets.example/goggle2.png");
                stickerUrls.add("https://assets.example/goggle3.png");
                stickerUrls.add("https://assets.example/goggle4.png");
                stickerUrls.add("https://assets.example/goggle5.png");
                stickerUrls.add("https://assets.example/goggle6.png");
                stickerUrls.add("https://assets.example/goggle7.png");
                stickerUrls.add("https://assets.example/goggle8.png");
                stickerUrls.add("https://assets.example/goggle9.png");
                stickerUrls.add("https://assets.example/goggle10.png");
                stickerUrls.add("https://assets.example/goggle11.png");
                stickerUrls.add("https://assets.example/goggle12.png");
                stickerUrls.add("https://assets.example/goggle13.png");
                stickerUrls.add("https://assets.example/goggle14.png");
                stickerUrls.add("https://assets.example/goggle15.png");
                stickerUrls.add("https://assets.example/goggle16.png");
                stickerUrls.add("https://assets.example/goggle17.png");
                stickerUrls.add("https://assets.example/goggle18.png");
                stickerUrls.add("https://assets.example/goggle19.png");
                stickerUrls.add("https://assets.example/goggle20.png");
                break;
            }
            case MUSTACHE: {
                stickerUrls.add("https://assets.example/mustache1.png");
                stickerUrls.add("https://assets.example/mustache2.png");
                stickerUrls.add("https://assets.example/mustache3.png");
                stickerUrls.add("https://assets.example/mustache4.png");
                stickerUrls.add("https://assets.example/mustache5.png");
                stickerUrls.add("https://assets.example/mustache6.png");
                stickerUrls.add("https://assets.example/mustache7.png");
                stickerUrls.add("https://assets.example/mustache8.png");
                stickerUrls.add("https://assets.example/mustache9.png");
                stickerUrls.add("https://assets.example/mustache10.png");
                stickerUrls.add("https://assets.example/mustache11.png");
                stickerUrls.add("https://assets.example/mustache12.png");
                stickerUrls.add("https://assets.example/mustache13.png");
                stickerUrls.add("https://assets.example/mustache14.png");
                stickerUrls.add("https://assets.example/mustache15.png");
                stickerUrls.add("https://assets.example/mustache16.png");
                stickerUrls.add("https://assets.example/mustache17.png");
                stickerUrls.add("https://assets.example/mustache18.png");
                stickerUrls.add("https://assets.example/mustache19.png");
                stickerUrls.add("https://assets.example/mustache20.png");
                break;
            }
            case LOVETATTOOS: {
                stickerUrls.add("https://assets.example/lovetattoos1.png");
                stickerUrls.add("https://assets.example/lovetattoos2.png");
                stickerUrls.add("https://assets.example/lovetattoos3.png");
                stickerUrls.add("https://assets.example/lovetattoos4.png");
                stickerUrls.add("https://assets.example/lovetattoos5.png");
                stickerUrls.add("https://assets.example/lovetattoos6.png");
                stickerUrls.add("https://assets.example/lovetattoos7.png");
                stickerUrls.add("https://assets.example/lovetattoos8.png");
                stickerUrls.add("https://assets.example/lovetattoos9.png");
                stickerUrls.add("https://assets.example/lovetattoos10.png");
                stickerUrls.add("https://assets.example/lovetattoos11.png");
                stickerUrls.add("https://assets.example/lovetattoos12.png");
                stickerUrls.add("https://assets.example/lovetattoos13.png");
                stickerUrls.add("https://assets.example/lovetattoos14.png");
                stickerUrls.add("https://assets.example/lovetattoos15.png");
                stickerUrls.add("https://assets.example/lovetattoos16.png");
                stickerUrls.add("https://assets.example/lovetattoos17.png");
                stickerUrls.add("https://assets.example/lovetattoos18.png");
                stickerUrls.add("https://assets.example/lovetattoos19.png");
                stickerUrls.add("https://assets.example/lovetattoos20.png");
                break;
            }
            case FLOWERSCROWN: {
                stickerUrls.add("https://assets.example/flowerscrown1.png");
                stickerUrls.add("https://assets.example/flowerscrown2.png");
                stickerUrls.add("https://assets.example/flowerscrown3.png");
                stickerUrls.add("https://assets.example/flowerscrown4.png");
                stickerUrls.add("https://assets.example/flowerscrown5.png");
                stickerUrls.add("https://assets.example/flowerscrown6.png");
                stickerUrls.add("https://assets.example/flowerscrown7.png");
                stickerUrls.add("https://assets.example/flowerscrown8.png");
                stickerUrls.add("https://assets.example/flowerscrown9.png");
                stickerUrls.add("https://assets.example/flowerscrown10.png");
                stickerUrls.add("https://assets.example/flowerscrown11.png");
                stickerUrls.add("https://assets.example/flowerscrown12.png");
                stickerUrls.add("https://assets.example/flowerscrown13.png");
                stickerUrls.add("https://assets.example/flowerscrown14.png");
                stickerUrls.add("https://assets.example/flowerscrown15.png");
                stickerUrls.add("https://assets.example/flowerscrown16.png");
                stickerUrls.add("https://assets.example/flowerscrown17.png");
                stickerUrls.add("https://assets.example/flowerscrown18.png");
                stickerUrls.add("https://assets.example/flowerscrown19.png");
                stickerUrls.add("https://assets.example/flowerscrown20.png");
                break;
            }
            case EYEEXPRESSION: {
                stickerUrls.add("https://assets.example/eyeexpression1.png");
                stickerUrls.add("https://assets.example/eyeexpression2.png");
                stickerUrls.add("https://assets.example/eyeexpression3.png");
                stickerUrls.add("https://assets.example/eyeexpression4.png");
                stickerUrls.add("https://assets.example/eyeexpression5.png");
                stickerUrls.add("https://assets.example/eyeexpression6.png");
                stickerUrls.add("https://assets.example/eyeexpression7.png");
                stickerUrls.add("https://assets.example/eyeexpression8.png");
                stickerUrls.add("https://assets.example/eyeexpression9.png");
                stickerUrls.add("https://assets.example/eyeexpression10.png");
                stickerUrls.add("https://assets.example/eyeexpression11.png");
                stickerUrls.add("https://assets.example/eyeexpression12.png");
                stickerUrls.add("https://assets.example/eyeexpression13.png");
                stickerUrls.add("https://assets.example/eyeexpression14.png");
                stickerUrls.add("https://assets.example/eyeexpression15.png");
                stickerUrls.add("https://assets.example/eyeexpression16.png");
                stickerUrls.add("https://assets.example/eyeexpression17.png");
                stickerUrls.add("https://assets.example/eyeexpression18.png");
                stickerUrls.add("https://assets.example/eyeexpression19.png");
                stickerUrls.add("https://assets.example/eyeexpression20.png");
                break;
            }
        }
    }

}
