/*
 * Lets the user put a photo inside a decorative frame, choose among built-in and downloaded
 * frames, and save the result as one image. Frames come from two sources that share one index
 * space: ten drawable resources first, then image files read from a hidden folder on storage. The
 * thumbnail strip, showFrame and positionPhoto all take the same position, and the downloaded
 * index is that position minus builtInFrameCount. Tapping the empty photo area opens a picker with
 * request code 4, and onActivityResult decodes the chosen image into the photo view. The done menu
 * item runs SaveFrameTask, which draws the frame container into a bitmap, saves it, shows an
 * interstitial and then opens the share screen.
 */
package galsavio.funny_photo_editor;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import galsavio.funny_photo_editor.appopen.AdsManager;
import galsavio.funny_photo_editor.media.Media;

import com.bumptech.glide.Glide;

import comparators.FileNameComparator;
import imaging.BitmapLoader;
import storage.ImageSaver;

import java.io.File;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Objects;

/**
 * Implements FrameImageView.PhotoRemoveListener so the photo view can call onRemoveRequested. The
 * fields selectedPosition and previousPosition are shared with FrameAdapter, which uses them to
 * decide which thumbnail is highlighted.
 */
public class SelectedFramesActivity extends AppCompatActivity implements FrameImageView.PhotoRemoveListener {
    private ImageView frameView;
    /**
     * frameWidth and frameHeight stay 0 until the global layout listener in onCreate sets them to
     * the screen width and five quarters of it, so positionPhoto only gets a real size after that
     * first layout.
     */
    private int frameWidth;
    private int frameHeight;
    /**
     * The photo slot; its stored boolean is true while a user photo is loaded and false while the
     * plus placeholder is shown.
     */
    private FrameImageView photoView;
    private RelativeLayout rel;
    private String framesPath;
    /**
     * Absolute paths of downloaded frame images, sorted by FileNameComparator; the entry at index
     * i belongs to adapter position builtInFrameCount + i.
     */
    private ArrayList<String> downloadedFramePaths;
    /**
     * Start position from the "id" intent extra, defaulting to 0, which is the first built-in
     * frame.
     */
    private int initialPosition;
    /**
     * Number of built-in frames, taken from frameIconResources.length (10 here) before that array
     * is set to null.
     */
    private int builtInFrameCount;
    private int selectedPosition;
    private int previousPosition;
    private Dialog mDialog;
    private WeakReference<Context> mContextReference;
    /**
     * Full-size built-in frames; index i must match the thumbnail at the same index in
     * frameIconResources.
     */
    private final Integer[] frameResources = {R.drawable.funny_frames_1, R.drawable.funny_frames_2, R.drawable.funny_frames_3, R.drawable.funny_frames_4, R.drawable.funny_frames_5, R.drawable.funny_frames_6, R.drawable.funny_frames_7, R.drawable.funny_frames_8, R.drawable.funny_frames_9, R.drawable.funny_frames_10};
    /**
     * Not final because onCreate sets it to null after its ids are copied into frameIcons, so it
     * must not be read after onCreate.
     */
    private Integer[] frameIconResources = {R.drawable.funny_frames_icon_1, R.drawable.funny_frames_icon_2, R.drawable.funny_frames_icon_3, R.drawable.funny_frames_icon_4, R.drawable.funny_frames_icon_5, R.drawable.funny_frames_icon_6, R.drawable.funny_frames_icon_7, R.drawable.funny_frames_icon_8, R.drawable.funny_frames_icon_9, R.drawable.funny_frames_icon_10};
    /**
     * Mixed list backing the adapter: the first builtInFrameCount entries are Integer drawable ids
     * and the rest are String file paths. onBindViewHolder relies on this order when it casts an
     * entry to Integer.
     */
    private final ArrayList<Object> frameIcons = new ArrayList<>();

