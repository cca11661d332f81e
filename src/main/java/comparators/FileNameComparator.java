package comparators;

import java.io.File;
import java.util.Comparator;

/**
 * Orders files by name, with runs of digits compared as numbers, so "10.png" follows "9.png".
 * GIF frames 1..10.png then play in order, and frames and their icons keep one order by index.
 */
public final class FileNameComparator implements Comparator<File> {
    public static final FileNameComparator INSTANCE = new FileNameComparator();

    private FileNameComparator() {
    }

    @Override
    public int compare(File a, File b) {
        String x = a.getName(), y = b.getName();
        int i = 0, j = 0;
        while (i < x.length() && j < y.length()) {
            char cx = x.charAt(i), cy = y.charAt(j);
            if (Character.isDigit(cx) && Character.isDigit(cy)) {
                int si = i, sj = j;
                while (i < x.length() && Character.isDigit(x.charAt(i))) i++;
                while (j < y.length() && Character.isDigit(y.charAt(j))) j++;
                // Leading zeros do not count; the longer run of significant digits is the larger number.
                String nx = x.substring(si, i).replaceFirst("^0+(?=.)", "");
                String ny = y.substring(sj, j).replaceFirst("^0+(?=.)", "");
                int c = nx.length() != ny.length() ? Integer.compare(nx.length(), ny.length()) : nx.compareTo(ny);
                if (c != 0) return c;
            } else {
                if (cx != cy) return Character.compare(cx, cy);
                i++;
                j++;
            }
        }
        int c = Integer.compare(x.length() - i, y.length() - j);
        return c != 0 ? c : x.compareTo(y);
    }
}
