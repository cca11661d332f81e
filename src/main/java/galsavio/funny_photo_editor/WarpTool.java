package galsavio.funny_photo_editor;

/**
 * The warp tools, as held in MainActivity.sessionCount by the five warp buttons (0 is none).
 */
final class WarpTool {
    static final int ROTATE_CLOCKWISE = 1;
    static final int ROTATE_ANTICLOCKWISE = 2;
    // Pulls the vertices towards the finger (zoom out); preset when the warp panel opens.
    static final int SHRINK = 3;
    // Pushes the vertices away from the finger (zoom in).
    static final int GROW = 4;
    // Puts the vertices back where the undeformed mesh has them.
    static final int RESTORE = 5;
}
