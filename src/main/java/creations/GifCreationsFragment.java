/*
 * A fragment that lists GIF images from a fixed MediaStore bucket in a two-column grid, plays each
 * one, and lets the user open or delete them. onCreateView fills mediaList from a MediaStore query
 * and wires the adapter, the delete button and the confirmation dialog. A tap opens ShareActivity
 * after an interstitial, and a long press starts selection mode, which fills selectedMedia.
 * Deletion either removes items at once or launches a system confirmation, and onActivityResult
 * finishes the removal by request code. mediaList, selectedMedia, selectionMode and selectedIndex
 * are shared between the fragment and its inner adapter.
 */
package creations;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.Dialog;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentSender;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import androidx.cardview.widget.CardView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import galsavio.funny_photo_editor.FunnyPhotoEditorApplication;
import galsavio.funny_photo_editor.R;
import galsavio.funny_photo_editor.ShareActivity;
import galsavio.funny_photo_editor.SingleMediaScanner;
import galsavio.funny_photo_editor.media.Media;

import storage.ImageSaver;
import util.PremiumChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

import pl.droidsonroids.gif.GifDrawable;
import pl.droidsonroids.gif.GifImageView;

public class GifCreationsFragment extends Fragment {
    /**
     * Attached to the RecyclerView only when the first query finds at least one GIF.
     */
    private GifAdapter adapter;
    /**
     * Grid cell size in pixels, set once in onCreateView and applied in every bind. For example, a
     * 1080x2400 screen gives cells of 540x800.
     */
    private int itemHeight;
    private int itemWidth;
    /**
     * Position of the item last opened in ShareActivity. removeSelectedItem reads it when that
     * activity returns.
     */
    private int selectedIndex;
    /**
     * The adapter's data source, so every removal here must be followed by a notify call on the
     * adapter.
     */
    private final ArrayList<Media> mediaList = new ArrayList<>();
    /**
     * True while the user is picking items for deletion; taps then toggle selection instead of
     * opening the item.
     */
    private boolean selectionMode;
    /**
     * Items marked for deletion. They are matched against mediaList with indexOf and contains,
     * which rely on Media's equals.
     */
    private final ArrayList<Media> selectedMedia = new ArrayList<>();
    private ImageButton deleteButton;
    private Dialog deleteDialog;
    private Context context;
    private ImageView noImagesView;

