/*
 * Queries MediaStore for every external image, newest taken first, and groups the results into
 * ImageFolder objects by bucket display name. The work runs synchronously inside load on the
 * caller's thread, and load first stores the callback and activity that loadImages reads. When the
 * cursor is non-null, it hands the flat list of content URIs to onAllImagesLoaded and then the
 * folder list to onFoldersLoaded, in that order. A null cursor means neither callback fires.
 */
package galsavio.funny_photo_editor.custom_grid_gallery;

import android.app.Activity;
import android.content.ContentUris;
import android.database.Cursor;
import android.net.Uri;
import android.provider.MediaStore;

import java.util.ArrayList;

public class ImageFolderLoader {

    private LoadCallback callback;
    private Activity activity;

    private void loadImages() {
        Cursor cursor = null;
        try {
            cursor = activity.getContentResolver().query(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, new String[]{MediaStore.Images.Media._ID, MediaStore.Images.Media.BUCKET_DISPLAY_NAME, MediaStore.Images.Media.BUCKET_ID, MediaStore.Images.Media.DATE_ADDED}, null, null, MediaStore.Images.Media.DATE_TAKEN + " DESC");
            ArrayList<Uri> urlList = new ArrayList<>();
            ArrayList<ImageFolder> folders = new ArrayList<>();

            if (cursor != null) {
                for (int i = 0; i < cursor.getCount(); i++) {
                    try {
                        cursor.moveToPosition(i);
                        int columnNamePath = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_DISPLAY_NAME);
                        int columnNameId = cursor.getColumnIndex(MediaStore.Images.Media.BUCKET_ID);
                        int index = cursor.getColumnIndex(MediaStore.Images.Media._ID);
                        int imageId = cursor.getInt(index);
                        // Builds a content URI from the row id; id 57, for example, gives the
                        // images collection URI followed by /57.
                        Uri uri = ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, imageId);
                        String path = cursor.getString(columnNamePath);
                        // Images without a bucket name are grouped under the name "0".
                        String id = path == null ? "0" : path;
                        urlList.add(uri);
                        // Folders are matched by name with a linear scan. An image whose name was
                        // seen before goes into that existing folder, and the order in which names
                        // first appear fixes the folder order.
                        if (folders.size() != 0) {
                            for (int f = 0; f < folders.size(); f++) {
                                if (folders.get(f).getName().equals(id)) {
                                    folders.get(f).addImage(uri);
                                    break;
                                } else if (f == folders.size() - 1 && !folders.get(f).getName().equals(id)) {
                                    // The new folder is reached on the next pass and receives the image there
                                    ImageFolder imageFolder = new ImageFolder();
                                    imageFolder.setName(id);
                                    folders.add(imageFolder);
                                }
                            }
                        } else {
                            ImageFolder imageFolder = new ImageFolder();
                            imageFolder.setName(id);
                            imageFolder.addImage(uri);
                            folders.add(imageFolder);
                        }
                    } catch (Exception e) {
                        // A failure on one row is printed and that row is skipped; the loop
                        // carries on with the next row.
                        e.printStackTrace();
                    }
                }
                callback.onAllImagesLoaded(urlList);
                callback.onFoldersLoaded(folders);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                // Closed in finally, so the cursor is released even when a callback throws inside
                // the try.
                cursor.close();
            }
        }
    }

    public void load(LoadCallback callback, Activity activity) {
        try {
            this.callback = callback;
            this.activity = activity;
            loadImages();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public interface LoadCallback {
        void onFoldersLoaded(ArrayList<ImageFolder> folder);

        void onAllImagesLoaded(ArrayList<Uri> imageUrl);
    }
}
