/*
 * Shows a full-screen splash while a java.util.Timer ticks once per second from the start, and on
 * each tick decides on the UI thread whether to leave. The consent check picks the wait: until an
 * interstitial is loaded or five ticks pass, or else two ticks. Then the timer is cancelled and
 * nulled, an interstitial is requested, and its callback opens LauncherActivity. Pausing stops the
 * ticks, and resuming restarts them only while the timer is still non-null, so a splash that has
 * moved on never ticks again.
 */
package galsavio.funny_photo_editor;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.Window;
import android.view.WindowManager;

import androidx.appcompat.app.AppCompatActivity;

import galsavio.funny_photo_editor.ads.AdManager;
import galsavio.funny_photo_editor.ads.ConsentChecker;

import java.util.Timer;
import java.util.TimerTask;

public class SplashActivity extends AppCompatActivity {
    /**
     * Counts ticks across pause and resume and is never reset, so ticks counted before a pause
     * still count toward the thresholds.
     */
    int tickCount = 0;
    Timer timer = new Timer();
    boolean paused;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // requestWindowFeature must run before setContentView, which is why the window setup comes
        // before the layout.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        AdManager.init(this);
        setContentView(R.layout.activity_splash);
        try {
            timer.schedule(new TimerTask() {
                @Override
                public void run() {
                    onTick();
                }
            }, 0, 1000);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void onTick() {
        try {
            tickCount++;
            // TimerTask runs on the timer's background thread, so the decision is posted to the UI
            // thread before it touches the activity.
            runOnUiThread(() -> proceedToNext());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Waits for the ad or five ticks when ads can be shown; otherwise moves on after two ticks.
    private void proceedToNext() {
        if (ConsentChecker.canShowAds(this)) {
            if (AdManager.isAdLoaded() || tickCount >= 5) {
                try {
                    if (timer != null) {
                        timer.cancel();
                        // A null timer tells onResume that the wait is over and must not be
                        // restarted.
                        timer = null;
                    }
                    AdManager.showInterstitial(this,  () -> goToLauncher(), 0);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } else {
            try {
                if (tickCount >= 2) {
                    if (timer != null) {
                        timer.cancel();
                        timer = null;
                    }
                    AdManager.showInterstitial(this, () -> goToLauncherDelayed(), 0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void goToLauncher() {
        startActivity(new Intent(this, LauncherActivity.class));
        // The splash closes two seconds after the launcher starts rather than at once.
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, 2000);
    }

    private void goToLauncherDelayed() {
        startActivity(new Intent(this, LauncherActivity.class));
        new Handler(Looper.getMainLooper()).postDelayed(this::finish, 2000);
    }

    @Override
    protected void onPause() {
        super.onPause();
        try {
            paused = true;
            if (timer != null) {
                // The field stays non-null here so that onResume can tell a paused wait from a
                // finished one.
                timer.cancel();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onBackPressed() {
        finish();
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (paused) {
            try {
                if (timer != null) {
                    // A cancelled java.util.Timer cannot be scheduled again, so a new one replaces
                    // it. Its first tick fires at once, so a tickCount of 3 before the pause
                    // becomes 4 on resume.
                    timer = new Timer();
                }
                if (timer != null) {
                    timer.schedule(new TimerTask() {
                        @Override
                        public void run() {
                            onTick();
                        }
                    }, 0, 1000);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    protected void onUserLeaveHint() {
        super.onUserLeaveHint();
    }
}
