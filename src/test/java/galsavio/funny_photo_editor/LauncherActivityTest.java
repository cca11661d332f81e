package galsavio.funny_photo_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import androidx.lifecycle.ProcessLifecycleOwnerInitializer;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

import galsavio.funny_photo_editor.exitpage_new.ExitActivity;

/** The home grid the splash opens: its buttons, online images, permissions, update check and exit page. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w411dp-h891dp-xxhdpi")
public class LauncherActivityTest {
    private Context context;

    @Before
    public void setUp() {
        contentserver.ContentServer.start();
        Robolectric.setupContentProvider(ProcessLifecycleOwnerInitializer.class, "galsavio.funny_photo_editor.lifecycle-process");
        context = RuntimeEnvironment.getApplication();
    }

    private LauncherActivity openHome(boolean storageAllowed) throws Exception {
        if (storageAllowed) {
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_MEDIA_IMAGES, Manifest.permission.CAMERA);
        }
        LauncherActivity home = Robolectric.buildActivity(LauncherActivity.class).setup().get();
        AppStart.runUntilNext(home, 1500);
        return home;
    }

    private static RecyclerView grid(Activity home) {
        return home.findViewById(R.id.funnyImagesRecyclerView);
    }

    private static View row(Activity home, int position) throws Exception {
        grid(home).scrollToPosition(position);
        AppStart.runUntilNext(home, 300);
        return grid(home).findViewHolderForAdapterPosition(position).itemView;
    }

    private static Dialog latestDialog() {
        return ShadowDialog.getLatestDialog();
    }

    private static View findText(View root, String text) {
        ArrayList<View> found = new ArrayList<>();
        root.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }

    private File funnyImages() {
        return new File(StorageUtils.getStoragePath(context) + "/Funny Photo Editor/.funnyImages");
    }

    // The title row's four buttons each open their screen; the local image comes first,
    // then the 99 online ones with the seven ad rows, which stay empty as no ad fills.
    @Test
    public void homeGridShowsImagesAndOpensItsScreens() throws Exception {
        funnyImages().mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(funnyImages(), "100.jpg"))) {
            Bitmap.createBitmap(48, 64, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        LauncherActivity home = openHome(true);
        assertEquals(View.GONE, home.findViewById(R.id.blocker_layout).getVisibility());
        RecyclerView.Adapter<?> adapter = grid(home).getAdapter();
        assertEquals(1 + 1 + 99 + 7, adapter.getItemCount());
        assertEquals(1, adapter.getItemViewType(0));
        assertEquals(0, adapter.getItemViewType(1));
        assertEquals(2, adapter.getItemViewType(5));
        assertEquals(0, ((android.view.ViewGroup) row(home, 5).findViewById(R.id.popup_ad_place_holder)).getChildCount());

        int[] buttons = {R.id.select_photo_layout, R.id.funny_frame_layout, R.id.funny_camera_layout, R.id.creations_layout};
        Class<?>[] screens = {TabSearching.class, FunnyFramesActivity.class, MyActivity.class, CreationDisplay.class};
        for (int i = 0; i < buttons.length; i++) {
            row(home, 0).findViewById(buttons[i]).performClick();
            Intent next = AppStart.runUntilNext(home, 3000);
            assertNotNull(screens[i].getSimpleName(), next);
            assertEquals(screens[i].getName(), next.getComponent().getClassName());
            if (i == 0) {
                assertEquals(StorageUtils.EditorFeature.FUNNY_EDITOR, next.getSerializableExtra("AwesomeEnum"));
            }
        }
        // A local tile opens in the editor at once.
        row(home, 1).findViewById(R.id.root_layout).performClick();
        Intent editor = AppStart.runUntilNext(home, 2000);
        assertEquals(FunnyImageEditingActivity.class.getName(), editor.getComponent().getClassName());
        assertEquals(new File(funnyImages(), "100.jpg").getAbsolutePath(), editor.getStringExtra("IMAGE_PATH"));
    }

    // An online tile asks to confirm, the download lands in .funnyImages and the editor
    // opens on it.
    @Test
    public void onlineTileDownloadsIntoTheEditor() throws Exception {
        LauncherActivity home = openHome(true);
        // With the server gone the download fails: nothing is saved and the editor stays shut.
        contentserver.ContentServer.stop();
        try {
            row(home, 3).findViewById(R.id.root_layout).performClick();
            AppStart.runUntilNext(home, 400);
            latestDialog().findViewById(R.id.stickerDownloadConformationYes).performClick();
            assertNull(AppStart.runUntilNext(home, 3000));
        } finally {
            contentserver.ContentServer.start();
        }
        assertFalse(new File(funnyImages(), "3.jpg").exists());
        row(home, 3).findViewById(R.id.root_layout).performClick();
        AppStart.runUntilNext(home, 400);
        latestDialog().findViewById(R.id.stickerDownloadConformationYes).performClick();
        Intent editor = AppStart.runUntilNext(home, 5000);

        assertEquals(FunnyImageEditingActivity.class.getName(), editor.getComponent().getClassName());
        String path = editor.getStringExtra("IMAGE_PATH");
        assertEquals(new File(funnyImages(), "3.jpg").getAbsolutePath(), path);
        assertNotNull(BitmapFactory.decodeFile(path));
    }

    // Premium tile: no rewarded ad loads while online, so AdsManager grants the reward and
    // the image downloads.
    @Test
    public void premiumTileDownloadsWhenNoRewardedAdLoads() throws Exception {
        LauncherActivity home = openHome(true);
        row(home, 2).findViewById(R.id.root_layout).performClick();
        AppStart.runUntilNext(home, 400);
        latestDialog().findViewById(R.id.watch_frame_layout).performClick();
        Intent editor = AppStart.runUntilNext(home, 6000);

        assertNotNull("no editor after the rewarded flow", editor);
        assertEquals(new File(funnyImages(), "2.jpg").getAbsolutePath(), editor.getStringExtra("IMAGE_PATH"));
        assertFalse(home.loadVideoDialog.isShowing());
    }

    // Offline: only the refresh row follows the title, showing the error; tapping it offline keeps the error,
    // online it brings the images.
    @Test
    public void offlineGridOffersRefresh() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        android.net.NetworkInfo online = cm.getActiveNetworkInfo();
        shadowOf(cm).setActiveNetworkInfo(null);
        LauncherActivity home = openHome(true);
        assertEquals(2, grid(home).getAdapter().getItemCount());
        View refresh = row(home, 1);
        assertEquals(View.VISIBLE, refresh.findViewById(R.id.load_failed_text_view).getVisibility());
        refresh.findViewById(R.id.refresh_net_layout).performClick();
        AppStart.runUntilNext(home, 600);
        assertEquals(View.VISIBLE, refresh.findViewById(R.id.load_failed_text_view).getVisibility());

        shadowOf(cm).setActiveNetworkInfo(online);
        refresh.findViewById(R.id.refresh_net_layout).performClick();
        AppStart.runUntilNext(home, 600);
        assertEquals(1 + 100 + 7, grid(home).getAdapter().getItemCount());
    }

    // Without storage access a button first explains why, then asks; a denial with "don't
    // ask again" offers the app's settings page.
    @Test
    public void storagePermissionRationaleThenSettings() throws Exception {
        LauncherActivity home = openHome(false);
        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, true);
        row(home, 0).findViewById(R.id.select_photo_layout).performClick();
        AppStart.runUntilNext(home, 1500);
        findText(latestDialog().getWindow().getDecorView(), "Continue").performClick();
        AppStart.runUntilNext(home, 300);
        assertEquals(33, shadowOf(home).getLastRequestedPermission().requestCode);

        shadowOf(context.getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.READ_MEDIA_IMAGES, false);
        home.onRequestPermissionsResult(33, new String[]{Manifest.permission.READ_MEDIA_IMAGES}, new int[]{PackageManager.PERMISSION_DENIED});
        AlertDialog settings = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("You need to allow Access to Storage to use this feature in this App", shadowOf(settings).getMessage().toString());
        settings.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(300));
        assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(home).getNextStartedActivity().getAction());
    }

    // With no Play Store the update query fails, so the indicator stays hidden and the grid
    // is filled.
    @Test
    public void updateCheckFindsNoUpdate() throws Exception {
        LauncherActivity home = openHome(true);
        AppStart.runUntilNext(home, 1000);
        assertEquals(View.GONE, row(home, 0).findViewById(R.id.update_indicator_card).getVisibility());
        // The served library answered the app's query: no Play Store (error -9), so no update.
        String playCore = ShadowLog.getLogsForTag("PlayCore").toString();
        assertTrue(playCore, playCore.contains("AppUpdateService : onError(-9)"));
        assertTrue(playCore.contains("registerListener"));
        assertTrue(grid(home).getAdapter().getItemCount() > 100);
    }

    // Back opens the exit page with the fetched promoted apps; a low rating mails
    // feedback, a high one opens the store; Exit closes the home grid.
    @Test
    public void exitPageRatesAndCloses() throws Exception {
        LauncherActivity home = openHome(true);
        File list = new File(context.getExternalFilesDir(null), ".Visu/scripts/vs_exitAds.txt");
        for (int t = 0; t < 40 && !list.exists(); t++) AppStart.runUntilNext(home, 100);
        home.onBackPressed();
        org.robolectric.shadows.ShadowActivity.IntentForResult forResult = shadowOf(home).getNextStartedActivityForResult();
        assertEquals(40, forResult.requestCode);
        Intent exitIntent = forResult.intent;
        // An activity's own context, as on a device: the feedback mail reads its display.
        System.setProperty("robolectric.createActivityContexts", "true");
        ExitActivity exit;
        try {
            exit = Robolectric.buildActivity(ExitActivity.class, exitIntent).setup().get();
        } finally {
            System.clearProperty("robolectric.createActivityContexts");
        }
        AppStart.runUntilNext(exit, 500);
        assertEquals("App 1", ((TextView) exit.findViewById(R.id.app_title_1)).getText().toString());
        assertEquals("App 6", ((TextView) exit.findViewById(R.id.app_title_6)).getText().toString());
        AppStart.shoot(exit, 9);

        // Frames only as the clock moves: the rate dialog's endless hint would otherwise keep
        // advancing the clock inside one idle step and never return.
        ShadowChoreographer.setPaused(true);
        exit.findViewById(R.id.rate_us).performClick();
        AppStart.runUntilNext(exit, 400);
        Dialog rate = latestDialog();
        rate(rate, 2);
        rate.findViewById(R.id.rate_5_stars).performClick();
        Intent mail = shadowOf(exit).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, mail.getAction());
        Intent send = mail.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("feedback@mail.example", send.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);

        rate(rate, 5);
        rate.findViewById(R.id.rate_5_stars).performClick();
        assertEquals("market://details?id=galsavio.funny_photo_editor", shadowOf(exit).getNextStartedActivity().getDataString());

        // Without the fetched list the page shows the built-in apps.
        list.delete();
        ExitActivity plain = Robolectric.buildActivity(ExitActivity.class).setup().get();
        assertEquals("Photo Frames", ((TextView) plain.findViewById(R.id.app_title_1)).getText().toString());

        exit.findViewById(R.id.exit).performClick();
        assertTrue(exit.isFinishing());
        shadowOf(home).receiveResult(exitIntent, Activity.RESULT_CANCELED, null);
        assertTrue(home.isFinishing());
    }

    /** Taps the dialog's star bar where the given star lies. */
    private static void rate(Dialog dialog, int stars) {
        SimpleRatingBar bar = dialog.findViewById(R.id.simple_rating_bar);
        float x = bar.getWidth() * (stars - 0.5f) / 5f;
        long now = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, bar.getHeight() / 2f, 0));
    }
}
