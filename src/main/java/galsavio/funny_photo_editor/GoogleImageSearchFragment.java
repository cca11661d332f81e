/*
 * Runs an image search and lets the user pick a result. search reads the typed words, downloads a
 * JSON list on a background thread and posts the "images" URLs to showResults, which refills
 * imageUrls and redraws the grid. A tap goes through onImageClick: the editor mode hands the URL
 * to MainActivity, while the frames and images modes download the picture on another thread and
 * post to returnPicture, which returns its path as the activity result or starts a crop.
 * getLayoutId, getListUrl and getIsFrom are package-private hooks a subclass can override.
 */
package galsavio.funny_photo_editor;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.bumptech.glide.Glide;

import org.json.JSONArray;
import org.json.JSONObject;

import galsavio.funny_photo_editor.crop_image.CropImage;
import galsavio.funny_photo_editor.crop_image.CropImageView;
import network.NetworkUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;

/**
 * The Google tab: a grid of pictures the image-search source finds for the typed words. In the
 * editor mode a tap opens the picture's URL in MainActivity; in the other modes the picture is
 * downloaded to the app's folder and returned as the gallery tab returns a camera shot.
 */
public class GoogleImageSearchFragment extends Fragment {
    private static final int COLUMNS = 3;
    /**
     * Changed only on the main thread; the worker threads build their own lists and hand them over
     * through mainHandler.
     */
    private final ArrayList<String> imageUrls = new ArrayList<>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Used when no arguments are given; a mode other than the three onImageClick checks makes a
     * tap do nothing.
     */
    private StorageUtils.EditorFeature mode = StorageUtils.EditorFeature.FUNNY_EDITOR;
    private EditText searchText;
    private RecyclerView grid;
    private ProgressBar progressBar;

    // The tab's layout, its source's list address and MainActivity's isFrom; InstagramFragment
    // gives its own.
    int getLayoutId() {
        return R.layout.google_image_search;
    }

    String getListUrl(String text) {
        // The words are percent-encoded so they stay one query value, e.g. "red cat" becomes
        // "red%20cat".
        return getString(R.string.image_search_base) + "images?q=" + Uri.encode(text);
    }

    int getIsFrom() {
        return 5;
    }

    @Override
    public View onCreateView(@NonNull LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        if (getArguments() != null) {
            // The same mode TabSearching gives every tab.
            mode = (StorageUtils.EditorFeature) getArguments().getSerializable("fromEnum");
        }
        View view = layoutInflater.inflate(getLayoutId(), viewGroup, false);
        searchText = view.findViewById(R.id.web_search_text);
        progressBar = view.findViewById(R.id.web_progress_bar);
        grid = view.findViewById(R.id.web_images_grid);
        grid.setLayoutManager(new GridLayoutManager(getActivity(), COLUMNS));
        grid.setAdapter(new ImageAdapter());
        view.findViewById(R.id.web_search_button).setOnClickListener(v -> search());
        return view;
    }

