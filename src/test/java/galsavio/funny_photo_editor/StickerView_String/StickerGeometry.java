package galsavio.funny_photo_editor.StickerView_String;

/** Test helper: where a sticker lies on its view and whether it is mirrored. */
public final class StickerGeometry {
    private StickerGeometry() {
    }

    /** Top-left, top-right, bottom-left, bottom-right (x, y pairs) on the view. */
    public static float[] corners(Sticker sticker) {
        return sticker.corners();
    }

    public static boolean mirrored(Sticker sticker) {
        return sticker.flippedHorizontally;
    }
}
