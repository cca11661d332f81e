package consent;

import android.app.Activity;
import android.content.Context;

import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.FormError;
import com.google.android.ump.UserMessagingPlatform;

/**
 * The app's consent manager: asks the User Messaging Platform whether ads may be requested, and
 * updates consent (showing the form when one is required).
 */
public class ConsentHelper {
    private final ConsentInformation consentInformation;

    public ConsentHelper(Context context) {
        consentInformation = UserMessagingPlatform.getConsentInformation(context);
    }

    public boolean canRequestAds() {
        return consentInformation.canRequestAds();
    }

    // The callback hears the outcome once: after the form (if any) closes, or when the update fails.
    public void requestConsent(Activity activity, ConsentCallback callback) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();
        consentInformation.requestConsentInfoUpdate(activity, params,
                () -> UserMessagingPlatform.loadAndShowConsentFormIfRequired(activity, callback::onResult),
                callback::onResult);
    }

    public interface ConsentCallback {
        void onResult(FormError error);
    }
}
