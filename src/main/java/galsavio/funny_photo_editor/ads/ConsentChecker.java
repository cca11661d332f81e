package galsavio.funny_photo_editor.ads;

import android.content.Context;

import galsavio.funny_photo_editor.FunnyPhotoEditorApplication;

// The splash's name for the consent manager's check.
public class ConsentChecker {

    public static boolean canShowAds(Context context) {
        return ((FunnyPhotoEditorApplication) context.getApplicationContext()).getConsentManager().canRequestAds();
    }
}
