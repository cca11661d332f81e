/*
 * Shows a saved picture or GIF passed in as the "media_object" extra and lets the user share it,
 * set it as a live wallpaper, delete it or go home, with a native ad above it. onCreate picks the
 * ad source first, then reads the extras. It builds the delete confirmation dialog and chooses
 * between the Glide image view and the GIF view from the file name's suffix. Each share icon only
 * starts a bounce animation on click, and the listener attached to that icon's own Animation sends
 * the share intent. Deletion can need a system confirmation, which comes back through
 * onActivityResult with request code 1045. onDestroy releases the ad objects.
 */
package galsavio.funny_photo_editor;

import android.app.Dialog;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;

import nativeads.NativeAdLoader;

import galsavio.funny_photo_editor.media.Media;

import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DataSource;
import com.bumptech.glide.load.engine.GlideException;
import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;
import com.bumptech.glide.request.target.Target;
import com.google.android.gms.ads.nativead.NativeAd;
import com.google.android.gms.ads.nativead.NativeAdView;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

import prefs.AppPrefs;

import storage.ImageSaver;

import network.NetworkUtils;

import java.io.IOException;
import java.util.Objects;

public class ShareActivity extends AppCompatActivity {

    /**
     * Each icon is paired with the Animation field of the same name; a click starts that animation
     * and the listener set on it in onCreate performs the share.
     */
    private ImageView facebookIcon;
    private ImageView whatsAppIcon;
    private ImageView twitterIcon;
    private ImageView instagramIcon;
    private ImageView moreIcon;
    /**
     * One Animation per icon, because each carries its own listener with a different share target;
     * a shared instance could hold only one listener.
     */
    private Animation facebookAnimation;
    private Animation whatsAppAnimation;
    private Animation twitterAnimation;
    private Animation instagramAnimation;
    private Animation moreAnimation;
    /**
     * True when the file name ends in ".png" or ".jpg"; it selects Glide rather than the GIF
     * decoder and is also written to preferences by setAsWallpaper.
     */
    private boolean isPng;

    /**
     * Parsed from media's URI string once onCreate passes its null check; the share and wallpaper
     * actions do nothing while it is null.
     */
    private Uri imageUri;

    /**
     * Ad delivered by the on-demand load in showNativeAd; destroyed and cleared in onDestroy.
     */
    private NativeAd nativeAd;
    private FrameLayout popupAdPlaceholder;
    private NativeAdView nativeAdView;
    private View adView;
    private String fileName;
    /**
     * Ad taken from the preloaded loader in onCreate; onDestroy only drops this reference and does
     * not destroy it.
     */
    private NativeAd preloadedAd;

    private NativeAdLoader adLoader;

    private Media media;

    /**
     * Created once in onCreate; shown by the delete button and cancelled by its "no" button or
     * after a delete attempt.
     */
    private Dialog confirmDialog;
    private ProgressBar shareSpinner;

