/*
 * Presents a two-column grid of animated stickers and returns the one the user picks to the
 * caller, downloading stickers that are not yet on the device. The grid is always built in the
 * same order: the 18 bundled drawables, the preview GIF of each sticker folder already on disk,
 * and then remote preview GIFs for stickers whose folder is absent. Ad slots are inserted at
 * positions 12 and 25, or, when offline with stickers still missing, a single retry row is shown
 * instead. Tapping a stored item finishes with its position minus any ad slots before it; tapping
 * a remote one leads through a confirmation or rewarded-video dialog to DownloadGifTask. That task
 * reads currentFrameUrls, gifDir and selectedGifUrl, which setCurrentGif must set before
 * startDownload runs, saves every frame and then the preview GIF, and rebuilds the grid with the
 * new item badged. gridItems is the single list shared by the adapter, the download task and the
 * ad callbacks, so all of them assume the slots sit at 12 and 25.
 */
package galsavio.funny_photo_editor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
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

import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.GenericTransitionOptions;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Objects;

import nativeads.NativeAdLoader;
import comparators.FileNameComparator;
import model.FrameItem;
import network.NetworkUtils;
import pl.droidsonroids.gif.GifImageView;
import util.PremiumChecker;

/**
 * State lives in fields so that the adapter, the download task and the ad and dialog callbacks,
 * which are inner classes or method references, can read and replace it.
 */
public class FunnyGifsActivity extends AppCompatActivity {
    /**
     * Weak handle to this activity, used as the Context for every dialog built here; onDestroy
     * clears and nulls it.
     */
    private WeakReference<Context> activityRef;

    /**
     * Holds only the ad view inflated by the most recent bind of an ad slot; onDestroy destroys
     * this one view.
     */
    private NativeAdView adView;

    /**
     * Progress bar and percentage label inside the downloading dialog; both are looked up again
     * each time showDownloadingDialog builds a new dialog, so they point at the latest instance,
     * which is the one onPreExecute shows and updateProgress writes to.
     */
    private ProgressBar downloadProgressBar;

    private TextView progressText;

    /**
     * The task started by startDownload; doInBackground and onPostExecute poll cancellation
     * through this field rather than through the task itself, and resetDownload and
     * onStopDownloading cancel it with interruption.
     */
    private AsyncTask<String, String, String> downloadTask;

    /**
     * Non-cancelable progress dialog; rebuilt by showDownloadingDialog in onCreate and again in
     * every onPreExecute, so a dismissed instance is never shown again.
     */
    private Dialog downloadingDialog;

    /**
     * A new instance is created on every confirmation request; the yes and no handlers dismiss
     * whichever instance this field points to at that moment.
     */
    private Dialog downloadConfirmDialog;

    /**
     * Data of the last remote item tapped while online; typed Object because FrameItem data can be
     * a drawable id, a path, a URL or an ad, and onPendingGifUnlocked casts it back to String
     * before calling setCurrentGif.
     */
    Object pendingGifUrl;

    /**
     * Set to false whenever a rewarded video is requested from either the failed-download or the
     * watch-video dialog.
     */
    boolean pendingReward;

    /**
     * Created once in onCreate with its window features; showWatchVideoDialog inflates fresh
     * content into it on each show.
     */
    private Dialog watchVideoDialog;

    /**
     * Same lifecycle as watchVideoDialog; shown while a rewarded video is still loading, and in
     * this class closed only by its own close button.
     */
    Dialog loadVideoDialog;

    /**
     * Created once in onCreate and refilled by showDownloadFailedDialog each time; its watch
     * button leads to onRewardVideoLoaded.
     */
    private Dialog downloadFailedDialog;

    /**
     * Absolute paths of the preview GIF found in each complete sticker folder, in folder-name
     * order; loadDownloadedGifs rebuilds it, and its order decides where stored stickers appear
     * after the bundled ones and how onPostExecute locates the new one.
     */
    private ArrayList<String> downloadedGifUrls;
    private GifGridAdapter gifAdapter;

    /**
     * Root folder under app storage holding one subfolder per downloaded sticker, named after the
     * gifFileNames entries.
     */
    private String gifRootDir;
    /**
     * Folder of the sticker picked by setCurrentGif; DownloadGifTask writes into it, and
     * resetDownload and onStopDownloading delete it when a download is abandoned.
     */
    private File gifDir;
    /**
     * Index handed back to the caller: the tapped adapter position with the ad slots before it
     * subtracted.
     */
    private int selectedPosition;
    /**
     * Used as a one-based grid position: onPostExecute sets it so the newly downloaded item sits
     * at totalItemCount - 1, where onBindViewHolder draws the new badge, and onRetryLoad sets it
     * to the grid size before rebuilding so the grid scrolls back to where the old list ended.
     */
    private int totalItemCount;

    /**
     * Supplies an ad synchronously for attachNativeAd; when its result is null the slot binds as
     * an empty 100 dp placeholder.
     */
    private NativeAdLoader nativeAdProvider;

    /**
     * Last ad bound into a slot by onBindViewHolder; onDestroy only drops the reference, since it
     * may be the same object as nativeAd12, nativeAd25 or one handed out by the provider.
     */
    private NativeAd currentAd;
    /**
     * Ads delivered by requestNativeAds for the slots at positions 12 and 25; each load callback
     * destroys the previous ad of its slot before storing the new one, and onDestroy destroys
     * both.
     */
    private NativeAd nativeAd12;
    private NativeAd nativeAd25;

    private RecyclerView gridView;

    /**
     * Frame images for one sticker, fetched in array order by DownloadGifTask once setCurrentGif
     * has picked this array; the array length is the divisor for the progress percentage, so eight
     * frames advance it by 12, 13, 12 and 13 percent in turn after integer division.
     */
    private final String[] capFrameUrls = {
            "https://media.example/stickers/cap/1.png",
            "https://media.example/stickers/cap/2.png",
            "https://media.example/stickers/cap/3.png",
            "https://media.example/stickers/cap/4.png",
            "https://media.example/stickers/cap/5.png",
            "https://media.example/stickers/cap/6.png",
            "https://media.example/stickers/cap/7.png",
            "https://media.example/stickers/cap/8.png"};

    /**
     * Six frames: completed counts 1 to 6 give 16, 33, 50, 66, 83 and 100 percent.
     */
    private final String[] cartoonEar1FrameUrls = {
            "https://media.example/stickers/cartoon.ear1/1.png",
            "https://media.example/stickers/cartoon.ear1/2.png",
            "https://media.example/stickers/cartoon.ear1/3.png",
            "https://media.example/stickers/cartoon.ear1/4.png",
            "https://media.example/stickers/cartoon.ear1/5.png",
            "https://media.example/stickers/cartoon.ear1/6.png"};

    private final String[] cartoonEar2FrameUrls = {
            "https://media.example/stickers/cartoon.ear2/1.png",
            "https://media.example/stickers/cartoon.ear2/2.png",
            "https://media.example/stickers/cartoon.ear2/3.png",
            "https://media.example/stickers/cartoon.ear2/4.png",
            "https://media.example/stickers/cartoon.ear2/5.png",
            "https://media.example/stickers/cartoon.ear2/6.png"};

    private final String[] ear1FrameUrls = {
            "https://media.example/stickers/ear1/1.png",
            "https://media.example/stickers/ear1/2.png",
            "https://media.example/stickers/ear1/3.png",
            "https://media.example/stickers/ear1/4.png",
            "https://media.example/stickers/ear1/5.png",
            "https://media.example/stickers/ear1/6.png"};

    private final String[] ear2FrameUrls = {
            "https://media.example/stickers/ear2/1.png",
            "https://media.example/stickers/ear2/2.png",
            "https://media.example/stickers/ear2/3.png",
            "https://media.example/stickers/ear2/4.png",
            "https://media.example/stickers/ear2/5.png",
            "https://media.example/stickers/ear2/6.png",
            "https://media.example/stickers/ear2/7.png",
            "https://media.example/stickers/ear2/8.png"};

    private final String[] eyeFrameUrls = {
            "https://media.example/stickers/eye/1.png",
            "https://media.example/stickers/eye/2.png",
            "https://media.example/stickers/eye/3.png",
            "https://media.example/stickers/eye/4.png",
            "https://media.example/stickers/eye/5.png",
            "https://media.example/stickers/eye/6.png",
            "https://media.example/stickers/eye/7.png",
            "https://media.example/stickers/eye/8.png"};

    private final String[] kissFrameUrls = {
            "https://media.example/stickers/kiss/1.png",
            "https://media.example/stickers/kiss/2.png",
            "https://media.example/stickers/kiss/3.png",
            "https://media.example/stickers/kiss/4.png",
            "https://media.example/stickers/kiss/5.png",
            "https://media.example/stickers/kiss/6.png"};

    private final String[] mouth2FrameUrls = {
            "https://media.example/stickers/mouth2/1.png",
            "https://media.example/stickers/mouth2/2.png",
            "https://media.example/stickers/mouth2/3.png",
            "https://media.example/stickers/mouth2/4.png",
            "https://media.example/stickers/mouth2/5.png",
            "https://media.example/stickers/mouth2/6.png"};

    private final String[] mustache1FrameUrls = {
            "https://media.example/stickers/mustache1/1.png",
            "https://media.example/stickers/mustache1/2.png",
            "https://media.example/stickers/mustache1/3.png",
            "https://media.example/stickers/mustache1/4.png",
            "https://media.example/stickers/mustache1/5.png",
            "https://media.example/stickers/mustache1/6.png"};

    private final String[] mustache2FrameUrls = {
            "https://media.example/stickers/mustache2/1.png",
            "https://media.example/stickers/mustache2/2.png",
            "https://media.example/stickers/mustache2/3.png",
            "https://media.example/stickers/mustache2/4.png",
            "https://media.example/stickers/mustache2/5.png",
            "https://media.example/stickers/mustache2/6.png"};

    private final String[] mustache3FrameUrls = {
            "https://media.example/stickers/mustache3/1.png",
            "https://media.example/stickers/mustache3/2.png",
            "https://media.example/stickers/mustache3/3.png",
            "https://media.example/stickers/mustache3/4.png",
            "https://media.example/stickers/mustache3/5.png",
            "https://media.example/stickers/mustache3/6.png"};

