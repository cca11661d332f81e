/*
 * A test that starts CropImageActivity through the CropImage builder from a plain host, exactly as
 * the app's screens do, then builds the screen from the intent the host started. It checks that a
 * picture path that cannot be read ends in the error result code, with a non-null error in the
 * result.
 */
package galsavio.funny_photo_editor.crop_image;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.net.Uri;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class CropImageTest {

    /** Opened as the callers open it, on a picture that can't be read: the error result. */
    @Test
    public void anUnreadablePictureReturnsTheError() {
        Activity host = Robolectric.buildActivity(Activity.class).setup().get();
        // The path does not exist, so loading the picture fails.
        CropImage.activity(Uri.fromFile(new File("/no/such/picture.jpg"))).setGuidelines(CropImageView.Guidelines.ON).start(host);
        ShadowActivity.IntentForResult started = shadowOf(host).getNextStartedActivityForResult();
        // The request code every crop start uses.
        assertEquals(203, started.requestCode);
        CropImageActivity crop = Robolectric.buildActivity(CropImageActivity.class, started.intent).setup().get();
        // Idling the main looper lets the failed load finish and set the result before it is read.
        shadowOf(Looper.getMainLooper()).idle();
        // This result code comes with an error result, as the next check confirms.
        assertEquals(204, shadowOf(crop).getResultCode());
        assertNotNull(CropImage.getActivityResult(shadowOf(crop).getResultIntent()).getError());
    }
}
