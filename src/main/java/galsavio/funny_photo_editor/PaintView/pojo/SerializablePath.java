package galsavio.funny_photo_editor.PaintView.pojo;

import android.graphics.Path;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;

public class SerializablePath extends Path implements Serializable {
    // The geometry lives in native memory and is not serialized, so the calls that build it are
    // kept and replayed on reading: two values for moveTo, three for lineTo, four for quadTo.
    private ArrayList<float[]> actions = new ArrayList<>();

    public SerializablePath() {
        super();
    }

    /**
     * Copies the geometry so scaled() never shares a path.
     */
    SerializablePath(SerializablePath other) {
        super(other);
        actions.addAll(other.actions);
    }

    @Override
    public void moveTo(float x, float y) {
        actions.add(new float[]{x, y});
        super.moveTo(x, y);
    }

    @Override
    public void lineTo(float x, float y) {
        actions.add(new float[]{x, y, 0});
        super.lineTo(x, y);
    }

    @Override
    public void quadTo(float x1, float y1, float x2, float y2) {
        actions.add(new float[]{x1, y1, x2, y2});
        super.quadTo(x1, y1, x2, y2);
    }

    private void readObject(ObjectInputStream in) throws IOException, ClassNotFoundException {
        in.defaultReadObject();
        for (float[] action : actions) {
            if (action.length == 2) {
                super.moveTo(action[0], action[1]);
            } else if (action.length == 3) {
                super.lineTo(action[0], action[1]);
            } else {
                super.quadTo(action[0], action[1], action[2], action[3]);
            }
        }
    }
}
