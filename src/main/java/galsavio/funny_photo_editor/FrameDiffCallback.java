package galsavio.funny_photo_editor;

import androidx.recyclerview.widget.DiffUtil;

import java.util.List;

import model.FrameItem;

/**
 * Compares grid rows by identity, as LauncherActivity.ItemDiffCallback does, since FrameItem keeps
 * the default equals.
 */
public class FrameDiffCallback extends DiffUtil.Callback {
    private final List<FrameItem> oldList;
    private final List<FrameItem> newList;

    public FrameDiffCallback(List<FrameItem> oldList, List<FrameItem> newList) {
        this.oldList = oldList;
        this.newList = newList;
    }

    @Override
    public int getOldListSize() {
        return oldList.size();
    }

    @Override
    public int getNewListSize() {
        return newList.size();
    }

    @Override
    public boolean areItemsTheSame(int oldItemPosition, int newItemPosition) {
        return oldList.get(oldItemPosition).equals(newList.get(newItemPosition));
    }

    @Override
    public boolean areContentsTheSame(int oldItemPosition, int newItemPosition) {
        FrameItem oldItem = oldList.get(oldItemPosition);
        if (oldItem == null) {
            return false;
        }
        return oldItem.equals(newList.get(newItemPosition));
    }
}