    private final String[] tigerMouthFrameUrls = {
            "https://media.example/stickers/tigermouth/1.png",
            "https://media.example/stickers/tigermouth/2.png",
            "https://media.example/stickers/tigermouth/3.png",
            "https://media.example/stickers/tigermouth/4.png",
            "https://media.example/stickers/tigermouth/5.png",
            "https://media.example/stickers/tigermouth/6.png",
            "https://media.example/stickers/tigermouth/7.png",
            "https://media.example/stickers/tigermouth/8.png"};


    /**
     * Each numbered sticker array must stay paired with the case in setCurrentGif that assigns it,
     * because nothing else links a preview URL to its frames.
     */
    private final String[] gif1FrameUrls = {
            "https://media.example/stickers/gif1/1.png",
            "https://media.example/stickers/gif1/2.png",
            "https://media.example/stickers/gif1/3.png",
            "https://media.example/stickers/gif1/4.png",
            "https://media.example/stickers/gif1/5.png",
            "https://media.example/stickers/gif1/6.png",
            "https://media.example/stickers/gif1/7.png",
            "https://media.example/stickers/gif1/8.png",
            "https://media.example/stickers/gif1/9.png"};

    /**
     * Ten frames, so each completed frame adds exactly 10 percent.
     */
    private final String[] gif2FrameUrls = {
            "https://media.example/stickers/gif2/1.png",
            "https://media.example/stickers/gif2/2.png",
            "https://media.example/stickers/gif2/3.png",
            "https://media.example/stickers/gif2/4.png",
            "https://media.example/stickers/gif2/5.png",
            "https://media.example/stickers/gif2/6.png",
            "https://media.example/stickers/gif2/7.png",
            "https://media.example/stickers/gif2/8.png",
            "https://media.example/stickers/gif2/9.png",
            "https://media.example/stickers/gif2/10.png"};

    private final String[] gif3FrameUrls = {
            "https://media.example/stickers/gif3/1.png",
            "https://media.example/stickers/gif3/2.png",
            "https://media.example/stickers/gif3/3.png",
            "https://media.example/stickers/gif3/4.png",
            "https://media.example/stickers/gif3/5.png",
            "https://media.example/stickers/gif3/6.png",
            "https://media.example/stickers/gif3/7.png",
            "https://media.example/stickers/gif3/8.png"};

    private final String[] gif4FrameUrls = {
            "https://media.example/stickers/gif4/1.png",
            "https://media.example/stickers/gif4/2.png",
            "https://media.example/stickers/gif4/3.png",
            "https://media.example/stickers/gif4/4.png",
            "https://media.example/stickers/gif4/5.png",
            "https://media.example/stickers/gif4/6.png",
            "https://media.example/stickers/gif4/7.png",
            "https://media.example/stickers/gif4/8.png"};

    private final String[] gif5FrameUrls = {
            "https://media.example/stickers/gif5/1.png",
            "https://media.example/stickers/gif5/2.png",
            "https://media.example/stickers/gif5/3.png",
            "https://media.example/stickers/gif5/4.png",
            "https://media.example/stickers/gif5/5.png",
            "https://media.example/stickers/gif5/6.png",
            "https://media.example/stickers/gif5/7.png",
            "https://media.example/stickers/gif5/8.png"};

    private final String[] gif6FrameUrls = {
            "https://media.example/stickers/gif6/1.png",
            "https://media.example/stickers/gif6/2.png",
            "https://media.example/stickers/gif6/3.png",
            "https://media.example/stickers/gif6/4.png",
            "https://media.example/stickers/gif6/5.png",
            "https://media.example/stickers/gif6/6.png"};

    private final String[] gif7FrameUrls = {
            "https://media.example/stickers/gif7/1.png",
            "https://media.example/stickers/gif7/2.png",
            "https://media.example/stickers/gif7/3.png",
            "https://media.example/stickers/gif7/4.png",
            "https://media.example/stickers/gif7/5.png",
            "https://media.example/stickers/gif7/6.png",
            "https://media.example/stickers/gif7/7.png",
            "https://media.example/stickers/gif7/8.png"};

    private final String[] gif8FrameUrls = {
            "https://media.example/stickers/gif8/1.png",
            "https://media.example/stickers/gif8/2.png",
            "https://media.example/stickers/gif8/3.png",
            "https://media.example/stickers/gif8/4.png",
            "https://media.example/stickers/gif8/5.png",
            "https://media.example/stickers/gif8/6.png",
            "https://media.example/stickers/gif8/7.png",
            "https://media.example/stickers/gif8/8.png"};

    private final String[] gif9FrameUrls = {
            "https://media.example/stickers/gif9/1.png",
            "https://media.example/stickers/gif9/2.png",
            "https://media.example/stickers/gif9/3.png",
            "https://media.example/stickers/gif9/4.png",
            "https://media.example/stickers/gif9/5.png",
            "https://media.example/stickers/gif9/6.png",
            "https://media.example/stickers/gif9/7.png",
            "https://media.example/stickers/gif9/8.png",
            "https://media.example/stickers/gif9/9.png",
            "https://media.example/stickers/gif9/10.png"};

    private final String[] gif10FrameUrls = {
            "https://media.example/stickers/gif10/1.png",
            "https://media.example/stickers/gif10/2.png",
            "https://media.example/stickers/gif10/3.png",
            "https://media.example/stickers/gif10/4.png",
            "https://media.example/stickers/gif10/5.png",
            "https://media.example/stickers/gif10/6.png",
            "https://media.example/stickers/gif10/7.png",
            "https://media.example/stickers/gif10/8.png",
            "https://media.example/stickers/gif10/9.png"};

    private final String[] gif11FrameUrls = {
            "https://media.example/stickers/gif11/1.png",
            "https://media.example/stickers/gif11/2.png",
            "https://media.example/stickers/gif11/3.png",
            "https://media.example/stickers/gif11/4.png",
            "https://media.example/stickers/gif11/5.png",
            "https://media.example/stickers/gif11/6.png",
            "https://media.example/stickers/gif11/7.png",
            "https://media.example/stickers/gif11/8.png",
            "https://media.example/stickers/gif11/9.png",
            "https://media.example/stickers/gif11/10.png"};

    private final String[] gif12FrameUrls = {
            "https://media.example/stickers/gif12/1.png",
            "https://media.example/stickers/gif12/2.png",
            "https://media.example/stickers/gif12/3.png",
            "https://media.example/stickers/gif12/4.png",
            "https://media.example/stickers/gif12/5.png",
            "https://media.example/stickers/gif12/6.png",
            "https://media.example/stickers/gif12/7.png",
            "https://media.example/stickers/gif12/8.png"};

    private final String[] gif13FrameUrls = {
            "https://media.example/stickers/gif13/1.png",
            "https://media.example/stickers/gif13/2.png",
            "https://media.example/stickers/gif13/3.png",
            "https://media.example/stickers/gif13/4.png",
            "https://media.example/stickers/gif13/5.png",
            "https://media.example/stickers/gif13/6.png",
            "https://media.example/stickers/gif13/7.png",
            "https://media.example/stickers/gif13/8.png",
            "https://media.example/stickers/gif13/9.png",
            "https://media.example/stickers/gif13/10.png"};

    private final String[] gif14FrameUrls = {
            "https://media.example/stickers/gif14/1.png",
            "https://media.example/stickers/gif14/2.png",
            "https://media.example/stickers/gif14/3.png",
            "https://media.example/stickers/gif14/4.png",
            "https://media.example/stickers/gif14/5.png",
            "https://media.example/stickers/gif14/6.png",
            "https://media.example/stickers/gif14/7.png",
            "https://media.example/stickers/gif14/8.png"};

    private final String[] gif15FrameUrls = {
            "https://media.example/stickers/gif15/1.png",
            "https://media.example/stickers/gif15/2.png",
            "https://media.example/stickers/gif15/3.png",
            "https://media.example/stickers/gif15/4.png",
            "https://media.example/stickers/gif15/5.png",
            "https://media.example/stickers/gif15/6.png",
            "https://media.example/stickers/gif15/7.png",
            "https://media.example/stickers/gif15/8.png"};

    private final String[] gif16FrameUrls = {
            "https://media.example/stickers/gif16/1.png",
            "https://media.example/stickers/gif16/2.png",
            "https://media.example/stickers/gif16/3.png",
            "https://media.example/stickers/gif16/4.png",
            "https://media.example/stickers/gif16/5.png",
            "https://media.example/stickers/gif16/6.png",
            "https://media.example/stickers/gif16/7.png",
            "https://media.example/stickers/gif16/8.png",
            "https://media.example/stickers/gif16/9.png",
            "https://media.example/stickers/gif16/10.png"};

    private final String[] gif17FrameUrls = {
            "https://media.example/stickers/gif17/1.png",
            "https://media.example/stickers/gif17/2.png",
            "https://media.example/stickers/gif17/3.png",
            "https://media.example/stickers/gif17/4.png",
            "https://media.example/stickers/gif17/5.png",
            "https://media.example/stickers/gif17/6.png",
            "https://media.example/stickers/gif17/7.png",
            "https://media.example/stickers/gif17/8.png"};

    /**
     * Only four frames, giving 25, 50, 75 and 100 percent.
     */
    private final String[] gif18FrameUrls = {
            "https://media.example/stickers/gif18/1.png",
            "https://media.example/stickers/gif18/2.png",
            "https://media.example/stickers/gif18/3.png",
            "https://media.example/stickers/gif18/4.png"};

    private final String[] gif19FrameUrls = {
            "https://media.example/stickers/gif19/1.png",
            "https://media.example/stickers/gif19/2.png",
            "https://media.example/stickers/gif19/3.png",
            "https://media.example/stickers/gif19/4.png",
            "https://media.example/stickers/gif19/5.png",
            "https://media.example/stickers/gif19/6.png"};

    private final String[] gif20FrameUrls = {
            "https://media.example/stickers/gif20/1.png",
            "https://media.example/stickers/gif20/2.png",
            "https://media.example/stickers/gif20/3.png",
            "https://media.example/stickers/gif20/4.png"};