    /**
     * Rebuilds downloadedFramePaths from framesPath and catches any exception, so a failure part
     * way through leaves the list only partly filled.
     */
    private void loadDownloadedFrames() {
        try {
            // Clearing first keeps repeated calls from adding the same paths twice.
            this.downloadedFramePaths.clear();
            File file = new File(this.framesPath);
            if (!file.exists()) {
                // Creating a missing folder lets listFiles return an empty array on first run; a
                // null array is still checked below.
                file.mkdirs();
            }
            File[] files = file.listFiles();
            if (files != null) {
                Arrays.sort(files, FileNameComparator.INSTANCE);
                if (files.length > 0) {
                    for (File fi : files) {
                        String name = fi.getName();
                        // The test is on the name's ending, so only png, jpg and jpeg files are
                        // taken. Any name containing "icon" is skipped so thumbnail files are not
                        // listed as frames, and the ".icons" subfolder fails the extension test.
                        if ((name.endsWith("png") || name.endsWith("jpg") || name.endsWith("jpeg")) && !name.contains("icon")) {
                            this.downloadedFramePaths.add(fi.getAbsolutePath());
                        }
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Fallback capture with lower-quality bitmap configs when memory is short.
    private Bitmap captureViewFallback(View view) {
        // Returns null when the view is null or when both lower-quality attempts fail. Both
        // configs use 2 bytes per pixel, half of ARGB_8888; RGB_565 drops alpha, while ARGB_4444
        // keeps alpha at low depth.
        Bitmap bitmap = null;
        if (view != null) {
            try {
                bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.RGB_565);
                view.draw(new Canvas(bitmap));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                try {
                    bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_4444);
                    view.draw(new Canvas(bitmap));
                } catch (OutOfMemoryError | Exception retryError) {
                    retryError.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Draws the view's current content into a new bitmap the size of the view. For a 1080 by 1350
     * view this is 1,458,000 pixels, about 5.8 MB at 4 bytes each. A view with zero width or
     * height makes createBitmap throw IllegalArgumentException, which is caught here, so the
     * method returns null.
     */
    public Bitmap captureView(View view) {
        Bitmap bitmap = null;
        if (view != null) {
            try {
                bitmap = Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888);
                view.draw(new Canvas(bitmap));
            } catch (OutOfMemoryError e) {
                e.printStackTrace();
                // On an out-of-memory error it retries at 2 bytes per pixel, which halves the
                // memory, about 2.9 MB for the same 1080 by 1350 view.
                bitmap = captureViewFallback(view);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return bitmap;
    }

    /**
     * Shows one thumbnail per entry of frameIcons and moves the selection highlight when a
     * thumbnail is tapped.
     */
    class FrameAdapter extends RecyclerView.Adapter<FrameAdapter.FrameViewHolder> {

        class FrameViewHolder extends RecyclerView.ViewHolder {
            ImageView imageView;
            RelativeLayout mRoot;

            FrameViewHolder(View view) {
                super(view);
                this.imageView = view.findViewById(R.id.imageView1);
                this.mRoot = view.findViewById(R.id.frameAdapterItemRootLayout);
                CardView cardView = view.findViewById(R.id.card_view_frame_parent_layout);
            }
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        FrameAdapter() {
        }

        @Override
        public FrameViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            // The item view is inflated without attaching it to the parent because RecyclerView
            // adds it itself.
            return new FrameViewHolder(LayoutInflater.from(SelectedFramesActivity.this.getApplicationContext()).inflate(R.layout.frame_adapter, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(FrameViewHolder frameViewHolder, @SuppressLint("RecyclerView") final int position) {
            try {
                // Positions below builtInFrameCount hold Integer resource ids that are set
                // directly. Later positions hold file paths that Glide loads asynchronously into
                // the same ImageView.
                if (position < SelectedFramesActivity.this.builtInFrameCount) {
                    frameViewHolder.imageView.setImageResource((Integer) SelectedFramesActivity.this.frameIcons.get(position));
                } else {
                    Glide.with(SelectedFramesActivity.this.getApplicationContext()).load(SelectedFramesActivity.this.frameIcons.get(position)).into(frameViewHolder.imageView);
                }
                // The listener keeps the position it was bound with. After selecting a frame and
                // refitting the photo, it refreshes the new row and the old row so the highlight
                // moves. For example, with previousPosition 2 and a tap on 5, rows 5 and 2 rebind
                // and previousPosition becomes 5.
                frameViewHolder.imageView.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        try {
                            SelectedFramesActivity.this.selectedPosition = position;
                            SelectedFramesActivity.this.showFrame(position);
                            SelectedFramesActivity.this.positionPhoto(position);
                            FrameAdapter.this.notifyItemChanged(SelectedFramesActivity.this.selectedPosition);
                            FrameAdapter.this.notifyItemChanged(SelectedFramesActivity.this.previousPosition);
                            SelectedFramesActivity.this.previousPosition = position;
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                // The highlight is recomputed on every bind from selectedPosition, so a call to
                // notifyItemChanged is enough to update it.
                if (SelectedFramesActivity.this.selectedPosition == position) {
                    frameViewHolder.mRoot.setBackgroundResource(R.drawable.frame_selection_indicator);
                } else {
                    // Passing 0 removes the background; a recycled view could otherwise keep the
                    // highlight of another row.
                    frameViewHolder.mRoot.setBackgroundResource(0);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public int getItemCount() {
            return SelectedFramesActivity.this.frameIcons.size();
        }
    }

    /**
     * Sets the frame image for an adapter position. A position below builtInFrameCount uses the
     * drawable at the same index, and any other position decodes the file at position minus
     * builtInFrameCount.
     */
    private void showFrame(int position) {
        try {
            int count = this.builtInFrameCount;
            if (position < count) {
                try {
                    this.frameView.setImageResource(this.frameResources[position]);
                } catch (OutOfMemoryError e) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // An inSampleSize of 2 halves each side, so a 1080 by 1350 image decodes as
                    // 540 by 675, a quarter of the pixels.
                    options.inSampleSize = 2;
                    Bitmap bitmap = BitmapFactory.decodeResource(getResources(), this.frameResources[position], options);
                    this.frameView.setImageBitmap(bitmap);
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // decodeFile returns null for a file it cannot decode, which leaves the frame
                    // view empty without raising an exception.
                    Bitmap bitmap = BitmapFactory.decodeFile(this.downloadedFramePaths.get(position - count));
                    this.frameView.setImageBitmap(bitmap);
                } catch (OutOfMemoryError e) {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    options.inSampleSize = 2;
                    Bitmap bitmap = BitmapFactory.decodeFile(this.downloadedFramePaths.get(position - this.builtInFrameCount), options);
                    this.frameView.setImageBitmap(bitmap);
                    e.printStackTrace();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Fits the photo into the transparent window of the selected frame.
    private void positionPhoto(int position) {
        try {
            // The photo box starts at the full frame size, and each case sets its margins in
            // pixels as fractions of that size. For position 0 with width 1080 and height 1350,
            // the margins are left 1080/7 = 154, top 1350/4.8 = 281, right 1080/8 = 135 and bottom
            // 1350/2.25 = 600. The rotation is in degrees, with positive values turning clockwise
            // about the view's pivot.
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(this.frameWidth, this.frameHeight);
            int width = this.frameWidth;
            int height = this.frameHeight;
            if (position >= this.builtInFrameCount) {
                try {
                    String path = this.downloadedFramePaths.get(position - this.builtInFrameCount);
                    // The match is on the exact file name, so a downloaded file with any other
                    // name, or with another extension such as 11.jpg, takes the default case. That
                    // case keeps zero margins and leaves the rotation from the previous frame in
                    // place.
                    switch (new File(path).getName()) {
                        case "11.png":
                            // For 11.png with width 1080 and height 1350, the margins come to 308,
                            // 270, 240 and 225, and the photo is tilted by 10 degrees.
                            params.setMargins((int) (width / 3.5f), (int) (height / 5.0f), (int) (width / 4.5f), (int) (height / 6.0f));
                            this.photoView.setRotation(10.0f);
                            break;
                        case "12.png":
                            params.setMargins((int) (width / 4.4f), (int) (height / 8.2f), (int) (width / 8.2f), (int) (height / 2.6f));
                            this.photoView.setRotation(0.0f);
                            break;
                        case "13.png":
                            params.setMargins((int) (width / 3.2f), (int) (height / 4.7f), (int) (width / 11.0f), (int) (height / 2.3f));
                            this.photoView.setRotation(-0.55f);
                            break;
                        case "14.png":
                            params.setMargins((int) (width / 2.4f), (int) (height / 7.5f), (int) (width / 5.5f), (int) (height / 2.1f));
                            this.photoView.setRotation(-27.0f);
                            break;
                        case "15.png":
                            params.setMargins((int) (width / 3.4f), (int) (height / 4.2f), (int) (width / 5.3f), (int) (height / 3.0f));
                            this.photoView.setRotation(0.0f);
                            break;
                        case "16.png":
                            params.setMargins((int) (width / 4.1f), (int) (height / 5.6f), (int) (width / 4.0f), (int) (height / 3.0f));
                            this.photoView.setRotation(-39.0f);
                            break;
                        case "17.png":
                            params.setMargins((int) (width / 4.7f), (int) (height / 5.3f), (int) (width / 6.0f), (int) (height / 3.1f));
                            this.photoView.setRotation(0.0f);
                            break;
                        case "18.png":
                            params.setMargins((int) (width / 4.2f), (int) (height / 4.3f), (int) (width / 4.5f), (int) (height / 4.9f));
                            this.photoView.setRotation(1.5f);
                            break;
                        case "19.png":
                            params.setMargins((int) (width / 4.1f), (int) (height / 4.85f), (int) (width / 4.9f), (int) (height / 2.225f));
                            this.photoView.setRotation(2.0f);
                            break;
                        case "20.png":
                            params.setMargins((int) (width / 4.7f), (int) (height / 3.9f), (int) (width / 8.2f), (int) (height / 3.2f));
                            this.photoView.setRotation(9.0f);
                            break;
                        case "21.png":
                            params.setMargins((int) (width / 7.5f), (int) (height / 2.4f), (int) (width / 2.55f), (int) (height / 7.8f));
                            this.photoView.setRotation(0.15f);
                            break;
                        case "22.png":
                            params.setMargins((int) (width / 3.6f), (int) (height / 3.5f), (int) (width / 12.0f), (int) (height / 2.85f));
                            this.photoView.setRotation(-11.0f);
                            break;
                        case "23.png":
                            params.setMargins((int) (width / 4.6f), (int) (height / 2.85f), (int) (width / 19.0f), (int) (height / 4.4f));
                            this.photoView.setRotation(0.2f);
                            break;
                        case "24.png":
                            params.setMargins((int) (width / 5.4f), (int) (height / 6.8f), (int) (width / 5.7f), (int) (height / 3.7f));
                            this.photoView.setRotation(-4.0f);
                            break;
                        case "25.png":
                            params.setMargins((int) (width / 4.0f), (int) (height / 2.6f), (int) (width / 4.9f), (int) (height / 3.2f));
                            this.photoView.setRotation(-8.0f);
                            break;
                        case "26.png":
                            params.setMargins((int) (width / 10.0f), (int) (height / 4.6f), (int) (width / 5.0f), (int) (height / 3.6f));
                            this.photoView.setRotation(-5.0f);
                            break;
                        case "27.png":
                            params.setMargins((int) (width / 2.75f), (int) (height / 3.05f), (int) (width / 8.5f), (int) (height / 4.1f));
                            this.photoView.setRotation(2.0f);
                            break;
                        case "28.png":
                            params.setMargins((int) (width / 4.7f), (int) (height / 5.5f), (int) (width / 3.9f), (int) (height / 4.45f));
                            this.photoView.setRotation(0.85f);
                            break;
                        case "29.png":
                            params.setMargins((int) (width / 15.7f), (int) (height / 30.5f), (int) (width / 5.0f), (int) (height / 2.25f));
                            this.photoView.setRotation(0.0f);
                            break;
                        case "30.png":
                            params.setMargins((int) (width / 8.7f), (int) (height / 2.8f), (int) (width / 2.3f), (int) (height / 4.45f));
                            this.photoView.setRotation(0.85f);
                            break;
                        case "31.png":
                            params.setMargins((int) (width / 2.8f), (int) (height / 6.0f), (int) (width / 7.7f), (int) (height / 3.35f));
                            this.photoView.setRotation(0.85f);
                            break;
                        case "32.png":
                            params.setMargins((int) (width / 4.7f), (int) (height / 2.2f), (int) (width / 4.4f), (int) (height / 4.45f));
                            this.photoView.setRotation(0.85f);
                            break;
                        case "33.png":
                            params.setMargins((int) (width / 3.7f), (int) (height / 10.6f), (int) (width / 3.9f), (int) (height / 2.45f));
                            this.photoView.setRotation(0.85f);
                            break;
                        case "34.png":
                            params.setMargins((int) (width / 4.1f), (int) (height / 11.9f), (int) (width / 4.3f), (int) (height / 2.15f));
                            this.photoView.setRotation(0.85f);
                            break;
                        case "35.png":
                            params.setMargins((int) (width / 7.5f), (int) (height / 2.5f), (int) (width / 2.4f), (int) (height / 11.45f));
                            this.photoView.setRotation(0.85f);
                            break;
                        case "36.png":
                            params.setMargins((int) (width / 8.5f), (int) (height / 2.6f), (int) (width / 13.5f), (int) (height / 6.5f));
                            this.photoView.setRotation(0.85f);
                            break;
                        case "37.png":
                            params.setMargins((int) (width / 4.7f), (int) (height / 6.5f), (int) (width / 5.9f), (int) (height / 2.9f));
                            this.photoView.setRotation(0.85f);
                            break;
                        case "38.png":
                            params.setMargins((int) (width / 2.2f), (int) (height / 3.4f), (int) (width / 11.5f), (int) (height / 4.75f));
                            this.photoView.setRotation(3.85f);
                            break;
                        case "39.png":
                            params.setMargins((int) (width / 3.4f), (int) (height / 4.2f), (int) (width / 3.9f), (int) (height / 2.65f));
                            this.photoView.setRotation(0.85f);
                            break;
                        case "40.png":
                            params.setMargins((int) (width / 2.6f), (int) (height / 2.5f), (int) (width / 10.5f), (int) (height / 7.9f));
                            this.photoView.setRotation(0.85f);
                            break;
                        case "41.png":
                            params.setMargins((int) (width / 4.7f), (int) (height / 8.5f), (int) (width / 4.8f), (int) (height / 2.95f));
                            this.photoView.setRotation(0.85f);
                            break;
                        case "42.png":
                            params.setMargins((int) (width / 3.8f), (int) (height / 17.5f), (int) (width / 3.9f), (int) (height / 1.95f));
                            this.photoView.setRotation(0.85f);
                            break;
                        case "43.png":
                            params.setMargins((int) (width / 12.4f), (int) (height / 10.0f), (int) (width / 2.3f), (int) (height / 2.25f));
                            this.photoView.setRotation(0.85f);
                            break;
                        case "44.png":
                            params.setMargins((int) (width / 5.7f), (int) (height / 2.7f), (int) (width / 2.5f), (int) (height / 5.45f));
                            this.photoView.setRotation(0.85f);
                            break;
                        case "45.png":
                            params.setMargins((int) (width / 6.6f), (int) (height / 2.28f), (int) (width / 6.69f), (int) (height / 7.45f));
                            this.photoView.setRotation(0.85f);
                            break;
                        case "46.png":
                            params.setMargins((int) (width / 3.7f), (int) (height / 2.0f), (int) (width / 3.9f), (int) (height / 5.05f));
                            this.photoView.setRotation(0.85f);
                            break;
                        case "47.png":
                            params.setMargins((int) (width / 2.8f), (int) (height / 7.8f), (int) (width / 4.6f), (int) (height / 2.25f));
                            this.photoView.setRotation(4.85f);
                            break;
                        case "48.png":
                            params.setMargins((int) (width / 1.8f), (int) (height / 5.5f), (int) (width / 10.2f), (int) (height / 2.45f));
                            this.photoView.setRotation(0.85f);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else {
                try {
                    // Built-in frames are matched by position 0 to 9, the same indices as
                    // frameResources.
                    switch (position) {
                        case 0:
                            params.setMargins((int) (width / 7.0f), (int) (height / 4.8f), (int) (width / 8.0f), (int) (height / 2.25f));
                            this.photoView.setRotation(0.0f);
                            break;
                        case 1:
                            params.setMargins((int) (width / 5.65f), (int) (height / 1.6f), (int) (width / 3.2f), (int) (height / 8.788));
                            this.photoView.setRotation(0.0f);
                            break;
                        case 2:
                            params.setMargins((int) (width / 5.654f), (int) (height / 1.9f), (int) (width / 3.6f), (int) (height / 4.3f));
                            this.photoView.setRotation(10.0f);
                            break;
                        case 3:
                            params.setMargins((int) (width / 5.5f), (int) (height / 2.0f), (int) (width / 5.4f), (int) (height / 8.6f));
                            this.photoView.setRotation(10.0f);
                            break;
                        case 4:
                            params.setMargins((int) (width / 25.0f), (int) (height / 2.7f), (int) (width / 25.0f), (int) (height / 3.4f));
                            this.photoView.setRotation(0.0f);
                            break;
                        case 5:
                            params.setMargins((int) (width / 4.4f), (int) (height / 3.1f), (int) (width / 4.0f), (int) (height / 3.1f));
                            this.photoView.setRotation(0.0f);
                            break;
                        case 6:
                            // Zero side margins let the photo span the full frame width for this
                            // frame.
                            params.setMargins(0, (int) (height / 4.4f), 0, (int) (height / 16.5f));
                            this.photoView.setRotation(0.0f);
                            break;
                        case 7:
                            // width / 23 is integer division, so 1080 gives 46 rather than 46.95;
                            // the casts elsewhere truncate in the same way.
                            params.setMargins((int) (width / 27.9999f), (int) (height / 4.0f), width / 23, (int) (height / 3.8f));
                            this.photoView.setRotation(0.0f);
                            break;
                        case 8:
                            params.setMargins((int) (width / 4.3f), (int) (height / 6.4f), (int) (width / 4.0f), (int) (height / 2.4f));
                            this.photoView.setRotation(-28.0f);
                            break;
                        case 9:
                            params.setMargins((int) (width / 4.8f), (int) (height / 6.7f), width / 6, (int) (height / 2.6f));
                            this.photoView.setRotation(-15.0f);
                            break;
                        default:
                            break;
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            // Applied after the switch, so the box still gets the full frame size if a case throws
            // or no case matches.
            this.photoView.setLayoutParams(params);
            this.photoView.setBackgroundColor(ContextCompat.getColor(getApplicationContext(), R.color.semi));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs after the remove dialog's confirm button is tapped. It closes the dialog and, if a
     * photo is loaded, puts back the plus placeholder and clears the stored flag, so tapping the
     * slot opens the picker again.
     */
    private void resetPhoto() {
        try {
            Dialog dialog = this.mDialog;
            if (dialog != null && dialog.isShowing()) {
                this.mDialog.dismiss();
            }
            if (this.photoView.getStoredBoolean()) {
                this.photoView.setStoredBoolean(false);
                this.photoView.setImageResource(R.drawable.ic_plus);
                // CENTER shows the small plus icon at its own size instead of cropping it to fill
                // the box.
                this.photoView.setScaleType(ImageView.ScaleType.CENTER);
                this.photoView.invalidate();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.frames_layout);
        try {
            this.mContextReference = new WeakReference<>(this);
            Toolbar toolbar = findViewById(R.id.frames_toolbar);
            setSupportActionBar(toolbar);
            if (getSupportActionBar() != null) {
                getSupportActionBar().setTitle("Funny Frames");
                getSupportActionBar().setDisplayHomeAsUpEnabled(true);
                getSupportActionBar().setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);
            }
            toolbar.setTitleTextColor(ContextCompat.getColor(getApplicationContext(), R.color.app_theme_color));
            // Downloaded frames are read from this folder, and their icons from the ".icons"
            // subfolder below it.
            this.framesPath = StorageUtils.getStoragePath(getApplicationContext()) + "/Funny Photo Editor" + "/.My Funny Frames";
            final String iconsDirPath = StorageUtils.getStoragePath(getApplicationContext()) + "/Funny Photo Editor" + "/.My Funny Frames" + "/.icons";
            // Lists the 38 known downloaded frame names, 11.png to 48.png, in the same order as
            // iconPaths so the two arrays pair by index.
            String[] framePaths = {this.framesPath + "/11.png", this.framesPath + "/12.png", this.framesPath + "/13.png", this.framesPath + "/14.png", this.framesPath + "/15.png", this.framesPath + "/16.png", this.framesPath + "/17.png", this.framesPath + "/18.png", this.framesPath + "/19.png", this.framesPath + "/20.png", this.framesPath + "/21.png", this.framesPath + "/22.png", this.framesPath + "/23.png", this.framesPath + "/24.png", this.framesPath + "/25.png", this.framesPath + "/26.png", this.framesPath + "/27.png", this.framesPath + "/28.png", this.framesPath + "/29.png", this.framesPath + "/30.png", this.framesPath + "/31.png", this.framesPath + "/32.png", this.framesPath + "/33.png", this.framesPath + "/34.png", this.framesPath + "/35.png", this.framesPath + "/36.png", this.framesPath + "/37.png", this.framesPath + "/38.png", this.framesPath + "/39.png", this.framesPath + "/40.png", this.framesPath + "/41.png", this.framesPath + "/42.png", this.framesPath + "/43.png", this.framesPath + "/44.png", this.framesPath + "/45.png", this.framesPath + "/46.png", this.framesPath + "/47.png", this.framesPath + "/48.png"};
            final String[] iconPaths = {iconsDirPath + "/11icon.png", iconsDirPath + "/12icon.png", iconsDirPath + "/13icon.png", iconsDirPath + "/14icon.png", iconsDirPath + "/15icon.png", iconsDirPath + "/16icon.png", iconsDirPath + "/17icon.png", iconsDirPath + "/18icon.png", iconsDirPath + "/19icon.png", iconsDirPath + "/20icon.png", iconsDirPath + "/21icon.png", iconsDirPath + "/22icon.png", iconsDirPath + "/23icon.png", iconsDirPath + "/24icon.png", iconsDirPath + "/25icon.png", iconsDirPath + "/26icon.png", iconsDirPath + "/27icon.png", iconsDirPath + "/28icon.png", iconsDirPath + "/29icon.png", iconsDirPath + "/30icon.png", iconsDirPath + "/31icon.png", iconsDirPath + "/32icon.png", iconsDirPath + "/33icon.png", iconsDirPath + "/34icon.png", iconsDirPath + "/35icon.png", iconsDirPath + "/36icon.png", iconsDirPath + "/37icon.png", iconsDirPath + "/38icon.png", iconsDirPath + "/39icon.png", iconsDirPath + "/40icon.png", iconsDirPath + "/41icon.png", iconsDirPath + "/42icon.png", iconsDirPath + "/43icon.png", iconsDirPath + "/44icon.png", iconsDirPath + "/45icon.png", iconsDirPath + "/46icon.png", iconsDirPath + "/47icon.png", iconsDirPath + "/48icon.png"};
            this.initialPosition = getIntent().getIntExtra("id", 0);
            // Selected and previous both start at the initial position, so the first thumbnail tap
            // also refreshes the row that was highlighted at start.
            this.selectedPosition = this.initialPosition;
            this.previousPosition = this.initialPosition;
            RecyclerView framesRecyclerView = findViewById(R.id.funny_recycle);
            FrameImageView frameImageView = findViewById(R.id.img1);
            this.photoView = frameImageView;
            this.rel = findViewById(R.id.midRelative);
            this.frameView = findViewById(R.id.frame);
            frameImageView.setImageResource(R.drawable.ic_plus);
            this.photoView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    // The picker opens only while no photo is loaded, and its result comes back
                    // with request code 4.
                    if (!SelectedFramesActivity.this.photoView.getStoredBoolean()) {
                        Intent intent = new Intent(SelectedFramesActivity.this.getApplicationContext(), TabSearching.class);
                        intent.putExtra("AwesomeEnum", StorageUtils.EditorFeature.FUNNY_FRAMES);
                        SelectedFramesActivity.this.startActivityForResult(intent, 4);
                    }
                }
            });
            // Read here, before frameIconResources is set to null at the end of onCreate.
            this.builtInFrameCount = this.frameIconResources.length;
            final HashMap iconPathByFramePath = new HashMap();
            this.downloadedFramePaths = new ArrayList<>();
            // The bound 38 must match the length of both framePaths and iconPaths. Each frame path
            // maps to the icon path at the same index.
            for (int i = 0; i < 38; i++) {
                iconPathByFramePath.put(framePaths[i], iconPaths[i]);
            }
            // This needs the list created two lines above, and it must finish before frameIcons is
            // built below.
            loadDownloadedFrames();
            // Built-in ids go in first so that frameIcons positions line up with showFrame and
            // positionPhoto.
            Collections.addAll(this.frameIcons, this.frameIconResources);
            for (String framePath : this.downloadedFramePaths) {
                // The lookup compares exact strings, so a listed path finds its icon only when it
                // equals framesPath plus "/NN.png" character for character.
                String iconPath = (String) iconPathByFramePath.get(framePath);
                // A downloaded frame path that is not one of the 38 keys built above has no
                // separate icon, so the frame file itself is used as its thumbnail.
                if (iconPath == null) {
                    iconPath = framePath;
                }
                Objects.requireNonNull(iconPath);
                this.frameIcons.add(iconPath);
            }
            final FrameAdapter frameAdapter = new FrameAdapter();
            LinearLayoutManager linearLayoutManager = new LinearLayoutManager(getApplicationContext());
            // Gives a single scrolling row of thumbnails.
            linearLayoutManager.setOrientation(RecyclerView.HORIZONTAL);
            framesRecyclerView.setLayoutManager(linearLayoutManager);
            framesRecyclerView.setAdapter(frameAdapter);
            // Sizes are computed after the first layout pass. The listener removes itself first
            // because setLayoutParams below triggers another layout, which would otherwise run it
            // again.
            this.rel.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
                @Override
                public void onGlobalLayout() {
                    try {
                        SelectedFramesActivity.this.rel.getViewTreeObserver().removeGlobalOnLayoutListener(this);
                        DisplayMetrics displayMetrics = new DisplayMetrics();
                        SelectedFramesActivity.this.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
                        float screenWidth = displayMetrics.widthPixels;
                        SelectedFramesActivity.this.frameWidth = (int) screenWidth;
                        // This gives a 4:5 portrait box; for a screen 1080 px wide the height is
                        // 5400/4 = 1350.
                        SelectedFramesActivity.this.frameHeight = (int) ((5.0f * screenWidth) / 4.0f);
                        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(SelectedFramesActivity.this.frameWidth, SelectedFramesActivity.this.frameHeight);
                        layoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
                        SelectedFramesActivity.this.rel.setLayoutParams(layoutParams);
                        // The initial frame is shown and fitted here, once frameWidth and
                        // frameHeight are known, rather than earlier in onCreate.
                        SelectedFramesActivity.this.showFrame(SelectedFramesActivity.this.initialPosition);
                        SelectedFramesActivity.this.positionPhoto(SelectedFramesActivity.this.initialPosition);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            });
            // A single dialog is created here and reused by each call to onRemoveRequested.
            this.mDialog = new Dialog(this.mContextReference.get(), R.style.MaterialDialogSheet);
            // Must be requested before any content is set.
            this.mDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            this.mDialog.setCancelable(true);
            this.mDialog.setCanceledOnTouchOutside(false);
            this.frameIconResources = null;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    @SuppressLint("CheckResult")
    public void onRemoveRequested() {
        // Runs when the photo view asks to remove its photo. Each call makes the dialog window
        // transparent and fullscreen, inflates fresh content, and wires a close button and a
        // confirm button before showing the dialog.
        try {
            int width = getResources().getDisplayMetrics().widthPixels;
            if (this.mDialog.getWindow() != null) {
                this.mDialog.getWindow().setBackgroundDrawableResource(R.color.transparent);
                this.mDialog.getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
            }
            View dialogView = getLayoutInflater().inflate(R.layout.delete_picture_layout, null, false);
            this.mDialog.setContentView(dialogView);
            WindowManager.LayoutParams layoutParams = new WindowManager.LayoutParams();
            // copyFrom keeps the window's other attributes, so only the width and gravity change.
            layoutParams.copyFrom(this.mDialog.getWindow().getAttributes());
            // The dialog is 85% of the screen width, which is 918 px on a 1080 px screen.
            layoutParams.width = (int) (width * 0.85f);
            layoutParams.gravity = Gravity.CENTER;
            this.mDialog.getWindow().setAttributes(layoutParams);
            ((FrameLayout) dialogView.findViewById(R.id.close_dialog_frame_layout)).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Dialog dialog = SelectedFramesActivity.this.mDialog;
                    if (dialog != null && dialog.isShowing()) {
                        SelectedFramesActivity.this.mDialog.dismiss();
                    }
                }
            });
            FrameLayout frameLayout = dialogView.findViewById(R.id.watch_frame_layout);
            // The confirm button runs resetPhoto 250 ms later on the main thread, and resetPhoto
            // closes the dialog itself.
            frameLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            SelectedFramesActivity.this.resetPhoto();
                        }
                    }, 250L);
                }
            });
            Dialog dialog = this.mDialog;
            // The dialog is not shown a second time while it is already visible, nor while the
            // activity is finishing.
            if (dialog != null && !dialog.isShowing() && !isFinishing()) {
                this.mDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds the done item, which onOptionsItemSelected handles by starting the save.
        getMenuInflater().inflate(R.menu.main_activity_done, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        try {
            // Clears and drops the weak reference to this activity that was used to create the
            // dialog.
            WeakReference<Context> contextReference = this.mContextReference;
            if (contextReference != null) {
                contextReference.clear();
                this.mContextReference = null;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled pick leaves the current photo as it is.
        if (resultCode != RESULT_OK) {
            return;
        }
        // 4 is the request code used when the picker is launched from the photo view's click
        // listener.
        if (requestCode == 4) {
            Bitmap bitmap = null;
            if (data != null) {
                if (data.getBooleanExtra("isPathSending", false)) {
                    String imagePath = data.getStringExtra("selectedImagePath");
                    if (imagePath != null) {
                        try {
                            // BitmapLoader.maxSize is a static setting shared by all callers. It
                            // is 800 for the first try and 256 for the retry after an
                            // out-of-memory error.
                            BitmapLoader.maxSize = 800;
                            bitmap = BitmapLoader.decodeFile(imagePath);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            BitmapLoader.maxSize = 256;
                            try {
                                bitmap = BitmapLoader.decodeFile(imagePath);
                            } catch (OutOfMemoryError retryError) {
                                retryError.printStackTrace();
                                // Both decode attempts ran out of memory, so the user is told and
                                // the photo stays as it was.
                                Toast.makeText(getApplicationContext(), "Less memory to process", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        // Set back to 800 on every path so later decodes do not keep the reduced
                        // 256 limit.
                        BitmapLoader.maxSize = 800;
                    }
                } else {
                    // A missing extra leaves uri null, and then nothing is decoded.
                    String imageUri = data.getStringExtra("img_uri");
                    Uri uri;
                    if (imageUri != null) {
                        uri = Uri.parse(imageUri);
                    } else {
                        uri = null;
                    }
                    if (uri != null) {
                        try {
                            BitmapLoader.maxSize = 800;
                            bitmap = BitmapLoader.decodeUri(getApplicationContext(), uri);
                        } catch (OutOfMemoryError e) {
                            e.printStackTrace();
                            BitmapLoader.maxSize = 256;
                            try {
                                bitmap = BitmapLoader.decodeUri(getApplicationContext(), uri);
                            } catch (OutOfMemoryError retryError) {
                                retryError.printStackTrace();
                                Toast.makeText(getApplicationContext(), "Less memory to process", Toast.LENGTH_SHORT).show();
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        BitmapLoader.maxSize = 800;
                    }
                }
            }
            if (bitmap != null) {
                this.photoView.setImageBitmap(bitmap);
                // CENTER_CROP fills the photo box and crops any overflow, unlike the CENTER used
                // for the placeholder.
                this.photoView.setScaleType(ImageView.ScaleType.CENTER_CROP);
                // Marking the photo as stored stops the click listener from opening the picker
                // again until resetPhoto clears it.
                this.photoView.setStoredBoolean(true);
                this.photoView.setTouchBoolean(false);
                this.photoView.invalidate();
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        // The toolbar back arrow goes back like the system button, and the done item saves the
        // framed photo.
        int itemId = menuItem.getItemId();
        if (itemId == android.R.id.home) {
            onBackPressed();
            return true;
        } else if (itemId == R.id.main_activity_done) {
            try {
                // The task takes no arguments, so an empty array is passed.
                new SaveFrameTask().execute(new String[0]);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        } else {
            return super.onOptionsItemSelected(menuItem);
        }
    }

    @SuppressLint("StaticFieldLeak")
    private class SaveFrameTask extends AsyncTask<String, Void, Uri> {
        private Bitmap bitmap;
        /**
         * The same timestamp is passed to ImageSaver and used for the Media name, so the two
         * match.
         */
        private long timestamp;

        protected SaveFrameTask() {
        }

        @Override
        protected void onPreExecute() {
            try {
                // Capturing rel includes both the frame and the photo placed inside it. It can
                // yield null if rel has not been laid out yet.
                this.bitmap = SelectedFramesActivity.this.captureView(SelectedFramesActivity.this.rel);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        protected Uri doInBackground(String... params) {
            try {
                // When capture failed there is nothing to save, so a null result makes
                // onPostExecute show the error toast.
                if (this.bitmap != null) {
                    this.timestamp = System.currentTimeMillis();
                    return ImageSaver.saveImage(SelectedFramesActivity.this.getApplicationContext(), this.bitmap, this.timestamp);
                }
                return null;
            } catch (Exception e) {
                e.printStackTrace();
                return null;
            }
        }

        @Override
        protected void onPostExecute(Uri uri) {
            // A non-null URI means the save succeeded. The share screen opens only from the ad's
            // close callback, and if showInterstitial throws, neither the share screen nor the
            // toast appears.
            if (uri != null) {
                final Media media = new Media();
                media.setPath(uri.toString());
                media.setName(this.timestamp + ".jpg");
                try {
                    FunnyPhotoEditorApplication.getInstance().getAdsManager().showInterstitial(new AdsManager.AdClosedListener() {
                        @Override
                        public void onAdClosed() {
                            SaveFrameTask.this.openShareScreen(media);
                        }
                    }, 1);
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            }
            Toast.makeText(SelectedFramesActivity.this.getApplicationContext(), "Error Occurred in saving !", Toast.LENGTH_SHORT).show();
        }

        /**
         * Passes the saved Media as a parcelable under "media_object" along with isFrom set to
         * false, and starts ShareActivity from this activity.
         */
        private void openShareScreen(Media media) {
            try {
                Intent intent = new Intent(SelectedFramesActivity.this.getApplicationContext(), ShareActivity.class);
                Bundle bundle = new Bundle();
                bundle.putParcelable("media_object", media);
                intent.putExtras(bundle);
                intent.putExtra("isFrom", false);
                SelectedFramesActivity.this.startActivity(intent);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }
}
