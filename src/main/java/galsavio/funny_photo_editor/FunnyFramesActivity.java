/*
 * Shows a two-column grid of photo frames that mixes bundled drawables, frames already saved on
 * device storage and remote frames still to download, with native ad rows spliced in at positions
 * 8, 17, 26, 35 and 44. The grid is rebuilt from shared state written into the items list that
 * FrameAdapter renders: localIconPaths from loadLocalIcons, missingFrameIcons and missingFrameUrls
 * from scanDownloadedFrames, and premiumIcons. Tapping a remote frame opens either a confirm
 * dialog or, for premium frames, a rewarded-ad flow, and both end in startDownload. That method's
 * background task saves the frame and its icon and then rebuilds the grid. Tapping a saved frame
 * opens SelectedFramesActivity with the frame's index, and onCreate must fill the paths, the URL
 * map and both scans before setupFrameGrid reads them.
 */
package galsavio.funny_photo_editor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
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

import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.net.URL;
import java.net.URLConnection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Objects;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import model.FrameItem;
import nativeads.NativeAdLoader;
import network.NetworkUtils;
import util.PremiumChecker;
import comparators.FileNameComparator;
import com.bumptech.glide.load.engine.GlideException;

public class FunnyFramesActivity extends AppCompatActivity {


    /**
     * This is the background thread task that actually downloads the frames.
     */
    @SuppressLint("StaticFieldLeak")
    class FrameDownloadTask extends AsyncTask<String, String, String> {
        /**
         * Destination for the frame image, a file in framesDir named after the last segment of the
         * frame URL; doInBackground writes the frame bytes here.
         */
        File frameFile;
        /**
         * Destination for the icon image, a file in iconsDir named after the last segment of the
         * selected icon URL; doInBackground writes the icon bytes here.
         */
        File iconFile;

        FrameDownloadTask() {
        }

        @Override
        protected String doInBackground(String... params) {
            try {
                // selectedFrameUrl holds the icon URL of the tapped row, and iconToFrameUrl maps
                // it to the frame URL at the same array index, e.g. 11icon.png to 11.png. An icon
                // URL with no entry gives new URL(null), which throws into the catch below.
                URL downloadUrl = new URL(FunnyFramesActivity.this.iconToFrameUrl.get(FunnyFramesActivity.this.selectedFrameUrl.toString()));
                URL iconDownloadUrl = new URL(FunnyFramesActivity.this.selectedFrameUrl.toString());
                String frameFileName = null;
                String pathFile = downloadUrl.getPath();
                String icoFile = iconDownloadUrl.getPath();
                if (pathFile != null) {
                    // 47 is the char '/', so the substring keeps the leading slash, e.g.
                    // "/11.png". File(dir, child) resolves this to a file named 11.png inside the
                    // directory, which is the name scanDownloadedFrames later compares against.
                    frameFileName = pathFile.substring(pathFile.lastIndexOf(47));
                }
                String iconFileName = null;
                if (icoFile != null) {
                    iconFileName = icoFile.substring(icoFile.lastIndexOf(47));
                }
                if (frameFileName != null) {
                    this.iconFile = new File(FunnyFramesActivity.this.framesDir, frameFileName);
                }
                if (this.iconFile != null) {
                    // createNewFile makes the empty target exist before any bytes arrive, and its
                    // path is copied into the activity field so that onStopDownload can delete a
                    // partial result.
                    this.iconFile.createNewFile();
                }
                if (this.iconFile != null) {
                    FunnyFramesActivity.this.downloadedIconFile = new File(this.iconFile.getAbsolutePath());
                }
                if (iconFileName != null) {
                    this.frameFile = new File(FunnyFramesActivity.this.iconsDir, iconFileName);
                }
                if (this.frameFile != null) {
                    this.frameFile.createNewFile();
                }
                if (this.frameFile != null) {
                    FunnyFramesActivity.this.downloadedFrameFile = new File(this.frameFile.getAbsolutePath());
                }
                // The cancelled flag is read only before each of the two transfers, never inside
                // the copy loops.
                if (!FunnyFramesActivity.this.downloadTask.isCancelled()) {
                    // The connection is opened only to read the content length; the bytes
                    // themselves come through openStream, which opens a connection of its own.
                    URLConnection conection = downloadUrl.openConnection();
                    conection.connect();
                    int lenghtOfFile = conection.getContentLength();
                    InputStream input = new BufferedInputStream(downloadUrl.openStream(), 8192);
                    OutputStream output = new FileOutputStream(Objects.requireNonNull(this.iconFile));
                    byte[] data = new byte[1024];
                    long total = 0;
                    while (true) {
                        int count = input.read(data);
                        if (count != -1) {
                            total += (long) count;
                            // Frame bytes fill the first half of the bar: e.g. 4096 of 8192 bytes
                            // gives 50 * 4096 / 8192 = 25.
                            publishProgress(new String[]{"" + ((int) ((50 * total) / ((long) lenghtOfFile)))});
                            output.write(data, 0, count);
                        } else {
                            output.flush();
                            output.close();
                            input.close();
                            break;
                        }
                    }
                }
                // The icon is fetched second, and the frame's file has already been closed by this
                // point.
                if (!FunnyFramesActivity.this.downloadTask.isCancelled()) {
                    URLConnection iconConnection = iconDownloadUrl.openConnection();
                    iconConnection.connect();
                    int iconLength = iconConnection.getContentLength();
                    InputStream iconInput = new BufferedInputStream(iconDownloadUrl.openStream(), 8192);
                    OutputStream iconOutput = new FileOutputStream(Objects.requireNonNull(this.frameFile));
                    byte[] iconData = new byte[1024];
                    long iconTotal = 0;
                    while (true) {
                        int iconCount = iconInput.read(iconData);
                        if (iconCount != -1) {
                            iconTotal += (long) iconCount;
                            // Icon bytes fill the second half of the bar, offset by 50: e.g. 1000
                            // of 2000 bytes gives 50 + 25 = 75.
                            publishProgress(new String[]{"" + ((int) (50 + ((50 * iconTotal) / ((long) iconLength))))});
                            iconOutput.write(iconData, 0, iconCount);
                        } else {
                            iconOutput.flush();
                            iconOutput.close();
                            iconInput.close();
                            // Leaving here skips the final return, but the result is null in every
                            // path and onPostExecute ignores it.
                            return null;
                        }
                    }
                }
            } catch (Exception e) {
                // Any failure, whether a bad URL, a network error or a write error, is only
                // printed, and a task that was not cancelled still finishes through onPostExecute.
                e.printStackTrace();
            }
            return null;
        }

