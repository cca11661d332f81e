package galsavio.funny_photo_editor.PaintView.pojo;

import android.graphics.Path;

import java.io.Serializable;

public class SerializablePath extends Path implements Serializable {
    public SerializablePath() {
        super();
    }

    /**
     * Copies the geometry so scaled() never shares a path.
     */
    SerializablePath(SerializablePath other) {
        super(other);
    }
}