    /**
     * Runs 250 ms after ShareActivity returns OK with extras. It drops the item at selectedIndex,
     * and the size check skips the removal if the list has since shrunk.
     */
    private void removeSelectedItem() {
        if (mediaList.size() > selectedIndex) {
            mediaList.remove(selectedIndex);
            adapter.notifyItemRemoved(selectedIndex);
            // Rebinding from the removed index onward refreshes the click listeners, which capture
            // their position at bind time. For example, with 5 items, removing index 1 leaves 4
            // and rebinds positions 1 to 3 with their new indices.
            adapter.notifyItemRangeChanged(this.selectedIndex, mediaList.size());
            if (mediaList.size() == 0 && noImagesView != null) {
                noImagesView.setVisibility(View.VISIBLE);
            }
            Toast.makeText(getActivity(), "File deleted successfully.", Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Handles the dialog's Yes button. With one selected item, it removes the item at once unless
     * deleteMedia returns an IntentSender. In that case the system confirmation is launched with
     * request code 20599. With several items, the outcome depends on the premium check. An empty
     * selection does nothing beyond closing the dialog.
     */
    private void onDeleteYes(View view) {
        String str;
        try {
            if (deleteDialog != null && deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
            if (selectedMedia.size() != 1) {
                if (selectedMedia.size() > 1) {
                    // When isPremium() is false, items are deleted one by one. An item whose
                    // deleteMedia returns a sender (needs confirmation) stays in the list, but the
                    // selection is still cleared afterwards.
                    if (!PremiumChecker.isPremium()) {
                        for (int i = 0; i < selectedMedia.size(); i++) {
                            // indexOf is looked up again on each pass, because earlier removals in
                            // this loop shift the positions of the remaining items.
                            int indexOf = mediaList.indexOf(selectedMedia.get(i));
                            if (ImageSaver.deleteMedia(requireContext(), selectedMedia.get(i)) == null) {
                                str = mediaList.get(indexOf).getUri();
                                mediaList.remove(indexOf);
                                adapter.notifyItemRemoved(indexOf);
                                adapter.notifyItemRangeChanged(indexOf, mediaList.size());
                                // Creating the scanner with the removed item's URI string lets the
                                // media store catch up with the deletion.
                                new SingleMediaScanner(context, str);
                            }
                        }
                        selectedMedia.clear();
                        Toast.makeText(requireContext(), "Files deleted successfully.", Toast.LENGTH_SHORT).show();
                        selectionMode = false;
                        deleteButton.setVisibility(View.GONE);
                        if (mediaList.size() == 0) {
                            noImagesView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        // One batch request covers the whole selection. The list is trimmed only
                        // when the result comes back with code 20699.
                        IntentSender sender = ImageSaver.createBatchDeleteRequest(requireContext(), selectedMedia);
                        if (sender != null) {
                            startIntentSenderForResult(sender, 20699, null, 0, 0, 0, null);
                        }
                    }
                }
            } else {
                try {
                    int indexOf2 = mediaList.indexOf(selectedMedia.get(0));
                    IntentSender sender = ImageSaver.deleteMedia(requireContext(), selectedMedia.get(0));
                    if (sender == null) {
                        try {
                            // The URI is read before removal, because the item is gone from the
                            // list once remove runs.
                            String path = mediaList.get(indexOf2).getUri();
                            mediaList.remove(indexOf2);
                            adapter.notifyItemRemoved(indexOf2);
                            adapter.notifyItemRangeChanged(indexOf2, mediaList.size());
                            selectedMedia.clear();
                            Toast.makeText(requireContext(), "Files deleted successfully.", Toast.LENGTH_SHORT).show();
                            selectionMode = false;
                            deleteButton.setVisibility(View.GONE);
                            if (mediaList.size() == 0) {
                                noImagesView.setVisibility(View.VISIBLE);
                            }
                            new SingleMediaScanner(context, path);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        // The item stays listed until onActivityResult sees code 20599 with an OK
                        // result.
                        startIntentSenderForResult(sender, 20599, null, 0, 0, 0, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (IntentSender.SendIntentException e) {
            e.printStackTrace();
        }
    }

    /**
     * Closes the confirmation dialog and leaves the selection and the list unchanged.
     */
    private void onDeleteNo(View view) {
        try {
            if (deleteDialog != null && deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Shown by the delete button. The isShowing check keeps a second tap from calling show on a
     * dialog that is already open.
     */
    private void showDeleteDialog(View view) {
        try {
            if (deleteDialog != null && !deleteDialog.isShowing()) {
                deleteDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    /**
     * Returns false when the back press was used to leave selection mode, and true when the caller
     * should handle back normally. The selected rows are notified first so that their rebinds,
     * which run on a later layout pass, find the cleared selection and hide the tick.
     */
    public boolean handleBackPressed() {
        if (selectionMode) {
            try {
                for (Media media : selectedMedia) {
                    adapter.notifyItemChanged(mediaList.indexOf(media));
                }
                selectedMedia.clear();
                selectionMode = false;
                deleteButton.setVisibility(View.GONE);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return false;
        }
        return true;
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        Handler handler;
        Runnable runnable;
        super.onActivityResult(requestCode, resultCode, intent);
        try {
            if (requestCode == 12345 && resultCode == -1) {
                try {
                    // The item is removed only when ShareActivity returns extras with its OK
                    // result. The delay lets the grid settle after the return before the row is
                    // removed.
                    if (intent.getExtras() != null) {
                        handler = new Handler(Looper.getMainLooper());
                        runnable = () -> removeSelectedItem();
                        handler.postDelayed(runnable, 250L);
                    }

                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (requestCode == 20599 && resultCode == -1) {
                try {
                    // deleteMedia is called again now that the user has granted access. The row is
                    // removed only if that second call deletes without asking for another
                    // confirmation.
                    if (ImageSaver.deleteMedia(requireContext(), selectedMedia.get(0)) == null) {
                        try {
                            int indexOf = mediaList.indexOf(selectedMedia.get(0));
                            mediaList.remove(indexOf);
                            adapter.notifyItemRemoved(indexOf);
                            adapter.notifyItemRangeChanged(indexOf, mediaList.size());
                            selectedMedia.clear();
                            Toast.makeText(requireContext(), "Files deleted successfully.", Toast.LENGTH_SHORT).show();
                            selectionMode = false;
                            deleteButton.setVisibility(View.GONE);
                            if (mediaList.size() == 0 && noImagesView != null) {
                                noImagesView.setVisibility(View.VISIBLE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        try {
            if (requestCode == 20699 && resultCode == -1) {
                try {
                    // The batch request was granted for the whole selection, so every selected
                    // item is removed from the list without checking each file.
                    for (int i = 0; i < selectedMedia.size(); i++) {
                        int indexOf2 = mediaList.indexOf(selectedMedia.get(i));
                        mediaList.remove(indexOf2);
                        adapter.notifyItemRemoved(indexOf2);
                        adapter.notifyItemRangeChanged(indexOf2, mediaList.size());
                    }
                    selectedMedia.clear();
                    Toast.makeText(requireContext(), "Files deleted successfully.", Toast.LENGTH_SHORT).show();
                    selectionMode = false;
                    deleteButton.setVisibility(View.GONE);
                    if (mediaList.size() == 0 && noImagesView != null) {
                        noImagesView.setVisibility(View.VISIBLE);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // The context is kept only if it is an Activity. Otherwise it stays null, and
        // openShareActivity falls back to getActivity().
        if (context instanceof Activity) {
            this.context = context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // Every setup step below shares one try block. If any step throws, the rest are skipped
        // and the view is still returned.
        View inflate = layoutInflater.inflate(R.layout.creation_display1, viewGroup, false);

        try {
            DisplayMetrics displayMetrics = getResources().getDisplayMetrics();
            // Half the screen width gives two columns, matching the two-span grid below, and a
            // third of the height gives about three rows on screen.
            itemWidth = displayMetrics.widthPixels / 2;
            itemHeight = displayMetrics.heightPixels / 3;
            noImagesView = (ImageView) inflate.findViewById(R.id.no_images);
            ImageButton imageButton = (ImageButton) inflate.findViewById(R.id.deleteGifs);
            deleteButton = imageButton;
            imageButton.setVisibility(View.GONE);
            RecyclerView recyclerView = (RecyclerView) inflate.findViewById(R.id.creationsGifRecycler);
            recyclerView.setLayoutManager(new GridLayoutManager(context, 2, 1, false));
            ((SimpleItemAnimator) Objects.requireNonNull(recyclerView.getItemAnimator())).setSupportsChangeAnimations(false);
            GifAdapter gifAdapter = new GifAdapter();
            adapter = gifAdapter;

            // Selects the id and display name of images in the fixed bucket, newest first by
            // datetaken.
            Cursor query = requireContext().getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{"_id", "_display_name"}, "bucket_display_name=? ", new String[]{"Funny Photo Editor"}, "datetaken DESC");
            if (query != null) {
                mediaList.clear();
                for (int i = 0; i < query.getCount(); i++) {
                    query.moveToPosition(i);
                    String string = query.getString(query.getColumnIndex("_display_name"));
                    // Only names ending in ".gif" are kept. The check is case-sensitive, so a name
                    // ending in ".GIF" is skipped.
                    if (string.endsWith(".gif")) {
                        long id = query.getLong(query.getColumnIndexOrThrow("_id"));
                        // Builds a content URI from the row id. For example, id 42 becomes the
                        // external images URI with "/42" appended. Playback and deletion later
                        // work from this URI.
                        Uri withAppendedId = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, id);
                        Media media = new Media();
                        media.setUri(withAppendedId.toString());
                        media.setName(string);
                        media.setId(id);
                        mediaList.add(media);
                    }
                }
                query.close();
            }
            if (mediaList.size() > 0) {
                noImagesView.setVisibility(View.GONE);
                if (Build.VERSION.SDK_INT >= 29) {
                    // On API 29 and later the list is reversed, so the oldest item comes first
                    // there, while older versions keep the newest-first order of the query.
                    Collections.reverse(mediaList);
                }
                recyclerView.setAdapter(adapter);
            } else {
                // Here the adapter has not been attached to the RecyclerView, and the empty-state
                // image is shown instead.
                RecyclerView.Adapter adapter = this.adapter;
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                ImageView imageView = this.noImagesView;
                if (imageView != null) {
                    imageView.setVisibility(View.VISIBLE);
                }
            }

            // The dialog is built once per view and reused by showDeleteDialog, onDeleteYes and
            // onDeleteNo.
            Dialog dialog = new Dialog(Objects.requireNonNull(getActivity()));
            deleteDialog = dialog;
            dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Objects.requireNonNull(deleteDialog.getWindow()).setFlags(1024, 1024);
            deleteDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            deleteDialog.setContentView(R.layout.delete_conformation_dialog);
            deleteDialog.findViewById(R.id.delete_yes_button).setOnClickListener(view -> onDeleteYes(view));
            deleteDialog.findViewById(R.id.delete_no_button).setOnClickListener(view -> onDeleteNo(view));
            deleteButton.setOnClickListener(view -> showDeleteDialog(view));
        } catch (Exception e) {
            e.printStackTrace();
        }
        return inflate;
    }

    /**
     * Holds the views of one grid cell. The tick starts hidden and onBindViewHolder sets it from
     * selectedMedia.
     */
    static class GifViewHolder extends RecyclerView.ViewHolder {
        private final GifImageView gifView;
        private final RelativeLayout itemContainer;
        private final CardView cardView;
        private final ImageView tickView;

        GifViewHolder(View view) {
            super(view);
            gifView = view.findViewById(R.id.grid_image);
            itemContainer = view.findViewById(R.id.relative);
            cardView = view.findViewById(R.id.card);
            tickView = view.findViewById(R.id.tick_symbol);
            tickView.setVisibility(View.GONE);
        }
    }

    private class GifAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, @SuppressLint("RecyclerView") int position) {
            RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(itemWidth, itemHeight);
            try {
                GifViewHolder holder = (GifViewHolder) viewHolder;
                holder.gifView.setVisibility(View.VISIBLE);
                holder.gifView.requestFocus();
                // Because onCreateViewHolder inflates without a parent, the cell size comes from
                // these params rather than from the layout file.
                holder.itemContainer.setLayoutParams(layoutParams);
                GifDrawable gifDrawable = new GifDrawable(context.getContentResolver(), Uri.parse(mediaList.get(position).getUri()));
                // In the GIF library, a loop count of 0 means the animation repeats without end.
                gifDrawable.setLoopCount(0);
                holder.gifView.setImageDrawable(gifDrawable);
                holder.gifView.invalidate();
                holder.cardView.setOnClickListener(view -> onItemClick(position, holder, view));
                holder.cardView.setOnLongClickListener(view -> onItemLongClick(position, view));
                if (selectedMedia.contains(mediaList.get(position))) {
                    holder.tickView.setVisibility(View.VISIBLE);
                } else {
                    holder.tickView.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * In selection mode, a tap toggles the item in selectedMedia and gives it an accessibility
         * label that counts from 1. For example, selecting position 0 gives "1 image selected for
         * delete." Deselecting the last item leaves selection mode and hides the delete button.
         */
        private void onItemClick(int position, GifViewHolder holder, View view) {
            if (!selectionMode) {
                // Outside selection mode, a tap opens the item 150 ms later through the ad
                // manager's showInterstitial.
                new Handler(Looper.getMainLooper()).postDelayed(() -> openAfterAd(position), 150);
            } else {
                if (selectedMedia.contains(mediaList.get(position))) {
                    selectedMedia.remove(mediaList.get(position));
                    holder.cardView.setContentDescription((position + 1) + " image unselected from deletion.");
                } else {
                    selectedMedia.add(mediaList.get(position));
                    holder.cardView.setContentDescription((position + 1) + " image selected for delete.");
                }
                notifyItemChanged(position);
                if (selectedMedia.size() == 0) {
                    selectionMode = false;
                    deleteButton.setVisibility(View.GONE);
                }
            }
        }

        /**
         * openShareActivity is passed as the callback of showInterstitial, so the item opens only
         * when the ad manager calls it back.
         */
        private void openAfterAd(int position) {
            FunnyPhotoEditorApplication.getInstance().getAdManager().showInterstitial(() -> openShareActivity(position), 1);

        }

        /**
         * Records the position in selectedIndex before launching, so a later result with code
         * 12345 removes the right row. The isAdded check skips the launch if the fragment has been
         * detached while the ad was showing.
         */
        private void openShareActivity(int position) {
            try {
                selectedIndex = position;
                if (context == null) {
                    context = getActivity();
                }
                if (context != null && isAdded()) {
                    Intent intent = new Intent(context, ShareActivity.class);
                    Bundle bundle = new Bundle();
                    bundle.putParcelable("media_object", mediaList.get(position));
                    intent.putExtras(bundle);
                    intent.putExtra("isFrom", true);
                    startActivityForResult(intent, 12345);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Only the first long press enters selection mode and selects its item. Later long presses
         * change nothing, but returning true still consumes the event so no tap follows.
         */
        private boolean onItemLongClick(int position, View view) {
            try {
                if (!selectionMode) {
                    selectionMode = true;
                    selectedMedia.add(mediaList.get(position));
                    notifyItemChanged(position);
                    deleteButton.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
            return true;
        }

        @Override
        public int getItemCount() {
            return mediaList.size();
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int i) {
            // The item view is inflated without a parent, so its root layout params from XML are
            // not applied.
            View inflate = LayoutInflater.from(context).inflate(R.layout.image_adapter_gif, null);
            return new GifViewHolder(inflate);
        }

    }
}
