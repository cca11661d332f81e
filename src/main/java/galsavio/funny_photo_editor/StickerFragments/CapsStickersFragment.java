/*
 * Shows the stickers of one category in a three-column grid and saves chosen stickers as PNG files
 * in a shared sticker folder on device storage. LoadStickersTask fills the shared stickers list
 * off the main thread. Files already saved for the category come first, then an optional
 * download-all tile, then the category's URLs that have no saved file yet; onPostExecute then
 * attaches StickersAdapter. Tapping a saved sticker hands its path to the host activity. Tapping a
 * remote one runs DownloadStickerTask, and the tile asks the activity, which may call
 * downloadAllStickers. Both download tasks write into the folder and rearrange the same stickers
 * list on the main thread, then notify the adapter.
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
 * Calls have to come in lifecycle order: onAttach sets activity and onCreateView sets category and
 * recyclerView. Every method that builds the storage path or shows UI relies on those fields.
 */
public class CapsStickersFragment extends Fragment {
    private RecyclerView recyclerView;
    /**
     * Host activity stored in onAttach. It serves as the Context for toasts, dialogs, Glide and
     * media scanning, and it is cast to StickerActionListener to report taps.
     */
    private Activity activity;
    private StickersAdapter adapter;
    /**
     * Single list that backs the adapter and that every task rewrites. Its usual layout is the
     * optional DOWNLOAD tile, then PATH entries, then URL entries. Positions in it are adapter
     * positions.
     */
    private final ArrayList<StickerItem> stickers = new ArrayList<>();
    /**
     * Remote URLs for the current category, refilled by loadCategoryUrls on every load.
     */
    private final ArrayList<String> urls = new ArrayList<>();
    /**
     * Taken from the fragment arguments in onCreateView. It chooses both the URL set and the
     * file-name prefix used to pick saved files.
     */
    private FunnyImageEditingActivity.STICKERS_CATEGORY category;


