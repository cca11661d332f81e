/*
 * Shows the device's image folders as a two-column grid and starts the camera, then turns the
 * user's choice into a result for the host activity. Loading runs on every resume through
 * ImageFolderLoader, which calls back onFoldersLoaded to build a fresh FolderAdapter, and a folder
 * tap comes back through onFolderPicked. The mode, read from the "fromEnum" argument, decides
 * whether a pick opens the image picker plainly or for a result, and whether a camera shot is
 * cropped or returned as a path. Picker and camera results arrive in onActivityResult, which sets
 * the host activity's result and finishes it, or hands off to the crop screen.
 */
package galsavio.funny_photo_editor;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.FileProvider;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import galsavio.funny_photo_editor.crop_image.CropImage;
import galsavio.funny_photo_editor.crop_image.CropImageView;
import galsavio.funny_photo_editor.custom_grid_gallery.FolderAdapter;
import galsavio.funny_photo_editor.custom_grid_gallery.Image_Selection_From_Gallery;
import galsavio.funny_photo_editor.custom_grid_gallery.ImageFolder;
import galsavio.funny_photo_editor.custom_grid_gallery.ImageFolderLoader;

import galsavio.funny_photo_editor.marshmallow.MyMarshmallow;

import java.io.File;
import java.util.ArrayList;

