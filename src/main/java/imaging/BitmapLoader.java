package imaging;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.exifinterface.media.ExifInterface;

import java.io.InputStream;

/**
 * Sampled decoding, as FunnyImageEditingActivity.decodeSampledBitmap does, with maxSize in place
 * of 800. OutOfMemoryError goes through to callers, which retry with a smaller maxSize; any other
 * failure returns null.
 */
public final class BitmapLoader {
    public static int maxSize = 800;

    public static Bitmap decodeFile(String path) throws OutOfMemoryError {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(path, o);
            o.inSampleSize = sampleSize(o);
            o.inJustDecodeBounds = false;
            return BitmapFactory.decodeFile(path, o);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    public static Bitmap decodeUri(Context context, Uri uri) throws OutOfMemoryError {
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                BitmapFactory.decodeStream(in, null, o);
            }
            o.inSampleSize = sampleSize(o);
            o.inJustDecodeBounds = false;
            try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                return BitmapFactory.decodeStream(in, null, o);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    // Degrees the picture must turn to stand upright; a uri without scheme is a file path.
    public static int getExifRotation(Context context, Uri uri) {
        try {
            ExifInterface exif;
            if (uri.getScheme() == null || "file".equals(uri.getScheme())) {
                exif = new ExifInterface(uri.getPath());
            } else {
                try (InputStream in = context.getContentResolver().openInputStream(uri)) {
                    exif = new ExifInterface(in);
                }
            }
            return exif.getRotationDegrees();
        } catch (Exception e) {
            e.printStackTrace();
        }
        return 0;
    }

    // Halves both sides while each half stays above maxSize, so the sample is a power of two.
    private static int sampleSize(BitmapFactory.Options o) {
        int width = o.outWidth, height = o.outHeight, scale = 1;
        while (width / 2 > maxSize && height / 2 > maxSize) {
            width /= 2;
            height /= 2;
            scale *= 2;
        }
        return scale;
    }
}
