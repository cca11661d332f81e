package galsavio.funny_photo_editor;

import android.net.Uri;

/**
 * The Instagram tab: the photos of the typed user name from the photo source, picked as in the
 * Google tab. No sign-in.
 */
public class InstagramFragment extends GoogleImageSearchFragment {

    @Override
    int getLayoutId() {
        return R.layout.instagram_photos;
    }

    @Override
    String getListUrl(String text) {
        return getString(R.string.photo_source_base) + Uri.encode(text) + "/media";
    }

    @Override
    int getIsFrom() {
        return 4;
    }
}
