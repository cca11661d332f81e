/*
 * A serializable data holder for one ad entry: a title, a description, an image URL, a target URL
 * and an int position, each with a plain getter and setter. The copy method builds a separate
 * instance whose fields match those of another instance.
 */
package galsavio.funny_photo_editor.exitpage_new.data;

import java.io.Serializable;

public class AdsData implements Serializable {
    private String title;
    private String description;
    private String imageUrl;
    private String targetUrl;
    private int position;

    /**
     * Returns a new instance filled from the argument's fields, not from the receiver's; the
     * receiver is left unchanged. The strings are shared by reference, and String is immutable.
     * The position value is copied, so 0 stays 0 when it was never set.
     */
    public AdsData copy(AdsData copyData) {
        AdsData ads = new AdsData();

        ads.setTitle(copyData.title);
        ads.setDescription(copyData.description);
        ads.setImageUrl(copyData.imageUrl);
        ads.setTargetUrl(copyData.targetUrl);
        ads.setPosition(copyData.position);


        return ads;
    }

    public String getDescription() {
        return description;
    }

    public String getTitle() {
        return title;
    }

    public String getImageUrl() {
        return imageUrl;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public int getPosition() {
        return position;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setImageUrl(String imageUrl) {
        this.imageUrl = imageUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public void setPosition(int position) {
        this.position = position;
    }
}
