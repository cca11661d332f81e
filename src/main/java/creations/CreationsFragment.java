/*
 * Loads images from one MediaStore bucket into a two-column grid of square cells, where a tap
 * opens a share screen after an interstitial ad and a long-press starts multi-select for deletion.
 * mediaList is the shared source for the adapter, and selectedMedia, selectionMode and the delete
 * button's visibility are kept in step by the click handlers, the back handler and the delete
 * paths. Deleting runs from the delete button to the confirmation dialog to onDeleteYesClicked,
 * which calls ImageSaver. When that returns an IntentSender, a system confirmation is started and
 * onActivityResult finishes the removal by request code. The host must call handleBackPressed to
 * let the fragment leave selection mode.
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
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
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
import galsavio.funny_photo_editor.media.Media;
import galsavio.funny_photo_editor.SingleMediaScanner;

import com.bumptech.glide.Glide;
import storage.ImageSaver;
import util.PremiumChecker;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Objects;

/**
 * The CreationsFragment is responsible for displaying a grid of user-created media items,
 * supporting multi-select and delete operations, and launching media sharing.
 */
public class CreationsFragment extends Fragment {

    // RecyclerView and adapter
    private RecyclerView recyclerView;
    /**
     * Reads mediaList and selectedMedia straight from the fragment, so every change to either list
     * must be followed by a notify call on this adapter.
     */
    private CreationsAdapter adapter;

    // Data
    private final ArrayList<Media> mediaList = new ArrayList<>();

    // Context and dialogs
    private Context context;
    /**
     * Built once in onCreateView, shown by the delete button and dismissed by either of its two
     * buttons.
     */
    private Dialog deleteDialog;
    /**
     * Placeholder made visible whenever mediaList ends up empty, either after the initial query or
     * after a deletion.
     */
    private ImageView emptyView;
    /**
     * Starts hidden and is shown only while selectionMode is true; every path that ends selection
     * mode hides it again.
     */
    private ImageButton deleteButton;

    // Layout / UI state
    private int itemWidth;
    /**
     * Both cell dimensions are half the screen width, so cells are square; for example, a 1080 px
     * wide screen gives 540 x 540 px.
     */
    private int itemHeight;
    /**
     * Index of the item last opened in ShareActivity; deleteClickedMedia removes this index when
     * that screen returns RESULT_OK with extras.
     */
    private int clickedPosition;
    /**
     * Set by the first long-press and cleared by handleBackPressed, by deselecting the last item,
     * or by a completed deletion.
     */
    private boolean selectionMode;
    /**
     * Membership is tested with contains and indexOf, so it relies on Media equality; the
     * single-item delete paths always act on element 0.
     */
    private final ArrayList<Media> selectedMedia = new ArrayList<>();