    /**
     * Frame list picked by setCurrentGif and read by DownloadGifTask; it keeps the previous
     * sticker's array when setCurrentGif gets a URL with no matching case.
     */
    private String[] currentFrameUrls;

    /**
     * Preview GIF URL of the sticker being downloaded; fetched last, after every frame, and saved
     * in gifDir under its own file name.
     */
    private String selectedGifUrl;

    /**
     * Preview URL to sticker folder path, filled in onCreate by pairing previewGifUrls and
     * directoryPaths index by index; setCurrentGif throws, and catches, a NullPointerException for
     * a URL without an entry.
     */
    private HashMap<String, String> urlToPathMap;

    /**
     * Eighteen bundled stickers, always the first grid items as type 0; onPostExecute adds their
     * count when working out where the newly downloaded item lands.
     */
    private final Integer[] stickerIcons = {
            R.drawable.gif_1,
            R.drawable.gif_2,
            R.drawable.gif_4,
            R.drawable.gif_5,
            R.drawable.gif_6,
            R.drawable.gif_7,
            R.drawable.gif_8,
            R.drawable.gif_10,
            R.drawable.gif_11,
            R.drawable.gif_14,
            R.drawable.gif_15,
            R.drawable.gif_17,
            R.drawable.gif_18,
            R.drawable.gif_19,
            R.drawable.gif_21,
            R.drawable.gif_22,
            R.drawable.gif_23,
            R.drawable.gif_25};

    /**
     * Thirty-two preview URLs, one per downloadable sticker; index i pairs with gifFileNames[i] in
     * scanMissingGifs and with directoryPaths[i] in onCreate, so all three arrays must keep the
     * same order and length. These URLs are also the data of type 2 grid items.
     */
    private final String[] previewGifUrls = {
            "https://media.example/stickers/cap/1.gif",
            "https://media.example/stickers/cartoon.ear1/1.gif",
            "https://media.example/stickers/cartoon.ear2/1.gif",
            "https://media.example/stickers/ear1/1.gif",
            "https://media.example/stickers/ear2/1.gif",
            "https://media.example/stickers/eye/1.gif",
            "https://media.example/stickers/kiss/1.gif",
            "https://media.example/stickers/mouth2/1.gif",
            "https://media.example/stickers/mustache1/1.gif",
            "https://media.example/stickers/mustache2/1.gif",
            "https://media.example/stickers/mustache3/1.gif",
            "https://media.example/stickers/tigermouth/1.gif",
            "https://media.example/stickers/gif1/1.gif",
            "https://media.example/stickers/gif2/1.gif",
            "https://media.example/stickers/gif3/1.gif",
            "https://media.example/stickers/gif4/1.gif",
            "https://media.example/stickers/gif5/1.gif",
            "https://media.example/stickers/gif6/1.gif",
            "https://media.example/stickers/gif7/1.gif",
            "https://media.example/stickers/gif8/1.gif",
            "https://media.example/stickers/gif9/1.gif",
            "https://media.example/stickers/gif10/1.gif",
            "https://media.example/stickers/gif11/1.gif",
            "https://media.example/stickers/gif12/1.gif",
            "https://media.example/stickers/gif13/1.gif",
            "https://media.example/stickers/gif14/1.gif",
            "https://media.example/stickers/gif15/1.gif",
            "https://media.example/stickers/gif16/1.gif",
            "https://media.example/stickers/gif17/1.gif",
            "https://media.example/stickers/gif18/1.gif",
            "https://media.example/stickers/gif19/1.gif",
            "https://media.example/stickers/gif20/1.gif"};

    /**
     * Backing list of the adapter; each FrameItem type picks the view: 0 stored sticker, 1 ad
     * slot, 2 sticker not yet downloaded, 3 offline retry row.
     */
    private final ArrayList<FrameItem> gridItems = new ArrayList<>();

    /**
     * Folder names of the downloadable stickers, parallel to previewGifUrls; scanMissingGifs
     * treats a sticker as present when a folder with this exact name exists under the root.
     */
    private final String[] gifFileNames = new String[]{
            "gif_26",
            "gif_27",
            "gif_28",
            "gif_29",
            "gif_30",
            "gif_31",
            "gif_32",
            "gif_34",
            "gif_35",
            "gif_36",
            "gif_37",
            "gif_38",
            "new_gif_1",
            "new_gif_2",
            "new_gif_3",
            "new_gif_4",
            "new_gif_5",
            "new_gif_6",
            "new_gif_7",
            "new_gif_8",
            "new_gif_9",
            "new_gif_10",
            "new_gif_11",
            "new_gif_12",
            "new_gif_13",
            "new_gif_14",
            "new_gif_15",
            "new_gif_16",
            "new_gif_17",
            "new_gif_18",
            "new_gif_19",
            "new_gif_20"};

    /**
     * Preview URLs whose folder is absent, kept in previewGifUrls order; each becomes one type 2
     * grid item.
     */
    private final ArrayList<String> missingGifUrls = new ArrayList<>();

    /**
     * Subset of missingGifUrls that also appear in rewardGifUrls; cleared and refilled every time
     * the type 2 items are rebuilt, and read when binding icons and when handling taps.
     */
    private final ArrayList<String> lockedGifUrls = new ArrayList<>();

    /**
     * Preview URLs of stickers gated behind a rewarded video, filled once in onCreate with ten
     * entries.
     */
    private final ArrayList<String> rewardGifUrls = new ArrayList<>();

    /* ================= DIALOG FLOW ================= */