        @Override
        @SuppressLint({"SetTextI18n"})
        protected void onProgressUpdate(String... progress) {
            try {
                // Progress values arrive as decimal strings from publishProgress, so they are
                // parsed back to an int for both the bar and the percent label.
                int percentComplete = Integer.parseInt(progress[0]);
                FunnyFramesActivity.this.downloadProgress.setProgress(percentComplete);
                FunnyFramesActivity.this.progressText.setText(percentComplete + "%");
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            try {
                // onPreExecute runs on the main thread before doInBackground, so each download
                // builds a fresh progress dialog and shows it before any bytes are read.
                FunnyFramesActivity.this.createDownloadDialog();
                FunnyFramesActivity.this.showDownloadDialog();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected void onPostExecute(String unused) {
            try {
                super.onPostExecute(unused);
                // Runs on the main thread after an uncancelled task, whether or not the transfers
                // succeeded. The grid is therefore rescanned from disk whatever the outcome.
                FunnyFramesActivity.this.dismissDownloadDialog();
                FunnyFramesActivity.this.loadLocalIcons();
                FunnyFramesActivity.this.scanDownloadedFrames();
                // Keeps the current ad rows, which carry any loaded NativeAd, so they can go back
                // at the same positions. If the list is shorter than 45 entries, get throws, the
                // catch runs, and the grid keeps its old content.
                FrameItem frame8 = FunnyFramesActivity.this.items.get(8);
                FrameItem frame17 = FunnyFramesActivity.this.items.get(17);
                FrameItem frame26 = FunnyFramesActivity.this.items.get(26);
                FrameItem frame35 = FunnyFramesActivity.this.items.get(35);
                FrameItem frame44 = FunnyFramesActivity.this.items.get(44);
                // downloadedStartIndex becomes one past the grid position of the last saved frame:
                // the count of built-in plus local frames, shifted by the ad rows that come before
                // it. E.g. 10 built-in and 6 local frames give 16, which is under 17, so it
                // becomes 17; the sixteenth frame sits at position 16, just after the ad row at 8.
                FunnyFramesActivity.this.downloadedStartIndex = FunnyFramesActivity.this.builtInIcons.length + FunnyFramesActivity.this.localIconPaths.size();
                if (FunnyFramesActivity.this.downloadedStartIndex < 17) {
                    FunnyFramesActivity.this.downloadedStartIndex += 1;
                } else if (FunnyFramesActivity.this.downloadedStartIndex < 26) {
                    FunnyFramesActivity.this.downloadedStartIndex += 2;
                } else if (FunnyFramesActivity.this.downloadedStartIndex < 35) {
                    FunnyFramesActivity.this.downloadedStartIndex += 3;
                } else if (FunnyFramesActivity.this.downloadedStartIndex < 44) {
                    FunnyFramesActivity.this.downloadedStartIndex += 4;
                } else {
                    FunnyFramesActivity.this.downloadedStartIndex += 5;
                }
                // This local list shadows the items field. updateItems copies it into the field,
                // so clearing it at the end does not empty the grid.
                ArrayList<FrameItem> items = new ArrayList<>();
                for (Integer addToArray : FunnyFramesActivity.this.builtInIcons) {
                    items.add(new FrameItem(addToArray, 0));
                }
                Iterator localIterator = FunnyFramesActivity.this.localIconPaths.iterator();
                while (localIterator.hasNext()) {
                    items.add(new FrameItem((String) localIterator.next(), 0));
                }
                // premiumIcons is rebuilt to the still-missing icons that are listed in
                // premiumIconUrls, so a frame that was just downloaded loses its lock.
                FunnyFramesActivity.this.premiumIcons.clear();
                Iterator missingIterator = FunnyFramesActivity.this.missingFrameIcons.iterator();
                while (missingIterator.hasNext()) {
                    String frameIcon = (String) missingIterator.next();
                    items.add(new FrameItem(frameIcon, 2));
                    if (FunnyFramesActivity.this.premiumIconUrls.contains(frameIcon)) {
                        FunnyFramesActivity.this.premiumIcons.add(frameIcon);
                    }
                }
                // Inserting in ascending order makes each index final, because every earlier
                // insert has already shifted the later positions.
                items.add(8, frame8);
                items.add(17, frame17);
                items.add(26, frame26);
                items.add(35, frame35);
                items.add(44, frame44);
                // publish=true switches the adapter to downloaded_latest, so the frame at
                // downloadedStartIndex - 1 is bound with the new badge.
                FunnyFramesActivity.this.adapter.updateItems(items, true);
                // Scrolls to the frame that carries the new badge.
                FunnyFramesActivity.this.framesRecycler.scrollToPosition(FunnyFramesActivity.this.downloadedStartIndex - 1);
                items.clear();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Refills localIconPaths from iconsPath and creates the folder when it is absent. Only names
     * ending in png, jpg or jpeg that also contain "icon" are kept, in the order
     * FileNameComparator gives; a null listing leaves the list empty.
     */
    private void loadLocalIcons() {
        try {
            this.localIconPaths.clear();
            File iconsFolder = new File(this.iconsPath);
            if (!iconsFolder.exists()) {
                iconsFolder.mkdirs();
            }
            File[] storedFiles = iconsFolder.listFiles();
            if (storedFiles != null) {
                Arrays.sort(storedFiles, FileNameComparator.INSTANCE);
                if (storedFiles.length > 0) {
                    for (File storedFile : storedFiles) {
                        String name = storedFile.getName();
                        if ((name.endsWith("png") || name.endsWith("jpg") || name.endsWith("jpeg")) && name.contains("icon")) {
                            this.localIconPaths.add(storedFile.getAbsolutePath());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Scales by densityDpi / 160, e.g. 70 dp at 480 dpi gives 70 * 3 = 210 px; the cast truncates
     * any fraction.
     */
    private int dpToPx(float dp, Context context) {
        return (int) (dp * (((float) context.getResources().getDisplayMetrics().densityDpi) / 160.0f));
    }
    /**
     * Builds a new confirm dialog on every call, previews the tapped icon at 200 x 250, and sizes
     * the dialog to 85% of the screen width, e.g. 918 px on a 1080 px wide screen. Yes starts the
     * download and no only closes the dialog.
     */
    private void showDownloadConfirmDialog(Object url) {
        try {
            this.confirmDialog = new Dialog(this.activityRef.get());
            // Must be requested before setContentView.
            this.confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Objects.requireNonNull(this.confirmDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.confirmDialog.setContentView(R.layout.download_sticker_pack_layout);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(this.confirmDialog.getWindow().getAttributes());
            lp.width = (int) (((float) getResources().getDisplayMetrics().widthPixels) * 0.85f);
            this.confirmDialog.getWindow().setAttributes(lp);
            CardView downloadButton = this.confirmDialog.findViewById(R.id.stickerDownloadConformationYes);
            ImageView cancelButton = this.confirmDialog.findViewById(R.id.stickerDownloadConformationNo);
            ImageView dialogPreview = this.confirmDialog.findViewById(R.id.downloadStickerPackImageView);
            dialogPreview.setVisibility(View.VISIBLE);
            ((TextView) this.confirmDialog.findViewById(R.id.content_title_text_view)).setText(getString(R.string.you_want_to_download_this_frame));
            try {
                // An OutOfMemoryError from the preview load is caught here, so the buttons still
                // get their listeners and the dialog is still shown.
                Glide.with(getApplicationContext()).load(url).apply(new RequestOptions().error(R.drawable.ic_error_outline_black_24dp).override(200, 250)).into(dialogPreview);
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                System.gc();
            }
            downloadButton.setOnClickListener(v -> onConfirmDownload(v));
            cancelButton.setOnClickListener(v -> onCancelConfirm(v));
            if (this.confirmDialog != null && !this.confirmDialog.isShowing()) {
                this.confirmDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Makes sure both target folders exist, then runs a FrameDownloadTask when a network is
     * available; offline it only shows a toast. It is reached from the confirm dialog, directly
     * for premium frames that need no reward, and from the reward listeners after a reward.
     */
    final void startDownload() {
        try {
            this.framesDir = new File(this.framesPath);
            if (!this.framesDir.exists()) {
                this.framesDir.mkdirs();
            }
            this.iconsDir = new File(this.iconsPath);
            if (!this.iconsDir.exists()) {
                this.iconsDir.mkdirs();
            }
            boolean isConnected = NetworkUtils.isNetworkAvailable(getApplicationContext());
            Context context = getApplicationContext();
            if (isConnected) {
                // A new task is created each time because an AsyncTask can execute only once.
                // doInBackground and onStopDownload both read this field for cancellation.
                this.downloadTask = new FrameDownloadTask();
                this.downloadTask.execute(new String[0]);
                return;
            }
            Toast.makeText(context, "Please Check Your Internet Connection.", Toast.LENGTH_SHORT).show();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The progress dialog cannot be dismissed by back or by outside taps. Only its stop button,
     * which runs onStopDownload, or onPostExecute closes it.
     */
    private void createDownloadDialog() {
        try {
            this.downloadDialog = new Dialog(this.activityRef.get(), R.style.MaterialDialogSheet);
            this.downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Objects.requireNonNull(this.downloadDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            this.downloadDialog.setContentView(R.layout.downloading_dialog_layout);
            this.downloadDialog.setCanceledOnTouchOutside(false);
            this.downloadDialog.setCancelable(false);
            WindowManager.LayoutParams lp = new WindowManager.LayoutParams();
            lp.copyFrom(this.downloadDialog.getWindow().getAttributes());
            lp.width = (int) (((float) getResources().getDisplayMetrics().widthPixels) * 0.85f);
            this.downloadDialog.getWindow().setAttributes(lp);
            this.downloadProgress = this.downloadDialog.findViewById(R.id.progressbar_gif_download);
            this.progressText = this.downloadDialog.findViewById(R.id.progressTV);
            // mutate gives this bar its own drawable state, so the color filter does not tint
            // other bars that share the same drawable.
            Drawable drawable = this.downloadProgress.getProgressDrawable().mutate();
            drawable.setColorFilter(Color.parseColor("#FF8383"), PorterDuff.Mode.SRC_IN);
            this.downloadProgress.setProgressDrawable(drawable);
            ((FrameLayout) this.downloadDialog.findViewById(R.id.stopGifFramesDownloading)).setOnClickListener(v -> onStopDownload(v));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void dismissDownloadDialog() {
        try {
            if (this.downloadDialog != null && this.downloadDialog.isShowing()) {
                this.downloadDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The download is started before the confirm dialog closes; the task's onPreExecute then opens
     * the progress dialog on top.
     */
    private void onConfirmDownload(View unusedView) {
        try {
            startDownload();
            if (this.confirmDialog != null && this.confirmDialog.isShowing()) {
                this.confirmDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onCancelConfirm(View unusedView) {
        if (this.confirmDialog != null && this.confirmDialog.isShowing()) {
            this.confirmDialog.dismiss();
        }
    }

    /**
     * Resets and closes the progress dialog, cancels the task with interruption and deletes both
     * partial files that doInBackground recorded. onPostExecute does not run for a cancelled task,
     * so the grid keeps its old content.
     */
    private void onStopDownload(View unusedView) {
        try {
            this.downloadProgress.setProgress(0);
            this.downloadDialog.dismiss();
            this.downloadTask.cancel(true);
            if (this.downloadedIconFile != null && this.downloadedIconFile.exists()) {
                this.downloadedIconFile.delete();
            }
            if (this.downloadedFrameFile != null && this.downloadedFrameFile.exists()) {
                this.downloadedFrameFile.delete();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private static class AdViewHolder extends RecyclerView.ViewHolder {
        /**
         * Container that a freshly inflated native ad view is added into on each bind.
         */
        private final FrameLayout adContainer;

        AdViewHolder(View itemView) {
            super(itemView);
            this.adContainer = itemView.findViewById(R.id.popup_ad_place_holder);
        }
    }

    private static class LoadingViewHolder extends RecyclerView.ViewHolder {
        /**
         * failedText and loadingBar are swapped by onNetworkRetryTapped and refresh to show either
         * the retry state or the loading state.
         */
        TextView failedText;
        ProgressBar loadingBar;
        FrameLayout refreshLayout;

        LoadingViewHolder(View itemView) {
            super(itemView);
            refreshLayout = itemView.findViewById(R.id.refresh_net_layout);
            loadingBar = itemView.findViewById(R.id.loading_progress_bar);
            failedText = itemView.findViewById(R.id.load_failed_text_view);
        }
    }

    private void onBackClicked(View unusedView) {
        finish();
    }

    /**
     * Renders items by FrameItem type: 0 for built-in or saved frames, 1 for ad rows, 2 for frames
     * to download, and 3 for the retry row. It reads and writes the activity's items list
     * directly, so structural changes go through updateItems, and in-place data changes need a
     * notify call.
     */
    public class FrameAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>  {
        /**
         * "downloaded_latest" puts the new badge on position downloadedStartIndex - 1;
         * "downloaded_previously" shows no badge.
         */
        private String loadMode;
        class FrameViewHolder extends RecyclerView.ViewHolder {
            private final ImageView downloadIcon;
            private final ImageView frameImage;
            private final ImageView unlockIcon;
            private final RelativeLayout container;
            private final CardView card;
            private final TextView newBadge;

            FrameViewHolder(View itemView) {
                super(itemView);
                this.frameImage = itemView.findViewById(R.id.grid_image);
                this.downloadIcon = itemView.findViewById(R.id.downloadImage);
                this.unlockIcon = itemView.findViewById(R.id.unlockImage);
                this.container = itemView.findViewById(R.id.relative);
                this.card = itemView.findViewById(R.id.card);
                this.newBadge = itemView.findViewById(R.id.cornerNew);
            }


        }

        FrameAdapter(String mode) {
            this.loadMode = mode;
        }
        /**
         * Handles a tap on a built-in or saved frame. It switches off the new-badge mode for later
         * binds, hides this card's badge, and opens SelectedFramesActivity with the frame's index
         * under "id".
         */
        private void onLoadFailedCallback(FrameViewHolder holder, int position, View unusedView){
            try {
                this.loadMode = "downloaded_previously";
                if (holder.newBadge.getVisibility() == View.VISIBLE) {
                    holder.newBadge.setVisibility(View.GONE);
                }
                // With all five ad rows in the list, the frame index skips the ad rows before it
                if (getItemCount() == 53) {
                    // E.g. position 20 lies past the ad rows at 8 and 17, so the frame index is 20
                    // - 2 = 18.
                    if (position < 8) {
                        FunnyFramesActivity.this.selectedIndex = position;
                    } else if (position < 17) {
                        FunnyFramesActivity.this.selectedIndex = position - 1;
                    } else if (position < 26) {
                        FunnyFramesActivity.this.selectedIndex = position - 2;
                    } else if (position < 35) {
                        FunnyFramesActivity.this.selectedIndex = position - 3;
                    } else if (position < 44) {
                        FunnyFramesActivity.this.selectedIndex = position - 4;
                    } else {
                        FunnyFramesActivity.this.selectedIndex = position - 5;
                    }
                } else {
                    // With any other count the position is used as is, as when the grid has no ad
                    // rows because it was built offline.
                    FunnyFramesActivity.this.selectedIndex = position;
                }
                Intent intent = new Intent(FunnyFramesActivity.this.getApplicationContext(), SelectedFramesActivity.class);
                intent.putExtra("id", FunnyFramesActivity.this.selectedIndex);
                FunnyFramesActivity.this.startActivity(intent);
            }catch (Exception e){
                e.printStackTrace();
            }

        }
        /**
         * Swaps the failure text for the spinner and runs refresh on the main thread 300 ms later.
         */
        private void onNetworkRetryTapped(LoadingViewHolder loadingHolder, View unused){
            loadingHolder.failedText.setVisibility(View.GONE);
            loadingHolder.loadingBar.setVisibility(View.VISIBLE);
            new Handler(Looper.getMainLooper()).postDelayed(() -> refresh(loadingHolder), 300);
        }
        private void retryFinctionFramesActivity(){
            // Starts a download only when a frame has been selected.
            if (FunnyFramesActivity.this.selectedFrameUrl != null) {
                FunnyFramesActivity.this.startDownload();
            }
        }
        /**
         * Handles a tap on a frame still to download, and offline it only shows a toast. A premium
         * frame starts downloading after 300 ms when ad settings exist and require no reward, and
         * opens the watch-video dialog otherwise. Any other frame opens the confirm dialog with
         * its icon as the preview.
         */
        private void onItemClicked(RecyclerView.ViewHolder holder, int position, View v){
            try {
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    // The icon URL stored here is what FrameDownloadTask later resolves to a frame
                    // URL through iconToFrameUrl.
                    selectedFrameUrl = items.get(holder.getAdapterPosition()).getData();
                    if (premiumIcons.contains(items.get(position).getData())) {
                        if (FunnyPhotoEditorApplication.getInstance().hasAdSettings()) {
                            if (!FunnyPhotoEditorApplication.getInstance().getAdSettings().isRewardRequired()) {
                                new Handler(Looper.getMainLooper()).postDelayed(() -> retryFinctionFramesActivity(), 300);
                            } else {
                                showWatchVideoDialog();
                            }
                        } else {
                            showWatchVideoDialog();
                        }
                    } else {
                        showDownloadConfirmDialog(items.get(holder.getAdapterPosition()).getData());
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Check Internet Connection", Toast.LENGTH_SHORT).show();
                }
            }catch (Exception e){
                e.printStackTrace();
            }

        }
        /**
         * Reached only from the retry row. Online, it starts a rewarded ad load when none is
         * loaded, rebuilds the full list with ad rows the way buildFrameItems does, and swaps it
         * in. Offline, it shows the failure text again.
         */
        private void refresh(LoadingViewHolder loadingHolder){
            try {
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {

                    if (!FunnyPhotoEditorApplication.getInstance().getAdsManager().isRewardedAdLoaded()) {
                        FunnyPhotoEditorApplication.getInstance().getAdsManager().loadRewardedAd();
                    }
                    // Rebuilds the list with the frames to download and the ad rows.
                    downloadedStartIndex = items.size();
                    ArrayList<FrameItem> rebuiltItems = new ArrayList<>();
                    for (Integer addToArray : builtInIcons) {
                        rebuiltItems.add(new FrameItem(addToArray, 0));
                    }
                    Iterator localIterator = localIconPaths.iterator();
                    while (localIterator.hasNext()) {
                        rebuiltItems.add(new FrameItem((String) localIterator.next(), 0));
                    }
                    premiumIcons.clear();
                    Iterator missingIterator = missingFrameIcons.iterator();
                    while (missingIterator.hasNext()) {
                        String premium = (String) missingIterator.next();
                        rebuiltItems.add(new FrameItem(premium, 2));
                        if (premiumIconUrls.contains(premium)) {
                            premiumIcons.add(premium);
                        }
                    }
                    rebuiltItems.add(8, new FrameItem(null, 1));
                    rebuiltItems.add(17, new FrameItem(null, 1));
                    rebuiltItems.add(26, new FrameItem(null, 1));
                    rebuiltItems.add(35, new FrameItem(null, 1));
                    rebuiltItems.add(44, new FrameItem(null, 1));
                    if (nativeAdLoader != null) {
                        loadNativeAdAt(8);
                        loadNativeAdAt(17);
                        loadNativeAdAt(26);
                        loadNativeAdAt(35);
                        loadNativeAdAt(44);
                    }
                    // The ad loaded by this request is written into positions 8 to 44 of whatever
                    // list the adapter holds when onNativeAdLoaded runs.
                    requestNativeAd();
                    // false leaves loadMode unchanged, so no new badge is added by this rebuild.
                    updateItems(rebuiltItems, false);
                    framesRecycler.scrollToPosition(downloadedStartIndex);
                    rebuiltItems.clear();
                } else {
                    loadingHolder.failedText.setVisibility(View.VISIBLE);
                    loadingHolder.loadingBar.setVisibility(View.GONE);
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }

        /**
         * Replaces the items and dispatches the changes; when publish is set, the last downloaded frame is marked as new.
         */
        void updateItems(List<FrameItem> newItems, boolean publish) {
            // The diff must be computed before items is cleared, because the callback holds this
            // same list object as its old side. newItems must be a different list from the field,
            // since it is read after the field is cleared.
            DiffUtil.DiffResult emojiResult = DiffUtil.calculateDiff(new FrameDiffCallback(items,newItems));

            items.clear();
            items.addAll(newItems);
            if (publish) {
                loadMode = "downloaded_latest";
            }
            emojiResult.dispatchUpdatesTo(this);
        }

        @Override
        public int getItemCount() {
            return items.size();
        }

        @Override
        public int getItemViewType(int position) {
            // The FrameItem's type is also the view type that onCreateViewHolder and the span
            // lookup in setupFrameGrid switch on.
            return items.get(position).getType();
        }
        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder,@SuppressLint("RecyclerView") final int position) {
            int itemType = getItemViewType(position);
            if (itemType != 0) {
                if (itemType != 1) {
                    if (itemType != 2) {
                        if (itemType == 3) {
                            try {
                                LoadingViewHolder loadingHolder = (LoadingViewHolder) holder;
                                // The retry row is fixed at 70 dp tall, e.g. 210 px at 480 dpi.
                                RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(70.0f, getApplicationContext()));
                                loadingHolder.refreshLayout.setLayoutParams(layoutParams);
                                loadingHolder.refreshLayout.invalidate();
                                loadingHolder.refreshLayout.setOnClickListener(v ->
                                        onNetworkRetryTapped(loadingHolder, v));
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    } else {
                        try {
                            // Frames to download: the badge and both overlay icons are reset
                            // first, because holders are recycled between rows.
                            FrameAdapter.FrameViewHolder frameHolder = (FrameAdapter.FrameViewHolder) holder;
                            frameHolder.container.setLayoutParams(new RelativeLayout.LayoutParams(thumbWidth, thumbHeight));
                            frameHolder.newBadge.setVisibility(View.GONE);
                            frameHolder.downloadIcon.setVisibility(View.GONE);
                            frameHolder.unlockIcon.setVisibility(View.GONE);
                            // Returning false from both callbacks lets Glide still set the loaded
                            // image, or its own failure handling, on the target.
                            Glide.with(getApplicationContext()).load(items.get(position).getData()).listener(new RequestListener<Drawable>() {
                                @Override
                                public boolean onLoadFailed(GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                                    return false;
                                }

                                @Override
                                public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                                    // The lock or download icon appears only from onResourceReady, so
                                    // both stay hidden until it runs. position is the one captured
                                    // at bind time.
                                    if (premiumIcons.contains(items.get(position).getData())) {
                                        frameHolder.downloadIcon.setVisibility(View.GONE);
                                        frameHolder.unlockIcon.setVisibility(View.VISIBLE);
                                    } else {
                                        frameHolder.downloadIcon.setVisibility(View.VISIBLE);
                                        frameHolder.unlockIcon.setVisibility(View.GONE);
                                    }
                                    return false;
                                }
                            }).into(frameHolder.frameImage);
                            // onItemClicked receives the position captured at bind time together
                            // with the holder.
                            frameHolder.card.setOnClickListener(v -> onItemClicked(holder, position, v));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } else {
                    try {
                        AdViewHolder adHolder =  (AdViewHolder) holder;
                        try {
                            // The NativeAd stored in the row is bound into a freshly inflated
                            // ad_unified view on each bind. The last one bound stays in
                            // currentNativeAd and currentNativeAdView, and onDestroy releases the
                            // view.
                            currentNativeAd = (NativeAd) items.get(position).getData();
                            if (currentNativeAd != null) {
                                try {
                                    View adView = getLayoutInflater().inflate(R.layout.ad_unified, null);
                                    currentNativeAdView = adView.findViewById(R.id.ad);
                                    FunnyPhotoEditorApplication.getInstance().getAdsManager().populateNativeAdView(currentNativeAd, currentNativeAdView);
                                    adHolder.adContainer.removeAllViews();
                                    adHolder.adContainer.addView(adView);
                                    // 300 dp tall, with a 4 dp left margin and 2 dp on the other
                                    // sides, e.g. 900 px tall with 12 and 6 px margins at 480 dpi.
                                    RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(300.0f, getApplicationContext()));
                                    int dp2 = dpToPx(2.0f, getApplicationContext());
                                    layoutParams.setMargins(dpToPx(4.0f, getApplicationContext()), dp2, dp2, dp2);
                                    adHolder.adContainer.setLayoutParams(layoutParams);
                                    adHolder.adContainer.invalidate();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            } else {
                                // With no ad yet the row is only a 100 dp placeholder.
                                // loadNativeAdAt or onNativeAdLoaded fills it later and notifies
                                // the row so it rebinds.
                                adHolder.adContainer.setLayoutParams(new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, dpToPx(100.0f, getApplicationContext())));
                                adHolder.adContainer.invalidate();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } else {
                try {
                    // Built-in or saved frames: the data is an Integer drawable id or an absolute
                    // file path, and Glide loads either.
                    FrameAdapter.FrameViewHolder frameHolder =  (FrameAdapter.FrameViewHolder) holder;
                    frameHolder.container.setLayoutParams(new RelativeLayout.LayoutParams(thumbWidth, thumbHeight));
                    frameHolder.frameImage.setContentDescription(getString(R.string.funny_frame));
                    frameHolder.unlockIcon.setVisibility(View.GONE);
                    frameHolder.downloadIcon.setVisibility(View.GONE);
                    Glide.with(getApplicationContext()).load(items.get(position).getData()).into(frameHolder.frameImage);
                    // Only in downloaded_latest mode, which updateItems sets after a download,
                    // does the frame at downloadedStartIndex - 1 get the new badge. Every other
                    // bind hides the badge, since the holder may be recycled from that row.
                    if (loadMode.equals("downloaded_latest") && position == downloadedStartIndex - 1) {
                        frameHolder.newBadge.setVisibility(View.VISIBLE);
                        Glide.with(getApplicationContext()).load(items.get(position).getData()).into(frameHolder.frameImage);
                    } else {
                        frameHolder.newBadge.setVisibility(View.GONE);
                    }

                    frameHolder.card.setOnClickListener(v -> onLoadFailedCallback(frameHolder, position, v));
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int ViewTypeID) {
            RecyclerView.ViewHolder ViewHolder;
            // Only the frame layout is inflated against the parent. The ad and retry layouts have
            // no parent at inflation, so the layout attributes on their XML roots are not applied.
            if (ViewTypeID == 1) {
                ViewHolder = new AdViewHolder(getLayoutInflater().inflate(R.layout.ad_layout, null));
            } else if (ViewTypeID == 3) {
                ViewHolder = new LoadingViewHolder(getLayoutInflater().inflate(R.layout.net_refresh_layout, null));
            } else {
                ViewHolder = new FrameAdapter.FrameViewHolder(getLayoutInflater().inflate(R.layout.gridview_row, viewGroup, false));
            }
            return ViewHolder;
        }

    }
    /**
     * Runs from the download-failed dialog's watch button. It closes that dialog, clears
     * rewardPending so that only a reward from this ad counts, and registers a new
     * RewardAdListener before the ad is shown or loaded.
     */
    private void showRewardedAd(){

        try {
            rewardPending = false;
            if (downloadFailedDialog != null && downloadFailedDialog.isShowing()) {
                downloadFailedDialog.dismiss();
            }
            FunnyPhotoEditorApplication.getInstance().getAdsManager().setRewardListener(new RewardAdListener(this));
            if (FunnyPhotoEditorApplication.getInstance().getAdsManager().isRewardedAdLoaded()) {
                FunnyPhotoEditorApplication.getInstance().getAdsManager().showRewardedAd();
            } else {
                // If the ad is not ready, one starts loading unless a load is running, and the
                // waiting dialog opens. The listener's onAdLoaded shows the ad only while that
                // dialog is still open.
                if (!FunnyPhotoEditorApplication.getInstance().getAdsManager().isRewardedLoading()) {
                    FunnyPhotoEditorApplication.getInstance().getAdsManager().loadRewardedAd();
                }
                showLoadVideoDialog();
            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }
    private void onWatchAdClicked(View unused){
        new Handler(Looper.getMainLooper()).postDelayed(() -> showRewardedAd(), 250);

    }
    private void onCloseFailedDialog(View unused){
        if (this.downloadFailedDialog != null && this.downloadFailedDialog.isShowing()) {
            this.downloadFailedDialog.dismiss();
        }

    }
    private void onCloseLoadDialog(View unused){
        if (this.loadVideoDialog != null && this.loadVideoDialog.isShowing()) {
            this.loadVideoDialog.dismiss();
        }
    }
    private void onCloseWatchDialog(View unused){
        if (this.watchVideoDialog != null && this.watchVideoDialog.isShowing()) {
            this.watchVideoDialog.dismiss();
        }

    }
    /**
     * Same flow as showRewardedAd, but started from the watch-video dialog, which it closes first.
     */
    private void showWatchVideoAd(){
        try {
            rewardPending = false;
            if (watchVideoDialog != null && watchVideoDialog.isShowing()) {
                watchVideoDialog.dismiss();
            }
            FunnyPhotoEditorApplication.getInstance().getAdsManager().setRewardListener(new RewardAdListener(this));
            if (FunnyPhotoEditorApplication.getInstance().getAdsManager().isRewardedAdLoaded()) {
                FunnyPhotoEditorApplication.getInstance().getAdsManager().showRewardedAd();
            } else {
                if (!FunnyPhotoEditorApplication.getInstance().getAdsManager().isRewardedLoading()) {
                    FunnyPhotoEditorApplication.getInstance().getAdsManager().loadRewardedAd();
                }
                showLoadVideoDialog();
            }
        }catch (Exception e){
            e.printStackTrace();
        }


    }
    private void onWatchVideoClicked(View v){
        new Handler(Looper.getMainLooper()).postDelayed(() -> showWatchVideoAd(), 250);

    }

    /**
     * Expects items to hold the built-in and local frames already. It appends the missing frames
     * as type 2 rows, then inserts the five ad rows in ascending order at their final positions.
     * With fewer than 44 entries, add throws and the catch skips the ad loads. The loader's
     * current ad fills the rows at once, and a fresh ad is requested as well.
     */
    private void buildFrameItems() {
        try {
            premiumIcons.clear();
            Iterator it = missingFrameIcons.iterator();
            while (it.hasNext()) {
                String premium = (String) it.next();
                items.add(new FrameItem(premium, 2));
                if (premiumIconUrls.contains(premium)) {
                    premiumIcons.add(premium);
                }
            }
            items.add(8, new FrameItem(null, 1));
            items.add(17, new FrameItem(null, 1));
            items.add(26, new FrameItem(null, 1));
            items.add(35, new FrameItem(null, 1));
            items.add(44, new FrameItem(null, 1));
            if (nativeAdLoader != null) {
                loadNativeAdAt(8);
                loadNativeAdAt(17);
                loadNativeAdAt(26);
                loadNativeAdAt(35);
                loadNativeAdAt(44);
            }
            requestNativeAd();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void loadNativeAdAt(int position) {
        try {
            // A null result from getNativeAd binds as the 100 dp placeholder; the notify makes the
            // row rebind with the new data.
            items.get(position).setData(nativeAdLoader.getNativeAd());
            adapter.notifyItemChanged(position);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void requestNativeAd() {
        // The loaded ad comes back through onNativeAdLoaded.
        FunnyPhotoEditorApplication.getInstance().getAdsManager().loadNativeAdWithListener(0, getString(R.string.funny_native), nativeAd -> onNativeAdLoaded(nativeAd));
    }

    /**
     * Looks at what frames have already been downloaded and stores:
     * 1. The icons of frames that are not downloaded  in <code>missingFrameIcons</code>,
     * 2. And the frame URLs of those files in missingFrameUrls.
     */

    private void scanDownloadedFrames() {
        try {
            // Both lists are rebuilt in step, so entry k in each refers to the same frame.
            this.missingFrameIcons.clear();
            this.missingFrameUrls.clear();
            File[] downloadedFrames = new File(this.framesPath).listFiles();
            boolean isDownloaded = false;
            // A missing or empty frames folder means every frame counts as missing.
            if (downloadedFrames == null || downloadedFrames.length == 0) {
                Collections.addAll(this.missingFrameIcons, this.iconUrls);
                Collections.addAll(this.missingFrameUrls, this.frameUrls);
                return;
            }
            for (int i = 0; i < this.frameUrls.length; i++) {
                int length = downloadedFrames.length;
                int fileIndex = 0;
                while (true) {
                    if (fileIndex >= length) {
                        break;
                    }
                    // Compares the URL's last segment, e.g. 11.png, with each file name in
                    // framesPath, the same name FrameDownloadTask writes to.
                    if (this.frameUrls[i].substring(this.frameUrls[i].lastIndexOf("/") + 1).equals(downloadedFrames[fileIndex].getName())) {
                        isDownloaded = true;
                        break;
                    }
                    fileIndex++;
                }
                if (!isDownloaded) {
                    this.missingFrameIcons.add(this.iconUrls[i]);
                    this.missingFrameUrls.add(this.frameUrls[i]);
                } else {
                    // Reset so that the next URL starts as not found.
                    isDownloaded = false;
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void showDownloadDialog() {
        try {
            if (this.downloadDialog != null && !this.downloadDialog.isShowing()) {
                this.downloadDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
    /**
     * Opened by the reward listeners when an ad closes without a reward. It reuses the dialog
     * created in onCreate and sets a new content view on each call, sized to 85% of the screen
     * width and centered, and shows it only while the activity is not finishing.
     */
    @SuppressLint("CheckResult")
    final void showDownloadFailedDialog() {
        try {
            int width = getResources().getDisplayMetrics().widthPixels;
            if (downloadFailedDialog.getWindow() != null) {
                downloadFailedDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                downloadFailedDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            View view = getLayoutInflater().inflate(R.layout.download_failed, null, false);
            downloadFailedDialog.setContentView(view);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(downloadFailedDialog.getWindow().getAttributes());
            layoutParams.width = ((int) (width * 0.85f));
            layoutParams.gravity = Gravity.CENTER;
            downloadFailedDialog.getWindow().setAttributes(layoutParams);
            FrameLayout watchAdLayout = view.findViewById(R.id.close_dialog_frame_layout);
            FrameLayout watch_frame_layout = view.findViewById(R.id.watch_frame_layout);

            watchAdLayout.setOnClickListener(v -> onCloseFailedDialog(v));
            watch_frame_layout.setOnClickListener(v -> onWatchAdClicked(v));


            if (downloadFailedDialog != null && (!downloadFailedDialog.isShowing()) && (!this.isFinishing())) {
                downloadFailedDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Waiting dialog shown while a rewarded ad loads, at 90% of the screen width. The listeners
     * show the ad on load only while this dialog is still open, so closing it stops the ad from
     * appearing automatically.
     */
    private void showLoadVideoDialog() {

        try {
            int width = getResources().getDisplayMetrics().widthPixels;
            if (loadVideoDialog.getWindow() != null) {
                loadVideoDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                loadVideoDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            View view = getLayoutInflater().inflate(R.layout.load_video, null, false);
            loadVideoDialog.setContentView(view);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(loadVideoDialog.getWindow().getAttributes());
            layoutParams.width = ((int) (width * 0.9f));
            layoutParams.gravity = Gravity.CENTER;
            loadVideoDialog.getWindow().setAttributes(layoutParams);
            FrameLayout clooseDialog = view.findViewById(R.id.close_dialog_frame_layout);
            ProgressBar loadingProgressBar = view.findViewById(R.id.loading_progress_bar);
            loadingProgressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.blueColorPrimary), PorterDuff.Mode.SRC_IN);
            clooseDialog.setOnClickListener(v -> onCloseLoadDialog(v));
            if (loadVideoDialog != null && (!loadVideoDialog.isShowing()) && (!this.isFinishing())) {
                loadVideoDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    /**
     * Offer dialog for premium frames that need a reward; its watch button leads to
     * showWatchVideoAd after 250 ms.
     */
    @SuppressLint("CheckResult")
    private void showWatchVideoDialog() {
        try {
            int width = this.getResources().getDisplayMetrics().widthPixels;
            if (watchVideoDialog.getWindow() != null) {
                watchVideoDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                watchVideoDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            View view = getLayoutInflater().inflate(R.layout.watch_video, null, false);
            watchVideoDialog.setContentView(view);

            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(watchVideoDialog.getWindow().getAttributes());
            layoutParams.width = ((int) (width * 0.85f));
            layoutParams.gravity = Gravity.CENTER;
            watchVideoDialog.getWindow().setAttributes(layoutParams);
            FrameLayout closeDialog = view.findViewById(R.id.close_dialog_frame_layout);
            FrameLayout watchAdLayout = view.findViewById(R.id.watch_frame_layout);
            TextView downloadText = view.findViewById(R.id.tv_conform_text);
            downloadText.setText(getString(R.string.watch_a_video_to_get_this_frame_for_free));
            closeDialog.setOnClickListener(v -> onCloseWatchDialog(v));
            watchAdLayout.setOnClickListener(v -> onWatchVideoClicked(v));

            if (watchVideoDialog != null && !watchVideoDialog.isShowing() && !this.isFinishing()) {
                watchVideoDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    private void onNativeAdLoaded(NativeAd nativeAd) {
        try {
            // When the activity is going away, the ad is destroyed at once instead of being bound.
            if (this.isDestroyed() || this.isFinishing() || this.isChangingConfigurations()) {
                nativeAd.destroy();
            } else {
                try {
                    // The same NativeAd goes into all five ad rows and is kept in pendingNativeAd
                    // so that onDestroy can destroy it. If the list is shorter than 45 entries,
                    // get throws and any rows already set keep the ad without being notified.
                    this.pendingNativeAd = nativeAd;
                    items.get(8).setData(pendingNativeAd);
                    items.get(17).setData(pendingNativeAd);
                    items.get(26).setData(pendingNativeAd);
                    items.get(35).setData(pendingNativeAd);
                    items.get(44).setData(pendingNativeAd);
                    adapter.notifyItemChanged(8);
                    adapter.notifyItemChanged(17);
                    adapter.notifyItemChanged(26);
                    adapter.notifyItemChanged(35);
                    adapter.notifyItemChanged(44);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        // Destroys the last bound ad view and the loaded ad, then drops the remaining ad and
        // context references.
        super.onDestroy();
        try {
            if (this.currentNativeAdView != null) {
                this.currentNativeAdView.destroy();
                this.currentNativeAdView = null;
            }
            if (this.pendingNativeAd != null) {
                this.pendingNativeAd.destroy();
                this.pendingNativeAd = null;
            }
            if (this.currentNativeAd != null) {
                this.currentNativeAd = null;
            }
            if (this.nativeAdLoader != null) {
                this.nativeAdLoader = null;
            }
            if (this.activityRef != null) {
                this.activityRef.clear();
                this.activityRef = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Rebuilds items from scratch: built-in frames first, then local frames. Online,
     * buildFrameItems adds the missing frames and the ad rows; offline with frames missing, a
     * single retry row is added. A new adapter and a two-column GridLayoutManager replace the ones
     * set earlier.
     */
    public void setupFrameGrid(String mode) {
        try {
            items.clear();
            for (Integer addToArray : builtInIcons) {
                items.add(new FrameItem(addToArray, 0));
            }
            for (String localIcon : localIconPaths) {
                items.add(new FrameItem(localIcon, 0));
            }
            adapter = new FrameAdapter(mode);
            if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                buildFrameItems();
            } else if (missingFrameIcons.size() > 0) {
                items.add(new FrameItem(null, 3));
            }
            framesRecycler.setHasFixedSize(true);
            GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 2);
            // Frames take one column; ad rows and the retry row span both columns.
            layoutManager.setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() {
                @Override
                public int getSpanSize(int position) {
                    int itemType = FunnyFramesActivity.this.adapter.getItemViewType(position);
                    if (itemType != 0) {
                        if (itemType != 1) {
                            if (itemType == 2) {
                                return 1;
                            }
                            if (itemType != 3) {
                                return -1;
                            }
                        }
                        return 2;
                    }
                    return 1;
                }
            });
            framesRecycler.setLayoutManager(layoutManager);
            framesRecycler.setAdapter(adapter);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint({"SetTextI18n"})
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.sample1);
        try {
            this.activityRef = new WeakReference<>(this);
            // Twelve icon URLs, picked by index into iconUrls, form the set whose frames need a
            // reward before downloading.
            this.premiumIconUrls.add(this.iconUrls[6]);
            this.premiumIconUrls.add(this.iconUrls[8]);
            this.premiumIconUrls.add(this.iconUrls[13]);
            this.premiumIconUrls.add(this.iconUrls[17]);
            this.premiumIconUrls.add(this.iconUrls[19]);
            this.premiumIconUrls.add(this.iconUrls[20]);
            this.premiumIconUrls.add(this.iconUrls[23]);
            this.premiumIconUrls.add(this.iconUrls[26]);
            this.premiumIconUrls.add(this.iconUrls[29]);
            this.premiumIconUrls.add(this.iconUrls[30]);
            this.premiumIconUrls.add(this.iconUrls[33]);
            this.premiumIconUrls.add(this.iconUrls[34]);
            // For a non-premium user, every file directly inside the .Funny Frames folder is
            // deleted; this folder differs from framesPath.
            if (!PremiumChecker.isPremium()) {
                File premiumFolder = new File(StorageUtils.getStoragePath(getApplicationContext()) + "/Funny Photo Editor/.Funny Frames");
                if (premiumFolder.exists() && premiumFolder.isDirectory()) {
                    File[] premiumfiles = premiumFolder.listFiles();
                    if (premiumfiles != null) {
                        int length = premiumfiles.length;
                        for (int i = 0; i < length; i++) {
                            if (premiumfiles[i].exists()) {
                                premiumfiles[i].delete();
                            }
                        }
                    }
                }
            }
            ImageView backArrow = findViewById(R.id.framesActivityBackButton);
            this.nativeAdLoader = FunnyPhotoEditorApplication.getInstance().getAdsManager().getFunnyNativeAd();
            TextView title = findViewById(R.id.title);
            // Downloaded frames go into framesPath and their icons into its .icons subfolder.
            // Listing framesPath also returns that subfolder, whose name matches no frame URL.
            this.framesPath = StorageUtils.getStoragePath(getApplicationContext()) + "/Funny Photo Editor/.My Funny Frames";
            this.iconsPath = StorageUtils.getStoragePath(getApplicationContext()) + "/Funny Photo Editor/.My Funny Frames/.icons";
            title.setText("Funny Photo Editor");
            backArrow.setOnClickListener(v -> onBackClicked(v));
            this.iconToFrameUrl = new HashMap<>();
            // Pairs the two URL arrays by index; both hold 38 entries.
            for (int i = 0; i < this.iconUrls.length; i++) {
                this.iconToFrameUrl.put(this.iconUrls[i], this.frameUrls[i]);
            }
            this.framesRecycler = findViewById(R.id.framesView);
            DisplayMetrics displaymetrics = getResources().getDisplayMetrics();
            // Each grid cell is half the screen width and a third of its height, e.g. 540 x 780 px
            // on a 1080 x 2340 screen.
            this.thumbWidth = displaymetrics.widthPixels / 2;
            this.thumbHeight = displaymetrics.heightPixels / 3;
            GridLayoutManager layoutManager = new GridLayoutManager(getApplicationContext(), 2);
            this.framesRecycler.setLayoutManager(layoutManager);
            // Both scans must run before setupFrameGrid, which reads localIconPaths and
            // missingFrameIcons.
            loadLocalIcons();
            scanDownloadedFrames();
            setupFrameGrid("downloaded_previously");
            // The three ad-flow dialogs are created once here. The show methods only set their
            // content and size when they are opened later.
            this.watchVideoDialog = new Dialog(this.activityRef.get(), R.style.MaterialDialogSheet);
            this.watchVideoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.watchVideoDialog.setCancelable(true);
            this.watchVideoDialog.setCanceledOnTouchOutside(false);
            this.loadVideoDialog = new Dialog(this.activityRef.get(), R.style.MaterialDialogSheet);
            this.loadVideoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.loadVideoDialog.setCancelable(true);
            this.loadVideoDialog.setCanceledOnTouchOutside(false);
            this.downloadFailedDialog = new Dialog(this.activityRef.get(), R.style.MaterialDialogSheet);
            this.downloadFailedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.downloadFailedDialog.setCancelable(true);
            this.downloadFailedDialog.setCanceledOnTouchOutside(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Parallel to iconUrls: entry i is the full frame for icon i, and scanDownloadedFrames matches
     * downloads by the last segment of each entry.
     */
    private final String[] frameUrls = {"https://assets.example/frames/11.png", "https://assets.example/frames/12.png", "https://assets.example/frames/13.png", "https://assets.example/frames/14.png", "https://assets.example/frames/15.png", "https://assets.example/frames/16.png", "https://assets.example/frames/17.png", "https://assets.example/frames/18.png", "https://assets.example/frames/19.png", "https://assets.example/frames/20.png", "https://assets.example/frames/21.png", "https://assets.example/frames/22.png", "https://assets.example/frames/23.png", "https://assets.example/frames/24.png", "https://assets.example/frames/25.png", "https://assets.example/frames/26.png", "https://assets.example/frames/27.png", "https://assets.example/frames/28.png", "https://assets.example/frames/29.png", "https://assets.example/frames/30.png", "https://assets.example/frames/31.png", "https://assets.example/frames/32.png", "https://assets.example/frames/33.png", "https://assets.example/frames/34.png", "https://assets.example/frames/35.png", "https://assets.example/frames/36.png", "https://assets.example/frames/37.png", "https://assets.example/frames/38.png", "https://assets.example/frames/39.png", "https://assets.example/frames/40.png", "https://assets.example/frames/41.png", "https://assets.example/frames/42.png", "https://assets.example/frames/43.png", "https://assets.example/frames/44.png", "https://assets.example/frames/45.png", "https://assets.example/frames/46.png", "https://assets.example/frames/47.png", "https://assets.example/frames/48.png"};
    private final String[] iconUrls = {"https://assets.example/frames/11icon.png", "https://assets.example/frames/12icon.png", "https://assets.example/frames/13icon.png", "https://assets.example/frames/14icon.png", "https://assets.example/frames/15icon.png", "https://assets.example/frames/16icon.png", "https://assets.example/frames/17icon.png", "https://assets.example/frames/18icon.png", "https://assets.example/frames/19icon.png", "https://assets.example/frames/20icon.png", "https://assets.example/frames/21icon.png", "https://assets.example/frames/22icon.png", "https://assets.example/frames/23icon.png", "https://assets.example/frames/24icon.png", "https://assets.example/frames/25icon.png", "https://assets.example/frames/26icon.png", "https://assets.example/frames/27icon.png", "https://assets.example/frames/28icon.png", "https://assets.example/frames/29icon.png", "https://assets.example/frames/30icon.png", "https://assets.example/frames/31icon.png", "https://assets.example/frames/32icon.png", "https://assets.example/frames/33icon.png", "https://assets.example/frames/34icon.png", "https://assets.example/frames/35icon.png", "https://assets.example/frames/36icon.png", "https://assets.example/frames/37icon.png", "https://assets.example/frames/38icon.png", "https://assets.example/frames/39icon.png", "https://assets.example/frames/40icon.png", "https://assets.example/frames/41icon.png", "https://assets.example/frames/42icon.png", "https://assets.example/frames/43icon.png", "https://assets.example/frames/44icon.png", "https://assets.example/frames/45icon.png", "https://assets.example/frames/46icon.png", "https://assets.example/frames/47icon.png", "https://assets.example/frames/48icon.png"};
    /**
     * Ten bundled frames that always lead the grid, at positions 0 to 9, ahead of the first ad
     * row.
     */
    private final Integer[] builtInIcons = {R.drawable.funny_frames_icon_1, R.drawable.funny_frames_icon_2, R.drawable.funny_frames_icon_3, R.drawable.funny_frames_icon_4, R.drawable.funny_frames_icon_5, R.drawable.funny_frames_icon_6, R.drawable.funny_frames_icon_7, R.drawable.funny_frames_icon_8, R.drawable.funny_frames_icon_9, R.drawable.funny_frames_icon_10};
    /**
     * Absolute paths of saved icon files, shown after the bundled frames as type 0 rows.
     */
    private final ArrayList<String> localIconPaths = new ArrayList<>();
    private FrameAdapter adapter;
    private WeakReference<Context> activityRef;
    private int thumbHeight;
    private int thumbWidth;
    private HashMap<String, String> iconToFrameUrl;
    private NativeAdLoader nativeAdLoader;
    private NativeAdView currentNativeAdView;
    private NativeAd pendingNativeAd;
    /**
     * The list FrameAdapter renders. The download task, the adapter and the ad callbacks all read
     * or write it by position.
     */
    private final ArrayList<FrameItem> items = new ArrayList<>();
    private NativeAd currentNativeAd;
    private String framesPath;
    private File framesDir;
    /**
     * Icon URLs of frames not yet found in framesPath, kept index-aligned with missingFrameUrls.
     */
    private final ArrayList<String> missingFrameIcons = new ArrayList<>();
    private File iconsDir;
    private String iconsPath;
    private Dialog confirmDialog;
    private Dialog downloadDialog;
    private ProgressBar downloadProgress;
    private FrameDownloadTask downloadTask;
    private TextView progressText;
    /**
     * Path of the frame file written into framesDir, deleted by onStopDownload if a download is
     * stopped.
     */
    private File downloadedIconFile;
    /**
     * Path of the icon file written into iconsDir, deleted by onStopDownload if a download is
     * stopped.
     */
    private File downloadedFrameFile;
    private final ArrayList<String> missingFrameUrls = new ArrayList<>();
    private Dialog watchVideoDialog;
    Dialog loadVideoDialog;
    private Dialog downloadFailedDialog;
    /**
     * Set by the reward listeners when a reward is earned, and cleared before each rewarded ad is
     * shown.
     */
    boolean rewardPending;
    /**
     * Icon URL of the last tapped frame to download; startDownload resolves it to a frame URL.
     */
    Object selectedFrameUrl;
    /**
     * Missing icons that are also in premiumIconUrls; these rows show the unlock icon and go
     * through the reward flow.
     */
    private final ArrayList<String> premiumIcons = new ArrayList<>();
    private final ArrayList<String> premiumIconUrls = new ArrayList<>();
    private RecyclerView framesRecycler;
    /**
     * One past the grid position of the newest saved frame, which gets the new badge in
     * downloaded_latest mode.
     */
    private int downloadedStartIndex;
    /**
     * Frame index passed to SelectedFramesActivity, with ad rows skipped when all five are
     * present.
     */
    private int selectedIndex;
}