    // Lifecycle

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        // A non-Activity context is not stored, and openShareActivity later falls back to
        // getActivity() when this field is still null.
        if (context instanceof Activity) {
            this.context = context;
        }
    }

    @Override
    public View onCreateView(android.view.LayoutInflater inflater,
                   ViewGroup container,
                   Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        View root = inflater.inflate(R.layout.creation_display, container, false);
        // Any exception during setup is printed and swallowed, so the root view is still returned
        // even if the adapter, query or dialog setup did not finish.
        try {
            // Calculate grid item size based on screen width
            int screenWidth = getResources()
                    .getDisplayMetrics()
                    .widthPixels;
            itemWidth = screenWidth / 2;
            itemHeight = screenWidth / 2;

            emptyView = root.findViewById(R.id.no_images);
            deleteButton = root.findViewById(R.id.deleteImages);
            deleteButton.setVisibility(View.GONE);

            // Setup RecyclerView with a two-column grid
            recyclerView = root.findViewById(R.id.creationsRecycler);
            // Uses the context saved in onAttach, which can be null if the host was not an
            // Activity.
            GridLayoutManager layoutManager = new GridLayoutManager(
                    context,
                    2,
                    GridLayoutManager.VERTICAL,
                    false
            );
            recyclerView.setLayoutManager(layoutManager);

            // requireNonNull throws if the RecyclerView has no animator, and the outer catch
            // absorbs it. Turning change animations off stops notifyItemChanged from cross-fading
            // a cell when only its tick toggles.
            RecyclerView.ItemAnimator itemAnimator = recyclerView.getItemAnimator();
            Objects.requireNonNull(itemAnimator);
            ((SimpleItemAnimator) itemAnimator).setSupportsChangeAnimations(false);

            adapter = new CreationsAdapter();

            // Query MediaStore for images under "Funny Photo Editor" folder
            String[] projection = { MediaStore.Images.ImageColumns._ID, MediaStore.Images.ImageColumns.DISPLAY_NAME };
            String[] selectionArgs = { "Funny Photo Editor" };
            // Rows are kept only when BUCKET_DISPLAY_NAME exactly equals the single selection
            // argument, and they are ordered newest DATE_TAKEN first.
            String selection = MediaStore.Images.ImageColumns.BUCKET_DISPLAY_NAME + "=? ";
            String sortOrder = MediaStore.Images.Media.DATE_TAKEN + " DESC";
            Cursor cursor = requireContext().getContentResolver().query(
                    MediaStore.Images.Media.EXTERNAL_CONTENT_URI,
                    projection,
                    selection,
                    selectionArgs,
                    sortOrder
            );

            // mediaList is cleared only once a cursor is returned, so a null result leaves
            // whatever the list already held.
            if (cursor != null) {
                mediaList.clear();
                // The finally block closes the cursor even if reading a row throws partway through
                // the loop.
                try {
                for (int i = 0; i < cursor.getCount(); i++) {
                    cursor.moveToPosition(i);
                    @SuppressLint("Range")
                    String name = cursor.getString(cursor.getColumnIndex(MediaStore.Images.ImageColumns.DISPLAY_NAME));

                    // endsWith is case-sensitive, so only lowercase extensions pass; a name like
                    // "a.JPG" is skipped.
                    if (name.endsWith(".jpg") || name.endsWith(".jpeg") || name.endsWith(".png")) {
                        long mediaId = cursor.getLong(cursor.getColumnIndexOrThrow(MediaStore.Images.Media._ID));
                        // The stored path is a content URI built from the row id. Glide parses
                        // this URI back when binding, and it is what the Media object carries into
                        // the delete helpers.
                        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, mediaId);

                        Media media = new Media();
                        media.setPath(uri.toString());
                        media.setName(name);
                        media.setId(mediaId);
                        mediaList.add(media);
                    }
                }
                } finally {
                    cursor.close();
                }
            }

            // If media exists, populate the grid; otherwise, show placeholder
            if (mediaList.size() > 0) {
                emptyView.setVisibility(View.GONE);
                // The query returns newest first, so reversing on API 29 and above shows the
                // oldest image first; below 29 the newest-first order is kept.
                if (android.os.Build.VERSION.SDK_INT >= 29) {
                    Collections.reverse(mediaList);
                }
                // The adapter is attached only when images were found; on the empty branch it
                // stays detached and the placeholder shows instead.
                recyclerView.setAdapter(adapter);
            } else {
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
                if (emptyView != null) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            }

            // Initialize delete confirmation dialog
            Context activityContext = getActivity();
            Objects.requireNonNull(activityContext);
            // The dialog is built on the activity with no title, full-screen flags and a
            // transparent window background, so only the dialog layout's own views are visible.
            deleteDialog = new Dialog(activityContext);
            deleteDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
            Window window = deleteDialog.getWindow();
            Objects.requireNonNull(window);
            window.setFlags(
                    WindowManager.LayoutParams.FLAG_FULLSCREEN,
                    WindowManager.LayoutParams.FLAG_FULLSCREEN
            );
            deleteDialog.getWindow().setBackgroundDrawableResource(android.R.color.transparent);
            deleteDialog.setContentView(R.layout.delete_conformation_dialog);

            View yesBtn = deleteDialog.findViewById(R.id.delete_yes_button);
            yesBtn.setOnClickListener(this::onDeleteYesClicked);
            View noBtn = deleteDialog.findViewById(R.id.delete_no_button);
            noBtn.setOnClickListener(this::onDeleteNoClicked);

            // Set up the “Delete” button for selected items
            deleteButton.setOnClickListener(this::onDeleteButtonClicked);

        } catch (Exception e) {
            e.printStackTrace();
        }
        return root;
    }

    // Public methods

    /**
     * Handles back press for this fragment, clearing selection mode if necessary.
     *
     * @return false if selection mode was active and has been cleared; true otherwise.
     */
    public boolean handleBackPressed() {
        // The notifyItemChanged calls schedule rebinds that run after selectedMedia is cleared
        // below, so those cells redraw without their ticks. Returning false tells the caller the
        // back press was consumed.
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
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        // When ShareActivity returns RESULT_OK with extras, removal of clickedPosition is posted
        // on the main looper with a 250 ms delay instead of running immediately.
        if (requestCode == 12345 && resultCode == Activity.RESULT_OK) {
             if (data.getExtras() != null) {
                 new Handler(Looper.getMainLooper())
                                                                    .postDelayed(this::deleteClickedMedia, 250);
             }
        } else if (requestCode == 20543 && resultCode == Activity.RESULT_OK) {
            // Handles the return from the single-item system confirmation started in
            // onDeleteYesClicked. deleteMedia is called again, and only when it now returns null
            // is the first selected item removed and selection mode ended.
            try {
                IntentSender intentSender = ImageSaver.deleteMedia(requireContext(), selectedMedia.get(0));
                if (intentSender == null) {
                    try {
                        int position = mediaList.indexOf(selectedMedia.get(0));
                        mediaList.remove(position);
                        adapter.notifyItemRemoved(position);
                        // Rebinding from the removed position to the end refreshes the positions
                        // captured by the click listeners of the cells that shifted down.
                        adapter.notifyItemRangeChanged(position, mediaList.size());
                        selectedMedia.clear();
                        Toast.makeText(requireContext(), "Files deleted successfully.", Toast.LENGTH_SHORT).show();
                        selectionMode = false;
                        deleteButton.setVisibility(View.GONE);
                        if (mediaList.size() == 0) {
                            emptyView.setVisibility(View.VISIBLE);
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else if (requestCode == 20649 && resultCode == Activity.RESULT_OK) {
            try {
                // The index is looked up again for each item because each removal shifts later
                // ones; for example, selections at positions 2 and 5 are found at 2 and then at 4.
                for (int i = 0; i < selectedMedia.size(); i++) {
                    int position = mediaList.indexOf(selectedMedia.get(i));
                    mediaList.remove(position);
                    adapter.notifyItemRemoved(position);
                    adapter.notifyItemRangeChanged(position, mediaList.size());
                }
                selectedMedia.clear();
                Toast.makeText(requireContext(), "Files deleted successfully.", Toast.LENGTH_SHORT).show();
                selectionMode = false;
                deleteButton.setVisibility(View.GONE);
                if (mediaList.size() == 0) {
                    emptyView.setVisibility(View.VISIBLE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void deleteClickedMedia() {
           // The guard keeps the index in range; with three items left, a clickedPosition of 3 is
           // ignored and no toast is shown.
           if (mediaList.size() > clickedPosition) {
             try {
                 mediaList.remove(clickedPosition);
                 adapter.notifyItemRemoved(clickedPosition);
                 adapter.notifyItemRangeChanged(clickedPosition, mediaList.size());
                 if (mediaList.size() == 0) {
                      if (emptyView != null) {
                          emptyView.setVisibility(View.VISIBLE);
                      }
                  }
                  Toast.makeText(requireContext(), "Files Deleted Successfully", Toast.LENGTH_SHORT).show();
               } catch (Exception e) {
                   e.printStackTrace();
               }
         }
     }

    /**
     * The dialog is dismissed first, then one of three paths runs: a single selection, a
     * multi-selection batch request when premium, or a per-item loop otherwise.
     */
    private void onDeleteYesClicked(View view) {
        try {
            if (deleteDialog != null && deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }

            if (selectedMedia.size() == 1) {
                // The position is captured before deleteMedia runs. A null sender is treated as an
                // immediate delete, while a non-null sender is launched and finished in
                // onActivityResult.
                int position = mediaList.indexOf(selectedMedia.get(0));
                try {
                    IntentSender intentSender = ImageSaver.deleteMedia(requireContext(), selectedMedia.get(0));
                    if (intentSender == null) {
                        try {
                            // The path is read before the element is removed, so it can still be
                            // handed to SingleMediaScanner after the list changes.
                            String filePath = mediaList.get(position).getPath();
                            mediaList.remove(position);
                            adapter.notifyItemRemoved(position);
                            adapter.notifyItemRangeChanged(position, mediaList.size());
                            selectedMedia.clear();
                            Toast.makeText(requireContext(), "Files deleted successfully.", Toast.LENGTH_SHORT).show();
                            selectionMode = false;
                            deleteButton.setVisibility(View.GONE);
                            if (mediaList.size() == 0) {
                                emptyView.setVisibility(View.VISIBLE);
                            }
                            new SingleMediaScanner(context, filePath);
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    } else {
                        startIntentSenderForResult(intentSender, 20543, null, 0, 0, 0, null);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (selectedMedia.size() > 1) {
                // Premium users get one batch request; if it returns null, nothing is launched and
                // the selection and delete button stay as they are.
                if (PremiumChecker.isPremium()) {
                    IntentSender intentSender = ImageSaver.createBatchDeleteRequest(requireContext(), selectedMedia);
                    if (intentSender != null) {
                        startIntentSenderForResult(intentSender, 20649, null, 0, 0, 0, null);
                    }
                } else {
                    // Items whose deleteMedia call returns a sender stay in mediaList and their
                    // sender is not launched, yet the success toast and the selection reset below
                    // still run.
                    for (int i = 0; i < selectedMedia.size(); i++) {
                        int position = mediaList.indexOf(selectedMedia.get(i));
                        IntentSender intentSender = ImageSaver.deleteMedia(requireContext(), selectedMedia.get(i));
                        if (intentSender == null) {
                            String filePath = mediaList.get(position).getPath();
                            mediaList.remove(position);
                            adapter.notifyItemRemoved(position);
                            adapter.notifyItemRangeChanged(position, mediaList.size());
                            new SingleMediaScanner(context, filePath);
                        }
                    }
                    selectedMedia.clear();
                    Toast.makeText(requireContext(), "Files deleted successfully.", Toast.LENGTH_SHORT).show();
                    selectionMode = false;
                    deleteButton.setVisibility(View.GONE);
                    if (mediaList.size() == 0) {
                        emptyView.setVisibility(View.VISIBLE);
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDeleteNoClicked(View view) {
        try {
            // Only dismisses the dialog; selectedMedia and selectionMode are left unchanged, so
            // the user can keep selecting.
            if (deleteDialog != null && deleteDialog.isShowing()) {
                deleteDialog.dismiss();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void onDeleteButtonClicked(View view) {
        try {
            // The isShowing check keeps repeated taps from showing the dialog a second time.
            if (deleteDialog != null && !deleteDialog.isShowing()) {
                deleteDialog.show();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Inner classes

    /**
     * Adapter for binding media items into the RecyclerView grid.
     */
    private class CreationsAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {

        @Override
        public int getItemCount() {
            // The count comes straight from the shared mediaList, so it changes as soon as the
            // fragment mutates that list.
            return mediaList.size();
        }

        @Override
        public void onBindViewHolder(RecyclerView.ViewHolder holder, @SuppressLint("RecyclerView") final int position) {
            // Every cell gets a fixed itemWidth x itemHeight size on its container instead of
            // relying on the inflated layout.
            RelativeLayout.LayoutParams params =
                    new RelativeLayout.LayoutParams(itemWidth, itemHeight);
            try {
                CreationViewHolder myViewHolder = (CreationViewHolder) holder;
                myViewHolder.image.setVisibility(View.VISIBLE);
                myViewHolder.container.setLayoutParams(params);

                Glide.with(recyclerView.getContext())
                        .load(Uri.parse(mediaList.get(position).getPath()))
                        .into(myViewHolder.image);

                // Set click and long‐click listeners on the CardView
                myViewHolder.card.setOnClickListener(v ->
                        onItemClick(position, myViewHolder, v));

                // Both listeners capture the bind-time position, which stays correct only because
                // removals are followed by notifyItemRangeChanged to rebind the shifted cells.
                myViewHolder.card.setOnLongClickListener(v -> {
                    return onItemLongClick(position, v);
                });

                // Update selection UI
                if (selectedMedia.contains(mediaList.get(position))) {
                    myViewHolder.tick.setVisibility(View.VISIBLE);
                } else {
                    myViewHolder.tick.setVisibility(View.GONE);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            // With a null parent, the item root's XML LayoutParams are not applied, which is why
            // onBindViewHolder sets the container size explicitly.
            View view = LayoutInflater.from(context)
                    .inflate(R.layout.creations_item, null);
            return new CreationViewHolder(view);
        }

        /**
         * Called when a grid item is tapped.
         * In selection mode, toggle the selection of this item; otherwise, open the share screen.
         */
                   private void onItemClick(int position, CreationViewHolder holder, View v) {
            // Outside selection mode, opening the share screen is posted with a 150 ms delay. In
            // selection mode a tap toggles membership and sets a 1-based accessibility
            // description, so position 0 reads "1 image selected for delete."; deselecting the
            // last item ends selection mode.
            try {
                 if (!selectionMode) {
                    new Handler(Looper.getMainLooper())
                             .postDelayed(() -> scheduleOpenShareActivity(position), 150);
                 } else {
                      if (selectedMedia.contains(mediaList.get(position))) {
                          selectedMedia.remove(mediaList.get(position));
                          holder.card.setContentDescription((position + 1) + " image unselected from deletion.");
                      } else {
                          selectedMedia.add(mediaList.get(position));
                          holder.card.setContentDescription((position + 1) + " image selected for delete.");
                      }
                     notifyItemChanged(position);

                       if (selectedMedia.size() == 0) {
                          selectionMode = false;
                          deleteButton.setVisibility(View.GONE);
                      }
                  }
              } catch (Exception e) {
                  e.printStackTrace();
              }
        }

          /**
           * A long-press only starts selection mode with this item, and later long-presses while
           * selecting do nothing. Returning true consumes the event, so no click follows it.
           */
          private boolean onItemLongClick(int position, View v) {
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

        /**
         * The share screen opens inside the callback given to the ad manager's showInterstitial,
         * and the argument 1 is passed through as it stands.
         */
        private void scheduleOpenShareActivity(int position) {
           FunnyPhotoEditorApplication.getInstance()
                   .getAdManager()
                  .showInterstitial(() -> openShareActivity(position), 1);
          }

          /**
           * clickedPosition is recorded before the checks, so a later RESULT_OK from ShareActivity
           * removes this item. The activity starts only with a context and while isAdded(), and it
           * receives the Media as a Parcelable extra plus isFrom set to true.
           */
          private void openShareActivity(int position) {
              try {
                 clickedPosition = position;
                 if (context == null) {
                     context = getActivity();
                 }
                // ShareActivity is started only when a context is available and isAdded() is true.
                if (context != null && isAdded()) {
                     Intent intent = new Intent(context, ShareActivity.class);
                     Bundle args = new Bundle();
                     args.putParcelable("media_object", (Parcelable) mediaList.get(position));
                     intent.putExtras(args);
                     intent.putExtra("isFrom", true);
                     startActivityForResult(intent, 12345);
                 }
             } catch (Exception e) {
                   e.printStackTrace();
               }
          }
      }

    /**
     * ViewHolder class for media items in the RecyclerView grid.
     */
    static class CreationViewHolder extends RecyclerView.ViewHolder {
        private final ImageView image;
        private final RelativeLayout container;
        private final CardView card;
        private final ImageView tick;

        /**
         * Each view is looked up once per holder, and the tick starts hidden until
         * onBindViewHolder decides whether it should show.
         */
        CreationViewHolder(View itemView) {
            super(itemView);
            image = itemView.findViewById(R.id.grid_image);
            container = itemView.findViewById(R.id.relative);
            card = itemView.findViewById(R.id.card);
            tick = itemView.findViewById(R.id.tick_symbol);
            tick.setVisibility(View.GONE);
        }
    }
}