    /**
     * Replaces the contents of urls with the fixed list for the current category, so repeated
     * loads never collect duplicates. It runs on LoadStickersTask's worker thread.
     */
    private void loadCategoryUrls() {
        urls.clear();
        // Each listed case adds twenty URLs in numbered order, and that order becomes the grid
        // order of the remote stickers. A category with no case leaves urls empty, so only saved
        // files and no tile are shown. A null category makes this switch throw, and
        // LoadStickersTask's catch only prints the error.
        switch (category) {
            case EYEEXPRESSION:
                urls.add("https://media.example/eyeexpression1.png");
                urls.add("https://media.example/eyeexpression2.png");
                urls.add("https://media.example/eyeexpression3.png");
                urls.add("https://media.example/eyeexpression4.png");
                urls.add("https://media.example/eyeexpression5.png");
                urls.add("https://media.example/eyeexpression6.png");
                urls.add("https://media.example/eyeexpression7.png");
                urls.add("https://media.example/eyeexpression8.png");
                urls.add("https://media.example/eyeexpression9.png");
                urls.add("https://media.example/eyeexpression10.png");
                urls.add("https://media.example/eyeexpression11.png");
                urls.add("https://media.example/eyeexpression12.png");
                urls.add("https://media.example/eyeexpression13.png");
                urls.add("https://media.example/eyeexpression14.png");
                urls.add("https://media.example/eyeexpression15.png");
                urls.add("https://media.example/eyeexpression16.png");
                urls.add("https://media.example/eyeexpression17.png");
                urls.add("https://media.example/eyeexpression18.png");
                urls.add("https://media.example/eyeexpression19.png");
                urls.add("https://media.example/eyeexpression20.png");
                break;
            case FLOWERSCROWN:
                urls.add("https://media.example/flowerscrown1.png");
                urls.add("https://media.example/flowerscrown2.png");
                urls.add("https://media.example/flowerscrown3.png");
                urls.add("https://media.example/flowerscrown4.png");
                urls.add("https://media.example/flowerscrown5.png");
                urls.add("https://media.example/flowerscrown6.png");
                urls.add("https://media.example/flowerscrown7.png");
                urls.add("https://media.example/flowerscrown8.png");
                urls.add("https://media.example/flowerscrown9.png");
                urls.add("https://media.example/flowerscrown10.png");
                urls.add("https://media.example/flowerscrown11.png");
                urls.add("https://media.example/flowerscrown12.png");
                urls.add("https://media.example/flowerscrown13.png");
                urls.add("https://media.example/flowerscrown14.png");
                urls.add("https://media.example/flowerscrown15.png");
                urls.add("https://media.example/flowerscrown16.png");
                urls.add("https://media.example/flowerscrown17.png");
                urls.add("https://media.example/flowerscrown18.png");
                urls.add("https://media.example/flowerscrown19.png");
                urls.add("https://media.example/flowerscrown20.png");
                break;
            case LOVETATTOOS:
                urls.add("https://media.example/lovetattoos1.png");
                urls.add("https://media.example/lovetattoos2.png");
                urls.add("https://media.example/lovetattoos3.png");
                urls.add("https://media.example/lovetattoos4.png");
                urls.add("https://media.example/lovetattoos5.png");
                urls.add("https://media.example/lovetattoos6.png");
                urls.add("https://media.example/lovetattoos7.png");
                urls.add("https://media.example/lovetattoos8.png");
                urls.add("https://media.example/lovetattoos9.png");
                urls.add("https://media.example/lovetattoos10.png");
                urls.add("https://media.example/lovetattoos11.png");
                urls.add("https://media.example/lovetattoos12.png");
                urls.add("https://media.example/lovetattoos13.png");
                urls.add("https://media.example/lovetattoos14.png");
                urls.add("https://media.example/lovetattoos15.png");
                urls.add("https://media.example/lovetattoos16.png");
                urls.add("https://media.example/lovetattoos17.png");
                urls.add("https://media.example/lovetattoos18.png");
                urls.add("https://media.example/lovetattoos19.png");
                urls.add("https://media.example/lovetattoos20.png");
                break;
            case MUSTACHE:
                urls.add("https://media.example/mustache1.png");
                urls.add("https://media.example/mustache2.png");
                urls.add("https://media.example/mustache3.png");
                urls.add("https://media.example/mustache4.png");
                urls.add("https://media.example/mustache5.png");
                urls.add("https://media.example/mustache6.png");
                urls.add("https://media.example/mustache7.png");
                urls.add("https://media.example/mustache8.png");
                urls.add("https://media.example/mustache9.png");
                urls.add("https://media.example/mustache10.png");
                urls.add("https://media.example/mustache11.png");
                urls.add("https://media.example/mustache12.png");
                urls.add("https://media.example/mustache13.png");
                urls.add("https://media.example/mustache14.png");
                urls.add("https://media.example/mustache15.png");
                urls.add("https://media.example/mustache16.png");
                urls.add("https://media.example/mustache17.png");
                urls.add("https://media.example/mustache18.png");
                urls.add("https://media.example/mustache19.png");
                urls.add("https://media.example/mustache20.png");
                break;
            case GOGGLE:
                urls.add("https://media.example/goggle1.png");
                urls.add("https://media.example/goggle2.png");
                urls.add("https://media.example/goggle3.png");
                urls.add("https://media.example/goggle4.png");
                urls.add("https://media.example/goggle5.png");
                urls.add("https://media.example/goggle6.png");
                urls.add("https://media.example/goggle7.png");
                urls.add("https://media.example/goggle8.png");
                urls.add("https://media.example/goggle9.png");
                urls.add("https://media.example/goggle10.png");
                urls.add("https://media.example/goggle11.png");
                urls.add("https://media.example/goggle12.png");
                urls.add("https://media.example/goggle13.png");
                urls.add("https://media.example/goggle14.png");
                urls.add("https://media.example/goggle15.png");
                urls.add("https://media.example/goggle16.png");
                urls.add("https://media.example/goggle17.png");
                urls.add("https://media.example/goggle18.png");
                urls.add("https://media.example/goggle19.png");
                urls.add("https://media.example/goggle20.png");
                break;
            case GLOWING:
                urls.add("https://media.example/glowing1.png");
                urls.add("https://media.example/glowing2.png");
                urls.add("https://media.example/glowing3.png");
                urls.add("https://media.example/glowing4.png");
                urls.add("https://media.example/glowing5.png");
                urls.add("https://media.example/glowing6.png");
                urls.add("https://media.example/glowing7.png");
                urls.add("https://media.example/glowing8.png");
                urls.add("https://media.example/glowing9.png");
                urls.add("https://media.example/glowing10.png");
                urls.add("https://media.example/glowing11.png");
                urls.add("https://media.example/glowing12.png");
                urls.add("https://media.example/glowing13.png");
                urls.add("https://media.example/glowing14.png");
                urls.add("https://media.example/glowing15.png");
                urls.add("https://media.example/glowing16.png");
                urls.add("https://media.example/glowing17.png");
                urls.add("https://media.example/glowing18.png");
                urls.add("https://media.example/glowing19.png");
                urls.add("https://media.example/glowing20.png");
                break;
            case CROWN:
                urls.add("https://media.example/crown1.png");
                urls.add("https://media.example/crown2.png");
                urls.add("https://media.example/crown3.png");
                urls.add("https://media.example/crown4.png");
                urls.add("https://media.example/crown5.png");
                urls.add("https://media.example/crown6.png");
                urls.add("https://media.example/crown7.png");
                urls.add("https://media.example/crown8.png");
                urls.add("https://media.example/crown9.png");
                urls.add("https://media.example/crown10.png");
                urls.add("https://media.example/crown11.png");
                urls.add("https://media.example/crown12.png");
                urls.add("https://media.example/crown13.png");
                urls.add("https://media.example/crown14.png");
                urls.add("https://media.example/crown15.png");
                urls.add("https://media.example/crown16.png");
                urls.add("https://media.example/crown17.png");
                urls.add("https://media.example/crown18.png");
                urls.add("https://media.example/crown19.png");
                urls.add("https://media.example/crown20.png");
                break;
            case CAP:
                urls.add("https://media.example/cap1.png");
                urls.add("https://media.example/cap2.png");
                urls.add("https://media.example/cap3.png");
                urls.add("https://media.example/cap4.png");
                urls.add("https://media.example/cap5.png");
                urls.add("https://media.example/cap6.png");
                urls.add("https://media.example/cap7.png");
                urls.add("https://media.example/cap8.png");
                urls.add("https://media.example/cap9.png");
                urls.add("https://media.example/cap10.png");
                urls.add("https://media.example/cap11.png");
                urls.add("https://media.example/cap12.png");
                urls.add("https://media.example/cap13.png");
                urls.add("https://media.example/cap14.png");
                urls.add("https://media.example/cap15.png");
                urls.add("https://media.example/cap16.png");
                urls.add("https://media.example/cap17.png");
                urls.add("https://media.example/cap18.png");
                urls.add("https://media.example/cap19.png");
                urls.add("https://media.example/cap20.png");
                break;
        }
    }


