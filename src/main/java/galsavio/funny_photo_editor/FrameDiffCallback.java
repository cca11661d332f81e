package galsavio.funny_photo_editor;

import java.util.List;

import model.FrameItem;

/** The frame and GIF grids' rows, compared as LauncherActivity's rows are (FrameItem keeps the default equals). */
public class FrameDiffCallback extends LauncherActivity.ItemDiffCallback<FrameItem> {

    public FrameDiffCallback(List<FrameItem> oldList, List<FrameItem> newList) {
        super(oldList, newList);
    }
}
