/*
 * Listener for MainActivity's share animation. When the animation ends in editMode 0, it finishes
 * sticker editing, captures midLayout to outputBitmap and starts a save task. If any animated
 * sticker has more than one frame, the capture is taken without the animated stickers and saved
 * through GifSaveTask with the largest frame count; otherwise ImageSaveTask saves it. The sticker
 * list is changed in place and restored after the capture, so its order survives.
 */
package galsavio.funny_photo_editor;

import android.view.animation.Animation;

import galsavio.funny_photo_editor.StickerView_String.AdjustableSticker;
import galsavio.funny_photo_editor.StickerView_String.Sticker;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

class ShareAnimationEndListener implements Animation.AnimationListener {
    final MainActivity mainActivity;
    ShareAnimationEndListener(MainActivity mainActivity) {
        this.mainActivity = mainActivity;
    }

    @Override
    public void onAnimationStart(Animation animation) {

    }

    @Override
    public void onAnimationEnd(Animation animation) {
        try {
            if (this.mainActivity.editMode == 0) {
                this.mainActivity.finishStickerEdit();
                List<Sticker> stickers = mainActivity.stickerView.getStickers();
                // The largest frame count starts at 1, and stickers that are not animated count as
                // 1. Example: counts 1, 8 and 12 give 12; only static stickers give 1, which leads
                // to ImageSaveTask.
                int maxBaseSticker = 1;
                for (Sticker sticker3 : stickers) {
                    int numBase;
                    if (sticker3.animated) {
                        numBase = ((AdjustableSticker) sticker3).frameCount;
                    }else{
                        numBase = 1;
                    }
                    if (numBase > maxBaseSticker) {
                        maxBaseSticker = numBase;
                    }
                }
                if (maxBaseSticker > 1) {
                    // take the animated stickers out while capturing the layout, then put them back at their positions
                    Map<Integer, Sticker> copyMap = new LinkedHashMap();
                    // Stickers are visited in list order, so the LinkedHashMap holds their
                    // original indices in ascending order.
                    for (Sticker sticker3 : stickers) {
                        if (sticker3.animated) {
                            copyMap.put(stickers.indexOf(sticker3), sticker3);
                        }
                    }
                    for (Map.Entry<Integer, Sticker> temp : copyMap.entrySet()) {
                        stickers.remove(temp.getValue());
                    }
                    mainActivity.stickerView.invalidate();
                    mainActivity.outputBitmap = mainActivity.captureView(mainActivity.midLayout);
                    // Reinserting in ascending index order restores the positions. Example: [A,
                    // S1, B, S2] stores 1 and 3 and shrinks to [A, B]; adding at 1 gives [A, S1,
                    // B], then adding at 3 gives [A, S1, B, S2].
                    for (Map.Entry<Integer, Sticker> temp : copyMap.entrySet()) {
                        stickers.add(temp.getKey().intValue(), temp.getValue());
                    }
                    mainActivity.stickerView.invalidate();
                }else{
                    mainActivity.outputBitmap = mainActivity.captureView(mainActivity.midLayout);
                }
                if (maxBaseSticker > 1) {
                    // Multi-frame output gets the frame count and the capture taken without
                    // animated stickers as its base.
                    mainActivity.new GifSaveTask(maxBaseSticker, mainActivity.outputBitmap).execute(new String[0]);
                } else {
                    // Single-frame path: the save task is given no arguments and works from the
                    // outputBitmap captured above.
                    mainActivity.new ImageSaveTask().execute(new String[0]);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {
    }
}