    /**
     * getPackageInfo throws when the package is absent, so any exception from the lookup is read
     * as "not installed" and a successful return as installed.
     */
    private boolean isAppInstalled(final String packageUri) {
        final PackageManager packageManager = getPackageManager();
        boolean result;
        try {
            packageManager.getPackageInfo(packageUri,PackageManager.GET_META_DATA);
            result = true;
        } catch (final Exception ignored) {
            result = false;
        }

        return  result;
    }
    /**
     * Returns false when the active network is missing or not connected, and also when the service
     * lookup throws, for example when requireNonNull meets a null manager.
     */
    private boolean isNetworkAvailable(Context context) {

        NetworkInfo info = null;
        try {
            ConnectivityManager connectivityManager = (ConnectivityManager)
                    context.getSystemService(CONNECTIVITY_SERVICE);
            info =Objects.requireNonNull(connectivityManager).getActiveNetworkInfo();
        }catch (Exception e){
            e.printStackTrace();
        }
        return info != null && info.isConnected();
    }
    /**
     * Populates nativeAdView from the nativeAd field, not from the adView argument, so callers
     * must set both fields before calling; clearing the placeholder first leaves exactly one ad
     * view in it.
     */
    private void showAdInLayout(View adView, FrameLayout popupAdPlaceHolder){
        try {
            FunnyPhotoEditorApplication.getInstance().getAdManager().populateNativeAdView(nativeAd, nativeAdView);
            popupAdPlaceHolder.removeAllViews();
            popupAdPlaceHolder.addView(adView);
            popupAdPlaceHolder.invalidate();

        }catch (Exception e){
            e.printStackTrace();
        }

    }
    /**
     * Callback for the on-demand ad load. If the activity is already going away, the ad is
     * destroyed here because no view will show it and onDestroy may already have run. nativeAd is
     * assigned before showAdInLayout, which reads it.
     */
    private void showNativeAd(NativeAd ad){
        try {
            if (isDestroyed() || isFinishing() || isChangingConfigurations()) {
                ad.destroy();
                return;
            }

            nativeAd=ad;
            adView = getLayoutInflater().inflate(R.layout.ad_unified, null);
            nativeAdView = adView.findViewById(R.id.ad);
            showAdInLayout(adView,popupAdPlaceholder);
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    /**
     * Click handler for the dialog's "no" button; it cancels the dialog without touching the
     * media.
     */
    private void dismissDialog(View view){
        confirmDialog.cancel();
    }
    /**
     * Saves the image URI and the isPng flag under "bgImagePref" and "isPng" through apply(), then
     * opens the live wallpaper change screen naming FunnyWallService as the component. If building
     * the component throws, the intent is still started with whatever was set on it before the
     * failure.
     */
    private void setAsWallpaper(View view){
        try {
            if (imageUri != null) {
                SharedPreferences.Editor editor = AppPrefs.getPreferences(this).edit();

                editor.putString("bgImagePref", imageUri.toString());//url is the image url u want to set
                editor.putBoolean("isPng", isPng);
                editor.apply();


                Intent intent = new Intent();
                try {
                    intent.setAction(WallpaperManager.ACTION_CHANGE_LIVE_WALLPAPER);
                    String packageName = Objects.requireNonNull(FunnyWallService.class.getPackage()).getName();
                    String className = FunnyWallService.class.getCanonicalName();
                    intent.putExtra(WallpaperManager.EXTRA_LIVE_WALLPAPER_COMPONENT, new ComponentName(packageName, className));
                }catch (Exception e){
                    e.printStackTrace();
                }

                // Request code 0 is ignored by onActivityResult, which only reacts to 1045.
                startActivityForResult(intent, 0);
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * A null result from ImageSaver.deleteMedia is treated as a finished delete: the activity
     * returns RESULT_OK with its launch intent and finishes. A non-null IntentSender is launched
     * with request code 1045 so the user can confirm, and onActivityResult retries afterwards. The
     * dialog is cancelled on both paths unless an exception comes first.
     */
    private void deleteMedia(View view){
        try {
            IntentSender deleteRequest;
            if ((deleteRequest = ImageSaver.deleteMedia(this, media))==null){
                setResult(RESULT_OK, getIntent());
                finish();
            }else{
                startIntentSenderForResult(deleteRequest, 1045, null, 0, 0, 0, null);
            }
            confirmDialog.cancel();
        }catch (Exception e){
            e.printStackTrace();
        }
    }
    private void showDeleteDialog(View view){
        confirmDialog.show();
    }
    /**
     * After the user approves the system delete request (1045 with RESULT_OK), deleteMedia is
     * called again. Only a null return finishes with RESULT_OK; a second IntentSender is not
     * launched, so the screen stays open.
     */
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        if (requestCode==1045 && resultCode==RESULT_OK){
            try {
                IntentSender deleteRequest;
                if ((deleteRequest = ImageSaver.deleteMedia(this, media))==null){
                    setResult(RESULT_OK, getIntent());
                    finish();
                }
            }catch (Exception e){
                e.printStackTrace();
            }
        }
    }
    /**
     * CLEAR_TOP with SINGLE_TOP reuses an existing LauncherActivity and drops the activities above
     * it instead of stacking a new copy; this screen then finishes as well.
     */
    private void goHome(View view){
        Intent intent = new Intent(this, LauncherActivity.class);
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }
    /**
     * Click handler: starting the animation is the only effect here, because the share is
     * triggered from the animation's listener.
     */
    private void animateFacebookIcon(View view){
        facebookIcon.startAnimation(this.facebookAnimation);
    }
    private void animateWhatsAppIcon(View view){
        whatsAppIcon.startAnimation(this.whatsAppAnimation);
    }
    private void animateTwitterIcon(View view){
        twitterIcon.startAnimation(this.twitterAnimation);
    }
    private void animateInstagramIcon(View view){
        instagramIcon.startAnimation(this.instagramAnimation);
    }
    private void animateMoreIcon(View view){
        moreIcon.startAnimation(this.moreAnimation);
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_share);
        try {
            // The ad source is chosen in order: a preloaded ad from the share loader, then an
            // on-demand load if there is a network and NetworkUtils allows ads, and otherwise the
            // ad row is hidden.
            adLoader = FunnyPhotoEditorApplication.getInstance().getAdManager().getShareNativeAd();
            popupAdPlaceholder=findViewById(R.id.popup_ad_place_holder);
             LinearLayout ad_lay = findViewById(R.id.ad_lay);
             // Preloaded path: the ad is placed directly, without going through showNativeAd, so
             // nativeAd stays null and onDestroy does not destroy this ad.
             if( adLoader!= null) {
                 preloadedAd =adLoader.getNativeAd();
                 adView = getLayoutInflater().inflate(R.layout.ad_unified, null);
                 nativeAdView = adView.findViewById(R.id.ad);
                 FunnyPhotoEditorApplication.getInstance().getAdManager().populateNativeAdView(preloadedAd, nativeAdView);
                 popupAdPlaceholder.removeAllViews();
                 popupAdPlaceholder.addView(adView);
                 popupAdPlaceholder.invalidate();
             }else if (isNetworkAvailable(getApplicationContext())){
                 if (NetworkUtils.canLoadAds(getApplicationContext())){
                     // On-demand load with the share native unit string; the result arrives later
                     // in showNativeAd.
                     FunnyPhotoEditorApplication.getInstance().getAdManager().loadNativeAdWithListener(0,getString(R.string.share_native), (NativeAd ad) -> showNativeAd(ad));
                 } else {
                     // Network present but ads not allowed: the whole ad row is removed from the
                     // layout.
                     ad_lay.setVisibility(View.GONE);
                 }
             } else{
                 ad_lay.setVisibility(View.GONE);
             }

            shareSpinner = findViewById(R.id.share_spinner);
            facebookIcon = findViewById(R.id.facebook);
            whatsAppIcon = findViewById(R.id.whats_app);
            twitterIcon = findViewById(R.id.twitter);
            instagramIcon = findViewById(R.id.instagram);
            moreIcon = findViewById(R.id.more);

            final ImageButton deleteImageButton = findViewById(R.id.delete);
            final ImageButton homeImageButton = findViewById(R.id.home);
            final ImageButton setWallImageButton = findViewById(R.id.setWall);




            // With no extras, media stays null and isFromEdit stays false.
            Bundle extras = getIntent().getExtras();

            // True when the caller set "isFrom"; it switches the screen between the delete button
            // and the home button.
            boolean isFromEdit = false;
            if (extras != null) {
                media=extras.getParcelable("media_object");
                isFromEdit = extras.getBoolean("isFrom", false);
            }
            // A missing URI means the file was not saved, so a long toast is shown and the
            // activity finishes without building the dialog or loading the image.
            if (media.getUriString() == null){
                Toast.makeText(
                getApplicationContext(),
                "File not saved successfully",
                Toast.LENGTH_LONG
            ).show();
                finish();
            }else{

                imageUri = Uri.parse(media.getUriString());

                confirmDialog = null;

                // The dialog uses a slide style and no title. The transparent window background
                // lets the inflated layout's own shape show, and CENTER gravity places it
                // mid-screen.
                confirmDialog = new Dialog(this, R.style.DialogSlideAnimationTopDown);

                confirmDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
                final View modal = ((LayoutInflater) Objects.requireNonNull(getSystemService(LAYOUT_INFLATER_SERVICE))).inflate(R.layout.delete_conformation_dialog2, null);
                confirmDialog.setContentView(modal);
                confirmDialog.setCancelable(true);

                if(confirmDialog.getWindow()!=null){
                    confirmDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
                    confirmDialog.getWindow().setGravity(Gravity.CENTER);
                }
                final LinearLayout confirmNoButton = modal.findViewById(R.id.delete_no_button);
                final LinearLayout confirmYesButton = modal.findViewById(R.id.delete_yes_button);

                confirmNoButton.setOnClickListener(this::dismissDialog);
                confirmYesButton.setOnClickListener(this::deleteMedia);

                // Opened from editing: delete is shown and home hidden; from anywhere else it is
                // the reverse.
                if (isFromEdit) {
                    deleteImageButton.setVisibility(View.VISIBLE);
                    homeImageButton.setVisibility(View.GONE);
                }else {
                    deleteImageButton.setVisibility(View.GONE);
                    homeImageButton.setVisibility(View.VISIBLE);
                }

                deleteImageButton.setOnClickListener(this::showDeleteDialog);
                homeImageButton.setOnClickListener(this::goHome);

                // Five separate loads of the same bounce resource, so each icon gets its own
                // instance and listener.
                facebookAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce);
                whatsAppAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce);
                twitterAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce);
                instagramAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce);
                moreAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.btn_bounce);

                this.facebookIcon.setOnClickListener(this::animateFacebookIcon);
                this.whatsAppIcon.setOnClickListener(this::animateWhatsAppIcon);
                this.twitterIcon.setOnClickListener(this::animateTwitterIcon);
                this.instagramIcon.setOnClickListener(this::animateInstagramIcon);
                this.moreIcon.setOnClickListener(this::animateMoreIcon);




                final GifImageView gifImage = findViewById(R.id.gif);
                final ImageView imageToShare = findViewById(R.id.shareImage);

                fileName = media.getName();
                // Names ending in "png" or "jpg" show the plain ImageView and names ending in
                // "gif" show the GifImageView; any other suffix leaves both views as the layout
                // sets them.
                if (fileName.endsWith("png") || fileName.endsWith("jpg")) {
                    gifImage.setVisibility(View.GONE);
                    imageToShare.setVisibility(View.VISIBLE);
                } else if (fileName.endsWith("gif")) {
                    gifImage.setVisibility(View.VISIBLE);
                    imageToShare.setVisibility(View.GONE);
                }
                if (fileName != null) {
                    // Example: "photo.jpg" gives true and is loaded by Glide; "clip.gif" gives
                    // false and goes to the GIF decoder below.
                    isPng = fileName.endsWith(".png") || fileName.endsWith(".jpg");
                    // The wallpaper button appears only for png, gif or jpg suffixes.
                    if (fileName.endsWith("png") || fileName.endsWith("gif") || fileName.endsWith("jpg")) {
                        setWallImageButton.setVisibility(View.VISIBLE);
                    } else {
                        setWallImageButton.setVisibility(View.GONE);
                    }
                }
                if (isPng) {
                    // skipMemoryCache makes Glide decode from the URI instead of returning a
                    // bitmap held in its memory cache.
                    RequestOptions requestOptions = new RequestOptions().skipMemoryCache(true);

                    // Both callbacks hide the spinner. Returning false lets Glide carry on with
                    // its normal handling, so the target still receives the image or the error.
                    Glide.with(getApplicationContext()).load(media.getUriString()).apply(requestOptions).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(GlideException glideException, Object o, Target<Drawable> target, boolean b) {

                            shareSpinner.setVisibility(View.GONE);

                            Toast.makeText(
                            ShareActivity.this,
                            "Error Occurred",
                            Toast.LENGTH_SHORT
                        ).show();
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(Drawable drawable, Object o, Target<Drawable> target, DataSource dataSource, boolean b) {
                            shareSpinner.setVisibility(View.GONE);
                            return false;
                        }
                    }).into(imageToShare);
                }else{
                    try {
                        // The GIF is decoded from the content resolver by URI. A loop count of 0
                        // makes it repeat without end. The spinner is hidden only on success;
                        // after an IOException it stays visible.
                        GifDrawable gifFromStream=new GifDrawable(getContentResolver(), Uri.parse(media.getUriString()));
                        gifFromStream.setLoopCount(0);
                        gifFromStream.setLoopCount(0);
                        gifImage.setImageDrawable(gifFromStream);
                        gifImage.invalidate();
                        shareSpinner.setVisibility(View.GONE);
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
                setWallImageButton.setOnClickListener(this::setAsWallpaper);
            }
            facebookAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {
                    String mimeType = "";
                    if (fileName.endsWith("png") || fileName.endsWith("jpg")) {
                        mimeType = "image/*";
                    } else if (fileName.endsWith("gif")) {
                        mimeType = "image/gif";
                    }else{
                        return;
                    }
                    try {
                        // setPackage limits the chooser to activities in that one package; when
                        // the package is absent, a long toast is shown instead.
                        if (isAppInstalled("com.facebook.katana")){
                        try {
                            if (imageUri != null) {
                                Intent imageIntent = new Intent(Intent.ACTION_SEND);
                                imageIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                imageIntent.setType(mimeType);
                                imageIntent.setPackage("com.facebook.katana");
                                startActivity(Intent.createChooser(imageIntent, "Share Image"));
                            }

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    else {
                            Toast.makeText(
                                getApplicationContext(),
                                "Facebook is not currently installed",
                                Toast.LENGTH_LONG
                        ).show();
                    }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }

                }

                @Override
                public void onAnimationEnd(Animation animation) {

                }

                @Override
                public void onAnimationRepeat(Animation animation) {
                }

            });

            // Shares when the bounce ends. The read-URI grant is added so the receiving app can
            // open the content URI. The intent is started directly, without a chooser.
            whatsAppAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    String mimeType = "";
                    if (fileName.endsWith("png") || fileName.endsWith("jpg")) {
                        mimeType = "image/*";
                    } else if (fileName.endsWith("gif")) {
                        mimeType = "image/gif";
                    }else{
                        return;
                    }
                    try {
                        if (isAppInstalled("com.whatsapp")) {
                            try {
                                if (imageUri != null) {
                                    Intent whatsappIntent = new Intent();
                                    whatsappIntent.setAction(Intent.ACTION_SEND);
                                    whatsappIntent.setPackage("com.whatsapp");
                                    whatsappIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                    whatsappIntent.setType(mimeType);
                                    whatsappIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(whatsappIntent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                            else {
                                Toast.makeText(
                                        getApplicationContext(),
                                        "WhatsApp is not currently installed",
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });


            // Same flow as the other direct shares, but no read-URI grant flag is added to this
            // intent.
            twitterAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    String mimeType = "";
                    if (fileName.endsWith("png") || fileName.endsWith("jpg")) {
                        mimeType = "image/*";
                    } else if (fileName.endsWith("gif")) {
                        mimeType = "image/gif";
                    }else{
                        return;
                    }
                    try {
                        if (isAppInstalled("com.twitter.android")) {
                            if (imageUri != null) {
                                Intent twitterActivity = new Intent(Intent.ACTION_SEND);
                                twitterActivity.putExtra(Intent.EXTRA_STREAM, imageUri);
                                twitterActivity.setType(mimeType);
                                twitterActivity.setPackage("com.twitter.android");
                                startActivity(twitterActivity);
                            }
                            }
                            else {
                                Toast.makeText(
                                        getApplicationContext(),
                                        "Twitter is not currently installed",
                                        Toast.LENGTH_LONG
                                ).show();
                            }
                    }catch (Exception e){
                        e.printStackTrace();
                    }

                }


                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // setFlags replaces any flags on the intent with the read-URI grant only.
            instagramAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    String mimeType = "";
                    if (fileName.endsWith("png") || fileName.endsWith("jpg")) {
                        mimeType = "image/*";
                    } else if (fileName.endsWith("gif")) {
                        mimeType = "image/gif";
                    }else{
                        return;
                    }
                    try {
                        if (isAppInstalled("com.instagram.android")) {
                            try {
                                if (imageUri != null) {
                                    Intent instagramIntent = new Intent();
                                    instagramIntent.setAction(Intent.ACTION_SEND);
                                    instagramIntent.setPackage("com.instagram.android");
                                    instagramIntent.putExtra(Intent.EXTRA_STREAM, imageUri);
                                    instagramIntent.setType(mimeType);
                                    instagramIntent.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                                    startActivity(instagramIntent);
                                }
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    }
                    else {
                            Toast.makeText(
                                    getApplicationContext(),
                                    "Instagram is not currently installed",
                                    Toast.LENGTH_LONG
                            ).show();
                        }
                    }
                    catch (Exception e){
                        e.printStackTrace();
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });
            // No package is set, so the chooser lists every app that accepts ACTION_SEND for the
            // MIME type. NEW_TASK is set on the inner intent only.
            moreAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @Override
                public void onAnimationEnd(Animation animation) {
                    String mimeType = "";
                    if (fileName.endsWith("png") || fileName.endsWith("jpg")) {
                        mimeType = "image/*";
                    } else if (fileName.endsWith("gif")) {
                        mimeType = "image/gif";
                    }else{
                        return;
                    }
                    try {
                    if (imageUri != null) {
                        Intent share = new Intent(Intent.ACTION_SEND);

                        share.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

                        share.setType(mimeType);

                        share.putExtra(Intent.EXTRA_STREAM, imageUri);

                        startActivity(Intent.createChooser(share, "Share using"));
                    }}catch (Exception e){
                        e.printStackTrace();
                    }
                }


                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });





        }catch (Exception e){
            e.printStackTrace();
        }
    }

    /**
     * The on-demand ad and the ad view are destroyed. The preloaded ad and the loader are only
     * dereferenced, leaving their release to whoever owns them.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if( preloadedAd != null) {
                preloadedAd=null;
            }
            if (nativeAd!=null){
                nativeAd.destroy();
                nativeAd=null;
            }
            if( adLoader!= null) {
                adLoader=null;
            }
            if(nativeAdView!=null){
                nativeAdView.destroy();
                nativeAdView=null;
            }
        }catch (Exception e){
            e.printStackTrace();
        }
    }

}
