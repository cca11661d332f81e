/*
 * Shows a four-column grid of stickers grouped by category and returns the tapped sticker to the
 * calling activity as either a bundled drawable id or the absolute path of a downloaded PNG.
 * loadStickerList builds the flat stickerItems list: title rows, bundled drawables, pack blocks
 * that are either already on disk or still to be downloaded, and three ad rows. StickerAdapter
 * renders that list directly, so list indices are adapter positions. Tapping a download tile
 * records its position, asks for confirmation and runs DownloadTask, which saves each PNG into the
 * pack's hidden folder and then swaps the tile for the new local stickers. The progress dialog,
 * pendingPaths, pendingPosition and the cancelled flag are shared by the task, the stop button and
 * the dismiss listener.
 */
package galsavio.funny_photo_editor;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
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

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.util.ArrayList;

import nativeads.NativeAdLoader;
import network.NetworkUtils;
import com.bumptech.glide.Glide;

/**
 * The result goes back through setResult with RESULT_OK and a single extra. RESOURCE_TYPE carries
 * a bundled drawable id and PATH_TYPE carries an absolute file path, so the caller must check
 * which key is present.
 */
public class StickersActivity extends androidx.appcompat.app.AppCompatActivity {

    /**
     * View type ids stored in StickerItem.type. Only their distinctness matters, because
     * getItemViewType returns them and both onCreateViewHolder and the span lookup branch on them.
     */
    private static final int TYPE_RESOURCE = 112;
    private static final int TYPE_LOCAL_PATH = 134;
    private static final int TYPE_DOWNLOADABLE = 156;
    private static final int TYPE_TITLE = 178;
    private static final int TYPE_AD_ITEM = 204;
    /**
     * Grid width in spans. A sticker tile takes one span and a title or ad row takes all four, so
     * a row holds at most four stickers.
     */
    private static final int TOTAL_SPAN_COUNT = 4;
    /**
     * Used both as the storage subfolder that holds the downloaded packs and as the toolbar title.
     */
    private static final String FOLDER_NAME = "Funny Photo Editor";
    /**
     * Intent extra keys. onResourceSelected sets the first one and onLocalPathSelected sets the
     * second.
     */
    private static final String RESOURCE_TYPE = "RESOURCE_TYPE";
    private static final String PATH_TYPE = "PATH_TYPE";
    /**
     * Base address of each pack. The index and ".png" are appended, so block files are base +
     * "1.png" through base + "16.png". The path segment before the file name must equal the
     * category's hidden folder name, because DownloadTask derives the save folder from that
     * segment.
     */
    private static final String BEARD_DOWNLOAD_URL = "https://stickers.example/funnyphotoeditorstickers/beard/beard";
    private static final String CAP_DOWNLOAD_URL = "https://stickers.example/funnyphotoeditorstickers/cap/cap";
    private static final String EAR_DOWNLOAD_URL = "https://stickers.example/funnyphotoeditorstickers/ear/ear";
    private static final String EYE_DOWNLOAD_URL = "https://stickers.example/funnyphotoeditorstickers/eye/eye";
    private static final String FACE_DOWNLOAD_URL = "https://stickers.example/funnyphotoeditorstickers/face/face";
    private static final String HAIR_DOWNLOAD_URL = "https://stickers.example/funnyphotoeditorstickers/hair/hair";
    private static final String HEAD_DOWNLOAD_URL = "https://stickers.example/funnyphotoeditorstickers/head/head";
    private static final String HORN_DOWNLOAD_URL = "https://stickers.example/funnyphotoeditorstickers/horn/horn";
    private static final String MASK_DOWNLOAD_URL = "https://stickers.example/funnyphotoeditorstickers/mask/mask";
    private static final String MOUTH_DOWNLOAD_URL = "https://stickers.example/funnyphotoeditorstickers/mouth/mouth";
    private static final String MUSTACHE_DOWNLOAD_URL = "https://stickers.example/funnyphotoeditorstickers/mustache/mustache";
    private static final String NOSE_DOWNLOAD_URL = "https://stickers.example/funnyphotoeditorstickers/nose/nose";
    private static final String SCRATCH_DOWNLOAD_URL = "https://stickers.example/funnyphotoeditorstickers/scratch/scratch";
    private static final String SPECTACLE_DOWNLOAD_URL = "https://stickers.example/funnyphotoeditorstickers/spectacle/spectacle";

