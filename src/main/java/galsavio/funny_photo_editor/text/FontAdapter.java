/*
 * Each typeface is loaded from assets the first time its position is bound, then cached by index.
 * The highlighted cell follows selectedIndex; a click or setSelectedIndex moves it, and after a
 * click the listener hears the new index.
 */
package galsavio.funny_photo_editor.text;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

/** The font grid of the text dialog: each cell shows the sample text in one of the bundled fonts. */
public class FontAdapter extends RecyclerView.Adapter<FontAdapter.FontHolder> {
    /**
     * The array order defines the index used by getFontPath, the listener and the selection.
     */
    private static final String[] FONTS = {"fonts/DejaVuSans.ttf", "fonts/DejaVuSans-Bold.ttf", "fonts/DejaVuSans-Oblique.ttf",
            "fonts/DejaVuSans-ExtraLight.ttf", "fonts/DejaVuSansCondensed.ttf", "fonts/DejaVuSansMono.ttf", "fonts/DejaVuSerif.ttf",
            "fonts/DejaVuSerif-Bold.ttf", "fonts/DejaVuSerif-Italic.ttf", "fonts/DejaVuSerifCondensed.ttf"};

    public interface OnFontSelectedListener {
        void onFontSelected(int index);
    }

    private final Context context;
    private final String sample;
    private final Typeface[] typefaces = new Typeface[FONTS.length];
    /**
     * Starts at 0, so the first font is highlighted until another is chosen.
     */
    private int selectedIndex;
    private OnFontSelectedListener listener;

    public FontAdapter(Context context, String sample) {
        this.context = context;
        this.sample = sample;
    }

    /** Asset path of font index, for Typeface.createFromAsset. */
    public static String getFontPath(int index) {
        // An index outside 0..9 throws ArrayIndexOutOfBoundsException.
        return FONTS[index];
    }

    public void setSelectedIndex(int index) {
        int old = selectedIndex;
        selectedIndex = index;
        // Rebinding both rows moves the highlight; choosing the index that is already selected
        // just rebinds that row twice.
        notifyItemChanged(old);
        notifyItemChanged(index);
    }

    public void setOnFontSelectedListener(OnFontSelectedListener listener) {
        this.listener = listener;
    }

    @NonNull
    @Override
    public FontHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
        TextView cell = new TextView(context);
        cell.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        cell.setGravity(Gravity.CENTER);
        cell.setTextColor(Color.WHITE);
        cell.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22);
        int padding = (int) (12 * context.getResources().getDisplayMetrics().density);
        cell.setPadding(padding, padding, padding, padding);
        return new FontHolder(cell);
    }

    @Override
    public void onBindViewHolder(@NonNull FontHolder holder, int position) {
        try {
            // createFromAsset runs once per font. If it throws, the catch leaves the cell's
            // current typeface, and the text and highlight below are still set.
            if (typefaces[position] == null) {
                typefaces[position] = Typeface.createFromAsset(context.getAssets(), FONTS[position]);
            }
            holder.cell.setTypeface(typefaces[position]);
        } catch (Exception e) {
            e.printStackTrace();
        }
        holder.cell.setText(sample);
        // The selected cell gets a white overlay at alpha 90 of 255. Other cells are cleared,
        // because recycled holders keep their old background.
        holder.cell.setBackgroundColor(position == selectedIndex ? Color.argb(90, 255, 255, 255) : Color.TRANSPARENT);
        holder.cell.setOnClickListener(v -> {
            // The position is read at click time because the holder may have moved since binding;
            // NO_POSITION means the item is pending layout or removal, so the click is dropped.
            int index = holder.getAdapterPosition();
            if (index == RecyclerView.NO_POSITION) return;
            setSelectedIndex(index);
            if (listener != null) listener.onFontSelected(index);
        });
    }

    @Override
    public int getItemCount() {
        return FONTS.length;
    }

    static class FontHolder extends RecyclerView.ViewHolder {
        final TextView cell;

        FontHolder(TextView cell) {
            super(cell);
            this.cell = cell;
        }
    }
}
