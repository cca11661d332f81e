package galsavio.funny_photo_editor;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import android.content.Context;
import android.content.Intent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SplashActivityTest {

    // Consent allows ads but no interstitial ever fills, so the splash waits out its five
    // one-second ticks in real time and then hands over to the launcher.
    @Test
    public void splashHandsOverToLauncherWhenNoAdFills() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        Intent launch = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        assertEquals(SplashActivity.class.getName(), launch.getComponent().getClassName());

        SplashActivity splash = Robolectric.buildActivity(SplashActivity.class, launch).setup().get();
        Intent next = AppStart.runUntilNext(splash, 8000);

        assertNotNull("the splash never handed over", next);
        assertEquals(LauncherActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(5, splash.tickCount);
    }
}
