/*
 * Shows one category of stickers in a three-column grid, built from image files already saved on
 * the device plus remote images not yet downloaded. On view creation the category comes from the
 * arguments, and LoadStickersTask builds the shared stickers list in the background: saved files
 * first, then missing URLs, with a leading download-all tile when two or more are missing. It then
 * attaches StickerAdapter. Tapping a remote entry runs StickerDownloadTask, which saves that one
 * image and moves its entry among the saved ones, while downloadAllStickers runs DownloadAllTask
 * over every remote entry. The tasks and the adapter all share the fragment's stickers list, and
 * they report picks to the hosting activity, which must implement StickerListener.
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
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import comparators.FileNameComparator;
import com.bumptech.glide.load.engine.GlideException;

public class StickersFragment6 extends Fragment {
    /**
     * Set in onAttach from the host context. It is used for toasts, dialogs, network checks and
     * the StickerListener casts, so the host must be an Activity that implements that interface.
     */
    private Activity activity;
    /**
     * The one list behind the grid: the optional DOWNLOAD tile at index 0, then PATH entries, then
     * URL entries. LoadStickersTask fills it, both download tasks rewrite it, and the adapter
     * reads it by position, so every change must be followed by a matching adapter notification.
     */
    private ArrayList<Sticker> stickers = new ArrayList<>();
    /**
     * Remote image addresses for the current category, rebuilt by fillUrls; findMissingStickers
     * checks each one against the files on disk.
     */
    private ArrayList<String> urls = new ArrayList<>();
    private StickerAdapter adapter;
    /**
     * Decides which URLs fillUrls adds and which file names loadLocalStickers accepts;
     * onCreateView restores it from the arguments.
     */
    private FunnyImageEditingActivity.StickerCategory category;
    /**
     * Subfolder, under the app's folder in the storage directory, where downloaded stickers of
     * every category are saved side by side; file-name prefixes keep the categories apart.
     */
    private static String STICKERS_DIR="/.funnyImagesStickers";
    /**
     * Assigned in onCreateView before any task starts. Every method passes its context to
     * StorageUtils, so the storage helpers work only once the view exists.
     */
    private RecyclerView recyclerView;



    // The fragment manager recreates a page with this constructor; onCreateView then reads the
    // category back from the arguments.
    public StickersFragment6() {
    }

    /**
     * Stores the category in the arguments as well as in the field, so a copy rebuilt through the
     * empty constructor still knows its category.
     */
    public StickersFragment6(FunnyImageEditingActivity.StickerCategory category) {
        this.category=category;
        Bundle arguments = new Bundle();
        arguments.putSerializable("category", category);
        setArguments(arguments);
    }

    /**
     * Clears urls and adds twenty addresses for the current category. Each of the eight listed
     * categories follows the same pattern, numbered 1 to 20, and the last path segment of each
     * address is also the file name it is saved under. A category with no case leaves the list
     * empty, so nothing is reported missing.
     */
    private void fillUrls(){
        urls.clear();
        switch (category){
            case CAP:{
                urls.add("https://media.example/assets/cap1.png");
                urls.add("https://media.example/assets/cap2.png");
                urls.add("https://media.example/assets/cap3.png");
                urls.add("https://media.example/assets/cap4.png");
                urls.add("https://media.example/assets/cap5.png");
                urls.add("https://media.example/assets/cap6.png");
                urls.add("https://media.example/assets/cap7.png");
                urls.add("https://media.example/assets/cap8.png");
                urls.add("https://media.example/assets/cap9.png");
                urls.add("https://media.example/assets/cap10.png");
                urls.add("https://media.example/assets/cap11.png");
                urls.add("https://media.example/assets/cap12.png");
                urls.add("https://media.example/assets/cap13.png");
                urls.add("https://media.example/assets/cap14.png");
                urls.add("https://media.example/assets/cap15.png");
                urls.add("https://media.example/assets/cap16.png");
                urls.add("https://media.example/assets/cap17.png");
                urls.add("https://media.example/assets/cap18.png");
                urls.add("https://media.example/assets/cap19.png");
                urls.add("https://media.example/assets/cap20.png");


            }
            break;


            case CROWN:{
                urls.add("https://media.example/assets/crown1.png");
                urls.add("https://media.example/assets/crown2.png");
                urls.add("https://media.example/assets/crown3.png");
                urls.add("https://media.example/assets/crown4.png");
                urls.add("https://media.example/assets/crown5.png");
                urls.add("https://media.example/assets/crown6.png");
                urls.add("https://media.example/assets/crown7.png");
                urls.add("https://media.example/assets/crown8.png");
                urls.add("https://media.example/assets/crown9.png");
                urls.add("https://media.example/assets/crown10.png");
                urls.add("https://media.example/assets/crown11.png");
                urls.add("https://media.example/assets/crown12.png");
                urls.add("https://media.example/assets/crown13.png");
                urls.add("https://media.example/assets/crown14.png");
                urls.add("https://media.example/assets/crown15.png");
                urls.add("https://media.example/assets/crown16.png");
                urls.add("https://media.example/assets/crown17.png");
                urls.add("https://media.example/assets/crown18.png");
                urls.add("https://media.example/assets/crown19.png");
                urls.add("https://media.example/assets/crown20.png");


            }
            break;


            case GLOWING:{
                urls.add("https://media.example/assets/glowing1.png");
                urls.add("https://media.example/assets/glowing2.png");
                urls.add("https://media.example/assets/glowing3.png");
                urls.add("https://media.example/assets/glowing4.png");
                urls.add("https://media.example/assets/glowing5.png");
                urls.add("https://media.example/assets/glowing6.png");
                urls.add("https://media.example/assets/glowing7.png");
                urls.add("https://media.example/assets/glowing8.png");
                urls.add("https://media.example/assets/glowing9.png");
                urls.add("https://media.example/assets/glowing10.png");
                urls.add("https://media.example/assets/glowing11.png");
                urls.add("https://media.example/assets/glowing12.png");
                urls.add("https://media.example/assets/glowing13.png");
                urls.add("https://media.example/assets/glowing14.png");
                urls.add("https://media.example/assets/glowing15.png");
                urls.add("https://media.example/assets/glowing16.png");
                urls.add("https://media.example/assets/glowing17.png");
                urls.add("https://media.example/assets/glowing18.png");
                urls.add("https://media.example/assets/glowing19.png");
                urls.add("https://media.example/assets/glowing20.png");


            }
            break;


            case GOGGLE:{
                urls.add("https://media.example/assets/goggle1.png");
                urls.add("https://media.example/assets/goggle2.png");
                urls.add("https://media.example/assets/goggle3.png");
                urls.add("https://media.example/assets/goggle4.png");
                urls.add("https://media.example/assets/goggle5.png");
                urls.add("https://media.example/assets/goggle6.png");
                urls.add("https://media.example/assets/goggle7.png");
                urls.add("https://media.example/assets/goggle8.png");
                urls.add("https://media.example/assets/goggle9.png");
                urls.add("https://media.example/assets/goggle10.png");
                urls.add("https://media.example/assets/goggle11.png");
                urls.add("https://media.example/assets/goggle12.png");
                urls.add("https://media.example/assets/goggle13.png");
                urls.add("https://media.example/assets/goggle14.png");
                urls.add("https://media.example/assets/goggle15.png");
                urls.add("https://media.example/assets/goggle16.png");
                urls.add("https://media.example/assets/goggle17.png");
                urls.add("https://media.example/assets/goggle18.png");
                urls.add("https://media.example/assets/goggle19.png");
                urls.add("https://media.example/assets/goggle20.png");


            }
            break;


            case MUSTACHE:{
                urls.add("https://media.example/assets/mustache1.png");
                urls.add("https://media.example/assets/mustache2.png");
                urls.add("https://media.example/assets/mustache3.png");
                urls.add("https://media.example/assets/mustache4.png");
                urls.add("https://media.example/assets/mustache5.png");
                urls.add("https://media.example/assets/mustache6.png");
                urls.add("https://media.example/assets/mustache7.png");
                urls.add("https://media.example/assets/mustache8.png");
                urls.add("https://media.example/assets/mustache9.png");
                urls.add("https://media.example/assets/mustache10.png");
                urls.add("https://media.example/assets/mustache11.png");
                urls.add("https://media.example/assets/mustache12.png");
                urls.add("https://media.example/assets/mustache13.png");
                urls.add("https://media.example/assets/mustache14.png");
                urls.add("https://media.example/assets/mustache15.png");
                urls.add("https://media.example/assets/mustache16.png");
                urls.add("https://media.example/assets/mustache17.png");
                urls.add("https://media.example/assets/mustache18.png");
                urls.add("https://media.example/assets/mustache19.png");
                urls.add("https://media.example/assets/mustache20.png");


            }
            break;


            case LOVETATTOOS:{
                urls.add("https://media.example/assets/lovetattoos1.png");
                urls.add("https://media.example/assets/lovetattoos2.png");
                urls.add("https://media.example/assets/lovetattoos3.png");
                urls.add("https://media.example/assets/lovetattoos4.png");
                urls.add("https://media.example/assets/lovetattoos5.png");
                urls.add("https://media.example/assets/lovetattoos6.png");
                urls.add("https://media.example/assets/lovetattoos7.png");
                urls.add("https://media.example/assets/lovetattoos8.png");
                urls.add("https://media.example/assets/lovetattoos9.png");
                urls.add("https://media.example/assets/lovetattoos10.png");
                urls.add("https://media.example/assets/lovetattoos11.png");
                urls.add("https://media.example/assets/lovetattoos12.png");
                urls.add("https://media.example/assets/lovetattoos13.png");
                urls.add("https://media.example/assets/lovetattoos14.png");
                urls.add("https://media.example/assets/lovetattoos15.png");
                urls.add("https://media.example/assets/lovetattoos16.png");
                urls.add("https://media.example/assets/lovetattoos17.png");
                urls.add("https://media.example/assets/lovetattoos18.png");
                urls.add("https://media.example/assets/lovetattoos19.png");
                urls.add("https://media.example/assets/lovetattoos20.png");


            }
            break;


            case FLOWERSCROWN:{
                urls.add("https://media.example/assets/flowerscrown1.png");
                urls.add("https://media.example/assets/flowerscrown2.png");
                urls.add("https://media.example/assets/flowerscrown3.png");
                urls.add("https://media.example/assets/flowerscrown4.png");
                urls.add("https://media.example/assets/flowerscrown5.png");
                urls.add("https://media.example/assets/flowerscrown6.png");
                urls.add("https://media.example/assets/flowerscrown7.png");
                urls.add("https://media.example/assets/flowerscrown8.png");
                urls.add("https://media.example/assets/flowerscrown9.png");
                urls.add("https://media.example/assets/flowerscrown10.png");
                urls.add("https://media.example/assets/flowerscrown11.png");
                urls.add("https://media.example/assets/flowerscrown12.png");
                urls.add("https://media.example/assets/flowerscrown13.png");
                urls.add("https://media.example/assets/flowerscrown14.png");
                urls.add("https://media.example/assets/flowerscrown15.png");
                urls.add("https://media.example/assets/flowerscrown16.png");
                urls.add("https://media.example/assets/flowerscrown17.png");
                urls.add("https://media.example/assets/flowerscrown18.png");
                urls.add("https://media.example/assets/flowerscrown19.png");
                urls.add("https://media.example/assets/flowerscrown20.png");


            }
            break;


            case EYEEXPRESSION:{
                urls.add("https://media.example/assets/eyeexpression1.png");
                urls.add("https://media.example/assets/eyeexpression2.png");
                urls.add("https://media.example/assets/eyeexpression3.png");
                urls.add("https://media.example/assets/eyeexpression4.png");
                urls.add("https://media.example/assets/eyeexpression5.png");
                urls.add("https://media.example/assets/eyeexpression6.png");
                urls.add("https://media.example/assets/eyeexpression7.png");
                urls.add("https://media.example/assets/eyeexpression8.png");
                urls.add("https://media.example/assets/eyeexpression9.png");
                urls.add("https://media.example/assets/eyeexpression10.png");
                urls.add("https://media.example/assets/eyeexpression11.png");
                urls.add("https://media.example/assets/eyeexpression12.png");
                urls.add("https://media.example/assets/eyeexpression13.png");
                urls.add("https://media.example/assets/eyeexpression14.png");
                urls.add("https://media.example/assets/eyeexpression15.png");
                urls.add("https://media.example/assets/eyeexpression16.png");
                urls.add("https://media.example/assets/eyeexpression17.png");
                urls.add("https://media.example/assets/eyeexpression18.png");
                urls.add("https://media.example/assets/eyeexpression19.png");
                urls.add("https://media.example/assets/eyeexpression20.png");


            }
            break;

        }
    }

    /**
     * Starts a single-image download for the URL entry at position. StickerDownloadTask removes
     * that entry once the save succeeds. The folder is created first so the task can write
     * straight into it; without a network only a toast is shown and the list stays as it is.
     */
    private void downloadSticker(String url,int position){
        StickerDownloadTask stickerDownloadTask;
        try{
            // Every method here builds the same folder path: the StorageUtils storage directory,
            // then the app's folder, then STICKERS_DIR. mkdirs also creates any missing parent
            // folders.
            File file=new File(StorageUtils.getStorageDir(recyclerView.getContext())+"/Funny Photo Editor"+STICKERS_DIR);
            if (!file.exists()){
                file.mkdirs();
            }
            if(NetworkUtils.isNetworkAvailable(activity)) {
                stickerDownloadTask = new StickerDownloadTask(url, position);
                stickerDownloadTask.execute();
            }
            else Toast.makeText(activity,"Please Check Your Internet Connection.",Toast.LENGTH_SHORT).show();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * Builds PATH entries from the image files in the sticker folder that belong to the current
     * category, in FileNameComparator order. Runs on LoadStickersTask's background thread; any
     * exception is printed and whatever was gathered so far is returned.
     */
    private ArrayList<Sticker> loadLocalStickers(){
        ArrayList<Sticker> localStickers=new ArrayList<>();
        try{

            File file=new File(StorageUtils.getStorageDir(recyclerView.getContext())+"/Funny Photo Editor"+STICKERS_DIR);
            if (!file.exists()){
                file.mkdirs();
            }
            // listFiles returns null when the folder cannot be listed, and the next check turns
            // that into an empty result.
            File stickers[]=file.listFiles();

            if(stickers!=null){
                if(stickers.length>0){

                    Arrays.sort(stickers, FileNameComparator.INSTANCE);
                    localStickers.clear();
                    for (File sticker : stickers){
                        // Both strings get a leading separator, so contains acts as a prefix test
                        // on the file name. For CROWN, /crown3.png matches /crown, but
                        // /flowerscrown3.png does not, because its slash is followed by flowers.
                        // The extension test checks only the ending, without the dot.
                        String filePath=File.separator+sticker.getName().toLowerCase().trim();
                        String filterPath=File.separator+category.toString().toLowerCase();
                        if ((filePath.endsWith("png")||filePath.endsWith("jpg")||filePath.endsWith("jpeg")) && filePath.contains(filterPath))
                        localStickers.add(new Sticker(sticker.getAbsolutePath(),null,StickerSource.PATH));
                    }

                }
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        return localStickers;
    }

    /**
     * Returns a URL entry, in urls order, for each address whose file is not yet in the sticker
     * folder. fillUrls must run first, because this reads urls as they stand.
     */
    private ArrayList<Sticker> findMissingStickers(){

        ArrayList<Sticker> missingStickers=new ArrayList<>();
        File file;

        for (int i=0;i<urls.size();i++){
            String url=urls.get(i);
            // Keeps the leading slash, so an address ending in /cap3.png gives /cap3.png.
            // File(parent, child) still resolves this under the folder, to the same file the
            // download tasks write.
            String fileName=url.substring(url.lastIndexOf("/"));

            file=new File(StorageUtils.getStorageDir(recyclerView.getContext())+"/Funny Photo Editor"+STICKERS_DIR);
            File dest= new File(file,fileName);

            if (!dest.exists())
            missingStickers.add(new Sticker(null,url,StickerSource.URL));
        }
        return missingStickers;
    }

    /**
     * Starts DownloadAllTask and passes it the fragment's own stickers list, so the task edits the
     * same list the adapter reads. The DOWNLOAD tile does not call this directly; it reports
     * onDownloadRequested to the host instead. The view must exist, since this reads
     * recyclerView's context.
     */
    public void downloadAllStickers(){
        DownloadAllTask downloadAllTask;
        try{
        File file=new File(StorageUtils.getStorageDir(recyclerView.getContext())+"/Funny Photo Editor"+STICKERS_DIR);
        if (!file.exists()){
            file.mkdirs();
        }
            if(NetworkUtils.isNetworkAvailable(activity)){
                downloadAllTask=new DownloadAllTask(stickers);
                downloadAllTask.execute();
            }
            else Toast.makeText(activity,"Please Check Your Internet Connection.",Toast.LENGTH_SHORT).show();
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(@NonNull Context context) {
        super.onAttach(context);
        // The cast throws ClassCastException if the context is not an Activity. The later
        // StickerListener casts add a second requirement on the same object.
        this.activity=(Activity)context;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Read from the arguments on every view creation, so both constructors end up with the
        // same category before LoadStickersTask uses it.
        category = (FunnyImageEditingActivity.StickerCategory) requireArguments().getSerializable("category");

        View view= inflater.inflate(R.layout.stickers_fragment_layout,container,false);

        recyclerView=view.findViewById(R.id.stickers_RecyclerView_Funny);
        // The list is filled off the main thread and the adapter is attached only in
        // onPostExecute, so the grid stays empty until loading ends.
        LoadStickersTask loadStickersTask=new LoadStickersTask();
        loadStickersTask.execute();
        return view;
    }

    /**
     * Loads the list for the grid. doInBackground rebuilds stickers from disk and from the
     * category URLs, and onPostExecute then installs a three-column grid and a new adapter on the
     * main thread.
     */
    @SuppressLint("StaticFieldLeak")
    public class LoadStickersTask extends AsyncTask<Void,Void,Void>{


        public LoadStickersTask() {
            super();
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... voids) {
            try{
                // Cleared first so that a rerun, such as after the view is recreated, does not
                // append a second copy of every entry.
                stickers.clear();
                ArrayList<Sticker> local_stickers=loadLocalStickers();

                   stickers.addAll(local_stickers);

                fillUrls();
                // fillUrls must run before findMissingStickers, which reads urls. Example: with 5
                // of 20 files saved, the list becomes the tile, 5 PATH entries and then 15 URL
                // entries, 21 in all.
                ArrayList<Sticker> missingStickers=findMissingStickers();
                // a "download all" tile leads the list when two or more stickers are missing
                if (missingStickers.size()>=2){
                    stickers.add(0,new Sticker(null,null,StickerSource.DOWNLOAD));
                }
                // With exactly one missing file no tile is added, and that single URL entry
                // follows the saved ones. With none missing, the list holds only saved stickers.
                stickers.addAll(missingStickers);
            }
            catch (Exception e){
                e.printStackTrace();
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            try{


            // Three columns with vertical scrolling. A new adapter replaces any earlier one each
            // time loading finishes.
            recyclerView.setLayoutManager(new GridLayoutManager(activity, 3, GridLayoutManager.VERTICAL, false));
            adapter=new StickerAdapter(activity);
            recyclerView.setAdapter(adapter);}
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * One grid entry. PATH entries carry only path, URL entries only url, and the DOWNLOAD tile
     * carries neither; kind decides which field is read when binding and on a tap.
     */
    class Sticker{
        private String path,url;
        private StickerSource kind;

        Sticker(String path, String url, StickerSource kind) {
            this.path = path;
            this.url = url;
            this.kind = kind;
        }
    }

    /**
     * PATH is a saved file, URL is a remote image not yet saved, and DOWNLOAD is the single tile
     * that asks for all missing images at once.
     */
    private enum StickerSource {
        PATH,URL,DOWNLOAD
    }

    /**
     * Downloads one image on a background thread and saves it as PNG in the sticker folder. Then,
     * on the main thread, it swaps the URL entry for a PATH entry and passes the file path to the
     * host. A progress dialog covers the whole run.
     */
    @SuppressLint("StaticFieldLeak")
    public class StickerDownloadTask extends AsyncTask<String, String, String> {
        private String url;
        private int position;
        private ProgressDialog progressDialog;

        StickerDownloadTask(String url,int position) {
            this.url = url;
            this.position=position;
        }

        /**
         * The host activity must implement StickerListener, or the cast throws.
         */
        private void notifySelected(String path){
            StickerListener stickersListener=(StickerListener)activity;
            stickersListener.onStickerReady(path);
        }

        /**
         * Each step runs only when the one before produced a value: a parsed URL, a decoded
         * bitmap, a file name and folder, and finally an output stream. A failure calls
         * cancel(true), so the result goes to onCancelled, which forwards it to onPostExecute. The
         * result is the saved file's absolute path, or null when nothing was written.
         */
        @Override
        protected String doInBackground(String... strings) {
            String createdFile=null;
            URL imageURL=null;
            Bitmap bitmap = null;
            InputStream is = null;
            FileOutputStream fos=null;
            try {
                imageURL = new URL(url);
            } catch (IOException e) {
                e.printStackTrace();
                cancel(true);
            } catch (NullPointerException e){
                e.printStackTrace();
                cancel(true);
            } catch (Exception e){
                e.printStackTrace();
                cancel(true);
            }
            if (imageURL!=null) {
                try {
                    HttpURLConnection connection = (HttpURLConnection) imageURL.openConnection();
                    connection.setDoInput(true);
                    connection.connect();
                    is = connection.getInputStream();
                    // decodeStream can return null without throwing when the data is not an image.
                    // That case does not cancel the task, but it still gives a null result.
                    bitmap = BitmapFactory.decodeStream(is);
                } catch (IOException e) {
                    e.printStackTrace();
                    cancel(true);
                } catch (NullPointerException e){
                    e.printStackTrace();
                    cancel(true);
                } catch (Exception e){
                    e.printStackTrace();
                    cancel(true);
                }
            }

            try {
                String imageURLPath=null;
                if (imageURL!=null){
                    imageURLPath=imageURL.getPath();
                }
                String fileName=null;
                if (imageURLPath!=null){
                    // Gives the same leading-slash name that findMissingStickers derives, so the
                    // saved file is the one that method later finds.
                    fileName=imageURLPath.substring(imageURLPath.lastIndexOf('/'));
                }
                File sdcardpath=null;
                // A folder is chosen only when there is a bitmap to save, so a failed download
                // never creates an empty file.
                if (fileName!=null && bitmap!=null){
                    sdcardpath=new File(StorageUtils.getStorageDir(recyclerView.getContext())+"/Funny Photo Editor"+STICKERS_DIR);
                }
                File saveFile=null;
                if (sdcardpath!=null){
                    saveFile= new File(sdcardpath,fileName);
                }
                if (saveFile!=null){
                    fos = new FileOutputStream(saveFile);
                }
                if (bitmap!=null){
                    // PNG keeps transparency. The file keeps the URL's name and extension,
                    // whatever format the image was served in.
                    bitmap.compress(Bitmap.CompressFormat.PNG,100,fos);
                }

                if (fos!=null){
                    fos.flush();
                    fos.close();
                }

                if (saveFile!=null){
                    // Registers the new file with the media index as image/png, without waiting
                    // for the scan to finish.
                    MediaScannerConnection.scanFile(activity, new String[]{
                            saveFile.getPath()
                    }, new String[] { "image/png" }, null);
                    createdFile=saveFile.getAbsolutePath();
                }
            } catch (Exception e) {
                e.printStackTrace();
            } finally{
                // Closing again here covers the case where compress or flush throws before the
                // earlier close.
                if (fos!=null){
                    try {
                        fos.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                if (is!=null){
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }

            return createdFile;
        }

        @Override
        protected void onPostExecute(String filePath) {
            try{
            super.onPostExecute(filePath);
            if (filePath!=null){
                progressDialog.dismiss();
                // position is the index the tap handler captured at bind time. The adapter is told
                // before the entry leaves the list, and both use that same index.
                adapter.notifyItemRemoved(position);
                stickers.remove(position);
                // the new sticker goes after the saved ones, behind the "download all" tile if that is still shown
                int index = 0;
                for (Sticker sticker : stickers) {
                    if (sticker.kind == StickerSource.PATH) {
                        index++;
                    }
                }
                if (!stickers.isEmpty() && stickers.get(0).kind==StickerSource.DOWNLOAD)
                    index++;
                try {
                    stickers.add(index,new Sticker(filePath,null,StickerSource.PATH));
                    adapter.notifyItemInserted(index);
                    // Rebinds from index to the end, so each moved cell's tap listener picks up
                    // its new position; listeners keep the position they were bound with.
                    adapter.notifyItemRangeChanged(index,stickers.size());
                    recyclerView.scrollToPosition(index);
                }
                catch (Exception e){
                    e.printStackTrace();
                }

                // The 500 ms delay lets the insert and scroll show before the host receives the
                // path through onStickerReady.
                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                    StickerDownloadTask.this.notifySelected(filePath);
                },500);
            }
            else{
                // Reached on every failed download, including a cancelled one, because onCancelled
                // arrives here with a null path.
                progressDialog.dismiss();
                Toast.makeText(activity,"null image downloading...",Toast.LENGTH_SHORT).show();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
        }

        @Override
        protected void onCancelled(String filePath) {
            onPostExecute(filePath);
        }

        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();
                // Created on the main thread before doInBackground starts; onPostExecute dismisses
                // it on both outcomes.
                progressDialog = new ProgressDialog(activity);
                progressDialog.setMessage("Downloading, please wait...");
                progressDialog.show();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
    }

    /**
     * Binds each entry of the fragment's stickers list into a grid cell and routes taps by the
     * entry's kind. It keeps no list of its own, so every change to stickers needs an adapter
     * notification.
     */
    public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        private final Context context;

        StickerAdapter( Context context) {
            this.context = context;
        }
        /**
         * Dispatches by kind. A saved file goes straight to the host, a remote one is downloaded
         * first through downloadSticker, and the tile asks the host to start the batch.
         * Exceptions, such as a failed StickerListener cast or an index out of range, are printed
         * and the tap is dropped.
         */
        private void onStickerClick(int position,View v){
            try
            {
                Sticker sticer=stickers.get(position);
                if (stickers.get(position).kind== StickerSource.PATH) {

                    StickerListener stickersListener = (StickerListener) activity;
                    stickersListener.onStickerReady(sticer.path);
                }
                else if (stickers.get(position).kind== StickerSource.URL){

                    downloadSticker(sticer.url,position);
                }
                else if (stickers.get(position).kind==StickerSource.DOWNLOAD){
                    StickerListener stickersListener=(StickerListener)activity;
                    stickersListener.onDownloadRequested();
                }
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }
        @Override
        public int getItemCount() {
            return stickers.size();
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            try{
            StickerViewHolder stickerHolder = (StickerViewHolder) holder;
            if (stickers.get(position).kind== StickerSource.PATH) {
                stickerHolder.downloadIcon.setVisibility(View.GONE);
                // Loads the saved file. Returning false from the listener lets Glide still put the
                // image into the view; the listener only swaps the placeholder for the container.
                Glide.with(context)
                        .load(stickers.get(position).path)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {

                                if (stickerHolder.placeholderView.getVisibility()==View.VISIBLE)
                                    stickerHolder.placeholderView.setVisibility(View.GONE);
                                if (stickerHolder.container.getVisibility()!=View.VISIBLE)
                                    stickerHolder.container.setVisibility(View.VISIBLE);
                                return false;
                            }
                        })
                        .into(stickerHolder.image);


            }

            else if (stickers.get(position).kind==StickerSource.URL){
                // Until the remote image arrives, the placeholder shows and the container is
                // hidden but keeps its space, so the cell size does not change.
                if (stickerHolder.placeholderView.getVisibility()!=View.VISIBLE)
                    stickerHolder.placeholderView.setVisibility(View.VISIBLE);
                if (stickerHolder.container.getVisibility()==View.VISIBLE)
                    stickerHolder.container.setVisibility(View.INVISIBLE);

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
                                if (stickerHolder.placeholderView.getVisibility()==View.VISIBLE)
                                    stickerHolder.placeholderView.setVisibility(View.GONE);
                                if (stickerHolder.container.getVisibility()!=View.VISIBLE)
                                    stickerHolder.container.setVisibility(View.VISIBLE);

                                // The download icon appears only after the preview arrives,
                                // marking an image that is shown but not yet saved.
                                stickerHolder.downloadIcon.setVisibility(View.VISIBLE);
                                stickerHolder.image.invalidate();
                                stickerHolder.placeholderView.invalidate();
                                return false;
                            }
                        })
                        .into(stickerHolder.image);

            }

            else if (stickers.get(position).kind==StickerSource.DOWNLOAD){

                // The tile shows a bundled image, so it needs neither a placeholder nor a download
                // icon.
                stickerHolder.downloadIcon.setVisibility(View.GONE);

            if (stickerHolder.placeholderView.getVisibility()==View.VISIBLE)
                stickerHolder.placeholderView.setVisibility(View.GONE);
                if (stickerHolder.container.getVisibility()!=View.VISIBLE)
                    stickerHolder.container.setVisibility(View.VISIBLE);
                Glide.with(context)
                        .load(R.drawable.download55)
                        .into(stickerHolder.image);
            }

                // The lambda keeps the position it was bound with. Every insert or removal must
                // therefore be followed by a notification that rebinds the moved cells, as the
                // download tasks do.
                stickerHolder.image.setOnClickListener(v -> onStickerClick(position,v));
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            LayoutInflater layoutInflater = LayoutInflater.from(context);
            View view = layoutInflater.inflate(R.layout.funny_stickers_item, parent, false);
            return new StickerViewHolder(view);
        }

            /**
             * Finds the cell's views and sizes the cell from the screen width.
             */
            public class StickerViewHolder extends RecyclerView.ViewHolder {
                ImageView image,downloadIcon,placeholderView;
                RelativeLayout container;
                public StickerViewHolder(View itemView) {
                    super(itemView);
                    image = itemView.findViewById(R.id.funnyStickersItemImageView);
                    downloadIcon=itemView.findViewById(R.id.stickersDownloadSymbol);
                    container=itemView.findViewById(R.id.stickersLayout);
                    placeholderView=itemView.findViewById(R.id.placeHolderImageView);
                    // Width is a third of the screen and height a fifth, to match the three
                    // columns. On a 1080-pixel screen each cell is 360 by 216 pixels.
                    int width=getResources().getDisplayMetrics().widthPixels;

                    float zoomFactorWidth=1.0f*width/3;
                    float zoomFactorHeight=width/5.0f;

                    itemView.setLayoutParams(new FrameLayout.LayoutParams((int)zoomFactorWidth,(int)zoomFactorHeight));
                }
            }
    }

    /**
     * Downloads every URL entry of the given list in one background run, behind a dialog the user
     * cannot close. Then, on the main thread, it inserts the saved files after the existing saved
     * entries, drops the tile and the replaced URL entries, and refreshes the grid.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadAllTask extends AsyncTask<Void,Void, ArrayList<Sticker>>{

        private Dialog dialog;
        ProgressBar progressBar;
        TextView progressText;
        /**
         * Hides the fragment's field of the same name, but holds the same list object that
         * downloadAllStickers passes in, so edits here change what the adapter shows.
         */
        ArrayList<Sticker> stickers;
        /**
         * Index of the entry being handled. It is written on the background thread and read by
         * updateProgress on the main thread.
         */
        int progress=0;
        DownloadAllTask(ArrayList<Sticker> stickers){
            this.stickers=stickers;
        }

        /**
         * A percentage by integer division over the whole list, tile and saved entries included:
         * with 21 entries and progress 7 it shows 33%. Because progress is set before each item,
         * the last value shown for 21 entries is 95%.
         */
        private void updateProgress(){
            progressBar.setProgress(progress*100/stickers.size());
            progressText.setText(progress*100/stickers.size()+"%");
        }

        @Override
        protected void onPreExecute() {
            try{
                super.onPreExecute();
                // A custom dialog sized to 85% of the screen width, for example 918 pixels on a
                // 1080-pixel screen. Its window background is transparent, so only the layout's
                // own shape shows.
                dialog=new Dialog(activity,R.style.MaterialDialogSheet);
                dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                Objects.requireNonNull(dialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                dialog.setContentView(R.layout.downloading_all_stickers_dialog_layout);
                int width=(int)(getResources().getDisplayMetrics().widthPixels*0.85f);
                WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
                lp.copyFrom(dialog.getWindow().getAttributes());
                lp.width = width;
                dialog.getWindow().setAttributes(lp);

                // Neither the back key nor a touch outside closes it; only onPostExecute dismisses
                // it.
                dialog.setCancelable(false);
                dialog.setCanceledOnTouchOutside(false);
                progressBar=dialog.findViewById(R.id.progressbar_stickers_download);
                progressText=dialog.findViewById(R.id.progressStickersTV);
                // A maximum of 100 lets updateProgress set percentages directly.
                progressBar.setMax(100);
                progressBar.setProgress(0);
                // mutate gives this bar its own drawable state, so the color filter does not
                // spread to other views that share the same drawable resource.
                Drawable progressDrawable = progressBar.getProgressDrawable().mutate();
                progressDrawable.setColorFilter(Color.parseColor("#FF8383"), PorterDuff.Mode.SRC_IN);
                progressBar.setProgressDrawable(progressDrawable);
                dialog.show();
            }
            catch (Exception e){
                e.printStackTrace();
            }
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected ArrayList<Sticker> doInBackground(Void... voids) {
            ArrayList<Sticker> createdStickers=new ArrayList<>();
            try {
                for (int i=0;i<stickers.size();i++){

                    progress=i;
                    // Posted to the main thread because the progress views may only be changed
                    // there.
                    activity.runOnUiThread(this::updateProgress);
                    if (stickers.get(i).kind==StickerSource.URL){
                        String url=stickers.get(i).url;
                        URL imageURL=null;
                        Bitmap bitmap = null;
                        InputStream is = null;
                        String createdFile=null;
                        try {
                            imageURL = new URL(url);
                        } catch (IOException e) {
                            e.printStackTrace();
                            cancel(true);
                        } catch (NullPointerException e){
                            e.printStackTrace();
                            cancel(true);
                        } catch (Exception e) {
                            e.printStackTrace();
                            cancel(true);
                        }
                        if (imageURL!=null) {
                            try {
                                HttpURLConnection connection = (HttpURLConnection) imageURL.openConnection();
                                connection.setDoInput(true);
                                connection.connect();
                                is = connection.getInputStream();
                                bitmap = BitmapFactory.decodeStream(is);
                            } catch (IOException e) {
                                e.printStackTrace();
                                cancel(true);
                            } catch (NullPointerException e){
                                e.printStackTrace();
                                cancel(true);
                            }catch (Exception e) {
                                e.printStackTrace();
                                cancel(true);
                            }
                        }

                        File saveFile=null;
                        FileOutputStream fos=null;
                        try {
                            String imageURLPath=null;
                            if (imageURL!=null){
                                imageURLPath=imageURL.getPath();
                            }
                            String fileName=null;
                            if (imageURLPath!=null){
                                fileName=imageURLPath.substring(imageURLPath.lastIndexOf('/'));
                            }
                            File sdcardpath=null;
                            if (fileName!=null && bitmap!=null){
                                sdcardpath=new File(StorageUtils.getStorageDir(recyclerView.getContext())+"/Funny Photo Editor"+STICKERS_DIR);
                            }
                            if (sdcardpath!=null){
                                saveFile= new File(sdcardpath,fileName);
                            }
                            if (saveFile!=null){
                                fos = new FileOutputStream(saveFile);
                            }
                            if (bitmap!=null){
                                bitmap.compress(Bitmap.CompressFormat.PNG,100,fos);
                            }

                            if (fos!=null){
                                fos.flush();
                                fos.close();
                            }

                            if (saveFile!=null){
                                MediaScannerConnection.scanFile(activity, new String[]{
                                        saveFile.getPath()
                                }, new String[] { "image/png" }, null);
                                createdFile=saveFile.getAbsolutePath();
                                createdStickers.add(new Sticker(createdFile,null,StickerSource.PATH));
                            }
                        } catch (Exception e) {
                            // A write that fails partway leaves no file behind, so
                            // findMissingStickers and onPostExecute do not treat a broken image as
                            // downloaded.
                            if (saveFile!=null){
                                if (saveFile.exists()){
                                    saveFile.delete();
                                }
                            }
                            e.printStackTrace();
                        } finally{
                            if (fos!=null){
                                try {
                                    fos.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                            if (is!=null){
                                try {
                                    is.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }
                        }

                    }
                }

            }
            catch (Exception e){
                e.printStackTrace();
            }
            return createdStickers;
        }

        @Override
        protected void onPostExecute(ArrayList<Sticker> stickersList) {
            try{
                super.onPostExecute(stickersList);
                if (stickersList!=null){
                    // Newly saved stickers go right after the saved ones. The URL entries they
                    // replace are removed below only once their file is found on disk.
                    int insertAt=0;
                    for(Sticker itemToModal: stickers) {
                        if (itemToModal.kind!=StickerSource.URL){
                            insertAt++;
                        }
                    }
                    stickers.addAll(insertAt,stickersList);
                    int index = 0;
                    // Looping over a copy lets entries be removed from stickers without disturbing
                    // the loop. remove(Object) matches by identity, since Sticker does not
                    // override equals.
                    ArrayList<Sticker> stickers_copy=new ArrayList<>(stickers);

                        // drop the "download all" tile and every URL entry whose file now exists
                        for(Sticker sticker: stickers_copy) {
                            if (sticker.kind==StickerSource.DOWNLOAD){
                                stickers.remove(sticker);
                            }
                            else if (sticker.kind==StickerSource.URL){
                                String url=sticker.url;
                                // Unlike the download code, this name drops the leading slash.
                                // File(parent, child) resolves both forms to the same file in the
                                // sticker folder.
                                String fileName=url.substring(url.lastIndexOf("/")+1);

                                File file=new File(StorageUtils.getStorageDir(recyclerView.getContext())+"/Funny Photo Editor"+STICKERS_DIR);
                                File fileExists=new File(file,fileName);
                                if (fileExists.exists()){
                                    stickers.remove(sticker);
                                }

                            }
                            // index counts every saved sticker, inserted ones included, so the
                            // scroll lands on the first entry after them.
                            if (sticker.kind == StickerSource.PATH) {
                                index++;
                            }
                        }
                    // A full refresh, because entries were inserted and removed at many positions
                    // at once.
                    adapter.notifyDataSetChanged();
                    recyclerView.scrollToPosition(index);
                    stickers_copy.clear();
                    dialog.dismiss();
                }
                else{
                    dialog.dismiss();
                    Toast.makeText(activity,"Failed to download.",Toast.LENGTH_SHORT).show();
                }
            }
            catch (Exception e){
                e.printStackTrace();
                dialog.dismiss();
            }
        }

        @Override
        protected void onCancelled(ArrayList<Sticker> stickersList) {
            // As in StickerDownloadTask, only onCancelled runs after cancel(true). Forwarding here
            // means the dialog is dismissed and the list updated through onPostExecute either way.
            onPostExecute(stickersList);
        }
    }

    /**
     * onStickerReady's imageName receives an absolute file path, not a bare name.
     */
    public interface StickerListener {
        /**
         * Called when the DOWNLOAD tile is tapped; the fragment starts nothing itself at that
         * point.
         */
        void onDownloadRequested();
        /**
         * Called with a saved file when a PATH entry is tapped, and 500 ms after a single download
         * succeeds.
         */
        void onStickerReady(String imageName);
    }
}