    /**
     * Flat model for the grid, where adapter positions are indices into this list. Every insert or
     * removal must be paired with a notify call and with an adjustment of any stored ad slot index
     * that lies after the change.
     */
    private final ArrayList<StickerItem> stickerItems = new ArrayList<>();
    /**
     * Ad view from the most recent ad bind. Each ad bind overwrites it, and onDestroy destroys
     * whichever view it holds at that point.
     */
    private NativeAdView adView;
    /**
     * Storage root plus FOLDER_NAME. Each category keeps its downloaded PNGs in a dot-prefixed
     * subfolder under it, for example <root>/.beard.
     */
    private String stickersRootDir;
    /**
     * Per-category folders, set in onCreate. addCategory appends a file prefix such as "/beard",
     * so sticker n of that category lives at <folder>/beard<n>.png.
     */
    private String beardDir;
    private String capDir;
    private String earDir;
    private String eyeDir;
    private String faceDir;
    private String hairDir;
    private String headDir;
    private String hornDir;
    private String maskDir;
    private String mouthDir;
    private String mustacheDir;
    private String noseDir;
    private String scratchDir;
    private String spectacleDir;
    /**
     * Confirmation dialog for one pack. showDownloadPrompt creates a fresh one each time a
     * download tile is tapped.
     */
    private Dialog packDialog;
    /**
     * Progress dialog, built once in onCreate and reused for every download.
     * DownloadTask.onPreExecute shows it, and the stop button or onPostExecute closes it.
     */
    private Dialog downloadDialog;
    private ProgressBar progressBar;
    private TextView progressText;
    /**
     * Task for the current download. The stop button cancels it, and doInBackground polls its
     * cancelled state before each URL.
     */
    private DownloadTask downloadTask;
    private StickerAdapter adapter;
    /**
     * Context used for both dialogs. onDestroy clears it and sets it to null, so dialog creation
     * after that point fails inside the try blocks.
     */
    private WeakReference<Context> activityRef;
    /**
     * Indices in stickerItems of the three ad rows, captured while the list is built.
     * onPostExecute shifts any slot that lies after a replaced download tile so the ad callbacks
     * still reach the right rows.
     */
    private int firstAdSlot;
    private int secondAdSlot;
    private int thirdAdSlot;
    /**
     * Ads delivered by the load callbacks, kept so onDestroy can release them.
     */
    private NativeAd firstNativeAd;
    private NativeAd secondNativeAd;
    private NativeAd thirdNativeAd;
    private NativeAdLoader adLoader;
    /**
     * Bundled stickers, eight per category. addCategory turns each drawable into a TYPE_RESOURCE
     * tile shown before the category's pack blocks.
     */
    private final Integer[] headResIds = new Integer[]{
            R.drawable.head_1,
            R.drawable.head_2,
            R.drawable.head_3,
            R.drawable.head_4,
            R.drawable.head_5,
            R.drawable.head_6,
            R.drawable.head_7,
            R.drawable.head_8
    };
    private final Integer[] beardResIds = new Integer[]{
            R.drawable.beard_1,
            R.drawable.beard_2,
            R.drawable.beard_3,
            R.drawable.beard_4,
            R.drawable.beard_5,
            R.drawable.beard_6,
            R.drawable.beard_7,
            R.drawable.beard_8
    };
    private final Integer[] eyeResIds = new Integer[]{
            R.drawable.eye_1,
            R.drawable.eye_2,
            R.drawable.eye_3,
            R.drawable.eye_4,
            R.drawable.eye_5,
            R.drawable.eye_6,
            R.drawable.eye_7,
            R.drawable.eye_8
    };
    private final Integer[] hairResIds = new Integer[]{
            R.drawable.hair_1,
            R.drawable.hair_2,
            R.drawable.hair_3,
            R.drawable.hair_4,
            R.drawable.hair_5,
            R.drawable.hair_6,
            R.drawable.hair_7,
            R.drawable.hair_8
    };
    private final Integer[] mouthResIds = new Integer[]{
            R.drawable.mouth_1,
            R.drawable.mouth_2,
            R.drawable.mouth_3,
            R.drawable.mouth_4,
            R.drawable.mouth_5,
            R.drawable.mouth_6,
            R.drawable.mouth_7,
            R.drawable.mouth_8
    };
    private final Integer[] faceResIds = new Integer[]{
            R.drawable.face_1,
            R.drawable.face_2,
            R.drawable.face_3,
            R.drawable.face_4,
            R.drawable.face_5,
            R.drawable.face_6,
            R.drawable.face_7,
            R.drawable.face_8
    };
    private final Integer[] mustacheResIds = new Integer[]{
            R.drawable.mustache_1,
            R.drawable.mustache_2,
            R.drawable.mustache_3,
            R.drawable.mustache_4,
            R.drawable.mustache_5,
            R.drawable.mustache_6,
            R.drawable.mustache_7,
            R.drawable.mustache_8
    };
    private final Integer[] earResIds = new Integer[]{
            R.drawable.ear_1,
            R.drawable.ear_2,
            R.drawable.ear_3,
            R.drawable.ear_4,
            R.drawable.ear_5,
            R.drawable.ear_6,
            R.drawable.ear_7,
            R.drawable.ear_8
    };
    private final Integer[] noseResIds = new Integer[]{
            R.drawable.nose_1,
            R.drawable.nose_2,
            R.drawable.nose_3,
            R.drawable.nose_4,
            R.drawable.nose_5,
            R.drawable.nose_6,
            R.drawable.nose_7,
            R.drawable.nose_8
    };
    private final Integer[] hornResIds = new Integer[]{
            R.drawable.horn_1,
            R.drawable.horn_2,
            R.drawable.horn_3,
            R.drawable.horn_4,
            R.drawable.horn_5,
            R.drawable.horn_6,
            R.drawable.horn_7,
            R.drawable.horn_8
    };
    /**
     * The Scratch category in loadStickerList uses these drawables as its bundled stickers.
     */
    private final Integer[] pimplesResIds = new Integer[]{
            R.drawable.pimples_1,
            R.drawable.pimples_2,
            R.drawable.pimples_3,
            R.drawable.pimples_4,
            R.drawable.pimples_5,
            R.drawable.pimples_6,
            R.drawable.pimples_7,
            R.drawable.pimples_8
    };
    private final Integer[] maskResIds = new Integer[]{
            R.drawable.mask_1,
            R.drawable.mask_2,
            R.drawable.mask_3,
            R.drawable.mask_4,
            R.drawable.mask_5,
            R.drawable.mask_6,
            R.drawable.mask_7,
            R.drawable.mask_8
    };
    private final Integer[] specsResIds = new Integer[]{
            R.drawable.specs_1,
            R.drawable.specs_2,
            R.drawable.specs_3,
            R.drawable.specs_4,
            R.drawable.specs_5,
            R.drawable.specs_6,
            R.drawable.specs_7,
            R.drawable.specs_8
    };
    private final Integer[] capResIds = new Integer[]{
            R.drawable.caps_1,
            R.drawable.caps_2,
            R.drawable.caps_3,
            R.drawable.caps_4,
            R.drawable.caps_5,
            R.drawable.caps_6,
            R.drawable.caps_7,
            R.drawable.caps_8
    };


