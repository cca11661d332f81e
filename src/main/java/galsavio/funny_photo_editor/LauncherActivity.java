/*
 * Runs the app's start screen: a two-column staggered grid whose first row holds the feature
 * buttons, followed by saved funny images, then remote images not yet saved, with native ad rows
 * at fixed indices and a retry row when offline. LoadItemsTask builds displayItems and attaches
 * ImageAdapter; later permission grants, refreshes and finished downloads splice saved rows in
 * while keeping ads at 5, 20, 35 and onward. Taps record a pendingAction code that
 * handlePendingAction or the permission callbacks run once storage or camera permission is in
 * place. Popular remote images need a rewarded video before DownloadImageTask saves them and opens
 * the editor, other remote images go through a confirmation dialog. The activity also handles ad
 * consent, the banner size, a flexible in-app update and the exit screen.
 */
package galsavio.funny_photo_editor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaScannerConnection;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.DiffUtil;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.StaggeredGridLayoutManager;

import galsavio.funny_photo_editor.exitpage_new.ExitActivity;
import galsavio.funny_photo_editor.exitpage_new.ExitPageManager;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;
import com.google.android.gms.tasks.Task;
import com.google.android.play.core.appupdate.AppUpdateInfo;
import com.google.android.play.core.appupdate.AppUpdateManager;
import com.google.android.play.core.appupdate.AppUpdateManagerFactory;
import com.google.android.play.core.install.InstallState;
import com.google.android.play.core.install.InstallStateUpdatedListener;
import com.google.android.play.core.install.model.AppUpdateType;
import com.google.android.play.core.install.model.InstallStatus;
import com.google.android.play.core.install.model.UpdateAvailability;
import com.google.android.ump.FormError;

import galsavio.funny_photo_editor.marshmallow.MyMarshmallow;
import network.NetworkUtils;
import prefs.AppPrefs;
import comparators.FileNameComparator;
import consent.ConsentHelper;
import drawables.DrawableUtils;
import listeners.ExitPageListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;

public class LauncherActivity extends AppCompatActivity {
    /**
     * Kinds of grid rows: PATH is a saved file, URL a remote image, TITLE_PAGE the header with the
     * feature buttons, AD_TYPE a native ad slot and REFRESH_TYPE the offline retry row.
     * getItemViewType turns them into view type codes.
     */
    private enum ItemType {
        PATH, URL, TITLE_PAGE,
        AD_TYPE,REFRESH_TYPE
    }
    /**
     * Source image ratios, width by height in pixels. getImageSize picks one from a file's number,
     * getImageDimensions scales cell heights from it, and showDownloadDialog picks a preview size
     * from it.
     */
    private enum ImageSize{
        SIZE_480X674,SIZE_600X393,SIZE_600X480,SIZE_600X400,SIZE_600X533,SIZE_720X576,
        SIZE_570X800,SIZE_720X472,SIZE_720X480,SIZE_720X640
    }
    /**
     * Ad view inflated by the most recent ad row bind; each bind replaces it, and onDestroy
     * destroys the one left.
     */
    private NativeAdView nativeAdView;
    /**
     * Native ad last delivered to attachNativeAd, shared by every ad row and destroyed in
     * onDestroy.
     */
    private NativeAd nativeAd;
    /**
     * Set by the exit page listener once its ad has been displayed; it is static, so isExitAdShown
     * reads it without an instance.
     */
    static boolean exitAdShown;
    public static boolean isExitAdShown(){ return exitAdShown; }
    /**
     * One grid row. PATH rows carry localPath, URL rows carry url, and header, ad and retry rows
     * carry neither and are 0 by 0; width and height are the cell size in pixels from
     * getImageDimensions. equals is not overridden, so the diff callback and the contains and
     * indexOf calls match rows by identity.
     */
    private static class FunnyImage{
        private final String localPath;
        private final String url;
        private final ItemType type;
        private final int width;
        private final int height;
        private ImageSize sizeType;
        /**
         * Set right after construction for image rows only; header, ad and retry rows keep null.
         */
        void setSizeType(ImageSize sizeType){
            this.sizeType = sizeType;
        }
        private ImageSize getSizeType(){ return sizeType; }
        FunnyImage(String localPath, String url, ItemType type, int width, int height) {
            this.localPath = localPath;
            this.url = url;
            this.type = type;
            this.width = width;
            this.height = height;
        }
        /**
         * Only ad rows receive one, from attachNativeAd; onBindViewHolder reads it for AdHolder
         * rows.
         */
        private NativeAd nativeAd;
        private void setNativeAd(NativeAd nativeAd){ this.nativeAd = nativeAd; }
        private NativeAd getNativeAd(){ return  nativeAd; }
    }
    /**
     * Renders displayItems, the activity's own list, so every change to that list must be followed
     * by a matching notify call or by updateItems to keep the grid consistent.
     */
    private class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder>{
        /**
         * Header row. Its constructor wires the feature buttons and update views through
         * bindMainViews, so those activity fields stay null until this row is first created.
         */
        private class TitleHolder extends RecyclerView.ViewHolder{
            TitleHolder(@NonNull View itemView) {
                super(itemView);
                bindMainViews(itemView);
            }
        }
        /**
         * Retry row shown when remote images exist but the network was down at the first load;
         * tapping it calls loadItems.
         */
        private class RefreshHolder extends RecyclerView.ViewHolder{
            FrameLayout refreshContainer;
            ProgressBar progressBar;
            TextView errorTextView;
            RefreshHolder(@NonNull View itemView) {
                super(itemView);
                refreshContainer = itemView.findViewById(R.id.refresh_net_layout);
                progressBar = itemView.findViewById(R.id.loading_progress_bar);
                errorTextView = itemView.findViewById(R.id.load_failed_text_view);
            }
        }
        /**
         * Starts the download of selectedItem directly, without the rewarded video dialog.
         */
        private void retryDownload(final LauncherActivity activity){
            activity.downloadImage();
        }
        /**
         * Decides what a tap does for the row stored in selectedItem. A saved image opens the
         * editor after an interstitial. Offline, only a toast appears. A popular remote image asks
         * for a rewarded video, except when interstitials are due but ads cannot be requested yet,
         * in which case the download starts 300 ms later. Any other remote image gets the download
         * confirmation dialog.
         */
        private void onItemClick(int position,RecyclerView.ViewHolder holder){
            if(selectedItem.localPath != null){//Open in editor...
                FunnyPhotoEditorApplication.getInstance().getAdManager().showInterstitial(this::openEditor,1);
            }
            else if(NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                if (downloadableItems.contains(selectedItem)) {
                    if (FunnyPhotoEditorApplication.getInstance().shouldShowInterstitial()) {
                        if (!FunnyPhotoEditorApplication.getInstance().getConsentManager().canRequestAds()) {
                            new Handler(Looper.getMainLooper()).postDelayed(() -> retryDownload(LauncherActivity.this),300);
                        } else {
                            showWatchVideoDialog();
                        }
                    } else {
                        showWatchVideoDialog();
                    }
                } else {
                    // Reads the row through the holder's current adapter position rather than the
                    // position captured at bind time.
                    showDownloadDialog(displayItems.get(holder.getAdapterPosition()));
                }
            }
            else{
                Toast.makeText(getApplicationContext(),"Please check internet connection.",Toast.LENGTH_SHORT).show();
            }
        }
        /**
         * Hands the saved file's path to the editor under IMAGE_PATH, the same key
         * DownloadImageTask uses after a download.
         */
        private void openEditor(){
            try {
                Intent intent = new Intent(getApplicationContext(),FunnyImageEditingActivity.class);
                intent.putExtra("IMAGE_PATH",selectedItem.localPath);
                startActivity(intent);
            }catch (Exception e){ e.printStackTrace(); }
        }
        /**
         * Records the tapped row and pending action 5 before the storage permission request, so
         * handlePendingAction can resume the download if the grant comes back through
         * onRequestPermissionsResult; the callback given to MyMarshmallow runs onItemClick.
         */
        private void onItemSelected(RecyclerView.ViewHolder holder, int position){
            try{
                selectedItem = displayItems.get(holder.getAdapterPosition());
                pendingAction = 5;
                MyMarshmallow.requestStoragePermission(LauncherActivity.this,()->onItemClick(position,holder));
            }catch (Exception e){
                e.printStackTrace();
            }

        }
        /**
         * Defers the selection by 200 ms on the main looper.
         */
        private void onItemClickDelayed(final RecyclerView.ViewHolder holder , final int position,View view){
            new Handler(Looper.getMainLooper()).postDelayed(()->onItemSelected(holder,position),200);
        }
        /**
         * Swaps the error text for the spinner at once and runs loadItems 300 ms later, leaving
         * the main thread free to draw the spinner first.
         */
        private void onRefreshClick(RefreshHolder holder,View v){
            try{
                holder.errorTextView.setVisibility(View.GONE);
                holder.progressBar.setVisibility(View.VISIBLE);
                new Handler(Looper.getMainLooper()).postDelayed(()->loadItems(holder),300);
            }
            catch (Exception e){ e.printStackTrace(); }
        }
        /**
         * Rebuilds the whole list on the main thread: header, saved images when storage permission
         * is held (always below M), remote images not yet saved, and ad placeholders only the
         * first time online images are added. Offline, it only brings back the error text and
         * hides the spinner.
         */
        private void loadItems(RefreshHolder holder){
            if(NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                try {
                    final int originalSize = displayItems.size();
                    final ArrayList<FunnyImage> newItems = new ArrayList<>();
                    newItems.add(new FunnyImage(null, null, ItemType.TITLE_PAGE, 0, 0));
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (MyMarshmallow.hasStoragePermission(LauncherActivity.this)) {
                            loadLocalImages();
                            newItems.addAll(localItems);
                            // Marks saved images as listed so the permission callbacks do not
                            // insert them a second time.
                            localImagesLoaded = true;
                        }
                    } else {
                        loadLocalImages();
                        newItems.addAll(localItems);
                    }
                    // Remote rows are regenerated from onlineUrls, so images saved since the last
                    // build are left out here and appear among the saved rows instead.
                    newItems.addAll(loadOnlineItems());

                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        if (MyMarshmallow.hasStoragePermission(LauncherActivity.this)) {
                            if (!onlineImagesAdded) {
                                // Placeholders go into newItems before the diff, so they land at
                                // 5, 20, 35 and onward in the final list; the flag keeps later
                                // refreshes from adding another set.
                                addAdPlaceholdersTo(newItems);
                                onlineImagesAdded = true;
                            }
                        }
                    } else {
                        if (!onlineImagesAdded) {
                            addAdPlaceholdersTo(newItems);
                            onlineImagesAdded = true;
                        }
                    }
                    updateItems(newItems);
                    // Scrolls to the index equal to the old list length; with a header, three
                    // saved images and the retry row that is index 5.
                    imagesRecyclerView.scrollToPosition(originalSize);
                    newItems.clear();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            else{
                holder.errorTextView.setVisibility(View.VISIBLE);
                holder.progressBar.setVisibility(View.GONE);
            }
        }
        /**
         * The diff is computed while displayItems still holds the old rows, because that list is
         * both the adapter's data and the diff's old list; clearing it first would leave nothing
         * to compare. Rows count as the same only when they are the same objects.
         */
        void updateItems(final List<FunnyImage> newItems) {
            DiffUtil.DiffResult result = DiffUtil.calculateDiff(new ItemDiffCallback<>(displayItems,newItems));
            displayItems.clear();
            displayItems.addAll(newItems);
            result.dispatchUpdatesTo(this);
        }
        @Override
        public int getItemCount() {
            return displayItems.size();
        }

