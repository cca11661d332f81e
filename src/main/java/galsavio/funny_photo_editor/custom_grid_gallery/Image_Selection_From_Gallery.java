/*
 * Lets the user pick one image from a single gallery folder shown as a four-column grid, then
 * either returns it to the caller or sends it through cropping. onCreate reads the editor mode and
 * folder index from the starting intent and runs ImageFolderLoader. The loader's onFoldersLoaded
 * callback fills the images array that ImageAdapter reads. In FUNNY_IMAGES mode a tap returns the
 * URI at once. In FUNNY_EDITOR or FUNNY_FRAMES mode a tap waits briefly, shows an interstitial and
 * launches CropImage, whose result comes back through onActivityResult. Frames mode then returns
 * the cropped URI, while editor mode opens MainActivity with it.
 */
package galsavio.funny_photo_editor.custom_grid_gallery;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import galsavio.funny_photo_editor.StorageUtils.EditorFeature;
import galsavio.funny_photo_editor.FunnyPhotoEditorApplication;
import galsavio.funny_photo_editor.MainActivity;
import galsavio.funny_photo_editor.R;
import galsavio.funny_photo_editor.crop_image.CropImage;
import galsavio.funny_photo_editor.crop_image.CropImageView;

import java.util.ArrayList;
import java.util.Objects;

import com.bumptech.glide.request.RequestListener;

import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.Glide;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.engine.GlideException;

public class Image_Selection_From_Gallery extends AppCompatActivity implements ImageFolderLoader.LoadCallback {

    private RecyclerView recyclerView;
    private ImageFolder selectedFolder;
    private Uri[] images;
    private int folderLocation;
    /**
     * Starts as FUNNY_EDITOR from the instance initializer, but onCreate overwrites it with the
     * intent's "fromEnum" extra.
     */
    private EditorFeature mode;

