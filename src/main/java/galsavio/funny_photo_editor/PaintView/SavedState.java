/*
 * Carries a paint view's shape list and its x and y offsets through Android's view state save and
 * restore. writeToParcel writes the parent state, then the shapes, then offsetX and offsetY.
 * CREATOR hands the parcel to the private constructor, which reads them back in that same order,
 * so the two must change together.
 */
package galsavio.funny_photo_editor.PaintView;

import android.os.Parcel;
import android.os.Parcelable;
import android.view.View;

import galsavio.funny_photo_editor.PaintView.pojo.DrawShape;

import java.util.ArrayList;

public class SavedState extends View.BaseSavedState {
    private ArrayList<DrawShape> shapes;
    private int offsetX, offsetY;

    public SavedState(Parcelable superState, ArrayList<DrawShape> shapes, int offsetX, int offsetY) {
        super(superState);
        this.shapes = shapes;
        this.offsetX = offsetX;
        this.offsetY = offsetY;
    }

    private SavedState(Parcel in) {
        super(in);
        try {
            // The DrawShape class loader is passed so that the concrete shape classes recorded by
            // writeList can be found when unparceling.
            shapes = in.readArrayList(DrawShape.class.getClassLoader());
            offsetX = in.readInt();
            offsetY = in.readInt();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public static final Creator<SavedState> CREATOR = new Creator<SavedState>() {
        public SavedState createFromParcel(Parcel in) {
            return new SavedState(in);
        }

        public SavedState[] newArray(int size) {
            return new SavedState[size];
        }
    };

    public ArrayList<DrawShape> getShapes() {
        return shapes;
    }

    int getOffsetY() {
        return offsetY;
    }

    int getOffsetX() {
        return offsetX;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        super.writeToParcel(out, flags);
        // Written with class names so readArrayList can restore each concrete shape type
        out.writeList(shapes);
        out.writeInt(offsetX);
        out.writeInt(offsetY);
    }
}
