package model;

/**
 * One grid row of the frames and GIF screens. data is a drawable id, a file path or URL, or the
 * NativeAd of an ad row. type: 0 ready frame/icon, 1 ad row, 2 frame to download, 3 retry row.
 */
public class FrameItem {
    private Object data;
    private final int type;

    public FrameItem(Object data, int type) {
        this.data = data;
        this.type = type;
    }

    public Object getData() {
        return data;
    }

    public void setData(Object data) {
        this.data = data;
    }

    public int getType() {
        return type;
    }
}
