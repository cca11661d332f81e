package galsavio.funny_photo_editor;

import android.content.Context;
import android.media.MediaScannerConnection;

// Asks the media scanner to look at one file (or content uri string) and forgets it.
public class SingleMediaScanner {

    public SingleMediaScanner(Context context, String path) {
        try {
            MediaScannerConnection.scanFile(context, new String[]{path}, null, null);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