    /**
     * Packs the category into the arguments Bundle under "caps_stickers", the same key
     * onCreateView reads. Because it is stored as arguments, the category comes back when the
     * fragment is recreated.
     */
    public static CapsStickersFragment newInstance(FunnyImageEditingActivity.STICKERS_CATEGORY category) {
        CapsStickersFragment fragment = new CapsStickersFragment();
        Bundle args = new Bundle();
        args.putSerializable("caps_stickers", category);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * The context is cast to Activity without a check, so this fragment can only be attached
     * directly to an Activity.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        activity = (Activity) context;
    }

    /**
     * Starts a fresh LoadStickersTask on every view creation, so the grid reflects whatever is on
     * storage at that moment.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.stickers_fragment_layout, container, false);
        Bundle bundle = getArguments();
        if (bundle != null) {
            // The category stays null when the fragment was built without newInstance's arguments,
            // and the later null-category behaviour described on loadCategoryUrls then applies.
            category = (FunnyImageEditingActivity.STICKERS_CATEGORY) bundle.get("caps_stickers");
        }
        recyclerView = view.findViewById(R.id.stickers_RecyclerView_Funny);
        // The layout manager and adapter are not set until this task's onPostExecute runs, so the
        // grid is empty until loading finishes.
        new LoadStickersTask().execute();
        return view;
    }

    /**
     * Contract the host activity has to implement. onStickerSelected receives an absolute file
     * path of a saved sticker, and onDownloadRequested is raised when the download-all tile is
     * tapped.
     */
    public interface StickerActionListener {
        void onStickerSelected(String path);

        void onDownloadRequested();
    }

