/*
 * Lets the user trace a freehand outline over a photo and cuts that region out into a soft-edged
 * PNG, whose path goes back to the caller. onCreate decodes the picture from the intent and shows
 * it in an ImageView. Once the view is laid out, it renders that view into the static image at
 * view size and swaps in the SomeView tracing surface, whose static points list drives the mask.
 * Every toolbar button only records a pendingAction and plays one shared bounce animation; the
 * action itself runs when that animation ends. DONE masks image with the traced polygon on a
 * background task, finds the opaque bounds, crops and saves, and finishes with the file path or
 * RESULT_CANCELED.
 */
package galsavio.funny_photo_editor.handcrop;

import android.annotation.SuppressLint;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ImageView;
import android.widget.LinearLayout;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import galsavio.funny_photo_editor.R;
import galsavio.funny_photo_editor.StorageUtils;
import imaging.BitmapLoader;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Objects;

public class HandCropActivity extends AppCompatActivity {

    /**
     * Working bitmap shared by every step. It is first the decoded file, then the ImageView
     * rendering at view size. Rotation and trimming replace it, and masking and cropping read it.
     */
    public static android.graphics.Bitmap image;
    private SomeView cropView;
    private Animation bounceAnimation;
    @SuppressLint("StaticFieldLeak")
    public static LinearLayout undoButton, redoButton, resetButton, rotateButton;

    /**
     * Set by the click handlers and read in onAnimationEnd, so it holds only the last action
     * clicked.
     */
    CropAction pendingAction;
    /**
     * Outputs of computeFitSize, read right after the call by rotateBitmap.
     */
    private float scaledWidth;
    private float scaledHeight;

    private ProgressDialog progressDialog;
    /**
     * Captured in the layout listener and used by rotateBitmap as its output size, so rotation
     * relies on the layout capture having run.
     */
    int viewWidth, viewHeight;
    public static int screenWidth, screenHeight;

    private enum CropAction {
        UNDO, REDO, RESET, ROTATE, DONE
    }

    /**
     * Result of the last DONE: the masked crop that saveBitmapToFile writes.
     */
    public static Bitmap cropBitmap;

    /**
     * Visits every pixel and keeps the smallest and largest x and y whose alpha is nonzero, giving
     * inclusive bounds {left, top, right, bottom}. The start values are inverted (left = width,
     * right = 0), so a bitmap with no visible pixel fails the check below. For example, opaque
     * pixels only at (3,5) and (10,20) yield {3,5,10,20}.
     */
    private int[] getOpaqueBounds(android.graphics.Bitmap src) {
        int top = src.getHeight(), left = src.getWidth(), right = 0, bottom = 0;
        int width = src.getWidth();
        int height = src.getHeight();
        for (int x = 0; x < width; x++) {
            for (int y = 0; y < height; y++) {
                if (android.graphics.Color.alpha(src.getPixel(x, y)) != 0) {
                    if (x < left) left = x;
                    if (y < top) top = y;
                    if (x > right) right = x;
                    if (y > bottom) bottom = y;
                }
            }
        }
        // Requires a positive span on both axes, so a fully transparent bitmap, or a visible
        // region one pixel wide or tall, returns an empty array. cropAndSave reads that as nothing
        // to crop, so its createBitmap never gets a zero size.
        if (right > left && bottom > top)
            return new int[]{left, top, right, bottom};
        else
            return new int[]{};
    }

