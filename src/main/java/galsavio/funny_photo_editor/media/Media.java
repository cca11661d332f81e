package galsavio.funny_photo_editor.media;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One saved picture: its content uri (callers read and write it as path, uri or uri string) and
 * its display name. Parcelable, since it travels as the "media_object" extra.
 */
public class Media implements Parcelable {
    private String uri;
    private String name;

    public Media() {
    }

    protected Media(Parcel in) {
        uri = in.readString();
        name = in.readString();
    }

    public String getUri() {
        return uri;
    }

    public void setUri(String uri) {
        this.uri = uri;
    }

    public String getPath() {
        return uri;
    }

    public void setPath(String path) {
        this.uri = path;
    }

    public String getUriString() {
        return uri;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setFileName(String name) {
        this.name = name;
    }

    // Nothing reads the id back, so it is not kept.
    public void setId(long id) {
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(uri);
        dest.writeString(name);
    }

    public static final Creator<Media> CREATOR = new Creator<Media>() {
        @Override
        public Media createFromParcel(Parcel in) {
            return new Media(in);
        }

        @Override
        public Media[] newArray(int size) {
            return new Media[size];
        }
    };
}
