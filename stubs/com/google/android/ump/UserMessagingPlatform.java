package com.google.android.ump;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

// Stand-in for the User Messaging Platform (not served): only the members the app calls. Consent is not
// required here, so ads may be requested.
public class UserMessagingPlatform {
    // Consent is not required where this stand-in runs, so ads may always be requested.
    private static final ConsentInformation NOT_REQUIRED = new ConsentInformation() {
        @Override
        public boolean canRequestAds() {
            return true;
        }

        @Override
        public void requestConsentInfoUpdate(Activity activity, ConsentRequestParameters params,
                                             OnConsentInfoUpdateSuccessListener onSuccess,
                                             OnConsentInfoUpdateFailureListener onFailure) {
            new Handler(Looper.getMainLooper()).post(onSuccess::onConsentInfoUpdateSuccess);
        }
    };

    public static ConsentInformation getConsentInformation(Context context) {
        return NOT_REQUIRED;
    }

    // No form is required, so none is shown and the listener hears a dismissal without error.
    public static void loadAndShowConsentFormIfRequired(Activity activity, ConsentForm.OnConsentFormDismissedListener listener) {
        new Handler(Looper.getMainLooper()).post(() -> listener.onConsentFormDismissed(null));
    }
}