    /**
     * Preview icons, one per four-sticker pack block. addCategory reads indices 0 to 3, so each
     * array needs at least four entries, and the icon becomes the image of that block's download
     * tile.
     */
    private final Integer[] beardIconIds = new Integer[]{
            R.drawable.beard_category1_icon,
            R.drawable.beard_categery2_icon,
            R.drawable.beard_categery3_icon,
            R.drawable.beard_categery4_icon
    };
    private final Integer[] capIconIds = new Integer[]{
            R.drawable.cap_category_1_icon,
            R.drawable.cap_category_2_icon,
            R.drawable.cap_category_3_icon,
            R.drawable.cap_category_4_icon
    };
    private final Integer[] earIconIds = new Integer[]{
            R.drawable.ear_categery1_icon,
            R.drawable.ear_categery2_icon,
            R.drawable.ear_categery3_icon,
            R.drawable.ear_categery4_icon
    };
    private final Integer[] eyeIconIds = new Integer[]{
            R.drawable.eye_categery1_icon,
            R.drawable.eye_categery2_icon,
            R.drawable.eye_categery3_icon,
            R.drawable.eye_categery4_icon
    };
    private final Integer[] faceIconIds = new Integer[]{
            R.drawable.face_categery1_icon,
            R.drawable.face_categery2_icon,
            R.drawable.face_categery3_icon,
            R.drawable.face_categery4_icon
    };
    private final Integer[] hairIconIds = new Integer[]{
            R.drawable.hair_categery1_icon,
            R.drawable.hair_categery2_icon,
            R.drawable.hair_categery3_icon,
            R.drawable.hair_categery4_icon
    };
    private final Integer[] headIconIds = new Integer[]{
            R.drawable.head_categery1_icon,
            R.drawable.head_categery2_icon,
            R.drawable.head_categery3_icon,
            R.drawable.head_categery4_icon
    };
    private final Integer[] hornIconIds = new Integer[]{
            R.drawable.horn_categery1_icon,
            R.drawable.horn_categery2_icon,
            R.drawable.horn_categery3_icon,
            R.drawable.horn_categery4_icon
    };
    private final Integer[] maskIconIds = new Integer[]{
            R.drawable.mask_categery1_icon,
            R.drawable.mask_categery2_icon,
            R.drawable.mask_categery3_icon,
            R.drawable.mask_categery4_icon
    };
    private final Integer[] mouthIconIds = new Integer[]{
            R.drawable.mouth_categery1_icon,
            R.drawable.mouth_categery2_icon,
            R.drawable.mouth_categery3_icon,
            R.drawable.mouth_categery4_icon
    };
    private final Integer[] mustacheIconIds = new Integer[]{
            R.drawable.mustache_categery1_icon,
            R.drawable.mustache_categery2_icon,
            R.drawable.mustache_categery3_icon,
            R.drawable.mustache_categery4_icon
    };
    private final Integer[] noseIconIds = new Integer[]{
            R.drawable.nose_categery1_icon,
            R.drawable.nose_categery2_icon,
            R.drawable.nose_categery3_icon,
            R.drawable.nose_categery4_icon
    };
    private final Integer[] scratchIconIds = new Integer[]{
            R.drawable.scratch_categery1_icon,
            R.drawable.scratch_categery2_icon,
            R.drawable.scratch_categery3_icon,
            R.drawable.scratch_categery4_icon
    };
    private final Integer[] spectacleIconIds = new Integer[]{
            R.drawable.spectacle_categery1_icon,
            R.drawable.spectacle_categery2_icon,
            R.drawable.spectacle_categery3_icon,
            R.drawable.spectacle_categery4_icon
    };
    /**
     * Absolute paths written by the last successful download. Local tiles whose path is in this
     * list show the "new" label. The list is cleared when a download starts or a sticker is
     * picked.
     */
    private final ArrayList<String> newStickerPaths = new ArrayList<>();
    /**
     * Files written by the running download, in URL order. On success onPostExecute turns them
     * into tiles, while the stop and failure paths delete them or drop them from the list.
     */
    private final ArrayList<String> pendingPaths = new ArrayList<>();
    /**
     * Adapter position of the download tile being fetched, or -1 when there is none. A tile tap
     * sets it and onPostExecute replaces the tile at that position.
     */
    private int pendingPosition = -1;
    /**
     * Set by the stop button. While it is true, the dismiss listener deletes the partial files and
     * onPostExecute takes its failure branch.
     */
    private boolean cancelled = false;

