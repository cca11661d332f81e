/*
 * Shows an exit screen with six promoted-app slots, a rate-us banner that switches between two
 * views, and a rating dialog. onCreate finds the views and fills adList from a JSON exit-ads file,
 * or from DefaultAppAds when the file is empty or missing; bindAdList then pushes adList into
 * appSlots. A polling runnable waits for LauncherActivity.isExitAdShown() and then re-reads the
 * file and rebinds once. About 1.5 s after creation, toggleRunnable begins swapping rateUsText and
 * rateUsLayout every 1.5 s until a tap opens the rate dialog. In the dialog, the shared rating
 * field and HandAnimationListener loop a hand hint while no stars are chosen, and submitting opens
 * either the store listing or a feedback email.
 */
package galsavio.funny_photo_editor.exitpage_new;

import android.animation.Animator;
import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.FileProvider;

import galsavio.funny_photo_editor.LauncherActivity;
import galsavio.funny_photo_editor.R;
import galsavio.funny_photo_editor.SimpleRatingBar;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Objects;

import util.PremiumChecker;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ExitActivity extends AppCompatActivity implements
        SimpleRatingBar.OnRatingBarChangeListener {
    /**
     * Raw text read from exitAdsPath in onCreate; readExitAdsFile returns an empty string when the
     * file does not exist, and the field stays null only if the read throws.
     */
    private String adJson;
    /**
     * The list shown in the slots. The polling runnable replaces its contents in place, so click
     * listeners made by bindAdList, which hold this same list, open the new entries by index.
     */
    private ArrayList<model.AppAd> adList;
    /**
     * The "RatePreference" store; onRateSubmit writes "RateClick" = true to it on every submit,
     * whatever the rating.
     */
    private SharedPreferences prefs;
    private SharedPreferences.Editor prefsEditor;
    private RelativeLayout rateUsLayout;
    private Animator layoutRevealAnimator;
    /**
     * The last star value the user picked. It is reset to 0 whenever the dialog or hand hint
     * starts; 0 means nothing was picked, and both onRateSubmit and HandAnimationListener branch
     * on it.
     */
    float rating;
    /**
     * Package-visible, like handImage and ratingBar, because HandAnimationListener restarts the
     * hint through them.
     */
    Animation handAnimation;
    ImageView handImage;
    private Dialog rateDialog;
    private TextView rateUsText;
    /**
     * Path of the exit-ads JSON; it is set in onCreate before readExitAdsFile is first called.
     */
    private String exitAdsPath;
    private Animator textRevealAnimator;
    private TextView rate5StarsText;
    SimpleRatingBar ratingBar;
    /**
     * Runs the polling runnable from onCreate; onDestroy drops its pending posts.
     */
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Index i here pairs with titleIds[i] to form one AppSlot, so both arrays must keep the same
     * length and order.
     */
    private final int[] imageIds = new int[]{
            R.id.app_image_1, R.id.app_image_2,
            R.id.app_image_3, R.id.app_image_4,
            R.id.app_image_5, R.id.app_image_6
    };

    private final int[] titleIds = new int[]{
            R.id.app_title_1, R.id.app_title_2,
            R.id.app_title_3, R.id.app_title_4,
            R.id.app_title_5, R.id.app_title_6
    };

    /**
     * One promoted-app cell: its icon view and its title view.
     */
    private static class AppSlot {
        ImageView image;
        TextView title;
    }

    private final ArrayList<AppSlot> appSlots = new ArrayList<>();
    /**
     * Holds only the delayed hand restarts posted by HandAnimationListener. stopHandAnimation and
     * onDestroy clear it so the hint stops once a rating is picked.
     */
    final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * Holds only reposts of toggleRunnable, so stopToggle can cancel the banner loop without
     * touching other posts.
     */
    private final Handler revealHandler = new Handler(Looper.getMainLooper());

    /**
     * Each run shows whichever of rateUsText and rateUsLayout is hidden and hides the other. On
     * Lollipop and later the incoming view opens with a 1 s circular reveal, and the outgoing view
     * is hidden only when that reveal ends; on older versions the swap is instant.
     */
    private Runnable toggleRunnable = new Runnable() {
        @Override
        public void run() {
            try {
                if (rateUsText.getVisibility() == View.VISIBLE) {

                    if (rateUsLayout != null) {
                        // Brings the incoming view above the outgoing one, which stays visible
                        // until the reveal ends, so the reveal draws on top of it.
                        rateUsLayout.bringToFront();
                        rateUsLayout.setVisibility(View.INVISIBLE);
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                            try {
                                // The reveal starts from the left edge at mid-height and grows to
                                // twice the width, which covers the whole view. For a 300×80 view,
                                // the centre is (0, 40) and the end radius is 600, larger than the
                                // roughly 305 px diagonal.
                                final int reveal_y = rateUsLayout.getHeight() / 2;
                                final int reveal_x = rateUsLayout.getWidth() * 2;

                                layoutRevealAnimator = ViewAnimationUtils.createCircularReveal(rateUsLayout,
                                        0,
                                        reveal_y,
                                        0.0f,
                                        reveal_x);
                                layoutRevealAnimator.setDuration(1000);
                                rateUsLayout.setVisibility(View.VISIBLE);
                                layoutRevealAnimator.start();
                                // Adding the listener right after start() still catches the end,
                                // because the animator advances on later frames.
                                layoutRevealAnimator.addListener(new Animator.AnimatorListener() {
                                    @Override
                                    public void onAnimationStart(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationEnd(Animator animation) {
                                        // Hides the text only once the layout fully covers it, so
                                        // the banner area never shows empty.
                                        if (rateUsText.getVisibility() == View.VISIBLE) {
                                            rateUsText.setVisibility(View.GONE);
                                        }
                                    }

                                    @Override
                                    public void onAnimationCancel(Animator animation) {

                                    }

                                    @Override
                                    public void onAnimationRepeat(Animator animation) {

                                    }
                                });
                            } catch (Exception exception) {
                                exception.printStackTrace();
                            }
                        } else {
                            // Without circular reveal, the swap happens in one step.
                            if (rateUsText.getVisibility() == View.VISIBLE) {
                                rateUsText.setVisibility(View.GONE);
                            }
                            rateUsLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } else {
                    rateUsText.bringToFront();
                    rateUsText.setVisibility(View.INVISIBLE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        try {
                            final int reveal_y = rateUsText.getHeight() / 2;
                            final int reveal_x = rateUsText.getWidth() * 2;
                            textRevealAnimator = ViewAnimationUtils.createCircularReveal(rateUsText,
                                    0,
                                    reveal_y,
                                    0.0f,
                                    reveal_x);
                            textRevealAnimator.setDuration(1000);
                            rateUsText.setVisibility(View.VISIBLE);
                            textRevealAnimator.start();
                            textRevealAnimator.addListener(new Animator.AnimatorListener() {
                                @Override
                                public void onAnimationStart(Animator animation) {

                                }

                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // rateUsLayout can be null here because onDestroy clears it.
                                    if (rateUsLayout != null && rateUsLayout.getVisibility() == View.VISIBLE) {
                                        rateUsLayout.setVisibility(View.GONE);
                                    }

                                }

                                @Override
                                public void onAnimationCancel(Animator animation) {

                                }

                                @Override
                                public void onAnimationRepeat(Animator animation) {

                                }
                            });
                        } catch (Exception exception) {
                            exception.printStackTrace();
                        }
                    } else {
                        if (rateUsLayout != null && rateUsLayout.getVisibility() == View.VISIBLE) {
                            rateUsLayout.setVisibility(View.GONE);
                        }
                        rateUsText.setVisibility(View.VISIBLE);
                    }
                }
            } finally {

                // Reposts from finally, so even a run that throws keeps the 1.5 s loop going until
                // stopToggle or onDestroy removes it.
                revealHandler.postDelayed(toggleRunnable, 1500);
            }
        }
    };

    /**
     * Posting through the view queues the first toggle on the UI thread; later runs come from
     * revealHandler. The loop does not start if onDestroy has already nulled the layout or the
     * runnable.
     */
    private void startRevealLoop() {
        if (rateUsLayout != null && toggleRunnable != null) {
            rateUsLayout.post(toggleRunnable);
        }
    }

    /**
     * First tries the ad's link as given. If no app can open it, builds a web store URL from the
     * text after the first '='. If that also fails, a toast is shown. Other exceptions, such as a
     * bad index or a link with no '=', are only logged.
     */
    private void openAdLink(ArrayList ads, int index, View view) {
        try {
            final Uri uri = Uri.parse(((model.AppAd)ads.get(index)).getPlayStoreLink());
            final Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        } catch (ActivityNotFoundException ex) {
            ex.printStackTrace();
            try {
                final Uri uri = Uri.parse("https://play.google.com/store/apps/details?id=" + ((model.AppAd)ads.get(index)).getPlayStoreLink().split("=")[1]);
                final Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            } catch (ActivityNotFoundException e) {
                e.printStackTrace();
                Toast.makeText(this, getString(R.string.no_app_found), Toast.LENGTH_SHORT).show();
            } catch (Exception e) {
                e.printStackTrace();
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Dismissing also fires the dismiss listener, which stops the hand hint.
     */
    private void dismissRateDialog(View view) {
        rateDialog.dismiss();
    }

    /**
     * Setting rating to 0 keeps HandAnimationListener looping. A new listener is attached to the
     * shared handAnimation on each call, replacing the previous one.
     */
    private void showHandAnimation() {
        try {
            rating = 0f;
            handImage.startAnimation(handAnimation);
            handImage.setVisibility(View.VISIBLE);
            handAnimation.setAnimationListener(new HandAnimationListener(this));

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Decides where a submit goes. A rating of 0 (no stars picked) or 4 and above opens the store
     * listing and closes the dialog. Any value between, such as 2, opens an email chooser
     * prefilled with device details and leaves the dialog open.
     */
    private void onRateSubmit(View view) {
        try {
            prefsEditor = prefs.edit();
            prefsEditor.putBoolean("RateClick", true);
            prefsEditor.apply();
            if (rating == 0) {
                openStoreListing();
                if (rateDialog != null) {
                    if (rateDialog.isShowing()) {
                        rateDialog.dismiss();
                    }
                }
            } else if (rating >= 4) {
                openStoreListing();
                if (rateDialog != null) {
                    if (rateDialog.isShowing()) {
                        rateDialog.dismiss();
                    }
                }
            } else {
                try {
                    int height;
                    int width;
                    final DisplayMetrics displayMetrics = new DisplayMetrics();
                    // On the premium path, real metrics include the system bars; the other path
                    // reads the default display's app-area metrics.
                    if (PremiumChecker.isPremium()) {
                        getDisplay().getRealMetrics(displayMetrics);
                    } else {
                        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                    }
                    height = displayMetrics.heightPixels;
                    width = displayMetrics.widthPixels;
                    String deviceDetail = "\n Model: " + Build.MODEL + " (" + Build.MANUFACTURER + ")";
                    deviceDetail += "\n OS: " + Build.VERSION.RELEASE;
                    deviceDetail += "\n Device: " + Build.DEVICE;
                    // Produces a line such as " Screen: 1080 X2340", with width first.
                    deviceDetail += "\n Screen: " + width + " X" + height;
                    Intent send = new Intent(Intent.ACTION_SEND);
                    send.setType("message/rfc822");
                    send.putExtra(Intent.EXTRA_EMAIL, new String[]{"feedback@mail.example"});
                    send.putExtra(Intent.EXTRA_TEXT, deviceDetail);
                    startActivity(Intent.createChooser(send, "Send feedback..."));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, "There are no email clients installed.", Toast.LENGTH_SHORT).show();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * The dialog is cancelable, so back presses also end here and stop the hint.
     */
    private void onRateDialogDismissed(DialogInterface di) {
        stopHandAnimation();
    }

    /**
     * Opens this app's own listing using the market scheme and the package name. If that fails, it
     * falls back to the R.string.app_link URL, and if that also fails it shows a toast.
     */
    private void openStoreListing() {
        try {
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(uri);
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            e.printStackTrace();
            try {
                Uri uri = Uri.parse(getString(R.string.app_link));
                Intent intent = new Intent(Intent.ACTION_VIEW);
                intent.setData(uri);
                startActivity(intent);
            } catch (ActivityNotFoundException ex) {
                ex.printStackTrace();
                Toast.makeText(getApplicationContext(),
                        getString(R.string.no_app_found),
                        Toast.LENGTH_SHORT).show();

            } catch (Exception exception) {
                exception.printStackTrace();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Fills slots in index order for min(slot count, ads.size()) entries. Slots past the end of
     * ads are left as they were. Only a local icon file sets the image; entries without one keep
     * the layout's default picture.
     */
    private void bindAdList(ArrayList<model.AppAd> ads) {
        try {
            for (int i = 0; i < appSlots.size(); i++) {

                AppSlot slot = appSlots.get(i);
                if (i < ads.size()) {
                    slot.title.setText(ads.get(i).getAppName());
                    slot.image.setContentDescription(ads.get(i).getAppName());

                    if (ads.get(i).getLocalIconPath() != null) {
                        try {
                            final File imgFile = new File(ads.get(i).getLocalIconPath());
                            if (imgFile.exists()) {
                                Uri uri;
                                // From API 23, a content URI is built through FileProvider with
                                // this authority. A provider with that authority must be declared,
                                // or getUriForFile throws; that exception is caught below and the
                                // slot keeps its old image. Older versions use a plain file URI.
                                if (Build.VERSION.SDK_INT > Build.VERSION_CODES.LOLLIPOP_MR1) {
                                    uri = FileProvider.getUriForFile(this, "galsavio.funny_photo_editor.fileprovider", imgFile);
                                } else {
                                    uri = Uri.fromFile(imgFile);
                                }
                                slot.image.setImageURI(uri);
                            }

                        } catch (Exception ex) {
                            ex.printStackTrace();
                        }
                    }

                    // The lambda needs an effectively final index. Because the list is read only
                    // at click time, in-place updates to adList change which app the slot opens.
                    int finalI = i;
                    slot.image.setOnClickListener(view -> {
                        openAdLink(ads, finalI, view);
                    });
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds a new dialog on every call and resets rating. The hint starts 200 ms later on a
     * separate handler, which stopHandAnimation's clearing of uiHandler does not cancel.
     */
    private void showRateDialog() {
        try {
            rating = 0f;
            rateDialog = new Dialog(this);
            rateDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            rateDialog.setContentView(R.layout.dialog_rate_app);
            // Taps outside do not close the dialog, but back does.
            rateDialog.setCanceledOnTouchOutside(false);
            rateDialog.setCancelable(true);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            layoutParams.copyFrom(Objects.requireNonNull(rateDialog.getWindow()).getAttributes());
            // These WRAP_CONTENT sizes take effect only when the params are applied to the window
            // further down.
            layoutParams.width = ViewGroup.LayoutParams.WRAP_CONTENT;
            layoutParams.height = ViewGroup.LayoutParams.WRAP_CONTENT;
            handImage = rateDialog.findViewById(R.id.hand_image_view);

            ImageView close = rateDialog.findViewById(R.id.close_rate_dialog);
            rate5StarsText = rateDialog.findViewById(R.id.rate_5_stars);
            ratingBar = rateDialog.findViewById(R.id.simple_rating_bar);
            ratingBar.setOnRatingBarChangeListener(this);

            close.setOnClickListener(v -> {
                this.dismissRateDialog(v);
            });

            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                this.showHandAnimation();
            }, 200L);

            rate5StarsText.setOnClickListener(view -> {
                this.onRateSubmit(view);
            });

            rateDialog.getWindow().setAttributes(layoutParams);
            // A transparent window background lets only the dialog layout's own drawing show.
            rateDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));

            rateDialog.setOnDismissListener((DialogInterface dialog) -> {
                this.onRateDialogDismissed(dialog);
            });

            // Does not show the dialog if the activity is finishing, since a dialog cannot be
            // shown over a finishing activity.
            if (!isFinishing() && rateDialog != null && !rateDialog.isShowing()) {
                rateDialog.show();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes only the pending repost; a reveal already running still finishes and hides the other
     * view.
     */
    private void stopToggle() {
        try {
            revealHandler.removeCallbacks(toggleRunnable);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Expects an object with an "exit_ads" array. Each entry needs app_name, app_icon_link,
     * app_play_store_link and version_number, while local_path_for_app_icon is optional. A missing
     * required key throws to the outer catch, so the list keeps the entries parsed before the bad
     * one. Invalid or empty JSON gives an empty list.
     */
    private ArrayList<model.AppAd> parseAdList(String exitAds) {
        ArrayList<model.AppAd> adsList = new ArrayList<>();
        try {
            JSONObject jsonObject = new JSONObject(exitAds);
            if (jsonObject != JSONObject.NULL) {
                JSONArray ads = jsonObject.getJSONArray("exit_ads");
                if (ads != null && ads.length() > 0) {
                    for (int idx = 0; idx < ads.length(); idx++) {
                        JSONObject appObj = ads.getJSONObject(idx);
                        if (appObj != JSONObject.NULL) {
                            model.AppAd appAd = new model.AppAd();
                            appAd.setAppName(appObj.getString("app_name"));
                            appAd.setAppIconLink(appObj.getString("app_icon_link"));
                            // A missing icon path is only logged; the entry is still added with a
                            // null local path.
                            try {
                                String localPath = appObj.getString("local_path_for_app_icon");
                                if (localPath != null) {
                                    appAd.setLocalIconPath(localPath);
                                }
                            } catch (JSONException e) {
                                e.printStackTrace();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            appAd.setPlayStoreLink(appObj.getString("app_play_store_link"));
                            appAd.setVersionNumber(appObj.getInt("version_number"));
                            adsList.add(appAd);
                        }
                    }
                }
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return adsList;
    }

    /**
     * Opens the dialog and stops the banner, which stays on whichever view was showing.
     */
    private void onRateUsClick(View view) {
        try {
            showRateDialog();
            stopToggle();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Same as onRateUsClick, for taps on the layout half of the banner.
     */
    private void onRateLayoutClick(View view) {
        try {
            showRateDialog();
            stopToggle();

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onExitClick(View view) {
        finish();
    }

    /**
     * Stores only changes marked fromUser. The submit label reads feedback for 3 or fewer stars
     * and rate_5_star above that; for example, 4 stars shows rate_5_star, and onRateSubmit then
     * opens the store.
     */
    @Override
    public void onRatingChanged(SimpleRatingBar simpleRatingBar, float rating, boolean fromUser) {
        if (fromUser) {
            try {
                this.rating = rating;
                stopHandAnimation();
                if (rating <= 3) {
                    rate5StarsText.setText(getString(R.string.feedback));
                } else {
                    rate5StarsText.setText(getString(R.string.rate_5_star));
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * The steps run in order: views and listeners, then slots, then ad data, then binding, then
     * polling, then the delayed banner loop. appSlots must be built before bindAdList runs, or
     * nothing is bound.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_exit_net);

        try {
            // Premium builds read from the app-specific external directory, others from the shared
            // external storage root; both paths end in the same relative file.
            if (PremiumChecker.isPremium()) {
                exitAdsPath = getExternalFilesDir(null).getAbsolutePath() + "/" + ".Visu/scripts/vs_exitAds.txt";
            } else {
                exitAdsPath = Environment.getExternalStorageDirectory() + "/" + ".Visu/scripts/vs_exitAds.txt";
            }

            final Animation startAnimation = AnimationUtils.loadAnimation(this, R.anim.exit_anim);
            // One Animation instance is shared by all six slot images, with its duration set to
            // 1700 ms.
            startAnimation.setDuration(1700);
            handAnimation = AnimationUtils.loadAnimation(this, R.anim.hand_up);

            rateUsLayout = findViewById(R.id.rate_us_relative_layout);
            rateUsText = findViewById(R.id.rate_us);

            final Button exitBtn = findViewById(R.id.exit);
            prefs = getApplicationContext().getSharedPreferences("RatePreference", Context.MODE_PRIVATE);
            rateUsText.setOnClickListener(view -> {
                this.onRateUsClick(view);
            });
            rateUsLayout.setOnClickListener(view -> {
                this.onRateLayoutClick(view);
            });

            exitBtn.setOnClickListener(view -> {
                this.onExitClick(view);
            });

            for (int i = 0; i < imageIds.length; i++) {
                AppSlot slot = new AppSlot();
                slot.image = findViewById(imageIds[i]);
                slot.title = findViewById(titleIds[i]);
                slot.image.startAnimation(startAnimation);
                appSlots.add(slot);

            }

            adList = new ArrayList<>();

            try {
                adJson = readExitAdsFile();
            } catch (Exception e) {
                e.printStackTrace();
            }
            // When the file gives no text, six defaults with only a name and link are used, so
            // DefaultAppAds.STORE_LINKS and TITLES need at least six entries each.
            if (adJson != null && adJson.length() > 0) {
                adList = parseAdList(adJson);
            } else {
                for (int i = 0; i < 6; i++) {
                    model.AppAd appAd = new model.AppAd();
                    appAd.setPlayStoreLink(DefaultAppAds.STORE_LINKS[i]);
                    appAd.setAppName(DefaultAppAds.TITLES[i]);
                    adList.add(appAd);
                }

            }
            bindAdList(adList);

            // Checks every 2 s until LauncherActivity reports the exit ad shown. It then stops
            // reposting, waits 500 ms, and re-reads and rebinds the file once.
            final Runnable waitRunnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        if (LauncherActivity.isExitAdShown()) {

                            runOnUiThread(() -> {
                                new Handler(Looper.getMainLooper()).postDelayed(() -> {
                                    String adJsonUpdated = null;
                                    try {
                                        adJsonUpdated = readExitAdsFile();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (adJsonUpdated != null && adJsonUpdated.length() > 0) {
                                        ArrayList<model.AppAd> adListUpdated = parseAdList(adJsonUpdated);
                                        // The list is cleared only when the new parse has entries.
                                        // For example, with six defaults and four parsed ads, the
                                        // list becomes those four; with zero parsed ads, the
                                        // defaults stay.
                                        if (adListUpdated.size() > 0) {
                                            adList.clear();
                                        }
                                        adList.addAll(adListUpdated);
                                        bindAdList(adList);
                                    }
                                }, 500L);
                            });

                        } else {
                            mainHandler.postDelayed(this, 2000L);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            };

            // The first check runs as soon as the main queue reaches it.
            mainHandler.postDelayed(waitRunnable, 0L);

            // This handler is not cleared in onDestroy; the null checks in startRevealLoop cover a
            // late run.
            new Handler(Looper.getMainLooper()).postDelayed(() -> {
                this.startRevealLoop();

            }, 1500L);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every pending post this class makes through its handlers, closes the dialog and
     * cancels animations. Listeners are removed before cancel(), because cancel() calls
     * onAnimationEnd, which would then touch views this method has just cleared.
     */
    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            if (mainHandler != null) mainHandler.removeCallbacksAndMessages(null);

            if (uiHandler != null) uiHandler.removeCallbacksAndMessages(null);

            if (revealHandler != null && toggleRunnable != null)
                revealHandler.removeCallbacks(toggleRunnable);
            // If the delayed startRevealLoop post still runs after this, it sees the nulls and
            // does nothing.
            if (toggleRunnable != null) toggleRunnable = null;

            rateUsLayout = null;

            if (rateDialog != null && rateDialog.isShowing()) {
                rateDialog.dismiss();
                rateDialog = null;
            }

            if (handImage != null) {
                handImage.clearAnimation();
                handImage = null;
            }

            if (handAnimation != null) {
                handAnimation.cancel();
                handAnimation = null;
            }

            if (layoutRevealAnimator != null) {
                layoutRevealAnimator.removeAllListeners();
                layoutRevealAnimator.cancel();
                layoutRevealAnimator = null;
            }

            if (textRevealAnimator != null) {
                textRevealAnimator.removeAllListeners();
                textRevealAnimator.cancel();
                textRevealAnimator = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Clearing uiHandler drops any queued hint restart. Before the first dialog, handImage is
     * null, and the exception that follows is caught and logged.
     */
    private void stopHandAnimation() {
        try {
            // stop all hand animation callbacks
            uiHandler.removeCallbacksAndMessages(null);
            handImage.clearAnimation();
            handImage.setVisibility(View.INVISIBLE);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Joins all lines without separators and returns an empty string when the file is missing. IO
     * errors are logged rather than thrown.
     */
    public String readExitAdsFile() {
        StringBuilder text = new StringBuilder();
        File file = new File(exitAdsPath);
        if (file.exists()) {
            BufferedReader br = null;

            try {
                br = new BufferedReader(new FileReader(file));

                String line;

                try {
                    while ((line = br.readLine()) != null) {
                        text.append(line);
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                    if (text.length() > 0) {
                        text.delete(0, text.length() - 1);
                    }
                }
            } catch (IOException e) {
                e.printStackTrace();
                return text.toString();
            } finally {
                // Closes the reader on every path, including the early return in the catch.
                if (br != null) {
                    try {
                        br.close();
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                }
            }
        }

        return text.toString();
    }
}