    private void showLoadVideoDialog() {
        // Rebuilds the loading dialog's content on every call, sized to 90 percent of the screen
        // width, e.g. 972 px on a 1080 px wide display; any exception is printed and the dialog
        // stays hidden.
        try {
            int widthPixel = getResources().getDisplayMetrics().widthPixels;
            if (loadVideoDialog.getWindow() != null) {
                // A transparent window background leaves only the inflated layout visible, and the
                // fullscreen flag keeps the status bar hidden while the dialog is up.
                loadVideoDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                loadVideoDialog.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            View contentView = getLayoutInflater().inflate(R.layout.load_video, null, false);
            loadVideoDialog.setContentView(contentView);
            // Starts from a copy of the current window attributes so only width and gravity
            // change.
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(loadVideoDialog.getWindow().getAttributes());
            params.width = (int) ((float) widthPixel * 0.9f);
            params.gravity = Gravity.CENTER;
            loadVideoDialog.getWindow().setAttributes(params);
            FrameLayout closeFrame = contentView.findViewById(R.id.close_dialog_frame_layout);
            ProgressBar progressBar = contentView.findViewById(R.id.loading_progress_bar);
            // Tints the indeterminate spinner; SRC_IN keeps the drawable's shape and replaces its
            // colour.
            progressBar.getIndeterminateDrawable().setColorFilter(
                    getResources().getColor(R.color.blueColorPrimary), PorterDuff.Mode.SRC_IN);
            closeFrame.setOnClickListener(this::onLoadVideoClose);
            // Shows only when not already visible and the activity is not finishing, since showing
            // a dialog on a finishing activity's window can throw.
            if (loadVideoDialog != null && !loadVideoDialog.isShowing() && !isFinishing()) {
                loadVideoDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @SuppressLint("CheckResult")
    private void showWatchVideoDialog() {
        // Same build steps as showLoadVideoDialog at 85 percent width, 918 px on a 1080 px
        // display, with a watch button that starts onWatchVideoReward after a short delay.
        try {
            int widthPixel = getResources().getDisplayMetrics().widthPixels;
            if (watchVideoDialog.getWindow() != null) {
                watchVideoDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                watchVideoDialog.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            View contentView = getLayoutInflater().inflate(R.layout.watch_video, null, false);
            watchVideoDialog.setContentView(contentView);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(watchVideoDialog.getWindow().getAttributes());
            params.width = (int) ((float) widthPixel * 0.85f);
            params.gravity = Gravity.CENTER;
            watchVideoDialog.getWindow().setAttributes(params);
            FrameLayout closeFrame = contentView.findViewById(R.id.close_dialog_frame_layout);
            FrameLayout watchFrame = contentView.findViewById(R.id.watch_frame_layout);
            TextView text = contentView.findViewById(R.id.tv_conform_text);
            text.setText(getString(R.string.watch_a_video_to_get_this_gif_for_free));
            closeFrame.setOnClickListener(this::onWatchVideoClose);
            // The watch button only posts the reward flow; the dialog itself is dismissed inside
            // onWatchVideoReward.
            watchFrame.setOnClickListener(this::onWatchVideoWatch);
            if (watchVideoDialog != null && !watchVideoDialog.isShowing() && !isFinishing()) {
                watchVideoDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /* ================= DOWNLOAD LOGIC ================= */

    private void loadDownloadedGifs() {
        // Clears the list in place when it exists; the root folder is created on first run so
        // listFiles returns an empty array rather than null.
        try {
            if (downloadedGifUrls != null) {
                downloadedGifUrls.clear();
            } else {
                downloadedGifUrls = new ArrayList<>();
            }

            File rootDir = new File(gifRootDir);
            if (!rootDir.exists()) rootDir.mkdirs();

            File[] folders = rootDir.listFiles();
            if (folders != null) {
                // Sorting by name keeps the grid order stable across runs, since listFiles gives
                // no order guarantee.
                Arrays.sort(folders, FileNameComparator.INSTANCE);
                if (folders.length > 0) {
                    for (File folder : folders) {
                        // Only the preview GIF, saved last by DownloadGifTask under a name ending
                        // in 1.gif, is matched; a folder whose download stopped before that step
                        // has no match and is left out, and plain files give null here and are
                        // skipped.
                        File[] frames = folder.listFiles(FunnyGifsActivity::isFirstFrameFile);
                        if (frames != null && frames.length > 0) {
                            // When several names match, such as 1.gif and 11.gif, the comparator
                            // decides which one is listed.
                            Arrays.sort(frames, FileNameComparator.INSTANCE);
                            downloadedGifUrls.add(frames[0].getAbsolutePath());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Scales by densityDpi / 160, the baseline density; e.g. 300 dp at 480 dpi gives 300 × 3 = 900
     * px, truncated toward zero by the int cast.
     */
    private int dpToPx(int dp, Context context) {
        DisplayMetrics displayMetrics = context.getResources().getDisplayMetrics();
        return (int) ((float) dp * (displayMetrics.densityDpi / 160f));
    }

    /**
     * Abandons the current download: cancels the task with interruption, resets and closes the
     * progress dialog, then deletes the files in gifDir and the folder, so a later scan counts
     * that sticker as missing again. doInBackground calls it when fetching or saving a frame
     * fails.
     */
    private void resetDownload() {
        try {
            downloadTask.cancel(true);
            downloadProgressBar.setProgress(0);
            downloadingDialog.dismiss();

            if (gifDir != null) {
                File[] files = gifDir.listFiles();
                if (files != null && files.length > 0) {
                    // Deletes one level only; the folder delete that follows succeeds only if
                    // nothing, such as a nested folder, remains inside.
                    for (File file : files) {
                        if (file.exists()) file.delete();
                    }
                }
                if (gifDir.isDirectory() && gifDir.exists()) gifDir.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * url is a preview GIF URL taken from a type 2 item; the same value is passed on to
     * onDownloadConfirmed when the user accepts.
     */
    private void showDownloadConfirmDialog(Object url) {
        try {
            downloadConfirmDialog = new Dialog(activityRef.get());
            downloadConfirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            // ColorDrawable(0) is fully transparent, removing the default dialog frame behind the
            // layout.
            Objects.requireNonNull(downloadConfirmDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(0));
            downloadConfirmDialog.setContentView(R.layout.download_gif_layout);

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(downloadConfirmDialog.getWindow().getAttributes());
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Width is 85 percent of the screen, e.g. 918 px on a 1080 px display; height keeps
            // whatever the copied attributes held.
            params.width = (int) ((float) displayMetrics.widthPixels * 0.85f);
            downloadConfirmDialog.getWindow().setAttributes(params);

            CardView yesButton = downloadConfirmDialog.findViewById(R.id.stickerDownloadConformationYes);
            ImageView noButton = downloadConfirmDialog.findViewById(R.id.stickerDownloadConformationNo);
            TextView title = downloadConfirmDialog.findViewById(R.id.content_title_text_view);
            title.setText(getString(R.string.you_want_to_download_this_gif));

            GifImageView previewGif = downloadConfirmDialog.findViewById(R.id.gif_download_image);
            previewGif.setVisibility(View.VISIBLE);
            // An OutOfMemoryError while starting the preview load is caught and a garbage
            // collection is requested, so the dialog still opens, just without the image.
            try {
                Glide.with(getApplicationContext())
                        .load(url)
                        .apply(new RequestOptions()
                                .error(R.drawable.ic_error_outline_black_24dp))
                        .into(previewGif);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                System.gc();
            }

            // The lambda captures url so accepting downloads exactly the sticker shown in this
            // dialog.
            yesButton.setOnClickListener(view -> onDownloadConfirmed(url, view));
            noButton.setOnClickListener(this::onDownloadCancelled);

            if (downloadConfirmDialog != null && !downloadConfirmDialog.isShowing()) {
                downloadConfirmDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Selects what DownloadGifTask will fetch: selectedGifUrl is set first, then the matching
     * frame array and folder. An unmatched URL falls to the default and leaves the previous array
     * and folder in place while selectedGifUrl already holds the new value. Must run before
     * startDownload.
     */
    final void setCurrentGif(String url) {
        try {
            selectedGifUrl = url;
            // A null url makes the String switch throw a NullPointerException, which the outer
            // catch prints.
            switch (url) {
                case "https://media.example/stickers/cap/1.gif":
                    currentFrameUrls = capFrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/cartoon.ear1/1.gif":
                    currentFrameUrls = cartoonEar1FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/cartoon.ear2/1.gif":
                    currentFrameUrls = cartoonEar2FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/ear1/1.gif":
                    currentFrameUrls = ear1FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/ear2/1.gif":
                    currentFrameUrls = ear2FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/eye/1.gif":
                    currentFrameUrls = eyeFrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/kiss/1.gif":
                    currentFrameUrls = kissFrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/mouth2/1.gif":
                    currentFrameUrls = mouth2FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/mustache1/1.gif":
                    currentFrameUrls = mustache1FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/mustache2/1.gif":
                    currentFrameUrls = mustache2FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/mustache3/1.gif":
                    currentFrameUrls = mustache3FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/tigermouth/1.gif":
                    currentFrameUrls = tigerMouthFrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/gif1/1.gif":
                    currentFrameUrls = gif1FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/gif2/1.gif":
                    currentFrameUrls = gif2FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/gif3/1.gif":
                    currentFrameUrls = gif3FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/gif4/1.gif":
                    currentFrameUrls = gif4FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/gif5/1.gif":
                    currentFrameUrls = gif5FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/gif6/1.gif":
                    currentFrameUrls = gif6FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/gif7/1.gif":
                    currentFrameUrls = gif7FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/gif8/1.gif":
                    currentFrameUrls = gif8FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/gif9/1.gif":
                    currentFrameUrls = gif9FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/gif10/1.gif":
                    currentFrameUrls = gif10FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/gif11/1.gif":
                    currentFrameUrls = gif11FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/gif12/1.gif":
                    currentFrameUrls = gif12FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/gif13/1.gif":
                    currentFrameUrls = gif13FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/gif14/1.gif":
                    currentFrameUrls = gif14FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/gif15/1.gif":
                    currentFrameUrls = gif15FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/gif16/1.gif":
                    currentFrameUrls = gif16FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/gif17/1.gif":
                    currentFrameUrls = gif17FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/gif18/1.gif":
                    currentFrameUrls = gif18FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/gif19/1.gif":
                    currentFrameUrls = gif19FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;

                case "https://media.example/stickers/gif20/1.gif":
                    currentFrameUrls = gif20FrameUrls;
                    gifDir = new File(Objects.requireNonNull(urlToPathMap.get(url)));
                    break;
                default:
                    break;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Creates the sticker folder before starting so the first frame has somewhere to go; without a
     * network only a toast appears and nothing else changes. execute() uses the default serial
     * executor, so a second task would wait for the first to finish.
     */
    final void startDownload() {
        try {
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                if (!gifDir.exists()) {
                    gifDir.mkdirs();
                }
                downloadTask = new DownloadGifTask();
                downloadTask.execute();
            } else {
                Toast.makeText(getApplicationContext(), "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a fresh downloading dialog and rebinds the progress fields to it without showing it;
     * onPreExecute shows it.
     */
    private void showDownloadingDialog() {
        try {
            downloadingDialog = new Dialog(activityRef.get(), R.style.MaterialDialogSheet);
            downloadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Objects.requireNonNull(downloadingDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(0));
            downloadingDialog.setContentView(R.layout.downloading_dialog_layout);
            // Neither back nor outside taps close it, so the stop button is the only user exit and
            // always goes through onStopDownloading's deletion of the partial folder.
            downloadingDialog.setCanceledOnTouchOutside(false);
            downloadingDialog.setCancelable(false);

            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(downloadingDialog.getWindow().getAttributes());
            params.width = (int) ((float) getResources().getDisplayMetrics().widthPixels * 0.85f);
            downloadingDialog.getWindow().setAttributes(params);

            downloadProgressBar = downloadingDialog.findViewById(R.id.progressbar_gif_download);
            progressText = downloadingDialog.findViewById(R.id.progressTV);

            // mutate() gives this bar its own drawable state, so the tint does not spread to other
            // views loaded from the same resource.
            Drawable drawable = downloadProgressBar.getProgressDrawable().mutate();
            drawable.setColorFilter(Color.parseColor("#FF8383"), PorterDuff.Mode.SRC_IN);
            downloadProgressBar.setProgressDrawable(drawable);

            FrameLayout stopButton = downloadingDialog.findViewById(R.id.stopGifFramesDownloading);
            stopButton.setOnClickListener(this::onStopDownloading);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Filter used by loadDownloadedGifs; the dir argument is ignored and only the name suffix
     * counts, so 1.gif and 11.gif both match.
     */
    private static boolean isFirstFrameFile(File dir, String name) {
        return name.endsWith("1.gif");
    }

    /* ================= LIFECYCLE ================= */

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Prepares storage paths, the reward list and the URL-to-folder map, clears another cache
        // folder for non-premium users, then scans stored and missing stickers before building the
        // grid, and finally creates the dialogs used later.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_gif);
        try {
            activityRef = new WeakReference<>(this);

            // Root of all sticker folders; scanMissingGifs builds the same path on its own, so
            // both must change together.
            gifRootDir = StorageUtils.getStoragePath(getApplicationContext()) + "/Funny Photo Editor/.MyGifs";
            // One folder per downloadable sticker, in the same order as gifFileNames and
            // previewGifUrls.
            final String[] directoryPaths = new String[]{
                    gifRootDir + "/gif_26",
                    gifRootDir + "/gif_27",
                    gifRootDir + "/gif_28",
                    gifRootDir + "/gif_29",
                    gifRootDir + "/gif_30",
                    gifRootDir + "/gif_31",
                    gifRootDir + "/gif_32",
                    gifRootDir + "/gif_34",
                    gifRootDir + "/gif_35",
                    gifRootDir + "/gif_36",
                    gifRootDir + "/gif_37",
                    gifRootDir + "/gif_38",
                    gifRootDir + "/new_gif_1",
                    gifRootDir + "/new_gif_2",
                    gifRootDir + "/new_gif_3",
                    gifRootDir + "/new_gif_4",
                    gifRootDir + "/new_gif_5",
                    gifRootDir + "/new_gif_6",
                    gifRootDir + "/new_gif_7",
                    gifRootDir + "/new_gif_8",
                    gifRootDir + "/new_gif_9",
                    gifRootDir + "/new_gif_10",
                    gifRootDir + "/new_gif_11",
                    gifRootDir + "/new_gif_12",
                    gifRootDir + "/new_gif_13",
                    gifRootDir + "/new_gif_14",
                    gifRootDir + "/new_gif_15",
                    gifRootDir + "/new_gif_16",
                    gifRootDir + "/new_gif_17",
                    gifRootDir + "/new_gif_18",
                    gifRootDir + "/new_gif_19",
                    gifRootDir + "/new_gif_20"
            };
            urlToPathMap = new HashMap<>();
            // Ten locked stickers; when one of them is missing, its tile shows the unlock icon and
            // a tap may require a rewarded video.
            rewardGifUrls.add("https://media.example/stickers/cartoon.ear1/1.gif");
            rewardGifUrls.add("https://media.example/stickers/cartoon.ear2/1.gif");
            rewardGifUrls.add("https://media.example/stickers/kiss/1.gif");
            rewardGifUrls.add("https://media.example/stickers/mouth2/1.gif");
            rewardGifUrls.add("https://media.example/stickers/gif3/1.gif");
            rewardGifUrls.add("https://media.example/stickers/gif7/1.gif");
            rewardGifUrls.add("https://media.example/stickers/gif8/1.gif");
            rewardGifUrls.add("https://media.example/stickers/gif10/1.gif");
            rewardGifUrls.add("https://media.example/stickers/gif17/1.gif");
            rewardGifUrls.add("https://media.example/stickers/gif18/1.gif");
            // Builds the downloading dialog early so downloadingDialog and the progress fields are
            // non-null before any handler touches them; it is not shown here.
            showDownloadingDialog();
            // For users without premium, removes a separate .gifs folder: files directly in it,
            // files inside its immediate subfolders, those subfolders, then the folder itself.
            // Anything nested deeper keeps its parent from being deleted, and errors are only
            // printed.
            if (!PremiumChecker.isPremium()) {
                try {
                    String dirPath = StorageUtils.getStoragePath(getApplicationContext()) + "/Funny Photo Editor/.gifs";
                    File dir = new File(dirPath);
                    if (dir.exists() && dir.isDirectory()) {
                        File[] files = dir.listFiles();
                        if (files != null) {
                            for (File file : files) {
                                if (file.isDirectory()) {
                                    File[] subFiles = file.listFiles();
                                    if (subFiles != null) {
                                        for (File subFile : subFiles) {
                                            if (subFile.exists()) {
                                                subFile.delete();
                                            }
                                        }
                                    }
                                    file.delete();
                                } else {
                                    if (file.exists()) {
                                        file.delete();
                                    }
                                }
                            }
                        }
                        if (dir.exists()) {
                            dir.delete();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // The fixed bound of 32 matches the length of previewGifUrls and directoryPaths; a
            // shorter array would throw here and skip the rest of onCreate through the outer
            // catch.
            for (int i = 0; i < 32; i++) {
                urlToPathMap.put(previewGifUrls[i], directoryPaths[i]);
            }

            // Fetched before initGrid, which can reach attachNativeAd through buildGifItems.
            nativeAdProvider = FunnyPhotoEditorApplication.getInstance().getAdManager().getFunnyNativeAd();

            ImageView closeButton = findViewById(R.id.gif_back_button);
            gridView = findViewById(R.id.grid_anim);

            // Order matters: initGrid reads downloadedGifUrls and missingGifUrls, so both scans
            // run first.
            loadDownloadedGifs();
            scanMissingGifs();

            // Starts with the "downloaded_previously" tag, so no item carries the new badge until
            // a download finishes.
            initGrid("downloaded_previously");

            closeButton.setOnClickListener(this::onBackPressedInternal);

            // requestWindowFeature must come before any content is set, so each dialog gets its
            // features here while its content is inflated later when shown.
            watchVideoDialog = new Dialog(activityRef.get(), R.style.MaterialDialogSheet);
            watchVideoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            watchVideoDialog.setCancelable(true);
            watchVideoDialog.setCanceledOnTouchOutside(false);

            loadVideoDialog = new Dialog(activityRef.get(), R.style.MaterialDialogSheet);
            loadVideoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loadVideoDialog.setCancelable(true);
            loadVideoDialog.setCanceledOnTouchOutside(false);

            downloadFailedDialog = new Dialog(activityRef.get(), R.style.MaterialDialogSheet);
            downloadFailedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            downloadFailedDialog.setCancelable(true);
            downloadFailedDialog.setCanceledOnTouchOutside(false);

            Dialog dialog = new Dialog(activityRef.get(), R.style.MaterialDialogSheet);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the weak reference and the ad objects held in fields; ads must be destroyed
        // explicitly to free their resources.
        super.onDestroy();
        if (activityRef != null) {
            activityRef.clear();
            activityRef = null;
        }
        if (adView != null) {
            adView.destroy();
            adView = null;
        }
        if (nativeAd12 != null) {
            nativeAd12.destroy();
            nativeAd12 = null;
        }
        if (nativeAd25 != null) {
            nativeAd25.destroy();
            nativeAd25 = null;
        }
        if (currentAd != null) {
            currentAd = null;
        }
    }

    /* ================= ADAPTER ================= */

    private class GifGridAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Either "downloaded_previously" or "downloaded_latest"; only the latter lets
         * onBindViewHolder show the new badge, and updateItems switches to it after a finished
         * download.
         */
        private String sourceTag;

        /**
         * Binds gridItems into four view types and routes taps: stored stickers finish with a
         * result, remote ones enter the unlock or download flow, and the retry row rebuilds the
         * list once the network is back.
         */
        GifGridAdapter(String source) {
            this.sourceTag = source;
        }

        /**
         * Handles a tap on a stored sticker: hides its badge, converts the adapter position into a
         * sticker index, and finishes with it as the result.
         */
        private void onGifItemClicked(GifViewHolder holder, int position, View view) {
            try {
                if (holder.newBadge.getVisibility() == View.VISIBLE) {
                    holder.newBadge.setVisibility(View.GONE);
                }

                // 52 items means 50 stickers plus both ad slots: positions 0 to 11 map directly,
                // 12 is an ad, 13 to 24 shift down by one and 25 onward by two, so position 26
                // returns 24. Any other count passes the position through unchanged.
                if (getItemCount() == 52) {
                    if (position < 12) {
                        selectedPosition = position;
                    } else if (position < 25) {
                        selectedPosition = position - 1;
                    } else {
                        selectedPosition = position - 2;
                    }
                } else {
                    selectedPosition = position;
                }

                // The caller receives the index under "stickerposition" with RESULT_OK.
                Intent resultIntent = new Intent();
                resultIntent.putExtra("stickerposition", selectedPosition);
                setResult(RESULT_OK, resultIntent);
                FunnyGifsActivity.this.finish();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs when a locked sticker needs no reward: skips the confirmation dialog and downloads
         * pendingGifUrl directly.
         */
        private void onPendingGifUnlocked() {
            if (pendingGifUrl != null) {
                try {
                    setCurrentGif((String) pendingGifUrl);
                    startDownload();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        /**
         * Handles a tap on a remote sticker. Offline gives only a toast. An unlocked sticker opens
         * the confirmation dialog. A locked one downloads after 300 ms when the loaded config says
         * no reward is needed; otherwise, and also when the config has not loaded yet, it opens
         * the watch-video dialog.
         */
        private void onGifClicked(GifViewHolder holder, int position, View view) {
            try {
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    // Stored before branching so the unlock and reward paths can find the sticker
                    // later.
                    pendingGifUrl = gridItems.get(holder.getAdapterPosition()).getData();
                    if (FunnyGifsActivity.this.lockedGifUrls.contains(FunnyGifsActivity.this.gridItems.get(position).getData())) {
                        if (FunnyPhotoEditorApplication.getInstance().isConfigLoaded()) {
                            if (!FunnyPhotoEditorApplication.getInstance().getConfig().isRewardAdRequired()) {
                                new Handler(Looper.getMainLooper()).postDelayed(this::onPendingGifUnlocked, 300);
                            } else {
                                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                                    showWatchVideoDialog();
                                } else {
                                    Toast.makeText(getApplicationContext(), getString(R.string.please_check_internet_connection), Toast.LENGTH_SHORT).show();
                                }
                            }
                        } else {
                            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                                showWatchVideoDialog();
                            } else {
                                Toast.makeText(getApplicationContext(), getString(R.string.please_check_internet_connection), Toast.LENGTH_SHORT).show();
                            }
                        }
                    } else {
                        showDownloadConfirmDialog(FunnyGifsActivity.this.gridItems.get(holder.getAdapterPosition()).getData());
                    }
                } else {
                    Toast.makeText(FunnyGifsActivity.this.getApplicationContext(), "Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Runs after the retry row's delay. Online, it rebuilds the full list the same way
         * buildGifItems does, swaps it in through updateItems and scrolls back to where the old
         * list ended; offline, it switches the row back to its failure text.
         */
        private void onRetryLoad(NetRefreshHolder holder) {
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                try {
                    // Taken before rebuilding, from the list that still holds the retry row.
                    totalItemCount = gridItems.size();
                    ArrayList<FrameItem> items = new ArrayList<>();
                    for (Integer icon : stickerIcons) {
                        items.add(new FrameItem(icon, 0));
                    }
                    for (String url : downloadedGifUrls) {
                        items.add(new FrameItem(url, 0));
                    }
                    lockedGifUrls.clear();
                    for (String url : missingGifUrls) {
                        items.add(new FrameItem(url, 2));
                        if (rewardGifUrls.contains(url)) {
                            lockedGifUrls.add(url);
                        }
                    }
                    // Inserting 12 first means index 25 already counts that slot, leaving twelve
                    // stickers before each ad.
                    items.add(12, new FrameItem(null, 1));
                    items.add(25, new FrameItem(null, 1));

                    // false keeps the current sourceTag, so a retry never adds a new badge.
                    updateItems(items, false);
                    if (nativeAdProvider != null) {
                        attachNativeAd(12);
                        attachNativeAd(25);
                    }
                    // Fresh loads whose callbacks overwrite the slots filled just above.
                    requestNativeAds();
                    gridView.scrollToPosition(totalItemCount);
                    // Clearing the local list does not touch the grid, because updateItems copied
                    // its elements into gridItems.
                    items.clear();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                holder.failedText.setVisibility(View.VISIBLE);
                holder.loadingBar.setVisibility(View.GONE);
            }
        }

        /**
         * Shows the spinner at once and defers the network check and rebuild by 300 ms on the main
         * looper.
         */
        private void onRetryClick(NetRefreshHolder holder, View view) {
            holder.failedText.setVisibility(View.GONE);
            holder.loadingBar.setVisibility(View.VISIBLE);

            new Handler(Looper.getMainLooper()).postDelayed(() -> onRetryLoad(holder), 300);
        }

        /**
         * Computes the diff while gridItems still holds the old contents, then replaces them and
         * dispatches, so RecyclerView updates only the changed positions; isLastItem marks the
         * grid as freshly downloaded for the new badge.
         */
        void updateItems(List<FrameItem> newItems, boolean isLastItem) {
            try {
                DiffUtil.DiffResult diffResult = DiffUtil.calculateDiff(new FrameDiffCallback(gridItems, newItems));
                gridItems.clear();
                gridItems.addAll(newItems);
                if (isLastItem) {
                    sourceTag = "downloaded_latest";
                }
                diffResult.dispatchUpdatesTo(this);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return gridItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The type comes straight from the FrameItem, so any list edit must use the same
            // numbers as onCreateViewHolder and the span lookup.
            return gridItems.get(position).getType();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holderBase, @SuppressLint("RecyclerView") int position) {
            // Click listeners capture the bound position, so each handler reads gridItems at the
            // index the item had when bound.
            int viewType = getItemViewType(position);
            switch (viewType) {
                case 0:
                    try {
                        GifViewHolder holder = (GifViewHolder) holderBase;
                        // Stored stickers never show the progress, download or unlock overlays;
                        // they are reset on every bind because holders are reused across
                        // positions.
                        holder.gifLoadingBar.setVisibility(View.GONE);
                        holder.downloadIcon.setVisibility(View.GONE);
                        holder.unlockIcon.setVisibility(View.GONE);

                        // Data is either a drawable resource id or an absolute file path, both of
                        // which Glide accepts; each listener returns false so Glide still sets the
                        // image or the error drawable itself.
                        Glide.with(getApplicationContext())
                                .load(gridItems.get(position).getData())
                                .listener(new RequestListener<Drawable>() {
                                    @Override
                                    public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                        holder.gifLoadingBar.setVisibility(View.GONE);
                                        return false;
                                    }

                                    @Override
                                    public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                        holder.gifLoadingBar.setVisibility(View.GONE);
                                        return false;
                                    }
                                })
                                .apply(new RequestOptions()
                                        .error(R.drawable.ic_error_outline_black_24dp))
                                .into(holder.gifImage);

                        // Only the item at totalItemCount - 1 after a finished download gets the
                        // badge and a second load with the bounce animation, which replaces the
                        // plain request on the same view.
                        if (sourceTag.equals("downloaded_latest") && position == FunnyGifsActivity.this.totalItemCount - 1) {
                            holder.newBadge.setVisibility(View.VISIBLE);
                            Glide.with(getApplicationContext())
                                    .load(gridItems.get(position).getData())
                                    .transition(GenericTransitionOptions.with(R.anim.bounce))
                                    .into(holder.gifImage);
                        } else {
                            holder.newBadge.setVisibility(View.GONE);
                        }

                        holder.gifImage.setOnClickListener(view -> onGifItemClicked(holder, position, view));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 1:
                    try {
                        AdHolder holder = (AdHolder) holderBase;

                        try {
                            // Slot data is null until an ad arrives through attachNativeAd or one
                            // of the load callbacks.
                            FunnyGifsActivity.this.currentAd = (NativeAd) gridItems.get(position).getData();
                            if (FunnyGifsActivity.this.currentAd != null) {
                                try {
                                    // Inflates a fresh ad layout on every bind and replaces the
                                    // container's children, so a reused holder never keeps an
                                    // older ad.
                                    View adLayout = getLayoutInflater().inflate(R.layout.ad_unified, null);
                                    FunnyGifsActivity.this.adView = adLayout.findViewById(R.id.ad);

                                    FunnyPhotoEditorApplication.getInstance().getAdManager().populateNativeAdView(FunnyGifsActivity.this.currentAd, FunnyGifsActivity.this.adView);

                                    holder.adContainer.removeAllViews();
                                    holder.adContainer.addView(adLayout);
                                    // -1 is MATCH_PARENT: full width, 300 dp tall, with 3 dp side
                                    // margins.
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1,
                                            FunnyGifsActivity.this.dpToPx(300, FunnyGifsActivity.this.getApplicationContext()));
                                    layoutParams.setMargins(dpToPx(3, FunnyGifsActivity.this.getApplicationContext()),
                                            0, dpToPx(3, FunnyGifsActivity.this.getApplicationContext()), 0);

                                    holder.adContainer.setLayoutParams(layoutParams);
                                    holder.adContainer.invalidate();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // An empty slot collapses to 100 dp until an ad is set and
                                // notifyItemChanged rebinds it.
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1,
                                        FunnyGifsActivity.this.dpToPx(100, FunnyGifsActivity.this.getApplicationContext()));
                                holder.adContainer.setLayoutParams(layoutParams);
                                holder.adContainer.invalidate();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 3:
                    try {
                        NetRefreshHolder netHolder = (NetRefreshHolder) holderBase;
                        // The retry row spans the full width at 70 dp tall.
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(-1, FunnyGifsActivity.this.dpToPx(70, FunnyGifsActivity.this.getApplicationContext()));
                        netHolder.refreshLayout.setLayoutParams(layoutParams);
                        netHolder.refreshLayout.invalidate();

                        netHolder.refreshLayout.setOnClickListener(view -> onRetryClick(netHolder, view));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    break;

                case 2:
                    // Remote sticker: the loading bar shows until Glide reports back, and only a
                    // successful load reveals the download or unlock icon.
                    GifViewHolder lockedHolder = (GifViewHolder) holderBase;
                    lockedHolder.downloadIcon.setVisibility(View.GONE);
                    lockedHolder.unlockIcon.setVisibility(View.GONE);
                    lockedHolder.gifLoadingBar.setVisibility(View.VISIBLE);
                    lockedHolder.newBadge.setVisibility(View.GONE);

                    Glide.with(getApplicationContext())
                            .load(gridItems.get(position).getData())
                            .listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    lockedHolder.gifLoadingBar.setVisibility(View.GONE);
                                    lockedHolder.downloadIcon.setVisibility(View.GONE);
                                    lockedHolder.unlockIcon.setVisibility(View.GONE);
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    lockedHolder.gifLoadingBar.setVisibility(View.GONE);
                                    // Uses the current lockedGifUrls, which is rebuilt together
                                    // with the type 2 items.
                                    if (FunnyGifsActivity.this.lockedGifUrls.contains(FunnyGifsActivity.this.gridItems.get(position).getData())) {
                                        lockedHolder.downloadIcon.setVisibility(View.GONE);
                                        lockedHolder.unlockIcon.setVisibility(View.VISIBLE);
                                    } else {
                                        lockedHolder.downloadIcon.setVisibility(View.VISIBLE);
                                        lockedHolder.unlockIcon.setVisibility(View.GONE);
                                    }
                                    return false;
                                }
                            })
                            .apply(new RequestOptions()
                                    .error(R.drawable.ic_error_outline_black_24dp))
                            .into(lockedHolder.gifImage);

                    lockedHolder.gifImage.setOnClickListener(view -> onGifClicked(lockedHolder, position, view));
                    break;
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            RecyclerView.ViewHolder viewHolder;
            switch (viewType) {
                case 3:
                    View netView = FunnyGifsActivity.this.getLayoutInflater().inflate(R.layout.net_refresh_layout, null);
                    viewHolder = new NetRefreshHolder(netView);
                    break;
                case 1:
                    View adView = FunnyGifsActivity.this.getLayoutInflater().inflate(R.layout.ad_layout, null);
                    viewHolder = new AdHolder(adView);
                    break;
                default:
                    View gifView = FunnyGifsActivity.this.getLayoutInflater().inflate(R.layout.grid_anim_view, null);
                    viewHolder = new GifViewHolder(gifView);
                    break;
            }
            return viewHolder;
        }
    }

    /**
     * Holder shared by types 0 and 2; its overlay views are toggled on each bind depending on the
     * type and the load result.
     */
    static class GifViewHolder extends RecyclerView.ViewHolder {
        GifImageView gifImage;
        ImageView downloadIcon;
        ImageView unlockIcon;
        TextView newBadge;
        ProgressBar gifLoadingBar;

        GifViewHolder(View view) {
            super(view);
            gifImage = view.findViewById(R.id.gif_img);
            downloadIcon = view.findViewById(R.id.downloadImage);
            unlockIcon = view.findViewById(R.id.unlockImage);
            newBadge = view.findViewById(R.id.new_text_card_view);
            gifLoadingBar = view.findViewById(R.id.gif_loading_progress_bar);
        }
    }

    /**
     * Builds a new adapter and list from scratch: bundled icons, stored stickers, then either the
     * remote items with ad slots when online or a single retry row when offline with something
     * missing. Offline with nothing missing, the grid holds only local items and no ad slots.
     */
    public void initGrid(String sourceTag) {
        try {
            gifAdapter = new GifGridAdapter(sourceTag);
            gridView.setHasFixedSize(true);
            gridItems.clear();

            for (Integer icon : stickerIcons) {
                gridItems.add(new FrameItem(icon, 0));
            }
            for (String url : downloadedGifUrls) {
                gridItems.add(new FrameItem(url, 0));
            }

            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                buildGifItems();
            } else if (missingGifUrls.size() > 0) {
                gridItems.add(new FrameItem(null, 3));
            }

            // Two columns: ad slots and the retry row span both, sticker tiles take one.
            GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 2);
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    switch (gifAdapter.getItemViewType(position)) {
                        case 0:
                            return 1;
                        case 1:
                        case 3:
                            return 2;
                        case 2:
                            return 1;
                        default:
                            return -1;
                    }
                }
            });

            gridView.setLayoutManager(layoutManager);
            // The adapter is attached after the list is filled, so the first layout already sees
            // every item.
            gridView.setAdapter(gifAdapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Downloads the chosen sticker on a background thread: each frame is fetched, decoded and
     * saved as PNG into gifDir, then the preview GIF is copied byte for byte. onPreExecute shows
     * the progress dialog and onPostExecute rebuilds the grid unless the task was cancelled.
     */
    @SuppressLint("StaticFieldLeak")
    public class DownloadGifTask extends AsyncTask<String, String, String> {
        /**
         * Frames attempted so far, set to i + 1 in each loop pass and read by updateProgress on
         * the main thread.
         */
        int completedCount = 0;

        private void updateProgress() {
            // Integer division happens before the float cast, so 3 of 8 frames shows 37, not 37.5.
            float ratio = (completedCount * 100) / currentFrameUrls.length;
            downloadProgressBar.setProgress((int) ratio);
            progressText.setText((int) ratio + "%");
        }

        private void showError() {
            Toast.makeText(getApplicationContext(), "Error occurred", Toast.LENGTH_SHORT).show();
        }

        @SuppressLint("SetTextI18n")
        @Override
        protected String doInBackground(String... params) {
            try {
                // Kept across iterations: a failed fetch leaves the previous values in place
                URL url = null;
                Bitmap imageBitmap = null;
                InputStream inputStream = null;
                for (int i = 0; i < currentFrameUrls.length; i++) {
                    // Posted to the main thread on each pass; it reads completedCount when it
                    // runs, which may already include this pass.
                    runOnUiThread(this::updateProgress);
                    completedCount = i + 1;

                    try {
                        // Cancellation is checked before every fetch, so a stopped download opens
                        // no further connections.
                        if (!downloadTask.isCancelled()) {
                            url = new URL(currentFrameUrls[i]);
                            HttpURLConnection connection = (HttpURLConnection) url.openConnection();
                            connection.setDoInput(true);
                            connection.connect();
                            inputStream = connection.getInputStream();
                            // decodeStream returns null for data it cannot decode; a null bitmap
                            // is not written, though its file is still created below.
                            imageBitmap = BitmapFactory.decodeStream(inputStream);
                        }
                    } catch (InterruptedIOException e) {
                        e.printStackTrace();
                        resetDownload();
                    } catch (IOException e) {
                        e.printStackTrace();
                        resetDownload();
                        runOnUiThread(this::showError);
                    }

                    try {
                        try {
                            if (!FunnyGifsActivity.this.downloadTask.isCancelled()) {
                                // The file name is the last path segment with its leading slash,
                                // e.g. a path ending in /3.png gives "/3.png", which File(gifDir,
                                // ...) resolves inside gifDir as 3.png.
                                String path = url != null ? url.getPath() : null;
                                String fileName = path != null ? path.substring(path.lastIndexOf('/')) : null;
                                File targetFile = null;
                                if (fileName != null) {
                                    targetFile = new File(FunnyGifsActivity.this.gifDir, fileName);
                                    if (targetFile.getParentFile() != null) {
                                        targetFile.getParentFile().mkdirs();
                                    }
                                    targetFile.createNewFile();
                                }
                                FileOutputStream outputStream = null;
                                if (targetFile != null) {
                                    outputStream = new FileOutputStream(targetFile);
                                }
                                try {
                                    if (imageBitmap != null) {
                                        // PNG is lossless, so the quality argument of 100 has no
                                        // effect on the output.
                                        imageBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputStream);
                                    }
                                    if (outputStream != null) {
                                        outputStream.flush();
                                    }
                                } finally {
                                    if (outputStream != null) {
                                        outputStream.close();
                                    }
                                }
                                if (targetFile != null) {
                                    new SingleMediaScanner(getApplicationContext(), targetFile.getAbsolutePath());
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            resetDownload();
                        }
                    } finally {
                        // Runs on every pass, closing this pass's stream even when the save step
                        // threw.
                        if (inputStream != null) {
                            try {
                                inputStream.close();
                            } catch (IOException e2) {
                                e2.printStackTrace();
                            }
                        }
                    }
                }

                // The preview GIF is saved last, so its 1.gif is what makes loadDownloadedGifs
                // list the folder.
                try {
                    if (!FunnyGifsActivity.this.downloadTask.isCancelled()) {
                        URL gifUrl = new URL(FunnyGifsActivity.this.selectedGifUrl);
                        HttpURLConnection connection = (HttpURLConnection) gifUrl.openConnection();
                        connection.setDoInput(true);
                        connection.connect();
                        InputStream streamRef = connection.getInputStream();

                        try {
                            String path = gifUrl.getPath();
                            String fileName = path != null ? path.substring(path.lastIndexOf('/')) : null;
                            File targetFile = null;
                            if (fileName != null) {
                                targetFile = new File(FunnyGifsActivity.this.gifDir, fileName);
                                targetFile.createNewFile();
                            }

                            // try-with-resources closes the file even when a write fails; the
                            // network stream is closed in the finally below.
                            try (OutputStream outputStream = new FileOutputStream(Objects.requireNonNull(targetFile))) {
                                // Copies the raw bytes in 4 KB chunks until read returns -1 at end
                                // of stream, keeping the animation intact instead of decoding it.
                                byte[] buffer = new byte[4096];
                                int bytesRead = -1;

                                while (true) {
                                    bytesRead = streamRef.read(buffer);
                                    if (bytesRead == -1) {
                                        break;
                                    }

                                    outputStream.write(buffer, 0, bytesRead);
                                }
                                outputStream.flush();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            FunnyGifsActivity.this.resetDownload();
                        } finally {
                            streamRef.close();
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            // Always returns null; onPostExecute works from the shared fields instead.
            return null;
        }

        @Override
        protected void onPostExecute(String result) {
            try {
                super.onPostExecute(result);
                if (FunnyGifsActivity.this.downloadingDialog != null && FunnyGifsActivity.this.downloadingDialog.isShowing()) {
                    FunnyGifsActivity.this.downloadingDialog.dismiss();
                }
                if (!FunnyGifsActivity.this.downloadTask.isCancelled()) {
                    FunnyGifsActivity.this.loadDownloadedGifs();
                    FunnyGifsActivity.this.scanMissingGifs();
                    // Keeps the current ad slot items, including any ad already loaded, so they
                    // can be reinserted at the same positions in the new list.
                    FrameItem nativeAd12 = FunnyGifsActivity.this.gridItems.get(12);
                    FrameItem nativeAd25 = FunnyGifsActivity.this.gridItems.get(25);

                    // Finds the new sticker's index in downloadedGifUrls by comparing each file's
                    // folder with gifDir; the last match wins, and the last index is the default.
                    int newGifIndex = FunnyGifsActivity.this.downloadedGifUrls.size() - 1;
                    for (int i = 0; i < FunnyGifsActivity.this.downloadedGifUrls.size(); i++) {
                        if (new File(FunnyGifsActivity.this.downloadedGifUrls.get(i)).getParentFile().equals(FunnyGifsActivity.this.gifDir)) {
                            newGifIndex = i;
                        }
                    }
                    // Converts that index into a one-based grid position: 18 icons plus index plus
                    // one, then one more for the ad at 12 and, from 25 on, another for the ad at
                    // 25. Index 0 gives 20, so the badge lands on position 19; index 6 gives 25,
                    // then 27, position 26.
                    FunnyGifsActivity.this.totalItemCount = FunnyGifsActivity.this.stickerIcons.length + newGifIndex + 1;

                    if (FunnyGifsActivity.this.totalItemCount < 25) {
                        FunnyGifsActivity.this.totalItemCount++;
                    } else {
                        FunnyGifsActivity.this.totalItemCount += 2;
                    }

                    ArrayList<FrameItem> items = new ArrayList<>();
                    for (Integer icon : FunnyGifsActivity.this.stickerIcons) {
                        items.add(new FrameItem(icon, 0));
                    }
                    for (String url : FunnyGifsActivity.this.downloadedGifUrls) {
                        items.add(new FrameItem(url, 0));
                    }
                    FunnyGifsActivity.this.lockedGifUrls.clear();
                    for (String url : FunnyGifsActivity.this.missingGifUrls) {
                        items.add(new FrameItem(url, 2));
                        if (FunnyGifsActivity.this.rewardGifUrls.contains(url)) {
                            FunnyGifsActivity.this.lockedGifUrls.add(url);
                        }
                    }
                    // Same insertion order as elsewhere, so the kept slots land back at 12 and 25.
                    items.add(12, nativeAd12);
                    items.add(25, nativeAd25);

                    // true switches sourceTag so onBindViewHolder badges position totalItemCount -
                    // 1.
                    FunnyGifsActivity.this.gifAdapter.updateItems(items, true);
                    FunnyGifsActivity.this.gridView.scrollToPosition(FunnyGifsActivity.this.totalItemCount - 1);
                    items.clear();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();
                FunnyGifsActivity.this.showDownloadingDialog();
                FunnyGifsActivity.this.downloadingDialog.show();
                FunnyGifsActivity.this.downloadProgressBar.setMax(100);
                FunnyGifsActivity.this.downloadProgressBar.setProgress(0);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Sets the selection before starting, because startDownload and the task read gifDir and
     * currentFrameUrls; the confirmation dialog closes after the task is queued.
     */
    private void onDownloadConfirmed(Object url, View view) {
        try {
            setCurrentGif((String) url);
            startDownload();
            if (downloadConfirmDialog != null && downloadConfirmDialog.isShowing()) {
                downloadConfirmDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Only closes the dialog; nothing is selected or downloaded.
     */
    private void onDownloadCancelled(View view) {
        if (downloadConfirmDialog != null && downloadConfirmDialog.isShowing()) {
            downloadConfirmDialog.dismiss();
        }
    }

    /**
     * Stop button handler: the same steps as resetDownload, closing the dialog before cancelling;
     * cancel(true) interrupts the worker, and the partial folder is removed so a later scan counts
     * the sticker as missing again.
     */
    private void onStopDownloading(View view) {
        try {
            downloadProgressBar.setProgress(0);
            downloadingDialog.dismiss();
            downloadTask.cancel(true);

            if (gifDir != null) {
                File[] files = gifDir.listFiles();
                if (files != null && files.length > 0) {
                    for (File file : files) {
                        if (file.exists()) file.delete();
                    }
                }
                if (gifDir.isDirectory() && gifDir.exists()) gifDir.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Finishes through the default back handling, so no result is set and the caller receives
     * RESULT_CANCELED.
     */
    private void onBackPressedInternal(View view) {
        super.onBackPressed();
    }

    /**
     * Holder for ad slots; the container's children and size are replaced on each bind.
     */
    static class AdHolder extends RecyclerView.ViewHolder {
        FrameLayout adContainer;

        AdHolder(View view) {
            super(view);
            adContainer = view.findViewById(R.id.popup_ad_place_holder);
        }
    }

    /**
     * Holder for the retry row; the spinner and failure text are toggled by onRetryClick and
     * onRetryLoad.
     */
    static class NetRefreshHolder extends RecyclerView.ViewHolder {
        FrameLayout refreshLayout;
        ProgressBar loadingBar;
        TextView failedText;

        NetRefreshHolder(View view) {
            super(view);
            refreshLayout = view.findViewById(R.id.refresh_net_layout);
            loadingBar = view.findViewById(R.id.loading_progress_bar);
            failedText = view.findViewById(R.id.load_failed_text_view);
        }
    }

    /**
     * Callback for the ad requested for slot 12. If the activity is going away, the new ad is
     * destroyed at once; otherwise it replaces and destroys the previous one, is written into
     * gridItems at 12, and that item is rebound. Every rebuild keeps the slot at this index.
     */
    private void onNativeAd12Loaded(NativeAd nativeAd) {
        try {
            if (FunnyGifsActivity.this.isDestroyed() || FunnyGifsActivity.this.isFinishing() || FunnyGifsActivity.this.isChangingConfigurations()) {
                nativeAd.destroy();
                return;
            }
            try {
                if (FunnyGifsActivity.this.nativeAd12 != null) {
                    FunnyGifsActivity.this.nativeAd12.destroy();
                }
                FunnyGifsActivity.this.nativeAd12 = nativeAd;
                FunnyGifsActivity.this.gridItems.get(12).setData(FunnyGifsActivity.this.nativeAd12);
                FunnyGifsActivity.this.gifAdapter.notifyItemChanged(12);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as onNativeAd12Loaded, for the slot at index 25.
     */
    private void onNativeAd25Loaded(NativeAd nativeAd) {
        try {
            if (FunnyGifsActivity.this.isDestroyed() || FunnyGifsActivity.this.isFinishing() || FunnyGifsActivity.this.isChangingConfigurations()) {
                nativeAd.destroy();
                return;
            }
            try {
                if (FunnyGifsActivity.this.nativeAd25 != null) {
                    FunnyGifsActivity.this.nativeAd25.destroy();
                }
                FunnyGifsActivity.this.nativeAd25 = nativeAd;
                FunnyGifsActivity.this.gridItems.get(25).setData(FunnyGifsActivity.this.nativeAd25);
                FunnyGifsActivity.this.gifAdapter.notifyItemChanged(25);
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Appends one type 2 item per missing sticker after the local items, rebuilds lockedGifUrls
     * from the reward list, then inserts the two ad slots and starts filling them.
     */
    private void buildGifItems() {
        try {
            lockedGifUrls.clear();
            for (String url : missingGifUrls) {
                gridItems.add(new FrameItem(url, 2));
                if (rewardGifUrls.contains(url)) {
                    lockedGifUrls.add(url);
                }
            }
            // 12 goes first so that 25 already counts it; the list must hold at least 25 items by
            // then, otherwise add throws and the catch skips the ad work.
            gridItems.add(12, new FrameItem(null, 1));
            gridItems.add(25, new FrameItem(null, 1));

            // attachNativeAd fills the slots right away with whatever getNativeAd returns.
            // requestNativeAds then starts fresh loads whose callbacks overwrite the same slots
            // when they finish.
            if (nativeAdProvider != null) {
                attachNativeAd(12);
                attachNativeAd(25);
            }
            requestNativeAds();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Puts the provider's current ad, which may be null, into the slot and rebinds that position.
     */
    private void attachNativeAd(int position) {
        try {
            gridItems.get(position).setData(nativeAdProvider.getNativeAd());
            gifAdapter.notifyItemChanged(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Two separate loads, one per slot, each with its own callback, so a result always goes to its
     * own slot.
     */
    private void requestNativeAds() {
        FunnyPhotoEditorApplication.getInstance().getAdManager().loadNativeAdWithListener(0, getString(R.string.funny_native), this::onNativeAd12Loaded);
        FunnyPhotoEditorApplication.getInstance().getAdManager().loadNativeAdWithListener(0, getString(R.string.funny_native), this::onNativeAd25Loaded);
    }

    /**
     * Rebuilds missingGifUrls from the folders on disk: with no folders all 32 preview URLs are
     * missing; otherwise each gifFileNames entry without a same-named folder adds its preview URL.
     * If only gif_27 exists, every preview URL but index 1 is listed. Presence is judged by folder
     * name alone, regardless of contents.
     */
    private void scanMissingGifs() {
        try {
            missingGifUrls.clear();
            // Same location as gifRootDir, built again here.
            File rootDir = new File(StorageUtils.getStoragePath(getApplicationContext()) + "/Funny Photo Editor/.MyGifs/");
            if (!rootDir.exists()) {
                rootDir.mkdirs();
            }

            File[] files = rootDir.listFiles();
            if (files == null || files.length == 0) {
                Collections.addAll(missingGifUrls, previewGifUrls);
            } else {
                boolean found = false;
                for (int i = 0; i < gifFileNames.length; i++) {
                    for (File file : files) {
                        if (gifFileNames[i].equals(file.getName())) {
                            found = true;
                            break;
                        }
                    }
                    if (!found) {
                        missingGifUrls.add(previewGifUrls[i]);
                    }
                    // Reset for the next name, since found is declared outside the loop.
                    found = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same construction as the other video dialogs at 85 percent width; its watch button leads to
     * onRewardVideoLoaded after 250 ms.
     */
    @SuppressLint("CheckResult")
    final void showDownloadFailedDialog() {
        try {
            int widthPixel = getResources().getDisplayMetrics().widthPixels;
            if (downloadFailedDialog.getWindow() != null) {
                downloadFailedDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                downloadFailedDialog.getWindow().setFlags(
                        WindowManager.LayoutParams.FLAG_FULLSCREEN,
                        WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            View contentView = getLayoutInflater().inflate(R.layout.download_failed, null, false);
            downloadFailedDialog.setContentView(contentView);
            WindowManager.LayoutParams params = new WindowManager.LayoutParams();
            params.copyFrom(downloadFailedDialog.getWindow().getAttributes());
            params.width = (int) ((float) widthPixel * 0.85f);
            params.gravity = Gravity.CENTER;
            downloadFailedDialog.getWindow().setAttributes(params);
            FrameLayout closeFrame = contentView.findViewById(R.id.close_dialog_frame_layout);
            FrameLayout watchFrame = contentView.findViewById(R.id.watch_frame_layout);

            closeFrame.setOnClickListener(this::onDownloadFailedClose);

            watchFrame.setOnClickListener(this::onDownloadFailedWatch);
            if (downloadFailedDialog != null && !downloadFailedDialog.isShowing() && !isFinishing()) {
                downloadFailedDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDownloadFailedClose(View view) {
        if (downloadFailedDialog != null && downloadFailedDialog.isShowing()) {
            downloadFailedDialog.dismiss();
        }
    }

    /**
     * Shows a rewarded video after a failed download, using the retry callback. If no ad has
     * loaded yet, it requests one unless a load is running, and shows the loading dialog.
     */
    private void onRewardVideoLoaded() {
        try {
            pendingReward = false;
            // Closes the failed-download dialog first so the ad or the loading dialog is not
            // stacked on top of it.
            if (downloadFailedDialog != null && downloadFailedDialog.isShowing()) {
                downloadFailedDialog.dismiss();
            }
            // The listener is set before showing or loading, so events from this request reach
            // RetryRewardCallback.
            FunnyPhotoEditorApplication.getInstance().getAdManager().setRewardListener(new RetryRewardCallback(this));
            if (FunnyPhotoEditorApplication.getInstance().getAdManager().isRewardedAdLoaded()) {
                FunnyPhotoEditorApplication.getInstance().getAdManager().showRewardedAd();
            } else {
                // Avoids a second request while one is already loading; the loading dialog is
                // shown either way.
                if (!FunnyPhotoEditorApplication.getInstance().getAdManager().isRewardedLoading()) {
                    FunnyPhotoEditorApplication.getInstance().getAdManager().loadRewardedAd();
                }
                showLoadVideoDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDownloadFailedWatch(View view) {
        // Waits 250 ms on the main looper before starting the reward flow.
        new Handler(Looper.getMainLooper()).postDelayed(this::onRewardVideoLoaded, 250);
    }

    private void onLoadVideoClose(View view) {
        if (loadVideoDialog != null && loadVideoDialog.isShowing()) {
            loadVideoDialog.dismiss();
        }
    }

    private void onWatchVideoClose(View view) {
        if (watchVideoDialog != null && watchVideoDialog.isShowing()) {
            watchVideoDialog.dismiss();
        }
    }

    /**
     * Same flow as onRewardVideoLoaded, started from the watch-video dialog of a locked sticker;
     * pendingGifUrl still holds the tapped sticker, since only a later tap replaces it.
     */
    private void onWatchVideoReward() {
        try {
            pendingReward = false;
            if (watchVideoDialog != null && watchVideoDialog.isShowing()) {
                watchVideoDialog.dismiss();
            }
            FunnyPhotoEditorApplication.getInstance().getAdManager().setRewardListener(new RetryRewardCallback(this));

            // A ready ad is shown at once; otherwise a load is started if none is running and the
            // loading dialog covers the wait.
            if (FunnyPhotoEditorApplication.getInstance().getAdManager().isRewardedAdLoaded()) {
                FunnyPhotoEditorApplication.getInstance().getAdManager().showRewardedAd();
            } else {
                if (!FunnyPhotoEditorApplication.getInstance().getAdManager().isRewardedLoading()) {
                    FunnyPhotoEditorApplication.getInstance().getAdManager().loadRewardedAd();
                }
                showLoadVideoDialog();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onWatchVideoWatch(View view) {
        // Waits 250 ms on the main looper before the watch-video reward flow runs.
        new Handler(Looper.getMainLooper()).postDelayed(this::onWatchVideoReward, 250);
    }
}
