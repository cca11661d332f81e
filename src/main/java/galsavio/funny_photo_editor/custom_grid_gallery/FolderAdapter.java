/*
 * Shows each image folder as a square card in a RecyclerView, using the folder's first image as
 * the cover and a shortened name plus image count as the caption. The card size is computed once
 * in the constructor from the supplied width, and every bound card shares it. Binding loads the
 * cover with Glide. When the cover arrives, the card's spinner is hidden and its caption and
 * container are shown. A tap reports the bound position to the FolderClickListener set through
 * setOnFolderClickListener, which must be registered before the first tap.
 */
package galsavio.funny_photo_editor.custom_grid_gallery;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.cardview.widget.CardView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import galsavio.funny_photo_editor.R;

import java.util.ArrayList;

import com.bumptech.glide.request.RequestListener;
import com.bumptech.glide.request.RequestOptions;

import com.bumptech.glide.request.target.Target;

import com.bumptech.glide.Glide;

import com.bumptech.glide.load.DataSource;

import com.bumptech.glide.load.engine.GlideException;

public class FolderAdapter extends RecyclerView.Adapter<FolderAdapter.FolderViewHolder> {

    private final Context context;
    private FolderClickListener listener;
    /**
     * The constructor stores the caller's list itself, so getItemCount and binding read whatever
     * that list holds at the time.
     */
    private ArrayList<ImageFolder> folders;
    private LinearLayout.LayoutParams layoutParams;

    public FolderAdapter(Context context, ArrayList<ImageFolder> folder, int width) {
        this.folders = folder;
        this.context = context;
        // Each side is width / 2.05, truncated to int. A width of 1080 gives 526 pixels, and two
        // such cards plus four 5-pixel margins take 1072, which fits within 1080.
        layoutParams = new LinearLayout.LayoutParams((int) (width / 2.05f), (int) (width / 2.05f));
        layoutParams.setMargins(5, 5, 5, 5);
    }

    private void onItemClicked(int pos, View view) {
        listener.onFolderPicked(pos);
    }

    @Override
    @SuppressLint("SetTextI18n")
    public void onBindViewHolder(final FolderViewHolder holder, final int position) {
        try {
            holder.card.setLayoutParams(layoutParams);
            ArrayList<ImageFolder.ImageItem> allImages = folders.get(position).getImages();
            // Folders with no images skip the cover and caption entirely; only the click listener
            // is set for them.
            if (allImages.size() > 0) {
                RequestOptions myOptions = new RequestOptions()
                        .centerCrop();

                Glide.with(context)
                        .load(folders.get(position).getImages().get(0).getUri())
                        .apply(myOptions)
                        .listener(new RequestListener<Drawable>() {
                            @Override
                            public boolean onLoadFailed(GlideException e, Object o,
                                             @NonNull
                                                     Target<Drawable> target, boolean b) {
                                return false;
                            }

                            @Override
                            public boolean onResourceReady(@NonNull Drawable drawable, @NonNull Object o,
                                             Target<Drawable> target, @NonNull DataSource dataSource, boolean b) {
                                // The spinner and caption are switched together the first time a
                                // cover loads into this holder. Returning false lets Glide still
                                // place the drawable into the ImageView.
                                if (holder.progressBar.getVisibility() == View.VISIBLE) {
                                    holder.progressBar.setVisibility(View.GONE);
                                    holder.title.setVisibility(View.VISIBLE);
                                }
                                holder.container.setVisibility(View.VISIBLE);
                                return false;
                            }
                        })
                        .into(holder.photo);
                String folderName = folders.get(position).getName();
                // Names of 15 characters or more are cut to their first 15 and given "...". A
                // 20-character name shows its first 15 characters plus the dots, and a name of
                // exactly 15 also gains the dots.
                String displayFolderName = folderName == null ? null : folderName.length() >= 15 ? folderName.substring(0, 15) + "..." : folderName;
                // Two spaces separate the name from the count, for example "Camera  (42)".
                holder.title.setText(displayFolderName + "  (" + allImages.size() + ")");
            }
            // The lambda captures the position passed to this bind call, and that index is what
            // the listener reports.
            holder.card.setOnClickListener(v -> onItemClicked(position, v));
        } catch (IndexOutOfBoundsException e) {
            e.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public FolderViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View inflate = LayoutInflater.from(context).inflate(R.layout.cell_gallery_list, null);
        return new FolderViewHolder(inflate);
    }


    public void setOnFolderClickListener(FolderClickListener listener) {
        this.listener = listener;
    }

    @Override
    public int getItemCount() {
        return folders.size();
    }

    public interface FolderClickListener {
        void onFolderPicked(int position);
    }

    /**
     * Non-static, so the constructor can read the adapter's context for the spinner tint.
     */
    public class FolderViewHolder extends RecyclerView.ViewHolder {
        RelativeLayout container;
        ImageView photo;
        CardView card;
        TextView title;
        private ProgressBar progressBar;

        public FolderViewHolder(View v) {
            super(v);
            container = v.findViewById(R.id.first_lay);
            photo = v.findViewById(R.id.imgGalleryFolderPhoto);
            card = v.findViewById(R.id.folder_frame_layout);
            title = v.findViewById(R.id.txtFolderName);
            progressBar = v.findViewById(R.id.loading_progress_bar);
            // Tints the indeterminate spinner with colorPrimary, using SRC_IN so only the
            // drawable's drawn pixels take the color.
            progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(context, R.color.colorPrimary), PorterDuff.Mode.SRC_IN);
        }
    }
}