public class FolderGalleryFragment extends Fragment implements ImageFolderLoader.LoadCallback,
        FolderAdapter.FolderClickListener {
    /**
     * Set in onAttach and used for intents, toasts, results and display metrics, so every method
     * here needs the fragment to be attached first.
     */
    private Activity activity;
    /**
     * Grid scroll position taken when a folder is tapped, so the grid comes back at the same spot
     * after the folders reload on return.
     */
    private Parcelable savedScrollState;
    private GridLayoutManager layoutManager;
    private TextView noImagesView;
    private RecyclerView recyclerView;
    private int screenWidth;
    /**
     * Defaults to FUNNY_EDITOR until onCreateView reads the "fromEnum" argument.
     */
    private StorageUtils.EditorFeature mode = StorageUtils.EditorFeature.FUNNY_EDITOR;

    /**
     * Package-private so that TabSearching can call it once the camera permission is granted, as
     * well as through the camera button's permission request.
     */
    void openCamera() {
        if (this.activity.getPackageManager().hasSystemFeature("android.hardware.camera")) {
            Intent intent = new Intent("android.media.action.IMAGE_CAPTURE");
            try {
                // The photo goes to a fixed file under the storage root from StorageUtils;
                // onActivityResult looks for the same "temp_funny_face.jpg" name under request
                // code 1, so the two paths must stay in step.
                File sourceDir = new File(StorageUtils.getStorageDir(this.recyclerView.getContext()) + "/Funny Photo Editor/" + ".source file");
                // If the folder neither exists nor can be created, the method returns without
                // starting the camera.
                if (sourceDir.exists() || sourceDir.mkdirs()) {
                    File photoFile = new File(sourceDir, "temp_funny_face.jpg");
                    // Above API 22 a FileProvider content URI with the authority from
                    // R.string.provider is handed to the camera app; older versions take a plain
                    // file URI.
                    intent.putExtra("output", Build.VERSION.SDK_INT > 22 ? FileProvider.getUriForFile(this.activity, getString(R.string.provider), photoFile) : Uri.fromFile(photoFile));
                } else {
                    return;
                }
            } catch (Exception e) {
                // The exception is only logged, and the camera is still started below, but without
                // an output location.
                e.printStackTrace();
            }
            // Request code 1 marks a camera result in onActivityResult.
            startActivityForResult(intent, 1);
            return;
        }
        // Reached only when the device reports no camera feature.
        Toast.makeText(this.activity, "camera has been used by some other applications please close them ", Toast.LENGTH_LONG).show();
    }

    private void requestCameraAccess(View view) {
        try {
            // openCamera is passed as the callback for when the camera permission is available.
            MyMarshmallow.requestCameraPermission(getActivity(), () -> openCamera());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        try {
            // Reloading on each resume picks up images added while away; the results arrive
            // through onFoldersLoaded or onAllImagesLoaded.
            new ImageFolderLoader().load(this, this.activity);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onFolderPicked(int position) {
        try {
            // Saved before leaving so onFoldersLoaded can restore the scroll position after the
            // reload that onResume triggers on return.
            savedScrollState = layoutManager.onSaveInstanceState();
            Intent intent;
            // Both modes open the same picker for the tapped folder index, and they differ only in
            // whether a result is expected.
            if ((this.mode == StorageUtils.EditorFeature.FUNNY_EDITOR || this.mode == StorageUtils.EditorFeature.FUNNY_FRAMES)) {
                try {
                    // The "gallery" extra of the host activity's own intent (0 if absent) is
                    // passed on to the picker unchanged.
                    int galleryExtra = this.activity.getIntent().getIntExtra("gallery", 0);
                    intent = new Intent(this.activity, Image_Selection_From_Gallery.class);
                    intent.putExtra("folderLocation", position);
                    intent.putExtra("gallery", galleryExtra);
                    intent.putExtra("fromEnum", this.mode);
                    // In FUNNY_EDITOR the picker is started without a result, so only FUNNY_FRAMES
                    // picks come back here under request code 1040.
                    if (this.mode == StorageUtils.EditorFeature.FUNNY_EDITOR) {
                        startActivity(intent);
                    } else {
                        startActivityForResult(intent, 1040);
                    }
                } catch (Exception e) {
                    e.printStackTrace();
                }
            } else if (this.mode == StorageUtils.EditorFeature.FUNNY_IMAGES) {
                try {
                    int galleryExtra = this.activity.getIntent().getIntExtra("gallery", 0);
                    intent = new Intent(this.activity, Image_Selection_From_Gallery.class);
                    intent.putExtra("folderLocation", position);
                    intent.putExtra("gallery", galleryExtra);
                    intent.putExtra("fromEnum", this.mode);
                    startActivityForResult(intent, 9080);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        super.onActivityResult(requestCode, resultCode, intent);
        // Cancelled or failed results are ignored, so the fragment stays open.
        if (resultCode == Activity.RESULT_OK) {
            String pickedImage;
            try {
                File file;
                Intent cameraResultIntent;
                // In FUNNY_IMAGES the caller gets a file path back: a camera shot is flagged with
                // isPathSending true, and a picker choice with false.
                if (this.mode == StorageUtils.EditorFeature.FUNNY_IMAGES) {
                    if (requestCode == 1) {
                        // Scans the camera folder for the file openCamera wrote; if no entry
                        // matches, file is left pointing at the folder itself.
                        file = new File(StorageUtils.getStorageDir(this.recyclerView.getContext()) + "/Funny Photo Editor/" + ".source file" + '/');
                        File[] sourceFiles = file.listFiles();
                        if (sourceFiles != null) {
                            for (File candidate : sourceFiles) {
                                if (candidate.getName().equals("temp_funny_face.jpg")) {
                                    file = candidate;
                                    break;
                                }
                            }
                        }
                        cameraResultIntent = new Intent();
                        cameraResultIntent.putExtra("selectedImagePath", file.getAbsolutePath());
                        cameraResultIntent.putExtra("isPathSending", true);
                        this.activity.setResult(Activity.RESULT_OK, cameraResultIntent);
                        this.activity.finish();
                        return;
                    } else if (requestCode == 9080) {
                        // The picker reports its choice in "selectedImagePath", and the same key
                        // is passed on to the host activity's caller.
                        pickedImage = intent.getStringExtra("selectedImagePath");
                        Intent pickerResultIntent = new Intent();
                        pickerResultIntent.putExtra("selectedImagePath", pickedImage);
                        pickerResultIntent.putExtra("isPathSending", false);
                        this.activity.setResult(Activity.RESULT_OK, pickerResultIntent);
                        this.activity.finish();
                        return;
                    } else {
                        return;
                    }
                } else if (this.mode != StorageUtils.EditorFeature.FUNNY_EDITOR && this.mode != StorageUtils.EditorFeature.FUNNY_FRAMES) {
                    return;
                } else {
                    // In FUNNY_EDITOR and FUNNY_FRAMES a camera shot is cropped first instead of
                    // being returned.
                    if (requestCode == 1) {
                        file = new File(StorageUtils.getStorageDir(this.recyclerView.getContext()) + "/Funny Photo Editor/" + ".source file" + '/');
                        File[] sourceFiles = file.listFiles();
                        if (sourceFiles != null) {
                            for (File candidate : sourceFiles) {
                                if (candidate.getName().equals("temp_funny_face.jpg")) {
                                    file = candidate;
                                    break;
                                }
                            }
                        }
                        // The crop is started on the host activity rather than on this fragment,
                        // so its result reaches TabSearching.onActivityResult, which checks for
                        // request code 203.
                        CropImage.activity(Uri.fromFile(new File(file.getAbsolutePath()))).setGuidelines(CropImageView.Guidelines.ON).start(this.activity);
                        return;
                    } else if (requestCode != 1040) {
                        return;
                    }
                }
                try {
                    // The picker's "img_uri" string is handed back to the caller under the same
                    // key, and the host activity then finishes.
                    pickedImage = intent.getStringExtra("img_uri");
                    Intent uriResultIntent = new Intent();
                    uriResultIntent.putExtra("img_uri", pickedImage);
                    this.activity.setResult(Activity.RESULT_OK, uriResultIntent);
                    this.activity.finish();
                    return;
                } catch (Exception e) {
                    e.printStackTrace();
                    return;
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    @Override
    public void onAllImagesLoaded(ArrayList<Uri> imageUris) {
    }

    /**
     * Only an Activity context is kept; any other context leaves activity null.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            this.activity = (Activity) context;
        }
    }

    @Override
    public void onFoldersLoaded(ArrayList<ImageFolder> folders) {
        try {
            // A non-empty list replaces the adapter each time, so repeated reloads from onResume
            // never append to an old list.
            if (folders.size() > 0) {
                FolderAdapter folderAdapter = new FolderAdapter(this.activity, folders, this.screenWidth);
                folderAdapter.setOnFolderClickListener(this);
                this.recyclerView.setAdapter(folderAdapter);
                this.noImagesView.setVisibility(View.GONE);
                // Restoring only after the new adapter is set lets the layout manager scroll to a
                // position that exists in the new data.
                if (savedScrollState != null) {
                    this.layoutManager.onRestoreInstanceState(savedScrollState);
                }
            } else {
                // With no folders the empty text is shown, but the previous adapter is not
                // removed.
                this.noImagesView.setVisibility(View.VISIBLE);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public View onCreateView(LayoutInflater layoutInflater, ViewGroup viewGroup, Bundle bundle) {
        // TabSearching supplies "fromEnum" in the arguments bundle it builds.
        if (getArguments() != null) {
            this.mode = (StorageUtils.EditorFeature) getArguments().getSerializable("fromEnum");
        }
        View rootView = layoutInflater.inflate(R.layout.folder_lay, viewGroup, false);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        // The screen width in pixels is passed to FolderAdapter in onFoldersLoaded.
        this.activity.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        this.screenWidth = displayMetrics.widthPixels;
        this.recyclerView = rootView.findViewById(R.id.lstGallery);
        ImageButton imageButton = rootView.findViewById(R.id.cameraButton);
        this.noImagesView = rootView.findViewById(R.id.no_images_text_view);
        this.layoutManager = new GridLayoutManager(this.activity, 2);
        this.recyclerView.setLayoutManager(this.layoutManager);
        this.recyclerView.setHasFixedSize(true);
        this.recyclerView.setClipToPadding(false);
        // The tap goes through the permission request, not straight to openCamera.
        imageButton.setOnClickListener(view -> requestCameraAccess(view));
        return rootView;
    }
}