    /**
     * Builds the reusable progress dialog at 85% of the screen width, for example 918 px on a
     * screen 1080 px wide. Back presses and outside taps cannot close it, so only the stop button
     * or code can. It also caches progressBar and progressText, which DownloadTask and the dismiss
     * handlers write to, so it must run before any download starts.
     */
    @SuppressLint("SetTextI18n")
    private void showDownloadDialog() {

        try {

            downloadDialog = new Dialog(activityRef.get(), R.style.MaterialDialogSheet);
            downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            downloadDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            downloadDialog.setContentView(R.layout.downloading_dialog_layout);

            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
            wmlp.copyFrom(downloadDialog.getWindow().getAttributes());
            wmlp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
            downloadDialog.getWindow().setAttributes(wmlp);
            downloadDialog.setCanceledOnTouchOutside(false);
            downloadDialog.setCancelable(false);
            progressBar = downloadDialog.findViewById(R.id.progressbar_gif_download);
            progressText = downloadDialog.findViewById(R.id.progressTV);
            // mutate() gives this bar its own drawable state, so the colour filter does not spread
            // to other views that share the same drawable.
            Drawable mDrawable = progressBar.getProgressDrawable().mutate();
            mDrawable.setColorFilter(Color.parseColor("#FF8383"), PorterDuff.Mode.SRC_IN);
            progressBar.setProgressDrawable(mDrawable);

            // Runs on every close of this dialog, whether the download succeeded, failed or was
            // stopped.
            downloadDialog.setOnDismissListener(this::onDownloadDismissed);

            FrameLayout stopFrameDownloading = downloadDialog.findViewById(R.id.stopGifFramesDownloading);
            stopFrameDownloading.setOnClickListener(this::onStopDownloadClicked);

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * An AsyncTask instance can execute only once, so each pack download builds a new task.
     */
    private void startDownload(ArrayList<String> urls) {

        downloadTask = new DownloadTask(urls);
        downloadTask.execute();

    }

    /*
     * Each Sticker Pack folder should be Organised in such a manner so that
     * First png starts with index 1 and not 0 else this will not work
     * also index of every png should follow serially that means no (2,4) but only(1,2,3,4)
     * */

    private void loadStickerList() {

        try {

            // Clears the list first so repeated calls do not duplicate rows. The order is fixed:
            // four categories, an ad row, four categories, an ad row, four categories, an ad row,
            // and the last two categories. With no packs on disk each category is 13 items (a
            // title, 8 bundled stickers and 4 download tiles), so firstAdSlot is 52, secondAdSlot
            // 105 and thirdAdSlot 158.
            stickerItems.clear();

            addCategory("Beards", beardResIds, BEARD_DOWNLOAD_URL, beardDir + "/beard", beardIconIds);

            addCategory("Caps", capResIds, CAP_DOWNLOAD_URL, capDir + "/cap", capIconIds);

            addCategory("Ears", earResIds, EAR_DOWNLOAD_URL, earDir + "/ear", earIconIds);

            addCategory("Eyes", eyeResIds, EYE_DOWNLOAD_URL, eyeDir + "/eye", eyeIconIds);

            // The size is read before the row is added, because that size is exactly the index
            // where the ad row lands. 204 is the value of TYPE_AD_ITEM.
            firstAdSlot = stickerItems.size();
            stickerItems.add(new StickerItem(204, null, null));

            addCategory("Faces", faceResIds, FACE_DOWNLOAD_URL, faceDir + "/face", faceIconIds);

            addCategory("Hair", hairResIds, HAIR_DOWNLOAD_URL, hairDir + "/hair", hairIconIds);

            addCategory("Head", headResIds, HEAD_DOWNLOAD_URL, headDir + "/head", headIconIds);

            addCategory("Horns", hornResIds, HORN_DOWNLOAD_URL, hornDir + "/horn", hornIconIds);

            secondAdSlot = stickerItems.size();
            stickerItems.add(new StickerItem(204, null, null));

            addCategory("Masks", maskResIds, MASK_DOWNLOAD_URL, maskDir + "/mask", maskIconIds);

            addCategory("Mouth", mouthResIds, MOUTH_DOWNLOAD_URL, mouthDir + "/mouth", mouthIconIds);

            addCategory("Mustache", mustacheResIds, MUSTACHE_DOWNLOAD_URL, mustacheDir + "/mustache", mustacheIconIds);

            addCategory("Nose", noseResIds, NOSE_DOWNLOAD_URL, noseDir + "/nose", noseIconIds);

            thirdAdSlot = stickerItems.size();
            stickerItems.add(new StickerItem(204, null, null));

            addCategory("Scratch", pimplesResIds, SCRATCH_DOWNLOAD_URL, scratchDir + "/scratch", scratchIconIds);

            addCategory("Spectacles", specsResIds, SPECTACLE_DOWNLOAD_URL, spectacleDir + "/spectacle", spectacleIconIds);

        } catch (Exception e) {

            e.printStackTrace();
        }


    }

    /**
     * Filter used by listFiles. It matches only on a lowercase ".png" suffix, so a file named
     * "a.PNG" is not counted.
     */
    private static boolean isPngFile(File file, String name) {

        if (name.endsWith(".png")) {
            return true;
        } else {
            return false;
        }

    }

    /**
     * Loads through Glide with the application context. It serves as the delayed fallback after a
     * direct setImageResource on the pack icon ran out of memory.
     */
    private void loadImage(Integer value, ImageView imageView) {

        Glide.with(getApplicationContext())
                .load(value)
                .into(imageView);

    }

    /**
     * Yes button of the pack prompt. It starts the download before closing the prompt, and relies
     * on pendingPosition already having been set by the tile tap.
     */
    private void onDownloadConfirmed(ArrayList urls, View view) {

        try {
            startDownload(urls);
            if (packDialog != null) {

                if (packDialog.isShowing()) {
                    packDialog.dismiss();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();

        }


    }

    /**
     * No button of the pack prompt. It only closes the prompt, and the stale pendingPosition is
     * overwritten by the next tile tap.
     */
    private void onDownloadDeclined(View view) {
        if (packDialog != null) {

            if (packDialog.isShowing()) {
                packDialog.dismiss();
            }
        }


    }

    /**
     * Only after a stop (cancelled is true) are the files listed in pendingPaths deleted. The flag
     * is then reset and the bar and label go back to 0% so the next download starts from a clean
     * state.
     */
    private void onDownloadDismissed(DialogInterface dialog) {

        try {
            if (cancelled) {

                for (String path : pendingPaths) {
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                }

                pendingPaths.clear();
            }
            cancelled = false;

            progressBar.setProgress(0);
            progressText.setText("0" + "%");

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * Stop button. A cancelled AsyncTask never receives onPostExecute, so the cleanup happens here
     * instead. The task is interrupted, the dialog is closed, and every file already written for
     * this pack is deleted so no partial pack stays on disk.
     */
    private void onStopDownloadClicked(View view) {

        // Set before cancelling, so that the dismiss listener triggered by the dismiss below also
        // treats the close as a stop.
        cancelled = true;

        try {
            downloadTask.cancel(true);

            progressBar.setProgress(0);
            if (downloadDialog != null) {

                if (downloadDialog.isShowing()) {
                    downloadDialog.dismiss();
                }
            }

            if (pendingPaths.size() > 0) {

                for (String path : pendingPaths) {
                    File file = new File(path);
                    if (file.exists()) {
                        file.delete();
                    }
                }
            }
            pendingPaths.clear();
        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Callback for the first ad request. If the activity is finishing, destroyed or being
     * recreated, the ad is destroyed at once. Otherwise it is kept for onDestroy, attached to the
     * row at firstAdSlot, and that row is rebound.
     */
    private void onFirstAdLoaded(NativeAd nativeAd) {
        try {
            if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                nativeAd.destroy();
                return;
            }
            firstNativeAd = nativeAd;
            StickerItem adItem = stickerItems.get(firstAdSlot);
            // StickerItem does not override equals, so indexOf finds this same row object again.
            int position = stickerItems.indexOf(adItem);
            stickerItems.get(position).setNativeAd(firstNativeAd);
            adapter.notifyItemChanged(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as onFirstAdLoaded, but for the row at secondAdSlot.
     */
    private void onSecondAdLoaded(NativeAd nativeAd) {
        try {
            if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                nativeAd.destroy();
                return;
            }
            secondNativeAd = nativeAd;
            StickerItem adItem = stickerItems.get(secondAdSlot);
            int position = stickerItems.indexOf(adItem);
            stickerItems.get(position).setNativeAd(secondNativeAd);
            adapter.notifyItemChanged(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same steps as onFirstAdLoaded, but for the row at thirdAdSlot.
     */
    private void onThirdAdLoaded(NativeAd nativeAd) {
        try {
            if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                nativeAd.destroy();
                return;
            }
            thirdNativeAd = nativeAd;
            StickerItem adItem = stickerItems.get(thirdAdSlot);
            int position = stickerItems.indexOf(adItem);
            stickerItems.get(position).setNativeAd(thirdNativeAd);
            adapter.notifyItemChanged(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Both the adapter and the slot indices must exist before this runs, because it both reads the
     * slot and notifies the adapter.
     */
    private void fillAdItem(StickerItem adItem, int slot) {
        try {
            // An already loaded ad is placed first so the slots can show something right away. The
            // loadNativeAdWithListener callbacks later replace it.
            NativeAd nativeAd = adLoader.getNativeAd();
            adItem.setNativeAd(nativeAd);
            adapter.notifyItemChanged(slot);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order matters here. The folders are set before loadStickerList, which builds file paths from
     * them. loadStickerList sets the ad slot indices that fillAdItem reads. The adapter is created
     * before fillAdItem notifies it and before any ad callback can arrive.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_stickers);

        try {
            activityRef = new WeakReference<>(this);
            // Loader from the app-wide component. It is checked for null below, and without it the
            // ad rows stay 100 dp tall and empty until a load callback fills them.
            adLoader = FunnyPhotoEditorApplication.getInstance().getAppComponent().getFunnyNativeAd();

            RecyclerView recyclerView = findViewById(R.id.stickersRecyclerView);

            setupToolbar();

            // Gives paths such as <storage>/Funny Photo Editor/.beard. The folders from eyeDir
            // onward rebuild the same root inline, which yields the same prefix.
            stickersRootDir = StorageUtils.getStoragePath(getApplicationContext()) + "/" + FOLDER_NAME;
            beardDir = stickersRootDir + "/.beard";
            capDir = stickersRootDir + "/.cap";
            earDir = stickersRootDir + "/.ear";
            eyeDir = StorageUtils.getStoragePath(getApplicationContext()) + "/" + FOLDER_NAME + "/.eye";
            faceDir = StorageUtils.getStoragePath(getApplicationContext()) + "/" + FOLDER_NAME + "/.face";
            hairDir = StorageUtils.getStoragePath(getApplicationContext()) + "/" + FOLDER_NAME + "/.hair";
            headDir = StorageUtils.getStoragePath(getApplicationContext()) + "/" + FOLDER_NAME + "/.head";
            hornDir = StorageUtils.getStoragePath(getApplicationContext()) + "/" + FOLDER_NAME + "/.horn";
            maskDir = StorageUtils.getStoragePath(getApplicationContext()) + "/" + FOLDER_NAME + "/.mask";
            mouthDir = StorageUtils.getStoragePath(getApplicationContext()) + "/" + FOLDER_NAME + "/.mouth";
            mustacheDir = StorageUtils.getStoragePath(getApplicationContext()) + "/" + FOLDER_NAME + "/.mustache";
            noseDir = StorageUtils.getStoragePath(getApplicationContext()) + "/" + FOLDER_NAME + "/.nose";
            scratchDir = StorageUtils.getStoragePath(getApplicationContext()) + "/" + FOLDER_NAME + "/.scratch";
            spectacleDir = StorageUtils.getStoragePath(getApplicationContext()) + "/" + FOLDER_NAME + "/.spectacle";

            loadStickerList();

            showDownloadDialog();

            adapter = new StickerAdapter();

            if (adLoader != null) {
                fillAdItem(stickerItems.get(firstAdSlot), firstAdSlot);
                fillAdItem(stickerItems.get(secondAdSlot), secondAdSlot);
                fillAdItem(stickerItems.get(thirdAdSlot), thirdAdSlot);
            }

            // Three separate requests, one per ad row. Each callback fills only its own row.
            FunnyPhotoEditorApplication.getInstance().getAppComponent().loadNativeAdWithListener(0,
                    getString(R.string.funny_native),
                    this::onFirstAdLoaded);
            FunnyPhotoEditorApplication.getInstance().getAppComponent().loadNativeAdWithListener(0,
                    getString(R.string.funny_native),
                    this::onSecondAdLoaded);
            FunnyPhotoEditorApplication.getInstance().getAppComponent().loadNativeAdWithListener(0,
                    getString(R.string.funny_native),
                    this::onThirdAdLoaded);


            GridLayoutManager gridLayoutManager = new GridLayoutManager(getApplicationContext(),
                    TOTAL_SPAN_COUNT);
            // Sticker tiles take one of the four spans, while titles and ad rows take the whole
            // width, so every category and every ad starts on a new row.
            gridLayoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {

                    int viewType = adapter.getItemViewType(position);

                    if (viewType == TYPE_RESOURCE ||
                            viewType == TYPE_LOCAL_PATH ||
                            viewType == TYPE_DOWNLOADABLE) {
                        return 1;
                    } else if (viewType == TYPE_TITLE ||
                            viewType == TYPE_AD_ITEM) {
                        return TOTAL_SPAN_COUNT;
                    }

                    return -1;
                }
            });


            recyclerView.setLayoutManager(gridLayoutManager);
            recyclerView.setAdapter(adapter);

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Releases the three loaded ads and the last bound ad view, then drops the activity reference.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (adView != null) {
                adView.destroy();
                adView = null;
            }
            if (firstNativeAd != null) {
                firstNativeAd.destroy();
                firstNativeAd = null;
            }
            if (secondNativeAd != null) {
                secondNativeAd.destroy();
                secondNativeAd = null;
            }
            if (thirdNativeAd != null) {
                thirdNativeAd.destroy();
                thirdNativeAd = null;
            }
            if (activityRef != null) {
                activityRef.clear();
                activityRef = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Installs the toolbar as the action bar. The back arrow it shows is handled in
     * onOptionsItemSelected.
     */
    private void setupToolbar() {

        Toolbar myToolbar = findViewById(R.id.stickersActivityToolbar);
        setSupportActionBar(myToolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle(FOLDER_NAME);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
        }

        myToolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.app_theme_color));


    }

    /**
     * The up arrow acts like back and finishes without calling setResult, so the caller receives
     * RESULT_CANCELED and no extra.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Appends one category: a title row, eight TYPE_RESOURCE rows, then four pack blocks of four
     * stickers each. The blocks cover file indices 1–4, 5–8, 9–12 and 13–16, and block i uses
     * iconIds[i] as its download tile image.
     */
    private void addCategory(String title, Integer[] resIds, String url, String dir, Integer[] iconIds) {

        try {
            stickerItems.add(new StickerItem(TYPE_TITLE, title, null));

            int i;
            for (Integer resId : resIds) {
                stickerItems.add(new StickerItem(TYPE_RESOURCE, resId, null));
            }

            // start and end are inclusive bounds. After each block both advance by 4, so block 2
            // checks indices 5 to 8.
            int start = 1;
            int end = 4;

            for (i = 0; i < 4; i++) {
                addStickerFiles(dir, start, end, url, iconIds[i]);
                start = start + 4;
                end = end + 4;
            }

        } catch (Exception e) {
            e.printStackTrace();
        }


    }

    /**
     * dir is the category folder plus the file prefix, for example <root>/.cap/cap, and the folder
     * is everything before the last slash. The block becomes four TYPE_LOCAL_PATH tiles only when
     * cap<start>.png through cap<end>.png all exist. In every other case it becomes a single
     * TYPE_DOWNLOADABLE tile carrying its four URLs.
     */
    private void addStickerFiles(String dir, int start, int end, String url, int iconId) {

        try {
            File folder = new File(dir.substring(0, dir.lastIndexOf("/")));

            File fixFile;
            if (!folder.exists()) {
                folder.mkdirs();
            }

            File[] pngList = folder.listFiles(new FilenameFilter() {  //returns the png files in the folder
                public boolean accept(File dir, String name) {
                    return isPngFile(dir, name);
                }
            });

            // A PNG anywhere in the folder means some block was downloaded. Each block is still
            // checked file by file, since other blocks of the category may be missing. A null
            // result from listFiles takes the else branch, the same as an empty folder.
            if (pngList != null && pngList.length != 0) {

                boolean isComplete = true;
                ArrayList<String> paths = new ArrayList();

                for (int i = start; i <= end; i++) {
                    fixFile = new File(dir + i + ".png");  //sticker files are named <dir><index>.png
                    if (!fixFile.exists()) {
                        isComplete = false;
                        break;
                    } else {
                        paths.add(fixFile.getAbsolutePath());
                    }
                }

                // Files found before the first missing index are deleted, so the next download
                // rewrites the block rather than mixing old and new files. For example, if
                // cap5.png and cap6.png exist but cap7.png does not, those two are removed and the
                // block turns back into one download tile.
                if (!isComplete || paths.size() != 4) {  //pack is incomplete

                    for (int i = 0; i < paths.size(); i++) {   //delete the partial files first
                        File file = new File(paths.get(i));
                        file.delete();
                    }
                    paths.clear();

                    ArrayList<String> urlPaths = new ArrayList();

                    for (int i = start; i <= end; i++) {
                        // One URL per index in the block, in ascending order. DownloadTask fetches
                        // them in that order, and onPostExecute inserts the resulting tiles in the
                        // same order.
                        urlPaths.add(url + i + ".png");
                    }

                    // value is the block's icon id, shown as the tile image, and paths carries the
                    // four URLs that the tap passes to the prompt.
                    stickerItems.add(new StickerItem(TYPE_DOWNLOADABLE, iconId, urlPaths));

                } else {
                    for (int i = 0; i < paths.size(); i++) {

                        File file = new File(paths.get(i));

                        stickerItems.add(new StickerItem(TYPE_LOCAL_PATH, file.getAbsolutePath(), null));

                    }
                }


            } else {
                ArrayList<String> paths = new ArrayList();

                for (int i = start; i <= end; i++) {
                    paths.add(url + i + ".png");
                }


                stickerItems.add(new StickerItem(TYPE_DOWNLOADABLE, iconId, paths));

            }


        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * densityDpi / 160 is the pixels-per-dp scale. At 480 dpi, 300 dp becomes 900 px, and the cast
     * drops any fraction.
     */
    private int dpToPx(int dp, Context context) {
        return (int) (dp * (context.getResources().getDisplayMetrics().densityDpi / 160.0f));
    }

    /**
     * Builds a new confirmation dialog on each call, shows the pack icon in it, and passes urls to
     * onDownloadConfirmed when the user says yes. The dialog needs the activity from activityRef.
     */
    private void showDownloadPrompt(ArrayList<String> urls, Integer iconResId) {

        try {

            packDialog = new Dialog(activityRef.get());
            packDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            packDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            packDialog.setContentView(R.layout.download_sticker_pack_layout);

            WindowManager.LayoutParams wmlp = new WindowManager.LayoutParams();
            wmlp.copyFrom(packDialog.getWindow().getAttributes());
            wmlp.width = (int) (getResources().getDisplayMetrics().widthPixels * 0.85f);
            packDialog.getWindow().setAttributes(wmlp);

            CardView yesButton = packDialog.findViewById(R.id.stickerDownloadConformationYes);
            ImageView noButton = packDialog.findViewById(R.id.stickerDownloadConformationNo);
            ImageView packImage = packDialog.findViewById(R.id.downloadStickerPackImageView);
            packImage.setVisibility(View.VISIBLE);

            // If decoding the icon runs out of memory, the code asks for a garbage collection and
            // retries through Glide 500 ms later.
            try {
                packImage.setImageResource(iconResId);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                System.gc();

                // retry through the image loader once memory has been reclaimed
                final Handler handler = new Handler(Looper.getMainLooper());
                handler.postDelayed(() -> loadImage(iconResId, packImage), 500);
            }

            // The lambda captures urls, so the task downloads the list of the tile that was
            // tapped, even if the grid changes in the meantime.
            yesButton.setOnClickListener(v -> onDownloadConfirmed(urls, v));
            noButton.setOnClickListener(this::onDownloadDeclined);

            if (packDialog != null && !packDialog.isShowing()) {
                packDialog.show();
            }

        } catch (Exception e) {

            e.printStackTrace();
        }

    }

    /**
     * Reads item count and view types straight from stickerItems, so changing the list and calling
     * notify must always happen together.
     */
    public class StickerAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @Override
        public int getItemCount() {
            return stickerItems.size();
        }

        @Override
        public int getItemViewType(int position) {
            return stickerItems.get(position).type;
        }

        @Override
        @SuppressLint("SetTextI18n")
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") int position) {
            // Image lookups and click handlers read getAdapterPosition(). Inside the click lambdas
            // it is read at tap time, so they follow the row after inserts or removals above it.
            int i = getItemViewType(position);
            if (i == TYPE_RESOURCE) {
                try {
                    StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;

                    // Holders are recycled across the three tile types, so the download badge is
                    // reset on every bind.
                    stickerViewHolder.downloadSymbol.setVisibility(View.GONE);

                    try {

                        stickerViewHolder.stickerImage.setImageResource(((Integer) stickerItems.get(stickerViewHolder.getAdapterPosition()).value));


                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        // Same recovery as the pack icon: request a collection, then retry through
                        // Glide on the main thread half a second later.
                        System.gc();

                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                retryLoadResource(stickerViewHolder);
                            }
                        }, 500);


                    }

                    stickerViewHolder.stickerImage.setOnClickListener(v -> onResourceSelected(stickerViewHolder, v));

                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else if (i == TYPE_LOCAL_PATH) {

                try {
                    StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;

                    stickerViewHolder.downloadSymbol.setVisibility(View.GONE);

                    // Marks stickers written by the last successful download. contains compares
                    // the stored String path with equals.
                    if (newStickerPaths.contains(stickerItems.get(stickerViewHolder.getAdapterPosition()).value)) {
                        stickerViewHolder.newText.setVisibility(View.VISIBLE);
                    } else {
                        stickerViewHolder.newText.setVisibility(View.GONE);
                    }


                    // For this type value is an absolute file path, and Glide decodes the file off
                    // the main thread.
                    Glide.with(getApplicationContext())
                            .load(stickerItems.get(stickerViewHolder.getAdapterPosition()).value)
                            .into(stickerViewHolder.stickerImage);
                    stickerViewHolder.stickerImage.setOnClickListener(v -> onLocalPathSelected(stickerViewHolder, v));

                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else if (i == TYPE_DOWNLOADABLE) {

                try {
                    StickerViewHolder stickerViewHolder = (StickerViewHolder) holder;

                    // The badge marks a tile that still needs downloading. value holds the pack
                    // icon id.
                    stickerViewHolder.downloadSymbol.setVisibility(View.VISIBLE);

                    try {

                        stickerViewHolder.stickerImage.setImageResource(((Integer) stickerItems.get(stickerViewHolder.getAdapterPosition()).value));

                    } catch (OutOfMemoryError e) {
                        e.printStackTrace();
                        System.gc();

                        final Handler handler = new Handler(Looper.getMainLooper());
                        handler.postDelayed(new Runnable() {
                            @Override
                            public void run() {

                                retryLoadDownloadable(stickerViewHolder);
                            }
                        }, 500);


                    }

                    stickerViewHolder.stickerImage.setOnClickListener(v -> onDownloadableClicked(stickerViewHolder, v));


                } catch (Exception e) {
                    e.printStackTrace();
                }


            } else if (i == TYPE_TITLE) {
                try {
                    TitleViewHolder titleViewHolder = (TitleViewHolder) holder;

                    // Title rows keep their text in value, and a colon is appended only for
                    // display.
                    titleViewHolder.titleText.setText(stickerItems.get(titleViewHolder.getAdapterPosition()).value + " :");
                } catch (Exception e) {
                    e.printStackTrace();
                }

            } else if (i == TYPE_AD_ITEM) {
                try {
                    AdViewHolder adViewHolder = (AdViewHolder) holder;
                    try {
                        NativeAd nativeAd = stickerItems.get(position).getNativeAd();
                        // When an ad is present, the unified ad layout is inflated, filled by the
                        // app component and swapped into the placeholder at 300 dp tall with small
                        // margins. When there is no ad, the placeholder is set to 100 dp tall.
                        if (nativeAd != null) {
                            try {
                                View adPlaceHolder = getLayoutInflater().inflate(R.layout.ad_unified, null);
                                // Kept so that onDestroy can destroy the most recently bound ad
                                // view.
                                adView = adPlaceHolder.findViewById(R.id.ad);
                                FunnyPhotoEditorApplication.getInstance().getAppComponent().populateNativeAdView(nativeAd, adView);
                                // Clearing the placeholder first means a rebind after
                                // notifyItemChanged does not stack a second ad view on top of the
                                // old one.
                                adViewHolder.adPlaceholder.removeAllViews();
                                adViewHolder.adPlaceholder.addView(adPlaceHolder);

                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                        RelativeLayout.LayoutParams.MATCH_PARENT,
                                        (int) dpToPx(300, getApplicationContext())
                                );
                                layoutParams.setMargins((int) dpToPx(3, getApplicationContext()),
                                        (int) dpToPx(10, getApplicationContext()),
                                        (int) dpToPx(3, getApplicationContext()),
                                        (int) dpToPx(5, getApplicationContext()));
                                adViewHolder.adPlaceholder.setLayoutParams(layoutParams);
                                adViewHolder.adPlaceholder.invalidate();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else {
                            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                                    RelativeLayout.LayoutParams.MATCH_PARENT,
                                    (int) dpToPx(100, getApplicationContext())
                            );
                            adViewHolder.adPlaceholder.setLayoutParams(layoutParams);
                            adViewHolder.adPlaceholder.invalidate();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent,
                                                          int viewType) {
            LayoutInflater inflater = getLayoutInflater();
            // All three sticker tile types share one layout and holder. Only the bind branch tells
            // them apart.
            if (viewType == TYPE_RESOURCE || viewType == TYPE_LOCAL_PATH || viewType == TYPE_DOWNLOADABLE) {
                View view = inflater.inflate(R.layout.stickers_other_types_item, parent, false);
                return new StickerViewHolder(view);
            } else if (viewType == TYPE_TITLE) {
                View view = inflater.inflate(R.layout.stickers_title_type_item, parent, false);
                return new TitleViewHolder(view);

            } else if (viewType == TYPE_AD_ITEM) {
                View view = inflater.inflate(R.layout.ad_layout, parent, false);
                return new AdViewHolder(view);
            }


            View view = inflater.inflate(R.layout.stickers_title_type_item, parent, false);
            return new StickerViewHolder(view);

        }

        /**
         * Delayed fallback for a TYPE_RESOURCE bind that ran out of memory. The position is read
         * again when the retry runs.
         */
        private void retryLoadResource(StickerViewHolder stickerViewHolder) {

            Glide.with(getApplicationContext())
                    .load(stickerItems.get(stickerViewHolder.getAdapterPosition()).value)
                    .into(stickerViewHolder.stickerImage);
        }

        /**
         * Sends back the bundled drawable id under RESOURCE_TYPE with RESULT_OK and closes the
         * picker.
         */
        private void onResourceSelected(StickerViewHolder stickerViewHolder, View view) {
            try {
                newStickerPaths.clear();
                Intent intent = new Intent();
                intent.putExtra(RESOURCE_TYPE, ((Integer) stickerItems.get(stickerViewHolder.getAdapterPosition()).value));
                setResult(Activity.RESULT_OK, intent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Delayed fallback for a download tile whose icon ran out of memory on bind. It loads the
         * icon id stored in value.
         */
        private void retryLoadDownloadable(StickerViewHolder stickerViewHolder) {
            Glide.with(getApplicationContext())
                    .load(stickerItems.get(stickerViewHolder.getAdapterPosition()).value)
                    .into(stickerViewHolder.stickerImage);
        }

        /**
         * The position is recorded before anything else, because onPostExecute replaces the tile
         * at pendingPosition. With no connection only a toast appears and no prompt opens.
         */
        private void onDownloadableClicked(StickerViewHolder stickerViewHolder, View view) {
            try {
                pendingPosition = stickerViewHolder.getAdapterPosition();

                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    showDownloadPrompt((ArrayList<String>) stickerItems.get(stickerViewHolder.getAdapterPosition()).paths, ((Integer) stickerItems.get(stickerViewHolder.getAdapterPosition()).value));
                } else {
                    Toast.makeText(getApplicationContext(), "Please connect internet.", Toast.LENGTH_SHORT).show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Sends back the absolute file path under PATH_TYPE with RESULT_OK and closes the picker.
         */
        private void onLocalPathSelected(StickerViewHolder stickerViewHolder, View view) {
            try {
                newStickerPaths.clear();

                Intent intent = new Intent();
                intent.putExtra(PATH_TYPE, ((String) stickerItems.get(stickerViewHolder.getAdapterPosition()).value));
                setResult(Activity.RESULT_OK, intent);
                finish();
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * One holder for every sticker tile type. newText is the "new" label toggled for local
         * tiles.
         */
        class StickerViewHolder extends RecyclerView.ViewHolder {
            ImageView stickerImage;
            ImageView downloadSymbol;
            TextView newText;

            StickerViewHolder(View view) {
                super(view);
                stickerImage = view.findViewById(R.id.sticker_img_v);
                downloadSymbol = view.findViewById(R.id.stickerDownloadSymbol);

                newText = view.findViewById(R.id.stickerNewText);
            }
        }


        class TitleViewHolder extends RecyclerView.ViewHolder {

            TextView titleText;

            TitleViewHolder(View view) {
                super(view);
                titleText = view.findViewById(R.id.sticker_title_tv);

            }
        }

        /**
         * adPlaceholder receives the inflated ad layout, and its height is set again on every
         * bind.
         */
        private class AdViewHolder extends RecyclerView.ViewHolder {

            FrameLayout adPlaceholder;

            AdViewHolder(View view) {
                super(view);
                adPlaceholder = view.findViewById(R.id.popup_ad_place_holder);
            }
        }

    }

    /**
     * One grid row. type is a TYPE_* id. value is a drawable id (bundled tiles and the icon of
     * download tiles), an absolute path (local tiles), the text (titles), or null (ad rows). paths
     * holds URLs only for download tiles, and nativeAd is set only on ad rows.
     */
    private static class StickerItem {
        final int type;
        final Object value;
        private final ArrayList<String> paths;
        private NativeAd nativeAd;

        StickerItem(int type, Object value, ArrayList<String> paths) {
            this.type = type;
            this.value = value;
            this.paths = paths;
        }

        NativeAd getNativeAd() {
            return nativeAd;
        }

        void setNativeAd(NativeAd nativeAd) {
            this.nativeAd = nativeAd;
        }
    }

    /**
     * Fetches each URL of one pack in order on a worker thread, decodes it to a Bitmap and writes
     * it as PNG into the pack's hidden folder, recording each file in pendingPaths. Once all URLs
     * are processed, onPostExecute replaces the download tile with local tiles only if every URL
     * produced a file.
     */
    @SuppressLint("StaticFieldLeak")
    private class DownloadTask extends AsyncTask<String, Boolean, Bitmap> {

        private final ArrayList<String> urls;
        /**
         * Number of URLs started so far, read by updateProgress.
         */
        int progress = 0;
        /**
         * Holds the return value of the last File.delete() made after a failed write. When it is
         * true, onPostExecute takes the failure branch.
         */
        private boolean deleteFailed = false;

        DownloadTask(ArrayList<String> urls) {
            this.urls = urls;
        }

        /**
         * Computes an integer percentage, so 3 of 4 URLs gives 300 / 4 = 75%. It touches views, so
         * it must run on the UI thread.
         */
        private void updateProgress() {

            float percent = ((progress * 100) / urls.size());

            progressBar.setProgress((int) percent);
            progressText.setText((int) percent + "%");
        }

        /**
         * Returns the bitmap from the last iteration, or null when that URL was skipped after a
         * stop or failed to load.
         */
        @Override
        @SuppressLint("SetTextI18n")
        protected Bitmap doInBackground(String... params) {
            Bitmap bmp = null;
            try {

                for (int i = 0; i < urls.size(); i++) {


                    // Progress views can only change on the UI thread, so the update is posted
                    // there rather than run on the worker.
                    runOnUiThread(new Runnable() {
                        public void run() {
                            updateProgress();
                        }
                    });

                    progress = i + 1;

                    String url = urls.get(i);

                    // The folder name comes from the URL's parent segment. For a URL ending in
                    // /beard/beard5.png, temp is beard and the file is saved as
                    // <root>/.beard/beard5.png, the same name addStickerFiles looks for.
                    String temp = url.substring(0, url.lastIndexOf("/"));
                    temp = temp.substring(temp.lastIndexOf("/") + 1);
                    File file = null;

                    try {

                        // After a stop, the remaining URLs are skipped rather than fetched, though
                        // the loop itself still runs to the end.
                        if (downloadTask.isCancelled()) {
                            bmp = null;
                            continue;
                        }

                        // try-with-resources closes the network stream even if decoding throws.
                        // decodeStream returns null for data it cannot decode.
                        try (InputStream input = new URL(url).openStream()) {
                            // Decode Bitmap

                            bmp = BitmapFactory.decodeStream(input);
                        }

                        File folder = new File(stickersRootDir + "/." + temp);
                        folder.mkdirs();
                        file = new File(folder, url.substring(url.lastIndexOf("/") + 1));

                        // The path is recorded before writing, so a stop or a later failure can
                        // still delete a file that was only partly written.
                        pendingPaths.add(file.getAbsolutePath());
                        // Any older copy is removed so the new file starts empty.
                        if (file.exists()) {
                            file.delete();
                        }

                        file.createNewFile();
                        FileOutputStream ostream = null;
                        try {
                            ostream = new FileOutputStream(file);
                            // PNG is lossless, so the quality value of 100 has no effect. A null
                            // bmp throws here, and the catch below deletes the file.
                            bmp.compress(Bitmap.CompressFormat.PNG, 100, ostream);
                        } catch (Exception e) {
                            if (file.exists()) {
                                deleteFailed = file.delete();
                            }
                            e.printStackTrace();
                        } finally {
                            try {

                                if (ostream != null) {
                                    ostream.close();
                                }
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }


                    } catch (Exception e) {

                        // A failure after the file object exists removes that file, and the loop
                        // moves on to the next URL.
                        if (file != null && file.exists()) {
                            deleteFailed = file.delete();
                        }
                        e.printStackTrace();

                    }


                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return bmp;


        }

        /**
         * Runs on the UI thread before the worker. It clears leftovers from the previous download
         * and the "new" marks, then shows the progress dialog.
         */
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                pendingPaths.clear();

                newStickerPaths.clear();

                if (downloadDialog != null && !downloadDialog.isShowing()) {
                    downloadDialog.show();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        }

        /**
         * Runs on the UI thread after doInBackground, and only when the task was not cancelled.
         * Success requires one file per URL, no stop and no deleteFailed. Any other outcome closes
         * the dialog and forgets the paths, so the download tile stays and can be tapped again.
         */
        @Override
        @SuppressLint("SetTextI18n")
        protected void onPostExecute(Bitmap result) {

            try {

                // A sticker that could not be fetched at all (no file made) also keeps the tile.
                if (deleteFailed || cancelled || pendingPaths.size() != urls.size()) {

                    if (downloadDialog != null) {

                        if (downloadDialog.isShowing()) {
                            downloadDialog.dismiss();
                        }

                    }

                    pendingPaths.clear();
                } else {
                    // One download tile becomes pendingPaths.size() local tiles, so every row
                    // after it moves down by size − 1. For example, the first beard tile at 9
                    // becomes tiles 9 to 12, and firstAdSlot moves from 52 to 55.
                    int shift = pendingPaths.size() - 1;
                    if (firstAdSlot > pendingPosition) firstAdSlot += shift;
                    if (secondAdSlot > pendingPosition) secondAdSlot += shift;
                    if (thirdAdSlot > pendingPosition) thirdAdSlot += shift;
                    // The tile is removed, then the new ones are inserted one at a time, each with
                    // its matching notify call, so the adapter's positions stay in step with the
                    // list.
                    stickerItems.remove(stickerItems.get(pendingPosition));
                    adapter.notifyItemRemoved(pendingPosition);

                    for (String path : pendingPaths) {
                        newStickerPaths.add(path);
                        stickerItems.add(pendingPosition, new StickerItem(TYPE_LOCAL_PATH, path, null));
                        // The post-increment keeps the files in URL order. With pendingPosition 9,
                        // the paths land at 9, 10, 11 and 12.
                        adapter.notifyItemInserted(pendingPosition++);
                    }
                    // Reset so that no later completion reuses this position.
                    pendingPosition = -1;

                    if (downloadDialog != null) {

                        if (downloadDialog.isShowing()) {
                            downloadDialog.dismiss();
                        }

                    }
                    pendingPaths.clear();
                    cancelled = false;
                }


                // Runs after both branches, so the reused dialog starts at 0% on the next
                // download.
                progressBar.setProgress(0);
                progressText.setText("0" + "%");

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

}