    {
        mode = EditorFeature.FUNNY_EDITOR;
    }

    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.imgSelectionFromGalleryToolbar);
        setSupportActionBar(toolbar);
        if (getSupportActionBar() != null) {
            getSupportActionBar().setTitle("Funny Photo Editor");
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            getSupportActionBar().setHomeAsUpIndicator(
                    R.drawable.ic_arrow_back_black_24dp);
        }
        toolbar.setTitleTextColor(ContextCompat.getColor(this,
                R.color.app_theme_color));
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only request code 203 is handled, and only in the two cropping modes; any other mode or
        // code is ignored.
        if ((mode == EditorFeature.FUNNY_EDITOR || mode == EditorFeature.FUNNY_FRAMES) && requestCode == 203) {
            // Parsed before the result code is checked, because the error branch also reads it.
            CropImageView.CropResult result = CropImage.getActivityResult(data);
            if (resultCode == RESULT_OK) {
                if (mode == EditorFeature.FUNNY_FRAMES) {
                    Intent intent = new Intent();
                    intent.putExtra("img_uri", result.getUri().toString());
                    setResult(RESULT_OK, intent);
                    finish();
                } else {
                    // Editor mode starts MainActivity with the cropped URI and isFrom 1, and this
                    // activity is not finished, so it stays on the back stack.
                    Intent intentMainActivity = new Intent(Image_Selection_From_Gallery.this, MainActivity.class);
                    intentMainActivity.putExtra("img_uri", result.getUri().toString());
                    intentMainActivity.putExtra("isFrom", 1);
                    startActivity(intentMainActivity);
                }
            } else if (resultCode == 204) {
                // Result code 204 shows the crop error in a long toast; other non-OK codes do
                // nothing.
                Toast.makeText(this, "Cropping failed: " + result.getError(), Toast.LENGTH_LONG).show();
            }
        }
    }

    @Override
    public void onBackPressed() {
        // Marks the pick as cancelled, so a caller waiting for a result gets RESULT_CANCELED.
        setResult(RESULT_CANCELED);
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.custom_gallery1);

        setupToolbar();

        mode = (EditorFeature) getIntent().getSerializableExtra("fromEnum");
        recyclerView = findViewById(R.id.images_recycler_view);
        GridLayoutManager gridLayoutManager = new GridLayoutManager(this, 4);
        recyclerView.setLayoutManager(gridLayoutManager);
        recyclerView.setHasFixedSize(true);
        recyclerView.setClipToPadding(false);
        SimpleItemAnimator animator = (SimpleItemAnimator) recyclerView.getItemAnimator();
        // requireNonNull throws here if the RecyclerView has no item animator. Turning off change
        // animations stops the cross-fade when an item is rebound.
        Objects.requireNonNull(animator).setSupportsChangeAnimations(false);

        // Index into the loader's folder list; it defaults to the first folder when the extra is
        // absent.
        folderLocation = getIntent().getIntExtra("folderLocation", 0);
        ImageFolderLoader imageFolderLoader = new ImageFolderLoader();
        // The load is synchronous, so when the query returns a cursor, onFoldersLoaded has already
        // run and the adapter is set before onCreate returns.
        imageFolderLoader.load(this, this);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // Calls the superclass directly, so the setResult in this class's onBackPressed does
            // not run on this path.
            super.onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onFoldersLoaded(ArrayList<ImageFolder> folders) {
        try {
            if (folders != null) {
                // An index beyond the list throws inside get and is caught below, so no adapter is
                // set and no toast appears.
                selectedFolder = folders.get(folderLocation);
            }
            if (selectedFolder != null) {
                // Copies the folder's URIs into a plain array indexed by adapter position. It is
                // filled before the adapter is created because getItemCount reads its length.
                images = new Uri[selectedFolder.getImages().size()];
                for (int i = 0; i < selectedFolder.getImages().size(); i++) {
                    images[i] = selectedFolder.getImages().get(i).getUri();
                }
                ImageAdapter imageAdapter = new ImageAdapter();
                recyclerView.setAdapter(imageAdapter);
            } else {
                // Reached when the loader passed a null list.
                Toast.makeText(getApplicationContext(), "Error Occurred", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAllImagesLoaded(ArrayList<Uri> imageUris) {

    }

    /**
     * An inner class, so it can read images and mode and use the activity's window, result and
     * finish methods.
     */
    private class ImageAdapter extends RecyclerView.Adapter<ImageAdapter.ImageViewHolder> {

        private final RelativeLayout.LayoutParams thumbLayoutParams;

        private ImageAdapter() {
            DisplayMetrics metrics = new DisplayMetrics();
            getWindowManager().getDefaultDisplay().getMetrics(metrics);

            // Each thumbnail is a quarter of the screen width, matching the four grid columns: a
            // width of 1080 pixels gives 270-pixel squares, centered with 1-pixel margins.
            thumbLayoutParams = new RelativeLayout.LayoutParams((int) (metrics.widthPixels / 4f),
                    (int) (metrics.widthPixels / 4f));
            thumbLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            thumbLayoutParams.setMargins(1, 1, 1, 1);
        }

        private void cropImageDelayed(final int position) {
            // The crop step for this image runs once the editor interstitial is done
            FunnyPhotoEditorApplication.getInstance()
                    .getAdsManager()
                    .showInterstitial(() -> cropImage(position), 1);


        }

        private void cropImage(int position) {
            // The crop screen is started for this activity, so its result arrives in
            // onActivityResult.
            CropImage.activity(images[position])
                    .setGuidelines(CropImageView.Guidelines.ON)
                    .start(Image_Selection_From_Gallery.this);
        }

        private void onImageClick(int pos, View v) {
            try {
                // FUNNY_IMAGES skips cropping and finishes with the uncropped content URI.
                if (mode == EditorFeature.FUNNY_IMAGES) {
                    Intent selectFromGalleryIntent = new Intent();
                    selectFromGalleryIntent.putExtra("selectedImagePath", images[pos].toString());
                    // The caller receives the URI string under "selectedImagePath".
                    setResult(RESULT_OK, selectFromGalleryIntent);
                    finish();
                } else if (mode == EditorFeature.FUNNY_EDITOR || mode == EditorFeature.FUNNY_FRAMES) {
                    // The tap is answered 150 ms later on the main thread, and the interstitial
                    // then runs before the crop. pos is the position captured when this item was
                    // bound.
                    new Handler(Looper.getMainLooper()).postDelayed(() -> cropImageDelayed(pos), 150);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        @SuppressLint("RecyclerView")
        public void onBindViewHolder(@NonNull final ImageViewHolder holder, final int pos) {
            try {
                holder.rootFrame.setLayoutParams(thumbLayoutParams);

                // The listener captures this bind's position, which is why the RecyclerView lint
                // check is suppressed on this method.
                holder.rootFrame.setOnClickListener(view -> onImageClick(pos, view));
                try {
                    // Uses the application context, so the load is tied to the application
                    // lifecycle rather than this activity's.
                    Glide.with(getApplicationContext())
                            .load(images[pos]).listener(new RequestListener<Drawable>() {
                        @Override
                        public boolean onLoadFailed(@Nullable GlideException e, Object model,
                                         @NonNull Target<Drawable> target, boolean isFirstResource) {
                            return false;
                        }

                        @Override
                        public boolean onResourceReady(@NonNull Drawable resource, @NonNull Object model,
                                         final Target<Drawable> target, @NonNull DataSource dataSource,
                                         boolean isFirstResource) {

                            // Only success hides the spinner; on failure it stays visible.
                            // Returning false leaves Glide's default handling in place.
                            if (holder.progressBar.getVisibility() == View.VISIBLE) {
                                holder.progressBar.setVisibility(View.GONE);
                            }
                            return false;

                        }
                    }).into(holder.thumbnail);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @NonNull
        @Override
        public ImageViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(Image_Selection_From_Gallery.this)
                    .inflate(R.layout.custom_gallery_item2, null);
            return new ImageViewHolder(itemView);
        }

        @Override
        public int getItemCount() {
            // Reads the array filled in onFoldersLoaded, which runs before this adapter is
            // created.
            return images.length;
        }

        class ImageViewHolder extends RecyclerView.ViewHolder {

            private final ImageView thumbnail;
            private final FrameLayout rootFrame;
            private final ProgressBar progressBar;

            ImageViewHolder(View itemView) {
                super(itemView);
                thumbnail = itemView.findViewById(R.id.imgThumb2);
                rootFrame = itemView.findViewById(R.id.root_frame_layout2);
                progressBar = itemView.findViewById(R.id.loading_progress_bar2);
                // Tints the spinner with colorPrimary via SRC_IN, as FolderAdapter does.
                progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat
                        .getColor(getApplicationContext(), R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
            }
        }
    }
}
