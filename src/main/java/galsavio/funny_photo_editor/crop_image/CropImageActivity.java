package galsavio.funny_photo_editor.crop_image;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;

import galsavio.funny_photo_editor.R;
import imaging.BitmapLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The crop screen: the picture from CropImage.activity(uri) under a crop window; the button saves
 * the part in the window as a JPEG file and returns its uri.
 */
public class CropImageActivity extends Activity {
    // Longest side the picture is decoded at, to keep memory use bounded.
    private static final int MAX_SIZE = 2048;

    private CropImageView cropImageView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.crop_image_activity);
        try {
            cropImageView = findViewById(R.id.crop_image_view);
            Uri source = getIntent().getParcelableExtra(CropImage.EXTRA_SOURCE);
            Bitmap bitmap = decode(source);
            if (bitmap == null) throw new IOException("Cannot read the picture " + source);
            cropImageView.setImageBitmap(bitmap);
            findViewById(R.id.crop_image_done).setOnClickListener(this::onCropClick);
        } catch (Exception e) {
            e.printStackTrace();
            finishWith(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, null, e);
        }
    }

    private void onCropClick(View view) {
        try {
            Bitmap cropped = cropImageView.getCroppedImage();
            // One crop file is kept; a new name each time keeps image caches from showing the
            // previous crop.
            File dir = new File(getCacheDir(), "crop");
            File[] old = dir.listFiles();
            if (old != null) for (File file : old) file.delete();
            dir.mkdirs();
            File file = new File(dir, "cropped_" + System.currentTimeMillis() + ".jpg");
            try (FileOutputStream out = new FileOutputStream(file)) {
                cropped.compress(Bitmap.CompressFormat.JPEG, 95, out);
            }
            finishWith(RESULT_OK, Uri.fromFile(file), null);
        } catch (Exception e) {
            e.printStackTrace();
            finishWith(CropImage.CROP_IMAGE_ACTIVITY_RESULT_ERROR_CODE, null, e);
        }
    }

    private void finishWith(int resultCode, Uri uri, Exception error) {
        Intent data = new Intent();
        data.putExtra(CropImage.EXTRA_RESULT_URI, uri);
        data.putExtra(CropImage.EXTRA_ERROR, error);
        setResult(resultCode, data);
        finish();
    }

    // Decodes at most MAX_SIZE on the longer side, turned upright as the EXIF orientation says.
    private Bitmap decode(Uri uri) throws IOException {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            BitmapFactory.decodeStream(in, null, options);
        }
        options.inSampleSize = 1;
        while (Math.max(options.outWidth, options.outHeight) / options.inSampleSize > MAX_SIZE) {
            options.inSampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        Bitmap bitmap;
        try (InputStream in = getContentResolver().openInputStream(uri)) {
            bitmap = BitmapFactory.decodeStream(in, null, options);
        }
        int degrees = BitmapLoader.getExifRotation(this, uri);
        if (bitmap == null || degrees == 0) return bitmap;
        Matrix matrix = new Matrix();
        matrix.setRotate(degrees);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