    /**
     * Makes sure the sticker folder exists and then starts a download of one remote sticker. The
     * position is the adapter position of the URL entry, which DownloadStickerTask later swaps for
     * the saved file. When there is no connection it only shows a toast and starts nothing.
     */
    private void downloadSticker(String url, int position) {
        try {
            // The path is built from recyclerView's context, so this needs onCreateView to have
            // run. The same folder string is rebuilt everywhere a sticker file is read or written.
            File directory = new File(Constants.getStorageDirectory(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            // The connectivity check runs before any task starts, so an offline tap shows no
            // progress dialog.
            if (NetworkUtils.isConnected(activity)) {
                new CapsStickersFragment.DownloadStickerTask(url, position).execute();
            } else {
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Gathers saved stickers of the current category as PATH entries, in the order set by
     * LastModifiedFileComparator. The folder is created when missing, so a first run returns an
     * empty list instead of failing.
     */
    private ArrayList<StickerItem> listDownloadedStickers() {
        ArrayList<StickerItem> tempList = new ArrayList<>();
        File directory = new File(Constants.getStorageDirectory(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
        if (!directory.exists()) {
            directory.mkdirs();
        }
        // listFiles returns null when the folder can't be read. That case and an empty folder both
        // give an empty list.
        File[] files = directory.listFiles();
        if (files != null && files.length > 0) {
            Arrays.sort(files, LastModifiedFileComparator.comparator);
            tempList.clear();
            for (File file : files) {
                // Only images whose file name starts with the current category name
                String path = File.separator + file.getName().toLowerCase().trim();
                // Putting a separator in front of both names makes contains behave as a prefix
                // test. For CROWN, "/crown2.png" matches but "/flowerscrown2.png" does not contain
                // "/crown", so another category's files that end in the same word are kept out.
                String catName = File.separator + category.toString().toLowerCase();
                // Only png, jpg and jpeg endings are accepted. The test runs on the lowercased
                // name, so "Cap3.PNG" is listed for CAP as well.
                if ((path.endsWith("png") || path.endsWith("jpg") || path.endsWith("jpeg")) && path.contains(catName)) {
                    tempList.add(new StickerItem(file.getAbsolutePath(), null, DATA_TYPE.PATH));
                }
            }
        }
        return tempList;
    }

    /**
     * Turns each category URL into a URL entry unless its file already exists in the sticker
     * folder. Together with listDownloadedStickers, this makes each sticker show once, either as a
     * saved file or as a remote one.
     */
    private ArrayList<StickerItem> listRemoteStickers() {
        ArrayList<StickerItem> tempList = new ArrayList<>();
        for (String s : urls) {
            int slashIndex = s.lastIndexOf("/");
            // The substring keeps the leading slash, for example "/cap3.png". File(parent, child)
            // turns such an absolute child into a name under the parent, so this points to the
            // same file that the download tasks write.
            String imageName = s.substring(slashIndex);
            File directory = new File(Constants.getStorageDirectory(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
            File fileToModal = new File(directory, imageName);
            if (!fileToModal.exists()) {
                tempList.add(new StickerItem(null, s, DATA_TYPE.URL));
            }
        }
        return tempList;
    }

    /**
     * One grid cell. For PATH only path is set, for URL only url is set, and DOWNLOAD has neither.
     * The type alone decides how the cell is drawn and what a tap does.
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
     * Public entry point for saving every remote sticker at once, for example after
     * onDownloadRequested. recyclerView has to exist already, because without it the path lookup
     * throws and the catch only prints the error.
     */
    public void downloadAllStickers() {
        try {
            File directory = new File(Constants.getStorageDirectory(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
            if (!directory.exists()) {
                directory.mkdirs();
            }
            if (NetworkUtils.isConnected(activity)) {
                // The live stickers list is passed by reference, so the task walks the exact
                // entries the adapter shows, including the tile and PATH entries.
                new DownloadAllStickersTask(stickers).execute();
            } else {
                Toast.makeText(activity, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * PATH is a saved file, URL is a remote sticker with no saved file, and DOWNLOAD is the single
     * download-all tile.
     */
    private enum DATA_TYPE {
        PATH, URL, DOWNLOAD
    }

    /**
     * Builds stickers on a worker thread and attaches the grid on the main thread once that is
     * done.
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
                // Clearing first lets a repeated load start over instead of adding to the old
                // entries.
                stickers.clear();
                ArrayList<StickerItem> downloadedList = listDownloadedStickers();
                stickers.addAll(downloadedList);
                loadCategoryUrls();
                ArrayList<StickerItem> remoteList = listRemoteStickers();
                // The tile appears only when at least two remote stickers remain, and it goes in
                // at index 0, ahead of the saved ones. For example, 4 saved and 16 remote stickers
                // give 21 entries, with the tile at position 0.
                if (remoteList.size() >= 2) {
                    stickers.add(0, new StickerItem(null, null, DATA_TYPE.DOWNLOAD));
                }
                stickers.addAll(remoteList);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try {
                // Three columns match the StickerViewHolder width of one third of the screen.
                recyclerView.setLayoutManager(new GridLayoutManager(activity, 3, RecyclerView.VERTICAL, false));
                adapter = new StickersAdapter(activity);
                recyclerView.setAdapter(adapter);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds the fragment's stickers list straight away, with no copy. Any code that changes the
     * list has to notify this adapter on the main thread.
     */
    public class StickersAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View v = LayoutInflater.from(context).inflate(R.layout.funny_stickers_item, parent, false);
            return new StickerViewHolder(v);
        }

        StickersAdapter(Context context) {
            this.context = context;
        }

        /**
         * Sends the tap on according to the entry's type. The host activity must implement
         * StickerActionListener, because otherwise the cast throws and the catch only prints it,
         * so the tap does nothing.
         */
        private void onStickerClicked(int position, View v) {
            try {
                StickerItem item = stickers.get(position);
                if (stickers.get(position).type == DATA_TYPE.PATH) {
                    ((StickerActionListener) activity).onStickerSelected(item.path);
                } else if (stickers.get(position).type == DATA_TYPE.URL) {
                    // The position is passed along so DownloadStickerTask can remove this exact
                    // URL entry once the file is saved.
                    downloadSticker(item.url, position);
                } else if (stickers.get(position).type == DATA_TYPE.DOWNLOAD) {
                    ((StickerActionListener) activity).onDownloadRequested();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return stickers.size();
        }

        /**
         * Each branch sets the visibility of the download symbol, placeholder and layout itself,
         * because recycled holders keep whatever an earlier item left.
         */
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, final int position) {
            try {
                StickerViewHolder holder = (StickerViewHolder) viewHolder;
                // A saved file hides the download symbol and only shows the layout after Glide has
                // the image. Until then, the placeholder and layout keep the state they had
                // before.
                if (stickers.get(position).type == DATA_TYPE.PATH) {
                    try {
                        holder.downloadSymbol.setVisibility(View.GONE);
                        Glide.with(context)
                                .load(stickers.get(position).path)
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        // Returning false in both callbacks lets Glide still set
                                        // the result or error on the ImageView. The listeners only
                                        // adjust the surrounding views.
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        if (holder.placeHolder.getVisibility() == View.VISIBLE)
                                            holder.placeHolder.setVisibility(View.GONE);
                                        if (holder.layout.getVisibility() != View.VISIBLE)
                                            holder.layout.setVisibility(View.VISIBLE);
                                        return false;
                                    }
                                }).into(holder.image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (stickers.get(position).type == DATA_TYPE.URL) {
                    try {
                        // The layout is made INVISIBLE, not GONE, so the cell keeps its size while
                        // the placeholder shows during the network load.
                        if (holder.placeHolder.getVisibility() != View.VISIBLE)
                            holder.placeHolder.setVisibility(View.VISIBLE);
                        if (holder.layout.getVisibility() == View.VISIBLE)
                            holder.layout.setVisibility(View.INVISIBLE);
                        Glide.with(context)
                                .load(stickers.get(position).url).apply(new RequestOptions().placeholder(R.drawable.ic_sticker_place_holder))
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        if (holder.placeHolder.getVisibility() == View.VISIBLE)
                                            holder.placeHolder.setVisibility(View.GONE);
                                        if (holder.layout.getVisibility() != View.VISIBLE)
                                            holder.layout.setVisibility(View.VISIBLE);
                                        // The download badge appears only once the remote image
                                        // has loaded, so a cell that fails to load shows no badge.
                                        holder.downloadSymbol.setVisibility(View.VISIBLE);
                                        holder.image.invalidate();
                                        holder.placeHolder.invalidate();
                                        return false;
                                    }
                                }).into(holder.image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } else if (stickers.get(position).type == DATA_TYPE.DOWNLOAD) {
                    try {
                        holder.downloadSymbol.setVisibility(View.GONE);
                        if (holder.placeHolder.getVisibility() == View.VISIBLE)
                            holder.placeHolder.setVisibility(View.GONE);
                        if (holder.layout.getVisibility() != View.VISIBLE)
                            holder.layout.setVisibility(View.VISIBLE);
                        // The tile is drawn from a bundled drawable, with no network or file
                        // access.
                        Glide.with(context)
                                .load(R.drawable.download55).into(holder.image);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                // The lambda holds the position from bind time. That is why DownloadStickerTask
                // sends a range-change notification, which rebinds the shifted cells so their taps
                // point at the right entries again.
                holder.image.setOnClickListener(v -> onStickerClicked(position, v));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        public class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView image, downloadSymbol, placeHolder;
            RelativeLayout layout;

            public StickerViewHolder(View itemView) {
                super(itemView);
                image = itemView.findViewById(R.id.funnyStickersItemImageView);
                downloadSymbol = itemView.findViewById(R.id.stickersDownloadSymbol);
                layout = itemView.findViewById(R.id.stickersLayout);
                placeHolder = itemView.findViewById(R.id.placeHolderImageView);
                // Cell size comes from the screen width in pixels, not from the parent. For a
                // 1080-pixel-wide screen each cell is 360 by 216.
                DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
                int width = displayMetrics.widthPixels;
                itemView.setLayoutParams(new FrameLayout.LayoutParams((int) (width / 3f), (int) (width / 5f)));
            }
        }
    }

    /**
     * Downloads every URL entry in order behind a modal progress dialog, then adds the saved files
     * to stickers after the existing PATH entries and removes the tile and the URL entries now on
     * disk.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadAllStickersTask extends AsyncTask<Void, Void, ArrayList<StickerItem>> {
        private Dialog dialog;
        int progress = 0;
        ProgressBar progressBar;
        ArrayList<StickerItem> items;
        TextView progressText;

        /**
         * items is the same list object as stickers. The background loop only reads it, and
         * changes happen later in onPostExecute on the main thread.
         */
        DownloadAllStickersTask(ArrayList<StickerItem> items) {
            this.items = items;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                dialog = new Dialog(activity, R.style.MaterialDialogSheet);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.downloading_all_stickers_dialog_layout);
                WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
                layoutParams.copyFrom(dialog.getWindow().getAttributes());
                // The dialog is 85% of the screen width and can't be dismissed by the user. Only
                // onPostExecute, or onCancelled through it, closes it.
                layoutParams.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85F);
                dialog.getWindow().setAttributes(layoutParams);
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                progressBar = dialog.findViewById(R.id.progressbar_stickers_download);
                progressText = dialog.findViewById(R.id.progressStickersTV);
                progressBar.setMax(100);
                progressBar.setProgress(0);
                Drawable drawable = progressBar.getProgressDrawable().mutate();
                drawable.setColorFilter(Color.parseColor("#FF8383"), PorterDuff.Mode.SRC_IN);
                progressBar.setProgressDrawable(drawable);
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs on the main thread through runOnUiThread and is called only from inside the loop,
         * so items is non-empty and the division can't be by zero.
         */
        private void updateProgress() {
            // The percentage comes from int division before the float conversion. For 21 items at
            // i = 7 it is 700 / 21 = 33. Since progress is set before each item is handled, the
            // last step shows 2000 / 21 = 95 and the bar never reaches 100 here.
            float value = progress * 100 / items.size();
            progressBar.setProgress((int) value);
            progressText.setText(((int) value) + "%");
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected ArrayList<StickerItem> doInBackground(Void... voids) {
            ArrayList<StickerItem> tempList = new ArrayList<>();
            for (int i = 0; i < items.size(); i++) {
                // The count covers every entry, including the tile and PATH entries that the type
                // check below skips, so percentages are based on the whole list.
                progress = i;
                activity.runOnUiThread(this::updateProgress);
                if (items.get(i).type == DATA_TYPE.URL) {
                    try {
                        URL url = null;
                        Bitmap bitmap = null;
                        File destFile = null;
                        InputStream inputStream = null;
                        FileOutputStream outputStream = null;
                        try {
                            url = new URL(items.get(i).url);
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setDoInput(true);
                            connection.connect();
                            inputStream = connection.getInputStream();
                            bitmap = BitmapFactory.decodeStream(inputStream);
                        } catch (IOException e) {
                            e.printStackTrace();
                            // cancel only marks the task cancelled. The loop does not check it and
                            // goes on to the next items, and at the end onCancelled receives the
                            // collected list in place of onPostExecute.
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
                            if (url != null) {
                                path = url.getPath();
                            }
                            String imageName = null;
                            if (path != null) {
                                int slashIndex = path.lastIndexOf('/');
                                // The name keeps its leading slash, for example "/mustache4.png",
                                // which resolves inside the sticker folder.
                                imageName = path.substring(slashIndex);
                            }
                            if (imageName != null && bitmap != null) {
                                File directory = new File(Constants.getStorageDirectory(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
                                destFile = new File(directory, imageName);
                            }
                            if (destFile != null) {
                                outputStream = new FileOutputStream(destFile);
                            }
                            if (bitmap != null) {
                                // A file is only created when a bitmap was decoded, so a failed
                                // fetch leaves nothing on disk. PNG is lossless, so the quality
                                // value has no effect.
                                bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                            }
                            if (outputStream != null) {
                                outputStream.flush();
                                outputStream.close();
                            }
                            if (destFile != null) {
                                String[] allPaths = {destFile.getPath()};
                                String[] allMimes = {"image/png"};
                                // Media scanning is asked for each saved file, and a PATH entry is
                                // added for it only once the file has been written and closed.
                                MediaScannerConnection.scanFile(activity, allPaths, allMimes, null);
                                tempList.add(new StickerItem(destFile.getAbsolutePath(), null, DATA_TYPE.PATH));
                            }
                        } catch (Exception e) {
                            if (destFile != null) {
                                // A failure while writing deletes the partial file, so the next
                                // load does not list a broken image.
                                destFile.delete();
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
                    } catch (NumberFormatException e) {
                        e.printStackTrace();
                    }
                }
            }
            return tempList;
        }

        @Override
        protected void onPostExecute(ArrayList<StickerItem> allImagesList) {
            super.onPostExecute(allImagesList);
            try {
                if (allImagesList != null) {
                    int index = 0;
                    // insertAt counts the non-URL entries, which is the tile plus the PATH
                    // entries, so it points just past the last saved sticker. With the tile, 4
                    // saved and 16 remote, it is 5, the 16 new PATH entries take positions 5 to 20
                    // and the URL entries move to 21 to 36.
                    int insertAt = 0;
                    for (StickerItem itemToModal : stickers) {
                        if (itemToModal.type != DATA_TYPE.URL) {
                            insertAt++;
                        }
                    }
                    stickers.addAll(insertAt, allImagesList);
                    // The loop runs over a copy, because removing from stickers while iterating it
                    // would throw ConcurrentModificationException. The copy is taken after the new
                    // PATH entries were inserted after the saved ones, so index counts both the old
                    // and the newly saved stickers.
                    ArrayList<StickerItem> tempList = new ArrayList<>(stickers);
                    for (StickerItem itemToModal : tempList) {
                        if (itemToModal.type == DATA_TYPE.DOWNLOAD) {
                            // The tile is always removed after a bulk run, even when some
                            // downloads failed.
                            stickers.remove(itemToModal);
                        } else if (itemToModal.type == DATA_TYPE.URL) {
                            int slashIndex = itemToModal.url.lastIndexOf("/");
                            // This name has no leading slash, unlike the one written by
                            // doInBackground, but both resolve to the same file in the folder. A
                            // URL entry is dropped only when its file really exists, so failed
                            // downloads stay visible.
                            String imageName = itemToModal.url.substring(slashIndex + 1);
                            File directory = new File(Constants.getStorageDirectory(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
                            File fileToModal = new File(directory, imageName);
                            if (fileToModal.exists()) {
                                stickers.remove(itemToModal);
                            }
                        }
                        if (itemToModal.type == DATA_TYPE.PATH) {
                            // Counts old and new saved stickers. With the tile gone, that count is
                            // the position of the first remaining URL entry, for example 4 + 16 =
                            // 20.
                            index++;
                        }
                    }
                    adapter.notifyDataSetChanged();
                    // Scrolls to just past the last saved sticker. When every download succeeded,
                    // that position is one past the end of the list.
                    recyclerView.scrollToPosition(index);
                    tempList.clear();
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
         * The result is passed to onPostExecute so a cancelled run still merges what it saved and
         * closes the dialog.
         */
        @Override
        protected void onCancelled(ArrayList<StickerItem> allImagesList) {
            super.onCancelled(allImagesList);
            onPostExecute(allImagesList);
        }
    }

    /**
     * Downloads the single remote sticker at position, saves it as a PNG, swaps its URL entry for
     * a PATH entry after the other saved stickers and then selects it for the host activity.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadStickerTask extends AsyncTask<String, String, String> {
        private final String url;
        private final int position;
        private ProgressDialog dialog;

        DownloadStickerTask(String url, int position) {
            this.url = url;
            this.position = position;
        }

        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();
                dialog = new ProgressDialog(activity);
                dialog.setMessage("Downloading, please wait...");
                dialog.show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        private void notifyListener(String path) {
            ((StickerActionListener) activity).onStickerSelected(path);
        }

        /**
         * Returns the absolute path of the saved file, or null on any failure. Each failure that
         * calls cancel leaves bitmap null, so a cancelled run always yields null.
         */
        @Override
        protected String doInBackground(String... strings) {
            Bitmap bitmap = null;
            URL imageUrl = null;
            try {
                imageUrl = new URL(url);
            } catch (IOException e) {
                e.printStackTrace();
                // After a URL parsing failure, imageUrl stays null, so the connection and save
                // steps below are skipped and null is returned.
                cancel(true);
            } catch (NullPointerException e) {
                e.printStackTrace();
                cancel(true);
            } catch (Exception e) {
                e.printStackTrace();
                cancel(true);
            }
            InputStream inputStream = null;
            HttpURLConnection connection = null;
            if (imageUrl != null) {
                try {
                    connection = (HttpURLConnection) imageUrl.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    inputStream = connection.getInputStream();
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
            FileOutputStream fileOutputStream = null;
            try {
                String url_path = null;
                if (imageUrl != null) {
                    url_path = imageUrl.getPath();
                }
                String imageName = null;
                if (url_path != null) {
                    int slashIndex = url_path.lastIndexOf('/');
                    // The leading slash is kept, so the file name matches what listRemoteStickers
                    // checks.
                    imageName = url_path.substring(slashIndex);
                }
                File sourceFile = null;
                if (imageName != null && bitmap != null) {
                    File directory = new File(Constants.getStorageDirectory(recyclerView.getContext()) + "/Funny Photo Editor/.funnyImagesStickers");
                    sourceFile = new File(directory, imageName);
                }
                if (sourceFile != null) {
                    fileOutputStream = new FileOutputStream(sourceFile);
                }
                if (bitmap != null) {
                    // With bitmap non-null, imageName was set too, so fileOutputStream is open
                    // here. A stream that did not decode leaves no file behind.
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, fileOutputStream);
                }
                if (fileOutputStream != null) {
                    fileOutputStream.flush();
                    fileOutputStream.close();
                }
                String path = null;
                if (sourceFile != null) {
                    String[] paths = {sourceFile.getPath()};
                    String[] mimes = {"image/png"};
                    MediaScannerConnection.scanFile(activity, paths, mimes, null);
                    path = sourceFile.getAbsolutePath();
                }
                // The finally block still runs after this return, closing the input stream and the
                // connection. It closes the file stream a second time, which is harmless once it
                // is already closed.
                return path;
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
                if (fileOutputStream != null) {
                    try {
                        fileOutputStream.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    // The connection is released whatever the outcome, once the streams are
                    // closed.
                    connection.disconnect();
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(String path) {
            try {
                super.onPostExecute(path);
                dialog.dismiss();
                if (path != null) {
                    // position is the URL entry that was tapped. Removing it before counting PATH
                    // entries keeps the count limited to saved stickers.
                    adapter.notifyItemRemoved(position);
                    stickers.remove(position);
                    // New sticker goes right after the downloaded ones, past the download-all tile if it is shown
                    int index = 0;
                    for (StickerItem itemToModal : stickers) {
                        if (itemToModal.type == DATA_TYPE.PATH)
                            index++;
                    }
                    // The tile, when shown, stays at position 0, so it is checked there directly.
                    if (!stickers.isEmpty() && stickers.get(0).type == DATA_TYPE.DOWNLOAD) {
                        index += 1;
                    }
                    // Example: with the tile, 4 saved and 16 remote, tapping position 7 removes
                    // it, 4 PATH entries are counted, 1 is added for the tile, and the new entry
                    // goes in at 5.
                    stickers.add(index, new CapsStickersFragment.StickerItem(path, null, DATA_TYPE.PATH));
                    adapter.notifyItemInserted(index);
                    // Rebinding from index to the end refreshes every cell whose position shifted,
                    // so their tap lambdas hold the new positions.
                    adapter.notifyItemRangeChanged(index, stickers.size() - index);
                    recyclerView.scrollToPosition(index);
                    // The listener call is delayed by half a second, after the list changes and
                    // the scroll, and is posted to the main looper.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> notifyListener(path), 500);
                } else {
                    Toast.makeText(activity, "null image downloading...", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onCancelled(String path) {
            try {
                onPostExecute(path);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