        /**
         * Maps rows to view types: 1 header, 2 ad, 3 retry, and 0 for both saved and remote
         * images, which share ImageHolder.
         */
        @Override
        public int getItemViewType(int position) {
            if(displayItems.get(position).type == ItemType.TITLE_PAGE)  return 1;
            else if(displayItems.get(position).type == ItemType.AD_TYPE) return  2;
            else if(displayItems.get(position).type == ItemType.REFRESH_TYPE) return  3;
            return 0;
        }
        /**
         * Image rows get a placeholder color, a Glide load of the file or URL, a size from the row
         * and a click handler. Ad rows show the row's native ad if one is attached, and the retry
         * row is fixed at 70 dp tall with a tap that reloads.
         */
        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, final int position) {
            if (holder instanceof ImageHolder) {
                final ImageHolder imageHolder = (ImageHolder) holder;
                // Picks one of 13 colors by position modulo 13: position 15 uses index 2, position
                // 26 uses index 0.
                imageHolder.rootCard.setCardBackgroundColor(ContextCompat.getColor(getApplicationContext(), backgroundColors[holder.getAdapterPosition() % backgroundColors.length]));
                if (displayItems.get(holder.getAdapterPosition()).type == ItemType.PATH) {
                    imageHolder.progressBar.setVisibility(View.VISIBLE);
                    imageHolder.downloadSymbol.setVisibility(View.GONE);
                    imageHolder.unlockSymbol.setVisibility(View.GONE);
                    // Both callbacks return false, so Glide still places the picture or error into
                    // the view; the listener only adjusts the spinner and card color.
                    Glide.with(getApplicationContext()).load(displayItems.get(holder.getAdapterPosition()).localPath).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            try {
                                // The placeholder color turns white only once the picture is
                                // ready.
                                imageHolder.rootCard.setCardBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.White));
                                imageHolder.progressBar.setVisibility(View.GONE);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        }
                    }).into(imageHolder.imageView);
                } else if (displayItems.get(holder.getAdapterPosition()).type == ItemType.URL) {
                    // Marks are hidden during loading and chosen only after the picture arrives.
                    imageHolder.downloadSymbol.setVisibility(View.GONE);
                    imageHolder.unlockSymbol.setVisibility(View.GONE);
                    imageHolder.progressBar.setVisibility(View.VISIBLE);
                    Glide.with(getApplicationContext()).load(displayItems.get(holder.getAdapterPosition()).url).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model, Target<Drawable> target, boolean isFirstResource) {
                            imageHolder.progressBar.setVisibility(View.GONE);
                            return false;
                        }
                        @Override
                        public boolean onResourceReady(Drawable resource, Object model, Target<Drawable> target, DataSource dataSource, boolean isFirstResource) {
                            try {
                                // The holder may be recycled or its row removed before the load
                                // ends, which gives -1; then nothing is changed.
                                int adapterPosition = holder.getAdapterPosition();
                                if(adapterPosition > -1) {
                                    imageHolder.progressBar.setVisibility(View.GONE);
                                    imageHolder.rootCard.setCardBackgroundColor(ContextCompat.getColor(getApplicationContext(),R.color.White));
                                    // Popular images show the unlock mark because they need a
                                    // rewarded video; others show the download mark.
                                    if (downloadableItems.contains(displayItems.get(adapterPosition))) {
                                        imageHolder.downloadSymbol.setVisibility(View.GONE);
                                        imageHolder.unlockSymbol.setVisibility(View.VISIBLE);
                                    } else {
                                        imageHolder.downloadSymbol.setVisibility(View.VISIBLE);
                                        imageHolder.unlockSymbol.setVisibility(View.GONE);
                                    }
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            return false;
                        }
                    }).into(imageHolder.imageView);
                }
                FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(displayItems.get(holder.getAdapterPosition()).width,displayItems.get(position).height);
                // Through dpToPx these are 2 dp left, 3 dp top and 1 dp right, with no bottom
                // margin.
                params.setMargins(dpToPx(2,getApplicationContext()),dpToPx(3,getApplicationContext()),dpToPx(1,getApplicationContext()),  0);
                params.gravity = Gravity.CENTER;
                imageHolder.rootCard.setLayoutParams(params);
                // onItemSelected looks the row up through holder.getAdapterPosition when it runs,
                // so the tap follows rows that moved since binding.
                imageHolder.rootCard.setOnClickListener(view->onItemClickDelayed(holder,position,view));
            }
            else if(holder instanceof AdHolder){
                try {
                    DisplayMetrics dm = getResources().getDisplayMetrics();
                    // Ad cells are half the screen wide and width/1.9 tall: on a 1080 px screen
                    // that is 540 by 568 px. The negative top and bottom margins pull the cell 2
                    // dp and 3 dp toward its neighbours.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams((int) (dm.widthPixels/2.0f) , (int) (dm.widthPixels/1.9f));
                    params.setMargins(0,dpToPx(-2,getApplicationContext()),0,dpToPx(-3,getApplicationContext()));//LEFT TOP RIGHT BOTTOM
                    AdHolder adHolder = (AdHolder) holder;
                    adHolder.adContainer.setLayoutParams(params);
                    try {
                        // Every ad row holds the same NativeAd from attachNativeAd; until it
                        // arrives the container stays as inflated.
                        popupNativeAd = displayItems.get(position).getNativeAd();
                        if (popupNativeAd != null ) {
                            // Each bind inflates a fresh ad layout and clears the container first,
                            // so a recycled holder holds one ad view at a time.
                            View adView = LauncherActivity.this.getLayoutInflater().inflate(R.layout.ad_unified_launcher, null);
                            nativeAdView = adView.findViewById(R.id.ad);
                            FunnyPhotoEditorApplication.getInstance().getAdManager().populateNativeAdView(popupNativeAd, nativeAdView);
                            adHolder.adContainer.removeAllViews();
                            adHolder.adContainer.addView(adView);
                            adHolder.adContainer.invalidate();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }catch (Exception e){ e.printStackTrace(); }
            }
            else if (holder instanceof RefreshHolder){
                try{
                    RefreshHolder refreshHolder = (RefreshHolder) holder;
                    // Retry row height: 70 dp, e.g. 210 px at 480 dpi.
                    RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,dpToPx(70,getApplicationContext()));
                    refreshHolder.refreshContainer.setLayoutParams(params);
                    refreshHolder.refreshContainer.invalidate();
                    refreshHolder.refreshContainer.setOnClickListener(v-> ImageAdapter.this.onRefreshClick(refreshHolder,v));
                }catch (Exception e){ e.printStackTrace(); }
            }
        }

        /**
         * Maps view types back to layouts: 0 image card, 2 ad, 3 retry, and anything else, that is
         * 1, the header.
         */
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            if(viewType == 0) {
                View view = LauncherActivity.this.getLayoutInflater().inflate(R.layout.funny_image_item, parent, false);
                return new ImageHolder(view);
            }
            else if(viewType ==  2){
                View view = LauncherActivity.this.getLayoutInflater().inflate(R.layout.ad_layout,null);
                return new AdHolder(view);
            }
            else if (viewType == 3){
                View view = LauncherActivity.this.getLayoutInflater().inflate(R.layout.net_refresh_layout,null);
                return new RefreshHolder(view);
            }
            else {
                View view = LauncherActivity.this.getLayoutInflater().inflate(R.layout.main_page_title_layout, parent, false);
                return new TitleHolder(view);
            }
        }

        /**
         * In the two-column staggered grid the row at layout position 0, the header, and the retry
         * row span both columns; every other row takes one column.
         */
        @Override
        public void onViewAttachedToWindow(@NonNull RecyclerView.ViewHolder holder) {
            super.onViewAttachedToWindow(holder);
            ViewGroup.LayoutParams lp = holder.itemView.getLayoutParams();
            if (lp != null && lp instanceof StaggeredGridLayoutManager.LayoutParams && holder.getLayoutPosition() == 0) {
                StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) lp;
                p.setFullSpan(true);
            } else if (lp != null && lp instanceof StaggeredGridLayoutManager.LayoutParams && holder instanceof RefreshHolder) {
                StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) lp;
                p.setFullSpan(true);
            }
            else if(lp != null){
                StaggeredGridLayoutManager.LayoutParams p = (StaggeredGridLayoutManager.LayoutParams) lp;
                p.setFullSpan(false);
            }
        }
        private class AdHolder extends RecyclerView.ViewHolder {
            private final FrameLayout adContainer;
            AdHolder(@NonNull View itemView) {
                super(itemView);
                // Frame that receives the inflated native ad layout on each bind.
                adContainer = itemView.findViewById(R.id.popup_ad_place_holder);
            }
        }
        /**
         * Views of an image card: the picture, the download and unlock marks, the loading spinner
         * and the card whose color and size onBindViewHolder sets.
         */
        private class ImageHolder extends RecyclerView.ViewHolder{
            ImageView imageView, downloadSymbol,unlockSymbol;
            ProgressBar progressBar;
            androidx.cardview.widget.CardView rootCard;
            private ImageHolder(@NonNull View itemView) {
                super(itemView);
                imageView = itemView.findViewById(R.id.funnyItemImageView);
                downloadSymbol = itemView.findViewById(R.id.downloadSymbol);
                unlockSymbol = itemView.findViewById(R.id.unlockSymbol);
                rootCard = itemView.findViewById(R.id.root_layout);
                progressBar = itemView.findViewById(R.id.online_progress_bar);
            }
        }
    }
    /**
     * Full-screen cover shown while the consent request in checkAdConsent is pending.
     */
    private FrameLayout blockerLayout;
    private int pendingAction = 0;//0 --> no action | 1 ---> select photo | 2 ---> funny frames
    // | 3 camera | 4 --> creations | 5 --> download_image
    private void onSelectPhotoClick(ImageButton selectPhotoButton,Animation buttonAnim,View v){
        pendingAction = 1;
        selectPhotoButton.startAnimation(buttonAnim);
    }
    private void onFrameClick(ImageButton v,Animation buttonsAnim,View view){
        pendingAction = 2;
        v.startAnimation(buttonsAnim);
    }
    private void onCameraClick(ImageButton v,Animation buttonAnim,View view){
        pendingAction = 3;
        v.startAnimation(buttonAnim);
    }
    private void onCreationsClick(ImageButton v,Animation buttonAnim,View view){
        pendingAction = 4;
        v.startAnimation(buttonAnim);
    }
    /**
     * Reuses the dialog built in onCreate and sets a fresh content view on each call. Closing only
     * dismisses it, while the watch button retries the rewarded video after 250 ms. show is
     * skipped when the dialog is already up or the activity is finishing.
     */
    @SuppressLint("CheckResult")
    final void showDownloadFailedDialog( ) {
        try{
            int  width = getResources().getDisplayMetrics().widthPixels;
            if(downloadFailedDialog.getWindow() != null){downloadFailedDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);downloadFailedDialog.getWindow().setFlags(1024, 1024);}
            View view = getLayoutInflater().inflate(R.layout.download_failed, null, false);
            downloadFailedDialog.setContentView(view);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(downloadFailedDialog.getWindow().getAttributes());
            // 85% of the screen width, e.g. 918 px on a 1080 px screen.
            layoutParams.width = (int) (width * 0.85f);
            layoutParams.gravity = Gravity.CENTER;
            downloadFailedDialog.getWindow().setAttributes(layoutParams);
            FrameLayout closeDialogContainer = view.findViewById(R.id.close_dialog_frame_layout);
            FrameLayout watchVideoButton = view.findViewById(R.id.watch_frame_layout);
            closeDialogContainer.setOnClickListener(this::dismissDownloadFailedDialog);
            watchVideoButton.setOnClickListener(this::delayedProceedAfterFailedAd);
            if (downloadFailedDialog != null && !downloadFailedDialog.isShowing() && !isFinishing()) {
                downloadFailedDialog.show();
            }
        }
        catch (Exception e){
            e.printStackTrace();

        }

    }
    private void dismissDownloadFailedDialog(View v){
        if(downloadFailedDialog != null && downloadFailedDialog.isShowing()){
            downloadFailedDialog.dismiss();
        }
    }
    /**
     * Posts the retry 250 ms later on the main looper.
     */
    private void delayedProceedAfterFailedAd( View view) {
        new Handler(Looper.getMainLooper()).postDelayed(this::proceedAfterFailedAd,250);
    }
    /**
     * Clears adInFlight, closes the failure dialog and installs a new LauncherAdListener for this
     * activity as the reward listener before any ad is shown or loaded.
     */
    private void proceedAfterFailedAd(){
        try {
            adInFlight = false;
            if(downloadFailedDialog != null && downloadFailedDialog.isShowing()){
                downloadFailedDialog.dismiss();
            }
            // As on the watch path, a rewarded ad starts loading when none is ready or loading.
            FunnyPhotoEditorApplication.getInstance().getAdManager().setRewardListener(new LauncherAdListener(this));
            // A loaded rewarded ad is shown at once; otherwise the waiting dialog appears while
            // the ad loads.
            if(FunnyPhotoEditorApplication.getInstance().getAdManager().isRewardedAdLoaded()) {
                FunnyPhotoEditorApplication.getInstance().getAdManager().showRewardedAd();
            }
            else{
                if(!FunnyPhotoEditorApplication.getInstance().getAdManager().isRewardedLoading())
                    FunnyPhotoEditorApplication.getInstance().getAdManager().loadRewardedAd();
                showLoadVideoDialog();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Same window setup as the failure dialog, with text offering the image in exchange for a
     * video; the watch button starts the rewarded flow 250 ms after the tap.
     */
    @SuppressLint("CheckResult")
    private void showWatchVideoDialog(){
        try{
            int  width = getResources().getDisplayMetrics().widthPixels;
            if(watchVideoDialog.getWindow() != null){watchVideoDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);watchVideoDialog.getWindow().setFlags(1024, 1024);}
            View view = getLayoutInflater().inflate(R.layout.watch_video, null, false);
            watchVideoDialog.setContentView(view);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(watchVideoDialog.getWindow().getAttributes());
            layoutParams.width = (int) (width * 0.85f);
            layoutParams.gravity = Gravity.CENTER;
            watchVideoDialog.getWindow().setAttributes(layoutParams);
            FrameLayout closeDialogContainer = view.findViewById(R.id.close_dialog_frame_layout);
            FrameLayout watchVideoButton = view.findViewById(R.id.watch_frame_layout);
            TextView descriptionTextView = view.findViewById(R.id.tv_conform_text);
            descriptionTextView.setText(getString(R.string.watch_a_video_to_get_this_image_for_free));
            closeDialogContainer.setOnClickListener(this::dismissWatchVideoDialog);
            watchVideoButton.setOnClickListener(this::delayedProceedAfterWatchAd);
            if (watchVideoDialog != null && !watchVideoDialog.isShowing() && !isFinishing()) {
                watchVideoDialog.show();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }

    }
    private void dismissWatchVideoDialog(View v){
        if(watchVideoDialog != null && watchVideoDialog.isShowing()){
            watchVideoDialog.dismiss();
        }
    }
    private void delayedProceedAfterWatchAd(View view){
        new Handler(Looper.getMainLooper()).postDelayed(this::proceedAfterWatchAd,250);
    }
    /**
     * Same flow as proceedAfterFailedAd, but it closes the watch dialog instead of the failure
     * dialog.
     */
    private void proceedAfterWatchAd(){
        try {
            adInFlight = false;
            if(watchVideoDialog != null && watchVideoDialog.isShowing()){
                watchVideoDialog.dismiss();
            }
            FunnyPhotoEditorApplication.getInstance().getAdManager().setRewardListener(new LauncherAdListener(this));
            if(FunnyPhotoEditorApplication.getInstance().getAdManager().isRewardedAdLoaded()) {
                FunnyPhotoEditorApplication.getInstance().getAdManager().showRewardedAd();
            }
            else{
                if(!FunnyPhotoEditorApplication.getInstance().getAdManager().isRewardedLoading())
                    FunnyPhotoEditorApplication.getInstance().getAdManager().loadRewardedAd();
                showLoadVideoDialog();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Waiting dialog for a rewarded ad that is not loaded yet. Its spinner is tinted primary blue,
     * and its only control closes the dialog without cancelling the ad request.
     */
    private void showLoadVideoDialog(){
        try{
            int  width = getResources().getDisplayMetrics().widthPixels;
            if(loadVideoDialog.getWindow() != null){loadVideoDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);loadVideoDialog.getWindow().setFlags(1024, 1024);}
            View view = getLayoutInflater().inflate(R.layout.load_video, null, false);
            loadVideoDialog.setContentView(view);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(loadVideoDialog.getWindow().getAttributes());
            layoutParams.width = (int) (width * 0.85f);
            layoutParams.gravity = Gravity.CENTER;
            loadVideoDialog.getWindow().setAttributes(layoutParams);
            FrameLayout closeDialogContainer = view.findViewById(R.id.close_dialog_frame_layout);
            ProgressBar progressBar = view.findViewById(R.id.loading_progress_bar);
            progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.blueColorPrimary), PorterDuff.Mode.SRC_IN);
            closeDialogContainer.setOnClickListener(this::dismissLoadVideoDialog);
            if (loadVideoDialog != null && !loadVideoDialog.isShowing() && !isFinishing()) {
                loadVideoDialog.show();
            }
        }
        catch (Exception e){
            e.printStackTrace();
        }
    }
    private void dismissLoadVideoDialog(View v){
        if(loadVideoDialog != null && loadVideoDialog.isShowing()){loadVideoDialog.dismiss();}
    }
    /**
     * Wires the header each time a TitleHolder is created. It also stores the update indicator,
     * update icon, install snack bar and its button in activity fields, which the update code
     * null-checks.
     */
    private void bindMainViews (View view){
        try{
            LinearLayout selectPhotoLayout, funnyFrameLayout, funnyCameraLayout, creationsLayout;
            LinearLayout buttonsLayout;
            selectPhotoLayout = view.findViewById(R.id.select_photo_layout);
            ImageButton selectPhotoButton = view.findViewById(R.id.select_photo);
            funnyFrameLayout = view.findViewById(R.id.funny_frame_layout);
            ImageButton funnyFrameButton = view.findViewById(R.id.funny_frame);
            funnyCameraLayout = view.findViewById(R.id.funny_camera_layout);
            ImageButton funnyCameraButton = view.findViewById(R.id.funny_camera);
            creationsLayout = view.findViewById(R.id.creations_layout);
            ImageButton creations = view.findViewById(R.id.creations);
            buttonsLayout = view.findViewById(R.id.buttonsLayout);
            updateIndicatorCard = view.findViewById(R.id.update_indicator_card);
            updateImageView = view.findViewById(R.id.update_app_image_view);
            snackBarCard = view.findViewById(R.id.snack_bar_card_view);
            installFrameLayout = view.findViewById(R.id.install_frame_layout);
            int width = getResources().getDisplayMetrics().widthPixels;
            // The buttons grid becomes a square as wide as the screen, e.g. 1080 by 1080 px.
            buttonsLayout.setLayoutParams(new LinearLayout.LayoutParams(width, width));
            // One animation object serves all four buttons, so the end listener reads
            // pendingAction as it stands when the animation ends; with several quick taps the last
            // code wins.
            Animation buttonAnim = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.button_anim);
            buttonAnim.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    // Storage permission is requested first for every button; the camera button
                    // then also needs camera permission before handlePendingAction runs.
                    MyMarshmallow.requestStoragePermission(LauncherActivity.this,this::checkThenRunPendingAction);
                }
                private void checkThenRunPendingAction() {
                    if (pendingAction == 3) {
                        MyMarshmallow.requestCameraPermission(LauncherActivity.this, this::runPendingAction);
                    } else {
                        handlePendingAction(false);
                    }
                }
                private void runPendingAction(){ handlePendingAction(false);  }
                @Override
                public void onAnimationRepeat(Animation animation) {
                }
            });
            selectPhotoLayout.setOnClickListener(v->onSelectPhotoClick(selectPhotoButton,buttonAnim,v));
            funnyFrameLayout.setOnClickListener(v->onFrameClick(funnyFrameButton,buttonAnim,v));
            funnyCameraLayout.setOnClickListener(v->onCameraClick(funnyCameraButton,buttonAnim,v));
            creationsLayout.setOnClickListener(v->onCreationsClick(creations,buttonAnim,v));



        }
        catch (Exception e){ e.printStackTrace(); }


    }
    /**
     * Starts the download before closing the confirmation dialog; downloadImage itself checks the
     * network.
     */
    private void onDownloadConfirmed(View v){
        try {
            downloadImage();
            if (downloadDialog != null && downloadDialog.isShowing())
                downloadDialog.dismiss();
        }
        catch (Exception e){
            e.printStackTrace();

        }
    }
    private void onDownloadCancelled( View v) {
        if(downloadDialog != null && downloadDialog.isShowing())
            downloadDialog.dismiss();
    }
    /**
     * Request code 40 comes from onBackPressed's launch of ExitActivity, and whatever result it
     * returns the launcher finishes. Other codes, including UPDATE_CODE, only reach the
     * superclass.
     */
    @Override
    protected void onActivityResult( int requestCode,  int resultCode, @Nullable Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if(requestCode == 40){
            finish();
        }
    }
    /**
     * Runs the action recorded in pendingAction once permissions are in place; callers are the
     * button animation listener and loadLocalImagesThenContinue. The code is not reset afterwards,
     * so a later call repeats the same action.
     */
    private void handlePendingAction( boolean fromExternalApp){
        switch (pendingAction){
            case 1: // select photo
                Intent editPhotoIntent =new Intent(getApplicationContext(),TabSearching.class);
                // Opens the photo picker screen with the editor feature passed under AwesomeEnum.
                editPhotoIntent.putExtra("AwesomeEnum",StorageUtils.EditorFeature.FUNNY_EDITOR);
                startActivity(editPhotoIntent);
                break;
            case 2: // open funny frames
                FunnyPhotoEditorApplication.getInstance().getAdManager().showInterstitial(this::openFunnyFrames,1);
                break;
            case 3: // camera
                MyMarshmallow.requestCameraPermission(LauncherActivity.this,this::openMyActivity);
                break;
            case 4://OPEN CREATIONS...
                // Looks for saved creations in the media store bucket named Funny Photo Editor,
                // newest first, and sorts the names into still images and GIFs.
                ArrayList<String> images = new ArrayList<>(), gifs = new ArrayList<>();
                try {
                    final String selection ="bucket_display_name=? ";
                    final String[] selectionArgs = {"Funny Photo Editor"};
                    Cursor cursor = getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI
                            , new String[]{MediaStore.Images.ImageColumns.DISPLAY_NAME}
                            , selection, selectionArgs, MediaStore.Images.ImageColumns.DATE_TAKEN + " DESC");//get all data in Cursor by sorting in DESC order
                    if (cursor != null) {
                        for (int loop = 0; loop < cursor.getCount(); loop++) {
                            cursor.moveToPosition(loop);
                            String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));
                            if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                                images.add(name);
                            }
                            else if(name.endsWith(".gif")){
                                gifs.add(name);
                            }
                        }
                        cursor.close();
                    }
                }catch (Exception e){ e.printStackTrace(); }

                // The two lists only decide whether an interstitial comes first; CreationDisplay
                // opens either way, directly when none are found.
                if(images.size() > 0 || gifs.size() > 0) {
                    FunnyPhotoEditorApplication.getInstance().getAdManager().showInterstitial(this::openCreations, 1);
                }
                else{
                    try{ startActivity(new Intent(getApplicationContext(),CreationDisplay.class)); }catch (Exception e){e.printStackTrace();}
                }
                break;
            // Same decision as onItemClick for remote images, used when the tap waited for a
            // permission grant; a saved image has no branch here.
            case 5://DOWNLOAD IMAGE...
                if(NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    if (downloadableItems.contains(selectedItem)) {
                        if (FunnyPhotoEditorApplication.getInstance().shouldShowInterstitial()) {
                            if (!FunnyPhotoEditorApplication.getInstance().getConsentManager().canRequestAds()) {
                                new Handler(Looper.getMainLooper()).postDelayed(this::downloadImage, 300);
                            } else {
                                showWatchVideoDialog();
                            }
                        } else {
                            showWatchVideoDialog();
                        }
                    } else {
                        showDownloadDialog(selectedItem);
                    }
                }
                else{
                    Toast.makeText(getApplicationContext(),"Please check internet connection.",Toast.LENGTH_SHORT).show();
                }
                break;
        }
    }
    /**
     * Opens the camera screen, reached after camera permission is granted.
     */
    private void openMyActivity(){
        Intent intent = new Intent(getApplicationContext(),MyActivity.class);
        startActivity(intent);
    }
    /**
     * Watch, waiting and failure dialogs are built once in onCreate and reconfigured on each show;
     * downloadDialog is rebuilt every time it is shown.
     */
    private Dialog downloadDialog,watchVideoDialog;
    private Dialog downloadFailedDialog;
    Dialog loadVideoDialog;
    private ImageAdapter imageAdapter;
    /**
     * Row last tapped. It is read by the dialogs, handlePendingAction and DownloadImageTask, which
     * downloads its url.
     */
    private FunnyImage selectedItem;
    private RecyclerView imagesRecyclerView;
    private CardView updateIndicatorCard,snackBarCard;
    private ImageView updateImageView;
    private FrameLayout installFrameLayout;
    private AppUpdateManager appUpdateManager;
    /**
     * Cleared each time a rewarded flow starts from the watch or failure dialog.
     */
    boolean adInFlight;
    private NativeAd popupNativeAd;
    /**
     * Set once ad placeholders have been inserted into either list; every call of
     * addAdPlaceholders and addAdPlaceholdersTo checks it first, so one set is added.
     */
    private boolean onlineImagesAdded;
    /**
     * Inserts seven ad rows straight into displayItems, notifying each insert, then requests the
     * native ad. Each insert shifts later rows down by one, so the indices are positions in the
     * final list, with 14 content rows between neighbouring ads. A list too short for an index
     * throws IndexOutOfBoundsException, leaving the earlier ads in place and skipping the ad
     * request.
     */
    private void addAdPlaceholders() {
        try {
            displayItems.add(5, new FunnyImage(null, null, ItemType.AD_TYPE, 0, 0));
            if (imageAdapter != null) imageAdapter.notifyItemInserted(5);
            displayItems.add(20, new FunnyImage(null, null, ItemType.AD_TYPE, 0, 0));
            if (imageAdapter != null) imageAdapter.notifyItemInserted(20);
            displayItems.add(35, new FunnyImage(null, null, ItemType.AD_TYPE, 0, 0));
            if (imageAdapter != null) imageAdapter.notifyItemInserted(35);
            displayItems.add(50, new FunnyImage(null, null, ItemType.AD_TYPE, 0, 0));
            if (imageAdapter != null) imageAdapter.notifyItemInserted(50);
            displayItems.add(65, new FunnyImage(null, null, ItemType.AD_TYPE, 0, 0));
            if (imageAdapter != null) imageAdapter.notifyItemInserted(65);
            displayItems.add(80, new FunnyImage(null, null, ItemType.AD_TYPE, 0, 0));
            if (imageAdapter != null) imageAdapter.notifyItemInserted(80);
            displayItems.add(95, new FunnyImage(null, null, ItemType.AD_TYPE, 0, 0));
            if (imageAdapter != null) imageAdapter.notifyItemInserted(95);
            loadNativeAd();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Removes every ad row and returns them in list order. Walking from the end keeps unvisited
     * indices valid after each removal, and inserting at 0 undoes the reversed walk.
     */
    private ArrayList<FunnyImage> takeAdRows(){
        final ArrayList<FunnyImage> adRows = new ArrayList<>();
        for (int i = displayItems.size() - 1; i >= 0; i--) {
            if (displayItems.get(i).type == ItemType.AD_TYPE) {
                adRows.add(0, displayItems.remove(i));
                if (imageAdapter != null) imageAdapter.notifyItemRemoved(i);
            }
        }
        return adRows;
    }
    /**
     * Puts ad rows back at the fixed indices in order and stops at the first index past the list
     * end. With 30 rows left, ads return at 5 (31 rows) and 20 (32 rows), then 35 exceeds 32, so
     * the remaining ads are dropped.
     */
    private void restoreAdRows(final List<FunnyImage> adRows){
        final int[] adIndices = {5, 20, 35, 50, 65, 80, 95};
        for (int i = 0; i < adRows.size() && adIndices[i] <= displayItems.size(); i++) {
            displayItems.add(adIndices[i], adRows.get(i));
            if (imageAdapter != null) imageAdapter.notifyItemInserted(adIndices[i]);
        }
    }
    /**
     * Same seven positions as addAdPlaceholders, but on a list not yet shown, so no notify calls
     * are made; updateItems reports the rows through the diff.
     */
    private void addAdPlaceholdersTo(final ArrayList<FunnyImage> newItems){
        try {
            newItems.add(5, new FunnyImage(null, null, ItemType.AD_TYPE, 0, 0));
            newItems.add(20, new FunnyImage(null, null, ItemType.AD_TYPE, 0, 0));
            newItems.add(35, new FunnyImage(null, null, ItemType.AD_TYPE, 0, 0));
            newItems.add(50, new FunnyImage(null, null, ItemType.AD_TYPE, 0, 0));
            newItems.add(65, new FunnyImage(null, null, ItemType.AD_TYPE, 0, 0));
            newItems.add(80, new FunnyImage(null, null, ItemType.AD_TYPE, 0, 0));
            newItems.add(95, new FunnyImage(null, null, ItemType.AD_TYPE, 0, 0));
            loadNativeAd();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * DiffUtil callback over two lists of any element type. Both checks use equals, which for
     * FunnyImage is identity, so a rebuilt row counts as removed and inserted even when it shows
     * the same image; a null old entry never has the same contents.
     */
    public static class ItemDiffCallback<T> extends DiffUtil.Callback{
        private final List<T> oldList ;
        private final List<T> newList ;
        ItemDiffCallback ( List<T> oldList, List<T> newList ){
            this.oldList = oldList;
            this.newList = newList;
        }
        @Override
        public int getOldListSize() {
            return oldList.size();
        }

        @Override
        public int getNewListSize() {
            return newList.size();
        }

        @Override
        public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
            return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
        }

        @Override
        public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
            T funnyImageOld = oldList.get(oldItemPosition);
            T funnyImageNew = newList.get(newItemPosition);
            if(funnyImageOld == null){
                return  false;
            }
            return funnyImageOld.equals(funnyImageNew);
        }
        @Nullable
        @Override
        public Object getChangePayload(int oldItemPosition, int newItemPosition) {
            return super.getChangePayload(oldItemPosition, newItemPosition);
        }
    }
    /**
     * Full catalogue of remote images, filled by fillOnlineUrls from LoadItemsTask and read by
     * loadOnlineItems.
     */
    private final ArrayList<String> onlineUrls = new ArrayList<>();
    /**
     * Cleared first so repeated calls do not duplicate entries; each file name is a number that
     * getImageSize maps to a size.
     */
    private void fillOnlineUrls(){
        onlineUrls.clear();
        onlineUrls.add("https://storage.example/funnyimages/1.jpg");
        onlineUrls.add("https://storage.example/funnyimages/2.jpg");
        onlineUrls.add("https://storage.example/funnyimages/3.jpg");
        onlineUrls.add("https://storage.example/funnyimages/4.jpg");
        onlineUrls.add("https://storage.example/funnyimages/5.jpg");
        onlineUrls.add("https://storage.example/funnyimages/6.jpg");
        onlineUrls.add("https://storage.example/funnyimages/7.jpg");
        onlineUrls.add("https://storage.example/funnyimages/8.jpg");
        onlineUrls.add("https://storage.example/funnyimages/9.jpg");
        onlineUrls.add("https://storage.example/funnyimages/10.jpg");
        onlineUrls.add("https://storage.example/funnyimages/11.jpg");
        onlineUrls.add("https://storage.example/funnyimages/12.jpg");
        onlineUrls.add("https://storage.example/funnyimages/13.jpg");
        onlineUrls.add("https://storage.example/funnyimages/14.jpg");
        onlineUrls.add("https://storage.example/funnyimages/15.jpg");
        onlineUrls.add("https://storage.example/funnyimages/16.jpg");
        onlineUrls.add("https://storage.example/funnyimages/17.jpg");
        onlineUrls.add("https://storage.example/funnyimages/18.jpg");
        onlineUrls.add("https://storage.example/funnyimages/19.jpg");
        onlineUrls.add("https://storage.example/funnyimages/20.jpg");
        onlineUrls.add("https://storage.example/funnyimages/21.jpg");
        onlineUrls.add("https://storage.example/funnyimages/22.jpg");
        onlineUrls.add("https://storage.example/funnyimages/23.jpg");
        onlineUrls.add("https://storage.example/funnyimages/24.jpg");
        onlineUrls.add("https://storage.example/funnyimages/25.jpg");
        onlineUrls.add("https://storage.example/funnyimages/26.jpg");
        onlineUrls.add("https://storage.example/funnyimages/27.jpg");
        onlineUrls.add("https://storage.example/funnyimages/28.jpg");
        onlineUrls.add("https://storage.example/funnyimages/29.jpg");
        onlineUrls.add("https://storage.example/funnyimages/30.jpg");
        onlineUrls.add("https://storage.example/funnyimages/31.jpg");
        onlineUrls.add("https://storage.example/funnyimages/32.jpg");
        onlineUrls.add("https://storage.example/funnyimages/33.jpg");
        onlineUrls.add("https://storage.example/funnyimages/34.jpg");
        onlineUrls.add("https://storage.example/funnyimages/35.jpg");
        onlineUrls.add("https://storage.example/funnyimages/36.jpg");
        onlineUrls.add("https://storage.example/funnyimages/37.jpg");
        onlineUrls.add("https://storage.example/funnyimages/38.jpg");
        onlineUrls.add("https://storage.example/funnyimages/39.jpg");
        onlineUrls.add("https://storage.example/funnyimages/40.jpg");
        onlineUrls.add("https://storage.example/funnyimages/41.jpg");
        onlineUrls.add("https://storage.example/funnyimages/42.jpg");
        onlineUrls.add("https://storage.example/funnyimages/43.jpg");
        onlineUrls.add("https://storage.example/funnyimages/44.jpg");
        onlineUrls.add("https://storage.example/funnyimages/45.jpg");
        onlineUrls.add("https://storage.example/funnyimages/46.jpg");
        onlineUrls.add("https://storage.example/funnyimages/47.jpg");
        onlineUrls.add("https://storage.example/funnyimages/48.jpg");
        onlineUrls.add("https://storage.example/funnyimages/49.jpg");
        onlineUrls.add("https://storage.example/funnyimages/50.jpg");
        onlineUrls.add("https://storage.example/funnyimages/51.jpg");
        onlineUrls.add("https://storage.example/funnyimages/52.jpg");
        onlineUrls.add("https://storage.example/funnyimages/53.jpg");
        onlineUrls.add("https://storage.example/funnyimages/54.jpg");
        onlineUrls.add("https://storage.example/funnyimages/55.jpg");
        onlineUrls.add("https://storage.example/funnyimages/56.jpg");
        onlineUrls.add("https://storage.example/funnyimages/57.jpg");
        onlineUrls.add("https://storage.example/funnyimages/58.jpg");
        onlineUrls.add("https://storage.example/funnyimages/59.jpg");
        onlineUrls.add("https://storage.example/funnyimages/60.jpg");
        onlineUrls.add("https://storage.example/funnyimages/61.jpg");
        onlineUrls.add("https://storage.example/funnyimages/62.jpg");
        onlineUrls.add("https://storage.example/funnyimages/63.jpg");
        onlineUrls.add("https://storage.example/funnyimages/64.jpg");
        onlineUrls.add("https://storage.example/funnyimages/65.jpg");
        onlineUrls.add("https://storage.example/funnyimages/66.jpg");
        onlineUrls.add("https://storage.example/funnyimages/67.jpg");
        onlineUrls.add("https://storage.example/funnyimages/68.jpg");
        onlineUrls.add("https://storage.example/funnyimages/69.jpg");
        onlineUrls.add("https://storage.example/funnyimages/70.jpg");
        onlineUrls.add("https://storage.example/funnyimages/71.jpg");
        onlineUrls.add("https://storage.example/funnyimages/72.jpg");
        onlineUrls.add("https://storage.example/funnyimages/73.jpg");
        onlineUrls.add("https://storage.example/funnyimages/74.jpg");
        onlineUrls.add("https://storage.example/funnyimages/75.jpg");
        onlineUrls.add("https://storage.example/funnyimages/76.jpg");
        onlineUrls.add("https://storage.example/funnyimages/77.jpg");
        onlineUrls.add("https://storage.example/funnyimages/78.jpg");
        onlineUrls.add("https://storage.example/funnyimages/79.jpg");
        onlineUrls.add("https://storage.example/funnyimages/80.jpg");
        onlineUrls.add("https://storage.example/funnyimages/81.jpg");
        onlineUrls.add("https://storage.example/funnyimages/82.jpg");
        onlineUrls.add("https://storage.example/funnyimages/83.jpg");
        onlineUrls.add("https://storage.example/funnyimages/84.jpg");
        onlineUrls.add("https://storage.example/funnyimages/85.jpg");
        onlineUrls.add("https://storage.example/funnyimages/86.jpg");
        onlineUrls.add("https://storage.example/funnyimages/87.jpg");
        onlineUrls.add("https://storage.example/funnyimages/88.jpg");
        onlineUrls.add("https://storage.example/funnyimages/89.jpg");
        onlineUrls.add("https://storage.example/funnyimages/90.jpg");
        onlineUrls.add("https://storage.example/funnyimages/91.jpg");
        onlineUrls.add("https://storage.example/funnyimages/92.jpg");
        onlineUrls.add("https://storage.example/funnyimages/93.jpg");
        onlineUrls.add("https://storage.example/funnyimages/94.jpg");
        onlineUrls.add("https://storage.example/funnyimages/95.jpg");
        onlineUrls.add("https://storage.example/funnyimages/96.jpg");
        onlineUrls.add("https://storage.example/funnyimages/97.jpg");
        onlineUrls.add("https://storage.example/funnyimages/98.jpg");
        onlineUrls.add("https://storage.example/funnyimages/99.jpg");
        onlineUrls.add("https://storage.example/funnyimages/100.jpg");
    }
    /**
     * Turns each catalogue entry not yet saved in the hidden folder into a URL row sized from its
     * file number, and rebuilds downloadableItems from the popular ones. Only the file system is
     * checked here; nothing is fetched.
     */
    private ArrayList<FunnyImage> loadOnlineItems(){
        ArrayList<FunnyImage> funnyImages = new ArrayList<>();
        downloadableItems.clear();
        for(String imageUrl : onlineUrls){
            // Keeps the leading slash, e.g. /26.jpg; File resolves it as a child of the folder,
            // matching the name DownloadImageTask saves under.
            String imageName = imageUrl.substring(imageUrl.lastIndexOf("/"));
            File downloadLocation = new File(StorageUtils.getStoragePath(getApplicationContext())+ "/Funny Photo Editor" + "/.funnyImages");
            File file = new File(downloadLocation,imageName);
            if(!file.exists()){
                int[] dimensions = getImageDimensions(imageUrl);
                FunnyImage online = new FunnyImage(null,imageUrl,ItemType.URL,dimensions[0],dimensions[1]);
                ImageSize size = getImageSize(imageUrl);
                online.setSizeType(size);
                funnyImages.add(online);
                // Popular rows are collected by object, so onItemClick and the bind code can test
                // membership with contains.
                if(popularUrls.contains(imageUrl))
                    downloadableItems.add(online);
            }
        }
        return funnyImages;
    }
    /**
     * Placeholder card colors, cycled by adapter position.
     */
    private final int[] backgroundColors = {
            R.color.bg_color1,R.color.bg_color2,R.color.bg_color3,R.color.bg_color4,
            R.color.bg_color5,R.color.bg_color6,R.color.bg_color7,R.color.bg_color8,
            R.color.bg_color9,R.color.bg_color10,R.color.bg_color11,R.color.bg_color12,
            R.color.bg_color13
    };
    /**
     * True once saved images are in displayItems; the permission callbacks check it to avoid
     * inserting them again.
     */
    private boolean localImagesLoaded;
    /**
     * Rows backing the grid: header at 0, saved images from 1, then remote images, with ads at
     * fixed indices and possibly a retry row last. LoadItemsTask fills it off the main thread
     * before any adapter exists, and after that it changes on the main thread.
     */
    private final ArrayList<FunnyImage> displayItems = new ArrayList<>();
    /**
     * Saved images from the hidden folder. DownloadImageTask appends each new download, and the
     * list length then gives that row's display index.
     */
    private final ArrayList<FunnyImage> localItems = new ArrayList<>();
    /**
     * Remote rows whose URL is popular; these need a rewarded video and show the unlock mark.
     */
    private final ArrayList<FunnyImage> downloadableItems = new ArrayList<>();
    /**
     * Popular image URLs filled in onCreate; loadOnlineItems uses them to pick downloadableItems.
     */
    private final ArrayList<String> popularUrls = new ArrayList<>();
    /**
     * Lists the hidden folder, creating it if missing, sorts it with FileNameComparator and
     * rebuilds localItems from files ending in png, jpg or jpeg. An empty or unreadable folder
     * leaves localItems as it was.
     */
    private void loadLocalImages(){
        final File localDirectory = new File(StorageUtils.getStoragePath(getApplicationContext())+ "/Funny Photo Editor" + "/.funnyImages");
        if(!localDirectory.exists()){
            localDirectory.mkdirs();
        }
        final File[] localFiles = localDirectory.listFiles();
        if(localFiles != null && localFiles.length > 0){
            Arrays.sort(localFiles, FileNameComparator.INSTANCE);
            localItems.clear();
            for(File file : localFiles){
                final String path = file.getAbsolutePath();
                final String name = file.getName();
                if(name.endsWith("png") || name.endsWith("jpg") || name.endsWith("jpeg")) {
                    // A file name that is not a number makes getImageSize throw
                    // NumberFormatException, which ends the scan and reaches the caller's catch.
                    int[] dimens = getImageDimensions(path);
                    final FunnyImage localItem = new FunnyImage(path, null, ItemType.PATH, dimens[0], dimens[1]);
                    ImageSize size = getImageSize(path);
                    localItem.setSizeType(size);
                    localItems.add(localItem);
                }
            }
        }
    }
    /**
     * Scales by densityDpi over 160 and truncates: 70 dp at 480 dpi gives 210 px, 2 dp at 420 dpi
     * gives 5 px.
     */
    private int dpToPx(int dp, Context context) {
        final DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return (int) (dp * (metrics.densityDpi / 160f));
    }





    /**
     * Asks the update manager to install the downloaded update, then slides the snack bar away and
     * hides it.
     */
    private void onInstallSnackClick(View v){
        if(appUpdateManager != null) {
            appUpdateManager.completeUpdate();
            Animation slideDown = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.slide_down);
            if(snackBarCard != null) {
                snackBarCard.startAnimation(slideDown);
                snackBarCard.setVisibility(View.GONE);
            }
        }
    }
    /**
     * Slides the install prompt up and wires its button; both the install listener and the first
     * update check call it, whichever sees a finished download.
     */
    private void showInstallSnackBar(){
        try {
            Animation slideUp = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.snack_bar_slide_up);
            if (snackBarCard != null) {
                snackBarCard.startAnimation(slideUp);
                snackBarCard.setVisibility(View.VISIBLE);
            }
            if (installFrameLayout != null) {
                installFrameLayout.setOnClickListener(this::onInstallSnackClick);
            }
        }catch (Exception e){ e.printStackTrace(); }
    }
    /**
     * Follows a flexible update: during download the indicator shows the updating icon, once
     * downloaded the install prompt appears, and after installation the indicator hides and the
     * listener unregisters itself. Registered in LoadItemsTask.onPostExecute and unregistered in
     * onDestroy.
     */
    private final InstallStateUpdatedListener installListener = new InstallStateUpdatedListener() {
        @Override
        public void onStateUpdate(InstallState state) {
            try {
                if (state.installStatus() == InstallStatus.DOWNLOADING) {
                    if(updateImageView != null) updateImageView.setImageResource(R.drawable.ic_update_24dp);
                } else if (state.installStatus() == InstallStatus.DOWNLOADED) {
                    showInstallSnackBar();
                } else if (state.installStatus() == InstallStatus.INSTALLED) {
                    if(appUpdateManager != null) {
                        updateIndicatorCard.setVisibility(View.GONE);
                        appUpdateManager.unregisterListener(installListener);
                    }
                }
            }catch (Exception e){e.printStackTrace();}
        }
    };
    /**
     * Builds a new confirmation dialog on each call, 85% of the screen wide, with a Glide preview
     * of the remote image. Confirming downloads selectedItem, the row stored when the image was
     * tapped.
     */
    private void showDownloadDialog( final FunnyImage toShow ){
        try{
            downloadDialog = new Dialog(contextRef.get());
            downloadDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Objects.requireNonNull(downloadDialog.getWindow()).setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            downloadDialog.setContentView(R.layout.download_sticker_pack_layout);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(downloadDialog.getWindow().getAttributes());
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            layoutParams.width = (int) (displayMetrics.widthPixels * .85f);
            downloadDialog.getWindow().setAttributes(layoutParams);
            CardView downloadConfirmation = downloadDialog.findViewById(R.id.stickerDownloadConformationYes);
            ImageView downloadDismissal = downloadDialog.findViewById(R.id.stickerDownloadConformationNo);
            ImageView imageView = downloadDialog.findViewById(R.id.downloadStickerPackImageView);
            imageView.setVisibility(View.VISIBLE);
            TextView downloadTextView = downloadDialog.findViewById(R.id.content_title_text_view);
            downloadTextView.setText(getString(R.string.you_want_to_download_this_image));
            try{
                int width = 0 , height = 0;
                // Glide's override takes width first, so the value held in height is the target
                // width: SIZE_600X393 gives 400 by 262 px, close to the 600 by 393 ratio.
                switch (toShow.getSizeType()){
                    case SIZE_570X800:
                    case SIZE_480X674:
                        height =200;
                        width = 281;
                        break;
                    case SIZE_600X393:
                        height = 400;
                        width = 262;
                        break;
                    case SIZE_600X480:
                        height = 350;
                        width = 280;
                        break;
                    case SIZE_600X400:
                        height = 420;
                        width = 280;
                        break;
                    case SIZE_600X533:
                        height = 325;
                        width = 290;
                        break;
                    case SIZE_720X576:
                        height = 360;
                        width = 288;
                        break;
                    case SIZE_720X472:
                        height = 420;
                        width = 275;
                        break;
                    case SIZE_720X480:
                        height = 420;
                        width = 279;
                        break;
                    case SIZE_720X640:
                        height = 320;
                        width = 285;
                        break;
                }
                Glide.with(getApplicationContext()).load(toShow.url).apply(new RequestOptions().error(R.drawable.ic_error_outline_black_24dp).override(height, width)).into(imageView);
            }catch (OutOfMemoryError e){
                e.printStackTrace();
                // Running out of memory while requesting the preview only loses the picture; the
                // dialog is still shown.
                System.gc();
            }
            downloadConfirmation.setOnClickListener(this::onDownloadConfirmed);
            downloadDismissal.setOnClickListener(this::onDownloadCancelled);
            if (downloadDialog != null && !downloadDialog.isShowing()) {
                downloadDialog.show();
            }
        }catch (Exception e){ e.printStackTrace(); }
    }
    /**
     * Weak link to this activity, used as the context of the dialogs and the progress dialog;
     * cleared in onDestroy.
     */
    private WeakReference<Context> contextRef;
    /**
     * Request code passed to the flexible update flow.
     */
    private final static int UPDATE_CODE = 10001;

    /**
     * First load of the grid. doInBackground fills displayItems off the main thread before any
     * adapter is attached, and onPostExecute adds ads or the retry row, attaches the adapter and
     * starts the update check.
     */
    @SuppressLint("StaticFieldLeak")
    private class LoadItemsTask extends AsyncTask <String,Void, String> {
        /**
         * Remote rows found by loadOnlineItems, kept so onPostExecute can tell whether a retry row
         * is needed.
         */
        ArrayList<FunnyImage> funnyImages = new ArrayList<>();
        @Override
        protected void onPreExecute() {
        }
        /**
         * Starts from an empty list with the header, adds saved images when storage permission is
         * held (always below M), and appends remote rows only when the network is up.
         */
        @Override
        protected String doInBackground(String... strings) {
            try {
                fillOnlineUrls();
                displayItems.clear();
                displayItems.add(new FunnyImage(null, null, ItemType.TITLE_PAGE, 0, 0));
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                    if (MyMarshmallow.hasStoragePermission(LauncherActivity.this)) {
                        loadLocalImages();
                        displayItems.addAll(localItems);
                        localImagesLoaded = true;
                    }
                } else {
                    loadLocalImages();
                    displayItems.addAll(localItems);
                }
                funnyImages = loadOnlineItems();
                // Offline, remote rows stay only in funnyImages for the retry decision.
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    displayItems.addAll(funnyImages);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
        /**
         * Online, ad placeholders are inserted once; offline, a retry row goes last when remote
         * images exist. The adapter is created only after that, so the notify calls inside
         * addAdPlaceholders are skipped by their null checks.
         */
        @Override
        protected void onPostExecute(String s) {
            try {
                if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                            if (!onlineImagesAdded) {
                                addAdPlaceholders();
                                onlineImagesAdded = true;
                            }
                    } else {
                        if (!onlineImagesAdded) {
                            addAdPlaceholders();
                            onlineImagesAdded = true;
                        }
                    }
                } else {

                    if (funnyImages.size() > 0) {
                        displayItems.add(new FunnyImage(null, null, ItemType.REFRESH_TYPE, 0, 0));
                    }
                }
                funnyImages.clear();
                imageAdapter = new ImageAdapter();
                imagesRecyclerView.setAdapter(imageAdapter);
                // The install listener is registered before update info is requested, so progress
                // from a download already running is reported too.
                appUpdateManager = AppUpdateManagerFactory.create(getApplicationContext());
                Task<AppUpdateInfo> appUpdateInfoTask = appUpdateManager.getAppUpdateInfo();
                appUpdateManager.registerListener(installListener);
                appUpdateInfoTask.addOnSuccessListener(this::handleUpdateState);
            }catch (Exception e){ e.printStackTrace(); }
        }
        /**
         * Shows the update indicator when a flexible update is available, the install prompt when
         * one is already downloaded, or the updating icon during a download. The indicator's click
         * handler is set with this info in every case.
         */
        private void  handleUpdateState(AppUpdateInfo appUpdateInfo) {
            try {
                if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_AVAILABLE && appUpdateInfo.isUpdateTypeAllowed(AppUpdateType.FLEXIBLE)) {
                    if (updateIndicatorCard != null) updateIndicatorCard.setVisibility(View.VISIBLE);
                } else if (appUpdateInfo.updateAvailability() == UpdateAvailability.UPDATE_NOT_AVAILABLE) {
                    Log.e("Update", "Update not available");
                } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {
                    showInstallSnackBar();
                } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADING) {
                    if (updateImageView != null)
                        updateImageView.setImageResource(R.drawable.ic_update_24dp);//Fill updating symbol
                }
                if (updateIndicatorCard != null)
                    updateIndicatorCard.setOnClickListener(view -> onUpdateButtonClick(appUpdateInfo, view));
            }catch (Exception e){ e.printStackTrace(); }
        }
        /**
         * Works from the install status captured when the info arrived, not a fresh query. While
         * downloading, downloaded or installing it only explains the state in a toast; otherwise
         * it starts the flexible flow with UPDATE_CODE.
         */
        private void onUpdateButtonClick(AppUpdateInfo appUpdateInfo, View view) {
            try {
                if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADING) {//Downloading in Background
                    Toast.makeText(getApplicationContext(), "Update is downloading in the background", Toast.LENGTH_SHORT).show();
                } else if (appUpdateInfo.installStatus() == InstallStatus.DOWNLOADED) {//User Still can click on the button to install...
                    Toast.makeText(getApplicationContext(), "Please click on Install below", Toast.LENGTH_SHORT).show();
                } else if (appUpdateInfo.installStatus() == InstallStatus.INSTALLING) {//Installing in Background
                    Toast.makeText(getApplicationContext(), "App is installing in the background", Toast.LENGTH_SHORT).show();
                } else {//Show having update...
                    if (appUpdateManager != null) {
                        appUpdateManager.startUpdateFlowForResult(appUpdateInfo, AppUpdateType.FLEXIBLE, LauncherActivity.this, UPDATE_CODE);
                    }
                }
            }catch (Exception e){ e.printStackTrace(); }
        }
    }
    private ExitPageListener exitPageListener;
    private ExitPageManager exitPageManager;
    /**
     * Creates and starts the exit page manager; its listener records in exitAdShown that the exit
     * ad was displayed and ignores failures.
     */
    private void loadExitAd(){
        exitPageListener = new ExitPageListener() {
            @Override
            public void onExitAdFailed() {

            }

            @Override
            public void onExitAdShown() {
                exitAdShown = true;
            }
        };
        exitPageManager = new ExitPageManager(getApplicationContext(),exitPageListener);
        exitPageManager.start();
    }
    /**
     * Opens the exit screen instead of leaving; the launcher finishes only when that screen
     * returns to onActivityResult with code 40. Resume ads are switched on at the same time.
     */
    @Override
    public void onBackPressed() {
        Intent exitIntent = new Intent(getApplicationContext(),ExitActivity.class);
        startActivityForResult(exitIntent,40);
        FunnyPhotoEditorApplication.getInstance().getAdManager().setResumeAdsEnabled(true);
    }

    /**
     * MyMarshmallow decodes the grant and calls back by permission type.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        MyMarshmallow.onRequestPermissionsResult(this, requestCode, permissions, grantResults, new MyMarshmallow.PermissionResultListener() {
            // Write and read grants both go through loadLocalImagesThenContinue.
            @Override
            public void onWriteAllowed() {
                loadLocalImagesThenContinue();
            }

            @Override
            public void onPermissionAllowed(MyMarshmallow.Permission permissionType) {
                // For any storage permission, saved images are spliced in once: ad rows come out,
                // saved rows go in right after the header, and the ads return to their fixed
                // indices. The exit ad is then loaded when the network is up.
                if(permissionType == MyMarshmallow.Permission.WRITE || permissionType == MyMarshmallow.Permission.READ|| permissionType == MyMarshmallow.Permission.READ_13){
                    try{
                        if (!localImagesLoaded) {
                            loadLocalImages();
                            final ArrayList<FunnyImage> adRows = takeAdRows();
                            // Pre-increment puts the first saved row at 1, leaving the header at
                            // 0.
                            int index = 0;
                            for (FunnyImage localItem : localItems) {
                                displayItems.add(++index, localItem);
                                if (imageAdapter != null)
                                    imageAdapter.notifyItemInserted(index);
                            }
                            localImagesLoaded = true;
                            restoreAdRows(adRows);
                            if(NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                                // The 500 ms delayed insertion of placeholders happens only if
                                // none were added before it runs.
                                new Handler(Looper.getMainLooper()).postDelayed(this::addAdPlaceholdersOnce,500);
                            }
                        }
                        loadExitAdIfAllowed();
                    }
                    catch(Exception e){ e.printStackTrace(); }
                }
            }

            @Override
            public void onReadAllowed() {
                loadLocalImagesThenContinue();
            }
            // Same splice as the storage grant above, but placeholders are added at once when
            // online. Afterwards the action recorded before the permission request resumes through
            // handlePendingAction.
            private void loadLocalImagesThenContinue() {
                try {
                    if (!localImagesLoaded){
                        loadLocalImages();
                        final ArrayList<FunnyImage> adRows = takeAdRows();
                        int index = 0;
                        for (FunnyImage localItem : localItems) {
                            displayItems.add(++index, localItem);
                            imageAdapter.notifyItemInserted(index);
                        }
                        localImagesLoaded = true;
                        restoreAdRows(adRows);

                        if (NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                            if (!onlineImagesAdded) {
                                addAdPlaceholders();
                                onlineImagesAdded = true;
                            }
                        }
                    }
                    handlePendingAction(true);
                    loadExitAdIfAllowed();
                }catch (Exception e){ e.printStackTrace(); }
            }
            // Target of the delayed post; the flag is checked when it runs, not when it was
            // posted.
            private void addAdPlaceholdersOnce() {
                if (!onlineImagesAdded) {
                    addAdPlaceholders();
                    onlineImagesAdded = true;
                }
            }

            @Override
            public void onCameraAllowed() {
                openMyActivity();
            }
        });
    }

    private void openFunnyFrames() {
        Intent funnyFrameIntent = new Intent(getApplicationContext(),FunnyFramesActivity.class);
        startActivity(funnyFrameIntent);
    }

    private void openCreations() {
        try{ startActivity(new Intent(getApplicationContext(),CreationDisplay.class)); }catch (Exception e){e.printStackTrace();}
    }


    /**
     * Asks the ad manager for a native ad with the app's native unit id; attachNativeAd receives
     * it.
     */
    private void loadNativeAd(){

            FunnyPhotoEditorApplication.getInstance().getAdManager().loadNativeAdWithListener(0, getString(R.string.funny_native), this::attachNativeAd);
    }
    /**
     * If the activity is going away the ad is destroyed at once. Otherwise it is kept for
     * onDestroy and given to the rows at every ad index, which are then rebound. Those indices
     * must still hold ad rows: any other row there stores the ad but never shows it, since only
     * AdHolder reads it.
     */
    private void attachNativeAd(NativeAd nativeAd){
        try {
            if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                nativeAd.destroy();
                return;
            }
            try {//Attach the native ad
                this.nativeAd = nativeAd;
                displayItems.get(5).setNativeAd(this.nativeAd);
                displayItems.get(20).setNativeAd(this.nativeAd);
                displayItems.get(35).setNativeAd(this.nativeAd);
                displayItems.get(50).setNativeAd(this.nativeAd);
                displayItems.get(65).setNativeAd(this.nativeAd);
                displayItems.get(80).setNativeAd(this.nativeAd);
                displayItems.get(95).setNativeAd(this.nativeAd);
                imageAdapter.notifyItemChanged(5);
                imageAdapter.notifyItemChanged(20);
                imageAdapter.notifyItemChanged(35);
                imageAdapter.notifyItemChanged(50);
                imageAdapter.notifyItemChanged(65);
                imageAdapter.notifyItemChanged(80);
                imageAdapter.notifyItemChanged(95);
            }catch (Exception e){ e.printStackTrace(); }
        }catch (Exception e){ e.printStackTrace(); }
    }
    /**
     * Releases the ad objects, the update listener, the weak context, the exit page manager and
     * the reward listener, each behind a null check.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (nativeAdView != null) {
                nativeAdView.destroy();
                nativeAdView = null;
            }
            if (nativeAd != null) {
                nativeAd.destroy();
                nativeAd = null;
            }
            if (popupNativeAd != null){
                popupNativeAd = null;
            }
            if(appUpdateManager != null && installListener != null) appUpdateManager.unregisterListener(installListener);
            if(contextRef != null) {
                contextRef.clear();
                contextRef = null;
            }
            if (exitPageManager != null) {
                try {
                    exitPageManager.stop();
                    exitPageManager.release();
                } catch (Exception e) {
                    e.printStackTrace();
                }
                exitPageManager = null;
            }
            if(exitPageListener != null){
                exitPageListener = null;
            }
            FunnyPhotoEditorApplication.getInstance().getAdManager().setRewardListener(null);
        }catch (Exception e){ e.printStackTrace(); }
    }
    /**
     * Requests a title-less window before setContentView, as Android requires. Then it sets the
     * banner size, the two-column grid and the popular URLs, loads the exit ad when storage
     * permission is present, starts LoadItemsTask, builds the reusable dialogs and checks ad
     * consent.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        supportRequestWindowFeature(Window.FEATURE_NO_TITLE);
        MyMarshmallow.requestAppPermissions(this,getString(R.string.app_name));
        getWindow().setFlags(1024, 1024);
        setContentView(R.layout.lunchsettings_main22);
        try {
            loadBannerAd();
            blockerLayout = findViewById(R.id.blocker_layout);
            // Set before the dialogs below, which take their context from it.
            contextRef = new WeakReference<>(this);
            imagesRecyclerView = findViewById(R.id.funnyImagesRecyclerView);
            StaggeredGridLayoutManager staggeredGridLayoutManager = new StaggeredGridLayoutManager(2, StaggeredGridLayoutManager.VERTICAL);
            imagesRecyclerView.setLayoutManager(staggeredGridLayoutManager);
            popularUrls.add("https://storage.example/funnyimages/2.jpg");
            popularUrls.add("https://storage.example/funnyimages/7.jpg");
            popularUrls.add("https://storage.example/funnyimages/8.jpg");
            popularUrls.add("https://storage.example/funnyimages/12.jpg");
            popularUrls.add("https://storage.example/funnyimages/19.jpg");
            popularUrls.add("https://storage.example/funnyimages/21.jpg");
            popularUrls.add("https://storage.example/funnyimages/25.jpg");
            popularUrls.add("https://storage.example/funnyimages/30.jpg");
            popularUrls.add("https://storage.example/funnyimages/38.jpg");
            popularUrls.add("https://storage.example/funnyimages/39.jpg");
            popularUrls.add("https://storage.example/funnyimages/44.jpg");
            popularUrls.add("https://storage.example/funnyimages/46.jpg");
            popularUrls.add("https://storage.example/funnyimages/53.jpg");
            popularUrls.add("https://storage.example/funnyimages/54.jpg");
            popularUrls.add("https://storage.example/funnyimages/61.jpg");
            popularUrls.add("https://storage.example/funnyimages/66.jpg");
            popularUrls.add("https://storage.example/funnyimages/69.jpg");
            popularUrls.add("https://storage.example/funnyimages/72.jpg");
            popularUrls.add("https://storage.example/funnyimages/76.jpg");
            popularUrls.add("https://storage.example/funnyimages/78.jpg");
            popularUrls.add("https://storage.example/funnyimages/79.jpg");
            popularUrls.add("https://storage.example/funnyimages/81.jpg");
            popularUrls.add("https://storage.example/funnyimages/82.jpg");
            popularUrls.add("https://storage.example/funnyimages/88.jpg");
            popularUrls.add("https://storage.example/funnyimages/89.jpg");
            popularUrls.add("https://storage.example/funnyimages/92.jpg");
            popularUrls.add("https://storage.example/funnyimages/96.jpg");
            // Without storage permission yet, the exit ad is loaded later by the storage grant
            // callbacks.
            if(MyMarshmallow.hasStoragePermission(LauncherActivity.this)) {
                    loadExitAdIfAllowed();
            }

            new LoadItemsTask().execute();//Loads online files & local images here...
            // The reusable dialogs share the MaterialDialogSheet style; the back key closes them
            // but a touch outside does not.
            watchVideoDialog = new Dialog(contextRef.get(), R.style.MaterialDialogSheet);
            watchVideoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            watchVideoDialog.setCancelable(true);
            watchVideoDialog.setCanceledOnTouchOutside(false);

            loadVideoDialog = new Dialog(contextRef.get(), R.style.MaterialDialogSheet);
            loadVideoDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            loadVideoDialog.setCancelable(true);
            loadVideoDialog.setCanceledOnTouchOutside(false);

            downloadFailedDialog = new Dialog(contextRef.get(), R.style.MaterialDialogSheet);
            downloadFailedDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            downloadFailedDialog.setCancelable(true);
            downloadFailedDialog.setCanceledOnTouchOutside(false);

            final Dialog dialog = new Dialog(contextRef.get(), R.style.MaterialDialogSheet);
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            dialog.setCancelable(true);
            dialog.setCanceledOnTouchOutside(false);
            checkAdConsent();


        }catch (Exception e){ e.printStackTrace(); }
    }
    /**
     * When ads cannot yet be requested, a white spinner blocks the screen until the consent form
     * returns. If consent then allows ads and the can_request_ads preference was still false, it
     * stores true, initialises ads and requests the native ad, so this runs only the first time
     * the flag flips.
     */
    private void checkAdConsent(){
        try {
                if(!FunnyPhotoEditorApplication.getInstance().getConsentManager().canRequestAds()){
                    blockerLayout.setVisibility(View.VISIBLE);
                    ProgressBar progressBar = findViewById(R.id.block_progress_bar);
                    DrawableUtils.tint(progressBar.getIndeterminateDrawable(),getResources().getColor(R.color.White));
                    FunnyPhotoEditorApplication.getInstance().getConsentManager().requestConsent(LauncherActivity.this, new ConsentHelper.ConsentCallback() {
                        @Override
                        public void onResult(FormError error) {
                            blockerLayout.setVisibility(View.GONE);
                            if(FunnyPhotoEditorApplication.getInstance().getConsentManager().canRequestAds()){
                                SharedPreferences preferences = AppPrefs.getPreferences(getApplicationContext());
                                boolean canRequestAds = preferences.getBoolean("can_request_ads",false);
                                if(!canRequestAds){
                                    SharedPreferences.Editor editor = preferences.edit();
                                    editor.putBoolean("can_request_ads",true);
                                    editor.apply();
                                    FunnyPhotoEditorApplication.getInstance().getAdManager().initializeAds();
                                    loadNativeAd();
                                }
                            }
                        }
                    });
                }
                else{
                    blockerLayout.setVisibility(View.GONE);
                }

        }catch (Exception e){ e.printStackTrace(); }
    }
    /**
     * Converts the screen width to dp, e.g. 1080 px at density 3.0 is 360 dp, and gives the ad
     * manager the anchored adaptive banner size for it; no ad is requested here.
     */
    private void loadBannerAd (){
        Display display = getWindowManager().getDefaultDisplay();
        DisplayMetrics outMetrics = new DisplayMetrics();
        display.getMetrics(outMetrics);
        float density = outMetrics.density;
        float adWidthPixels = outMetrics.widthPixels;
        int adWidth = (int) (adWidthPixels / density);
        AdSize adaptiveSize = AdSize.getCurrentOrientationAnchoredAdaptiveBannerAdSize(getApplicationContext(),adWidth);
        FunnyPhotoEditorApplication.getInstance().getAdManager().setBannerSize(adaptiveSize);
    }
    private void loadExitAdIfAllowed(){
        if(NetworkUtils.isNetworkAvailable(getApplicationContext()))
            loadExitAd();
    }
    /**
     * Cell size for a row: half the screen width, and a height scaled by the source ratio with
     * integer division. On a 1080 px screen, SIZE_600X393 gives 540 by 353 px, since 540 × 393 /
     * 600 = 353.7.
     */
    private int[] getImageDimensions(String imageUrl){
        int[] whMap = new int[2];
        int width = 0;
        int height = 0;
        ImageSize size = getImageSize(imageUrl);
        width = getResources().getDisplayMetrics().widthPixels / 2;
        switch (size){
                case SIZE_480X674:
                    height = (width * 674) / 480;
                    break;
                case SIZE_600X393:
                    height = (width * 393) / 600;
                    break;
                case SIZE_600X480:
                    height = (width * 480) / 600;
                    break;
                case SIZE_600X400:
                    height = (width * 400) / 600;
                    break;
                case SIZE_600X533:
                    height = (width * 533) / 600;
                    break;
                case SIZE_720X576:
                    height = (width * 576) /720;
                    break;
                case SIZE_570X800:
                    height = (width * 800) /570;
                    break;
                case SIZE_720X472:
                    height = (width * 472) /720;
                    break;
                case SIZE_720X480:
                    height = (width * 480) /720;
                    break;
                case SIZE_720X640:
                    height = (width * 640) /720;
                    break;
        }
        whMap[0] = width;
        whMap[1] = height;
        return  whMap;
    }
    // Size of an image from the number in its file name
    private ImageSize getImageSize(String url){
        // Parses the digits between the last slash and the last dot, so 26.jpg or a path ending in
        // /26.jpg both give 26, mapped to SIZE_720X472. Numbers not listed, such as 1 or 4, fall
        // to SIZE_480X674; a name that is not a number throws NumberFormatException.
        String nameWithExt= url.substring(url.lastIndexOf("/") + 1);
        final String name = nameWithExt.substring(0, nameWithExt.lastIndexOf("."));
        int number = Integer.parseInt(name);
        switch (number){
            case 2:
            case 6:
            case 11:
            case 16:
            case 21:
            case 31:
            case 36:
            case 41:
            case 46:
            case 51:
            case 56:
            case 61:
            case 66:
            case 71:
            case 76:
            case 86:
            case 91:
            case 96:
            case 100:
                return ImageSize.SIZE_600X393;
            case 3:
            case 8:
            case 18:
            case 28:
            case 33:
            case 38:
            case 43:
            case 48:
            case 53:
            case 58:
            case 63:
            case 68:
            case 73:
            case 88:
            case 93:
            case 98:
                return ImageSize.SIZE_600X480;
            case 7:
            case 12:
            case 22:
            case 27:
            case 37:
            case 42:
            case 47:
            case 52:
            case 67:
            case 72:
            case 77:
            case 81:
            case 82:
            case 87:
            case 92:
            case 97:
                return ImageSize.SIZE_600X400;
            case 9:
            case 14:
            case 15:
            case 19:
            case 24:
            case 29:
            case 39:
            case 44:
            case 49:
            case 54:
            case 59:
            case 64:
            case 69:
            case 74:
            case 79:
            case 84:
            case 94:
            case 99:
                return ImageSize.SIZE_600X533;
            case 13:
            case 23:
            case 78:
            case 83:
                return ImageSize.SIZE_720X576;
            case 17:
            case 32:
            case 57:
            case 62:
                return ImageSize.SIZE_720X480;
            case 20:
            case 35:
            case 85:
            case 90:
                return ImageSize.SIZE_570X800;
            case 26: return ImageSize.SIZE_720X472;
            case 34:
            case 89:
                return ImageSize.SIZE_720X640;
            default:
                return ImageSize.SIZE_480X674;


        }
    }
    /**
     * Downloads selectedItem's image, saves it as PNG in the hidden folder under the URL's file
     * name, registers it with the media scanner and returns its absolute path, or null on failure.
     * onPostExecute moves the new file into the saved section and opens the editor.
     */
    @SuppressLint("StaticFieldLeak")
    private  class  DownloadImageTask extends AsyncTask <String,String, String>{
        private ProgressDialog progressDialog;
        @Override
        protected void onPreExecute() {
            try {
                super.onPreExecute();
                // The progress dialog cannot be cancelled and stays up until onPostExecute,
                // whatever the result.
                progressDialog = new ProgressDialog(contextRef.get());
                progressDialog.setMessage("Downloading, please wait...");
                progressDialog.setCancelable(false);
                progressDialog.setCanceledOnTouchOutside(false);
                progressDialog.show();
            }catch (Exception e){ e.printStackTrace(); }

        }
        @Override
        protected String doInBackground(String... strings) {
            URL url = null;
            InputStream is = null;
            Bitmap bmImg = null;
            File file = null;
            FileOutputStream fos = null;
            String toReturn = null;
            try{
                // Any failure in the request or decode leaves bmImg null; the second block then
                // creates no file and returns null.
                url = new URL(selectedItem.url);
                HttpURLConnection connection= (HttpURLConnection) url.openConnection();
                connection.setDoInput(true);
                connection.connect();
                is=connection.getInputStream();
                bmImg= BitmapFactory.decodeStream(is);
            }catch (Exception e){
                e.printStackTrace();
            }
            try{
                String extra_path = null;
                if(url != null)
                     extra_path = url.getPath();
                String namePath = null;
                if(extra_path != null)
                    namePath = extra_path.substring(extra_path.lastIndexOf('/'));
                 if(namePath != null && bmImg != null){
                     File file1 = new File(StorageUtils.getStoragePath(getApplicationContext()) + "/Funny Photo Editor" + "/.funnyImages");
                     file1.mkdirs();
                     file = new File(file1, namePath);
                     file.createNewFile();
                }
                if(file!= null)
                    fos= new FileOutputStream(file);
                if(bmImg!= null)
                    bmImg.compress(Bitmap.CompressFormat.PNG,100,fos);
                if(fos!= null) {
                    fos.flush();
                    fos.close();
                }
                if(file != null) {
                    // Scanning makes the file visible to media queries as image/png.
                    MediaScannerConnection.scanFile(getApplicationContext(), new String[]{file.getPath()}, new String[]{"image/png"}, null);
                    toReturn = file.getAbsolutePath();
                }
                return  toReturn;
            }catch (Exception e){
                // A partly written file is removed
                if(file != null){
                    file.delete();
                }
                e.printStackTrace();
            }
            finally {
                if(is != null){
                    try {
                        is.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
            return null;
        }
        @Override
        protected void onPostExecute(String s) {
            super.onPostExecute(s);
            try {
                // Only a saved file changes the grid; the progress dialog closes either way.
                if (s != null) {
                    Intent editorIntent = new Intent(getApplicationContext(), FunnyImageEditingActivity.class);
                    // The ad items are taken out and put back so they keep their fixed positions
                    final FunnyImage temp1 = displayItems.get(5);
                    final FunnyImage temp2 = displayItems.get(20);
                    final FunnyImage temp3 = displayItems.get(35);
                    final FunnyImage temp4 = displayItems.get(50);
                    final FunnyImage temp5 = displayItems.get(65);
                    final FunnyImage temp6 = displayItems.get(80);
                    final FunnyImage temp7 = displayItems.get(95);
                    // The tapped remote row leaves the list first, then each ad row is found again
                    // by identity and removed, so every ad is out before the new row is placed.
                    int selectedItemIndex = displayItems.indexOf(selectedItem);
                    displayItems.remove(selectedItemIndex);
                    imageAdapter.notifyItemRemoved(selectedItemIndex);
                    imageAdapter.notifyItemRangeChanged(selectedItemIndex, displayItems.size());
                    int temp1Index = displayItems.indexOf(temp1);
                    displayItems.remove(temp1Index);
                    imageAdapter.notifyItemRemoved(temp1Index);
                    imageAdapter.notifyItemRangeChanged(temp1Index, displayItems.size());
                    int temp2Index = displayItems.indexOf(temp2);
                    displayItems.remove(temp2Index);
                    imageAdapter.notifyItemRemoved(temp2Index);
                    imageAdapter.notifyItemRangeChanged(temp2Index, displayItems.size());
                    int temp3Index = displayItems.indexOf(temp3);
                    displayItems.remove(temp3Index);
                    imageAdapter.notifyItemRemoved(temp3Index);
                    imageAdapter.notifyItemRangeChanged(temp3Index, displayItems.size());
                    int temp4Index = displayItems.indexOf(temp4);
                    displayItems.remove(temp4Index);
                    imageAdapter.notifyItemRemoved(temp4Index);
                    imageAdapter.notifyItemRangeChanged(temp4Index, displayItems.size());
                    int temp5Index = displayItems.indexOf(temp5);
                    displayItems.remove(temp5Index);
                    imageAdapter.notifyItemRemoved(temp5Index);
                    imageAdapter.notifyItemRangeChanged(temp5Index, displayItems.size());
                    int temp6Index = displayItems.indexOf(temp6);
                    displayItems.remove(temp6Index);
                    imageAdapter.notifyItemRemoved(temp6Index);
                    imageAdapter.notifyItemRangeChanged(temp6Index, displayItems.size());
                    int temp7Index = displayItems.indexOf(temp7);
                    displayItems.remove(temp7Index);
                    imageAdapter.notifyItemRemoved(temp7Index);
                    imageAdapter.notifyItemRangeChanged(temp7Index, displayItems.size());
                    final int[] dimensions = getImageDimensions(s);//Absolute path of the image...
                    final FunnyImage downloadedItem = new FunnyImage(s, null, ItemType.PATH, dimensions[0], dimensions[1]);
                    ImageSize size = getImageSize(s);
                    downloadedItem.setSizeType(size);
                    localItems.add(downloadedItem);
                    // With the header at 0 and saved rows from 1, the new row goes right after the
                    // existing saved ones: with three saved images it lands at 4, which equals
                    // localItems.size() after the add.
                    displayItems.add(localItems.size(), downloadedItem);
                    imageAdapter.notifyItemInserted(localItems.size());
                    // Ads go back in ascending order, so each fixed index is counted with the
                    // earlier ads already in place; the list lost the remote row and gained the
                    // saved one, so its length is unchanged.
                    displayItems.add(5, temp1);
                    imageAdapter.notifyItemInserted(5);
                    imageAdapter.notifyItemRangeChanged(5, displayItems.size());
                    displayItems.add(20, temp2);
                    imageAdapter.notifyItemInserted(20);
                    imageAdapter.notifyItemRangeChanged(20, displayItems.size());
                    displayItems.add(35, temp3);
                    imageAdapter.notifyItemInserted(35);
                    imageAdapter.notifyItemRangeChanged(35, displayItems.size());
                    displayItems.add(50, temp4);
                    imageAdapter.notifyItemInserted(50);
                    imageAdapter.notifyItemRangeChanged(50, displayItems.size());

                    displayItems.add(65, temp5);
                    imageAdapter.notifyItemInserted(65);
                    imageAdapter.notifyItemRangeChanged(65, displayItems.size());

                    displayItems.add(80, temp6);
                    imageAdapter.notifyItemInserted(80);
                    imageAdapter.notifyItemRangeChanged(80, displayItems.size());

                    displayItems.add(95, temp7);
                    imageAdapter.notifyItemInserted(95);
                    imageAdapter.notifyItemRangeChanged(95, displayItems.size());
                    // The editor receives the saved file's path under the same key openEditor
                    // uses.
                    editorIntent.putExtra("IMAGE_PATH", s);
                    LauncherActivity.this.startActivity(editorIntent);
                }
                if (progressDialog != null && progressDialog.isShowing()) {
                    progressDialog.dismiss();
                }
            }catch (Exception e){ e.printStackTrace(); }
        }
    }
    /**
     * Makes sure the hidden folder exists, then starts DownloadImageTask for selectedItem when the
     * network is up; offline, only a toast is shown.
     */
    final void downloadImage(){
        try {
            File file = new File(StorageUtils.getStoragePath(getApplicationContext()) + "/Funny Photo Editor" + "/.funnyImages");
            if (!file.exists()) {
                file.mkdirs();
            }
            if(NetworkUtils.isNetworkAvailable(getApplicationContext())) {
                new DownloadImageTask().execute();
            }
            else{
                Toast.makeText(getApplicationContext(),"Please Check Your Internet Connection.",Toast.LENGTH_SHORT).show();
            }
        }catch (Exception e){ e.printStackTrace(); }
    }
}
