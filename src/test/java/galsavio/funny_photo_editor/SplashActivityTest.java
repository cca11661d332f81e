package galsavio.funny_photo_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    // Consent allows ads but no interstitial ever fills, so the splash waits out its five ticks
    // (about four seconds) and then hands over to the launcher.
    @Test
    public void splashHandsOverToLauncherWhenNoAdFills() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        long start = System.currentTimeMillis();
        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = AppStart.runUntilNext(splash, 8000);
        long waited = System.currentTimeMillis() - start;

        assertNotNull("the splash never handed over", next);
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertTrue("handed over after " + waited + " ms, before the fifth tick", waited >= 3500);
    }
}
