/*
 * Holds one named folder and its images in insertion order. addImage wraps each Uri in an
 * ImageItem, and getImages returns the live list rather than a copy.
 */
package galsavio.funny_photo_editor.custom_grid_gallery;

import android.net.Uri;

import java.util.ArrayList;

public class ImageFolder {
    private String name;
    private ArrayList<ImageItem> images;


    public ImageFolder() {
        images = new ArrayList<>();
    }

    String getName() {
        return name;
    }

    public ArrayList<ImageItem> getImages() {
        return images;
    }

    void setName(String name) {
        this.name = name;
    }


    public void addImage(Uri path) {
        ImageItem item = new ImageItem();
        item.setUri(path);
        images.add(item);
    }

    /**
     * An inner class, so each item keeps a reference to the folder that created it.
     */
    public class ImageItem {
        Uri uri;

        Uri getUri() {
            return uri;
        }

        void setUri(Uri uri) {
            this.uri = uri;
        }
    }
}
