package galsavio.funny_photo_editor.exitpage_new;

/** The six apps the exit page shows when no promoted-apps list has been fetched yet (placeholders). */
class DefaultAppAds {
    static final String[] TITLES = {
            "Photo Frames", "Face Stickers", "Gif Maker", "Collage Maker", "Cartoon Camera", "Meme Maker"
    };

    static final String[] STORE_LINKS = {
            "market://details?id=example.photo_frames",
            "market://details?id=example.face_stickers",
            "market://details?id=example.gif_maker",
            "market://details?id=example.collage_maker",
            "market://details?id=example.cartoon_camera",
            "market://details?id=example.meme_maker"
    };
}