    /**
     * Cuts the traced region out of image inside the given bounds, keeps it in cropBitmap and
     * writes it to disk, returning the saved path or null.
     */
    private String cropAndSave(int[] maskedBounds) {

        // Empty bounds mean nothing visible was produced; the null return is what doInBackground
        // hands to onPostExecute.
        if (maskedBounds.length == 0) {
            finish();
            return null;
        }

        int left = maskedBounds[0];
        int top = maskedBounds[1];
        int right = maskedBounds[2];
        int bottom = maskedBounds[3];

        // Size is the plain difference of the bounds, so {40,60,240,360} gives a 200x300 bitmap
        // covering x 40 to 239 and y 60 to 359.
        int width = right - left;
        int height = bottom - top;

        cropBitmap = Bitmap.createBitmap(width, height,
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(cropBitmap);

        final Paint paint = new Paint();
        paint.setAntiAlias(true);
        // A blur of 25 softens the polygon edge, so the mask alpha fades across the border instead
        // of cutting hard.
        paint.setMaskFilter(new BlurMaskFilter(25, BlurMaskFilter.Blur.NORMAL));
        Path path = new Path();

        // Moves the shared SomeView.points in place into crop coordinates: with bounds starting at
        // (40,60), point (50,70) becomes (10,10). The list stays shifted after this call.
        for (int i = 0, size = SomeView.points.size(); i < size; i++) {
            Point point = SomeView.points.get(i);
            point.x -= left;
            point.y -= top;
        }

        // Traced points give their closed polygon; with none, the mask is the whole crop
        // rectangle.
        if (SomeView.points.size() > 0) { // crop
            for (int i = 0; i < SomeView.points.size(); i++) {
                if (i == 0) {
                    path.moveTo(SomeView.points.get(i).x, SomeView.points.get(i).y);
                } else {
                    path.lineTo(SomeView.points.get(i).x, SomeView.points.get(i).y);
                }
            }
            path.close();
        } else { // rect
            path.moveTo(0, 0);
            path.lineTo(canvas.getWidth(), 0);
            path.lineTo(canvas.getWidth(), canvas.getHeight());
            path.lineTo(0, canvas.getHeight());
            path.close();
        }
        canvas.drawPath(path, paint);

        // SRC_IN keeps image pixels only where the path already left alpha. Drawing at -left, -top
        // lines the source up with the crop origin.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(image, -left, -top, paint);

        // Replaces image with an unmasked copy of the same rectangle. On OutOfMemoryError, image
        // stays as it was and the save still goes ahead.
        try {
            android.graphics.Bitmap resultBitmap = android.graphics.Bitmap.createBitmap(width, height, android.graphics.Bitmap.Config.ARGB_8888);
            android.graphics.Canvas can = new android.graphics.Canvas(resultBitmap);
            can.drawBitmap(image, -left, -top, null);
            image = resultBitmap.copy(android.graphics.Bitmap.Config.ARGB_8888, true);
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }

        return saveBitmapToFile(cropBitmap);
    }

    /**
     * Each handler only records its action and plays the bounce; the real work waits for
     * onAnimationEnd.
     */
    private void onResetClick(View view) {
        pendingAction = CropAction.RESET;
        resetButton.startAnimation(bounceAnimation);
    }

    private void onRotateClick(View view) {
        pendingAction = CropAction.ROTATE;
        rotateButton.startAnimation(bounceAnimation);
    }

    private void onUndoClick(View view) {
        pendingAction = CropAction.UNDO;
        undoButton.startAnimation(bounceAnimation);
    }

    private void onRedoClick(View view) {
        pendingAction = CropAction.REDO;
        redoButton.startAnimation(bounceAnimation);
    }

    private void onDoneClick(LinearLayout cropOkButton, View view) {
        pendingAction = CropAction.DONE;
        cropOkButton.startAnimation(bounceAnimation);
    }

    /**
     * Dims undo, redo and reset to alpha 0.2 and makes them unclickable, while rotate and done
     * stay usable. An exception, such as a button missing before lookup, is only logged.
     */
    private void disableControls() {
        try {
            resetButton.setAlpha((float) 0.5);
            resetButton.setClickable(false);
            undoButton.setAlpha((float) 0.2);
            undoButton.setClickable(false);
            redoButton.setAlpha((float) 0.2);
            redoButton.setClickable(false);
            resetButton.setAlpha((float) 0.2);
            resetButton.setClickable(false);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Full-screen so the traced area can use the whole display.
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.croped_activity);

        try {
            cropView = findViewById(R.id.some_view);
            ImageView imageView = findViewById(R.id.iv);
            Intent intent = getIntent();

            // Both extras come from getExtras(). An intent without extras makes requireNonNull
            // throw, and the outer catch logs it, so the rest of setup is skipped.
            String imagePath = Objects.requireNonNull(intent.getExtras()).getString("imageForHandCrop");

            boolean isPathSending = Objects.requireNonNull(intent.getExtras()).getBoolean("isPathSending", false);
            // When set, imageForHandCrop is decoded as a file path; otherwise it is parsed as a
            // Uri and decoded through the content resolver path of BitmapLoader.
            if (isPathSending) {
                android.graphics.Bitmap bitmap = BitmapLoader.decodeFile(imagePath);
                if (bitmap != null) {
                    int rotation = BitmapLoader.getExifRotation(this, Uri.parse(imagePath));
                    // Only right-angle EXIF rotations are applied; any other value leaves the
                    // decoded bitmap as is.
                    if (rotation == 270 || rotation == 180 || rotation == 90) {
                        Matrix matrix = new Matrix();
                        matrix.setRotate(rotation);
                        try {
                            bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                        } catch (OutOfMemoryError oe) {
                            oe.printStackTrace();
                            try {
                                // The retry keeps the rotation already in the matrix and adds a
                                // half scale, so a 4000x3000 photo turned 90 degrees becomes
                                // 1500x2000.
                                matrix.postScale(0.5f, 0.5f);
                                bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
                            } catch (OutOfMemoryError e) {
                                e.printStackTrace();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }
                if (bitmap != null) {
                    imageView.setImageBitmap(bitmap);
                }
            } else {
                android.graphics.Bitmap bitmap = BitmapLoader.decodeUri(this, Uri.parse(imagePath));
                imageView.setImageBitmap(bitmap);
            }

            DisplayMetrics metrics = getResources().getDisplayMetrics();
            screenWidth = metrics.widthPixels;
            screenHeight = metrics.heightPixels;

            // The dialog stays up until the layout listener below has captured the view.
            progressDialog = new ProgressDialog(this);
            progressDialog.setIndeterminate(true);
            progressDialog.setMessage("Please wait...");
            progressDialog.show();

            // Runs after the ImageView is measured. It draws the view into a bitmap of its
            // measured size, so image holds the picture as the ImageView scaled it, at view
            // resolution.
            imageView.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        android.graphics.Bitmap bitmap = Bitmap.createBitmap(imageView.getMeasuredWidth(), imageView.getMeasuredHeight(), Bitmap.Config.ARGB_8888);
                        final android.graphics.Canvas c = new android.graphics.Canvas(bitmap);
                        imageView.draw(c);

                        viewWidth = imageView.getMeasuredWidth();
                        viewHeight = imageView.getMeasuredHeight();
                        image = bitmap;

                        // Removing the listener makes the capture happen once; later layout
                        // passes, such as the visibility swap just below, would otherwise
                        // overwrite image.
                        imageView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
                        imageView.setVisibility(View.GONE);
                        cropView.setVisibility(View.VISIBLE);
                        if (progressDialog != null && progressDialog.isShowing()) {
                            progressDialog.dismiss();
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });

            bounceAnimation = AnimationUtils.loadAnimation(getApplicationContext(), R.anim.bounce);

            // Set here so the null check below sees whether decoding worked. The layout listener,
            // which runs after onCreate returns, replaces it with the view-sized rendering.
            image = BitmapLoader.decodeFile(imagePath);

            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            int screenWidth = displayMetrics.widthPixels;
            int screenHeight = displayMetrics.heightPixels;
            Math.max(screenWidth / 12, screenHeight / 12);

            final LinearLayout cropOkButton = findViewById(R.id.crop_ok);
            undoButton = findViewById(R.id.crop_undo);
            redoButton = findViewById(R.id.crop_redo);
            resetButton = findViewById(R.id.crop_reset);
            rotateButton = findViewById(R.id.crop_rotate);

            try {
                if (image != null) {
                    disableControls();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            // Clicks only go through the handlers, which defer to the shared animation listener.
            resetButton.setOnClickListener(this::onResetClick);
            rotateButton.setOnClickListener(this::onRotateClick);
            undoButton.setOnClickListener(this::onUndoClick);
            redoButton.setOnClickListener(this::onRedoClick);
            cropOkButton.setOnClickListener(view -> onDoneClick(cropOkButton, view));

            // One listener serves every button because they share bounceAnimation; pendingAction
            // tells it which action to run.
            bounceAnimation.setAnimationListener(new Animation.AnimationListener() {
                @Override
                public void onAnimationStart(Animation animation) {

                }

                @SuppressLint("StaticFieldLeak")
                @Override
                public void onAnimationEnd(Animation animation) {
                    switch (pendingAction) {
                        case DONE:
                            cropView.invalidate();
                            // Masking, the bounds scan and file writing run off the main thread.
                            // The progress dialog covers them, and the result path returns through
                            // onPostExecute.
                            AsyncTask<String, String, String> SaveBitmap = new AsyncTask<String, String, String>() {

                                @Override
                                protected String doInBackground(String... params) {
                                    // Any exception leaves result null, and onPostExecute then
                                    // returns RESULT_CANCELED.
                                    String result = null;
                                    try {
                                        // Each step feeds the next. The masked bitmap is image cut
                                        // to the traced shape with a wide blur halo; its opaque
                                        // bounds are measured; then cropAndSave cuts and saves
                                        // that rectangle.
                                        Bitmap maskedBitmap = createMaskedBitmap();
                                        int[] maskedBounds = getOpaqueBounds(maskedBitmap);
                                        result = cropAndSave(maskedBounds);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    return result;
                                }

                                @Override
                                protected void onPostExecute(String result) {
                                    super.onPostExecute(result);
                                    try {
                                        if (progressDialog != null && progressDialog.isShowing()) {
                                            progressDialog.dismiss();
                                        }
                                        Intent returnIntent = new Intent();
                                        returnIntent.putExtra("CROPPED_IMAGE_PATH", result);
                                        // A null path, whether from empty bounds or any failure,
                                        // reports RESULT_CANCELED.
                                        setResult(result != null ? RESULT_OK : RESULT_CANCELED, returnIntent);
                                        finish();
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                }

                                @Override
                                protected void onPreExecute() {
                                    super.onPreExecute();
                                    if (progressDialog != null && !progressDialog.isShowing()) {
                                        progressDialog.show();
                                    }
                                }
                            };
                            SaveBitmap.execute();
                            break;
                        case ROTATE:
                            // rotateBitmap returns a viewWidth x viewHeight bitmap, so image keeps
                            // the view size after every quarter turn.
                            image = rotateBitmap(image, 90);
                            cropView.invalidate();
                            break;
                        case RESET:
                            resetButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.options_selected_bg));
                            if (cropView != null) {
                                // The highlight is set before and cleared after, within the same
                                // callback.
                                cropView.reset();
                            }
                            resetButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
                            break;
                        case UNDO:
                            undoButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.options_selected_bg));
                            // An undo leaves something to redo, so the redo button is made usable
                            // again here.
                            redoButton.setAlpha((float) 1);
                            redoButton.setClickable(true);
                            if (cropView != null) {
                                cropView.undo();
                            }
                            undoButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
                            break;
                        case REDO:
                            redoButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.options_selected_bg));
                            if (cropView != null) {
                                cropView.redo();
                            }
                            redoButton.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.transparent));
                            break;
                        default:
                    }
                }

                @Override
                public void onAnimationRepeat(Animation animation) {

                }
            });

            // Puts the tracing view into its reset state before any input, the same call that
            // RESET makes.
            if (cropView != null) {
                cropView.reset();
            }
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Releases the stored rotation source and nulls it, so the next rotateBitmap copies its
        // own source instead of reusing this one.
        if (SomeView.originalBitmap != null) {
            try {
                SomeView.originalBitmap.recycle();
                SomeView.originalBitmap = null;
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Scales srcWidth x srcHeight so its longer side equals the matching destination side, keeping
     * the aspect. For 600x1000 into 1080x1500, the height becomes 1500 and the width 1500 * 0.6 =
     * 900. A square takes the smaller destination side.
     */
    public void computeFitSize(float srcWidth, float srcHeight, int dstWidth, int dstHeight) {
        float srcAspect = srcWidth / srcHeight;
        if (srcWidth > srcHeight) {
            scaledWidth = dstWidth;
            scaledHeight = dstWidth / srcAspect;
        } else if (srcWidth < srcHeight) {
            scaledHeight = dstHeight;
            scaledWidth = dstHeight * srcAspect;
        } else {
            scaledWidth = Math.min(dstWidth, dstHeight);
            scaledHeight = scaledWidth;
        }
    }

    /**
     * Turns SomeView.originalBitmap by angle and returns it fitted and centred on a transparent
     * view-sized bitmap. Source is read only when originalBitmap is null. Later calls rotate that
     * stored copy, not the fitted output, so repeated turns always start from the unshrunk
     * picture.
     */
    public Bitmap rotateBitmap(Bitmap source, float angle) {
        int w = viewWidth;
        int h = viewHeight;

        if (SomeView.originalBitmap == null)
            SomeView.originalBitmap = source.copy(Bitmap.Config.ARGB_8888, true);

        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        SomeView.originalBitmap = Bitmap.createBitmap(SomeView.originalBitmap, 0, 0, SomeView.originalBitmap.getWidth(), SomeView.originalBitmap.getHeight(), matrix, true);

        computeFitSize(SomeView.originalBitmap.getWidth(), SomeView.originalBitmap.getHeight(), w, h);
        android.graphics.Bitmap scaledBitmap = android.graphics.Bitmap.createScaledBitmap(SomeView.originalBitmap, (int) scaledWidth, (int) scaledHeight, true);

        android.graphics.Bitmap bitmap1 = android.graphics.Bitmap.createBitmap(
                w,
                h,
                android.graphics.Bitmap.Config.ARGB_8888);
        final android.graphics.Canvas c = new android.graphics.Canvas(bitmap1);
        // Halved margins centre the picture: 900 wide in 1080 leaves 90 pixels on each side.
        c.drawBitmap(scaledBitmap, (c.getWidth() - scaledBitmap.getWidth()) / 2, (c.getHeight() - scaledBitmap.getHeight()) / 2, null);
        System.gc();
        return bitmap1;
    }

    // Scans the first row and the first opaque column to find the visible area and crops the image to it.
    private void trimTransparentEdges() {
        try {
            final android.graphics.Bitmap appBitmap = image;
            int width = appBitmap.getWidth(), height = appBitmap.getHeight(), right = width, bottom = height;
            int firstX = 0, firstY = 0;
            boolean firstXFound = false;
            boolean firstYFound = false;
            // firstX is the first opaque pixel of row 0, and right is the first transparent one
            // after it, or the last column. With opaque x 10 to 89 and transparent at 90, the crop
            // starts at 10 and is 80 wide. A row with no opaque pixel leaves firstX at 0 and right
            // at the full width.
            for (int x = 0, size = width; x < size; x++) {
                final int pixel = appBitmap.getPixel(x, 0);
                if (!firstXFound) {
                    if (android.graphics.Color.alpha(pixel) != 0) {
                        firstX = x;
                        firstXFound = true;
                    }
                } else if (android.graphics.Color.alpha(pixel) == 0 || x == width - 1) {
                    right = x;
                    break;
                }
            }
            // The same scan down column firstX gives firstY and bottom, so the height comes from
            // that one column only.
            for (int y = 0, size = height; y < size; y++) {
                final int pixel = appBitmap.getPixel(firstX, y);
                if (!firstYFound) {
                    if (android.graphics.Color.alpha(pixel) != 0) {
                        firstY = y;
                        firstYFound = true;
                    }
                } else if (android.graphics.Color.alpha(pixel) == 0 || y == height - 1) {
                    bottom = y;
                    break;
                }
            }

            // The positive-size guard keeps createBitmap away from a zero dimension; otherwise
            // image is left untouched.
            if (right > firstX && bottom > firstY) {
                final android.graphics.Bitmap cropped = android.graphics.Bitmap.createBitmap(
                        right - firstX,
                        bottom - firstY,
                        android.graphics.Bitmap.Config.ARGB_8888);
                final android.graphics.Canvas can = new android.graphics.Canvas(cropped);
                final android.graphics.Matrix matrix = new android.graphics.Matrix();
                matrix.setTranslate(-firstX, -firstY);
                can.drawBitmap(appBitmap, matrix, null);

                image = cropped.copy(android.graphics.Bitmap.Config.ARGB_8888, true);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }


    /**
     * Returns a bitmap of image's size that holds image only inside the traced polygon, with a
     * soft alpha edge, and transparent pixels elsewhere. getOpaqueBounds then measures it.
     */
    protected Bitmap createMaskedBitmap() {

        // With nothing traced, image is first trimmed to its visible area, so the full-rectangle
        // mask and the bounds found later skip the transparent margins.
        if (SomeView.points.size() == 0)
            trimTransparentEdges();

        Bitmap mask = Bitmap.createBitmap(image.getWidth(), image.getHeight(),
                image.getConfig());
        Canvas canvas = new Canvas(mask);

        final Paint paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setAntiAlias(true);
        // A blur of 100 spreads mask alpha well past the path, so the bounds measured from this
        // mask are wider than the polygon by that spread.
        paint.setMaskFilter(new BlurMaskFilter(100, BlurMaskFilter.Blur.NORMAL));
        Path path = new Path();

        // Points are used directly as pixel coordinates of image, which shares the tracing view's
        // size.
        if (SomeView.points.size() > 0) { // crop
            for (int i = 0; i < SomeView.points.size(); i++) {
                if (i == 0) {
                    path.moveTo(SomeView.points.get(i).x, SomeView.points.get(i).y);
                } else {
                    path.lineTo(SomeView.points.get(i).x, SomeView.points.get(i).y);
                }
            }
            path.close();
        } else { // rect
            path.moveTo(0, 0);
            path.lineTo(canvas.getWidth(), 0);
            path.lineTo(canvas.getWidth(), canvas.getHeight());
            path.lineTo(0, canvas.getHeight());
            path.close();
        }
        canvas.drawPath(path, paint);

        // Only the white, blurred shape lets image pixels through, carrying the soft alpha.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(image, 0, 0, paint);
        return mask;

    }

    /**
     * Writes to one fixed file under the app storage folder, so each save replaces the previous
     * one. Returns the absolute path, or null when the folder cannot be set up or writing fails.
     */
    protected String saveBitmapToFile(Bitmap receivedBitmap) {
        String result = null;
        try {
            File file;

            try {
                file = new File(StorageUtils.getStorageDir(this) + "/Funny Photo Editor/.source file/hand_crop_image.jpg");
                file.getParentFile().mkdirs();
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }

            // Deleting and recreating the file starts every save from an empty file.
            if (file.exists()) {
                file.delete();
            }

            try {
                file.createNewFile();
            } catch (IOException e) {
                e.printStackTrace();
            }

            try {
                try (FileOutputStream fOut = new FileOutputStream(file)) {
                    // PNG keeps the alpha of the soft mask edge; for PNG the quality value is
                    // ignored.
                    receivedBitmap.compress(Bitmap.CompressFormat.PNG, 100, fOut);
                    fOut.flush();
                    fOut.close();
                    // The path is set only after compress and flush have returned without
                    // throwing.
                    result = file.getAbsolutePath();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

        } catch (Exception e) {
            e.printStackTrace();
        }

        return result;
    }

}