    private void search() {
        try {
            String text = searchText.getText().toString().trim();
            // Blank or whitespace-only input starts no request and leaves the grid as it is.
            if (text.isEmpty()) {
                return;
            }
            String listUrl = getListUrl(text);
            progressBar.setVisibility(View.VISIBLE);
            new Thread(() -> {
                ArrayList<String> urls = new ArrayList<>();
                try {
                    // The body is decoded as UTF-8 and read as an object whose "images" array
                    // holds URL strings; a failure while downloading or parsing keeps only the
                    // entries read so far, often none.
                    JSONArray images = new JSONObject(new String(NetworkUtils.download(listUrl), "UTF-8")).getJSONArray("images");
                    for (int i = 0; i < images.length(); i++) {
                        urls.add(images.getString(i));
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
                // Posted even after a failure, so the spinner is hidden and an empty list gets its
                // toast.
                mainHandler.post(() -> showResults(urls));
            }).start();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void showResults(ArrayList<String> urls) {
        try {
            // The thread can finish after the fragment is detached, when its views and activity
            // are no longer usable, so the results are dropped.
            if (!isAdded()) {
                return;
            }
            progressBar.setVisibility(View.GONE);
            imageUrls.clear();
            imageUrls.addAll(urls);
            grid.getAdapter().notifyDataSetChanged();
            if (urls.isEmpty()) {
                Toast.makeText(getActivity(), "No images found", Toast.LENGTH_SHORT).show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onImageClick(String url) {
        try {
            if (mode == StorageUtils.EditorFeature.FUNNY_EDITOR) {
                Intent intent = new Intent(getActivity(), MainActivity.class);
                intent.putExtra("isFrom", getIsFrom());
                intent.putExtra("com.nostra13.example.universalimageloader.IMAGE_POSITION", url);
                startActivity(intent);
            } else if (mode == StorageUtils.EditorFeature.FUNNY_FRAMES || mode == StorageUtils.EditorFeature.FUNNY_IMAGES) {
                Activity activity = getActivity();
                // One fixed file name, so each download overwrites the picture picked before.
                File file = new File(StorageUtils.getStorageDir(activity) + "/Funny Photo Editor/" + ".source file", "temp_web_image.jpg");
                progressBar.setVisibility(View.VISIBLE);
                new Thread(() -> {
                    boolean saved = false;
                    try {
                        file.getParentFile().mkdirs();
                        try (FileOutputStream out = new FileOutputStream(file)) {
                            out.write(NetworkUtils.download(url));
                        }
                        saved = true;
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    // The lambda needs an effectively final copy, because saved is reassigned.
                    boolean done = saved;
                    // The activity was captured before the thread started, so the result still
                    // reaches the host after a detach; only the spinner depends on isAdded.
                    mainHandler.post(() -> returnPicture(activity, file, done));
                }).start();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Like FolderGalleryFragment's camera shot: FUNNY_IMAGES gets the file's path, FUNNY_FRAMES
     * crops it on the host, whose crop result returns "img_uri".
     */
    private void returnPicture(Activity activity, File file, boolean saved) {
        try {
            if (isAdded()) {
                progressBar.setVisibility(View.GONE);
            }
            if (!saved) {
                Toast.makeText(activity, "Unable to load", Toast.LENGTH_SHORT).show();
                return;
            }
            if (mode == StorageUtils.EditorFeature.FUNNY_IMAGES) {
                Intent intent = new Intent();
                intent.putExtra("selectedImagePath", file.getAbsolutePath());
                intent.putExtra("isPathSending", true);
                activity.setResult(Activity.RESULT_OK, intent);
                activity.finish();
            } else {
                // The crop is started on the host activity, so the host's onActivityResult
                // receives it.
                CropImage.activity(Uri.fromFile(file)).setGuidelines(CropImageView.Guidelines.ON).start(activity);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private class ImageAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        @NonNull
        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            // Square cells, one column wide.
            int side = parent.getResources().getDisplayMetrics().widthPixels / COLUMNS;
            ImageView imageView = new ImageView(parent.getContext());
            imageView.setLayoutParams(new RecyclerView.LayoutParams(side, side));
            imageView.setScaleType(ImageView.ScaleType.CENTER_CROP);
            imageView.setPadding(1, 1, 1, 1);
            // An empty anonymous subclass, since RecyclerView.ViewHolder is abstract.
            return new RecyclerView.ViewHolder(imageView) {
            };
        }

        @Override
        public void onBindViewHolder(@NonNull RecyclerView.ViewHolder holder, int position) {
            String url = imageUrls.get(position);
            // Loading into a recycled cell replaces the request Glide had running for its old URL.
            Glide.with(holder.itemView).load(url).into((ImageView) holder.itemView);
            // The listener is set again on every bind, so a recycled cell opens its current URL.
            holder.itemView.setOnClickListener(v -> onImageClick(url));
        }

        @Override
        public int getItemCount() {
            return imageUrls.size();
        }
    }
}
