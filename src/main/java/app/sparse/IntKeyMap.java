/*
 * Maps int keys to objects using two parallel arrays, with keys kept sorted so lookups are binary
 * searches over the first size slots. A slot whose value is TOMBSTONE counts as absent. When
 * needsGc is set, compact squeezes such slots out, and size and the index-based readers run it
 * first so positions are dense. Growth reallocates both arrays to the length given by
 * ContainerUtils.idealIntArraySize.
 */
package app.sparse;

public class IntKeyMap<E> implements Cloneable {

    private static final Object TOMBSTONE = new Object();

    private boolean needsGc;

    private int[] keys;
    private int size;
    private Object[] values;

    public IntKeyMap() {
        this(10);
    }

    private void compact() {
        // j scans every slot while i marks the next place for a live entry, so key order is kept.
        // A moved entry leaves null behind.
        int i = 0;
        int n = size;
        int[] keys1 = keys;
        Object[] values1 = values;
        for (int j = 0; j < n; j++) {
            Object val = values1[j];

            if (val != TOMBSTONE) {
                if (j != i) {
                    keys1[i] = keys1[j];
                    values1[i] = val;
                    values1[j] = null;
                }

                i++;
            }
        }
        needsGc = false;
        size = i;
    }

    public void append(int key, E value) {
        // Fast path for a key above the current largest, written at the end. For example, with
        // keys 3 and 7, append(9) lands at index 2, while append(5) goes through put.
        if (size != 0 && key <= keys[size - 1]) {
            put(key, value);
            return;
        }
        if (needsGc && size >= keys.length) {
            compact();
        }
        int pos = size;
        if (pos >= keys.length) {
            int n = ContainerUtils.idealIntArraySize(pos + 1);
            int[] nkeys = new int[n];
            Object[] nvalues = new Object[n];
            System.arraycopy(keys, 0, nkeys, 0, keys.length);
            System.arraycopy(values, 0, nvalues, 0, values.length);
            keys = nkeys;
            values = nvalues;
        }
        keys[pos] = key;
        values[pos] = value;
        size = pos + 1;
    }

    public void clear() {
        int n = size;
        Object[] values1 = values;
        // Values are nulled so the objects can be collected; keys stay in place and are hidden by
        // size 0.
        for (int i = 0; i < n; i++) {
            values1[i] = null;
        }
        size = 0;
        needsGc = false;
    }

    @SuppressWarnings("unchecked")
    public IntKeyMap<E> clone() {
        try {
            IntKeyMap<E> clone = (IntKeyMap<E>) super.clone();
            // The arrays are copied, so inserts into the clone do not touch this map, but the
            // value objects are shared.
            clone.keys = keys.clone();
            clone.values = values.clone();
            return clone;
        } catch (CloneNotSupportedException r) {
            throw new AssertionError(r);
        }
    }

    public E get(int key) {
        return getOrDefault(key, null);
    }

    @SuppressWarnings("unchecked")
    public E getOrDefault(int key, E valueIfKeyNotFound) {
        int i = ContainerUtils.binarySearch(keys, size, key);
        if (i >= 0 && values[i] == TOMBSTONE) i = -1;
        return i < 0 ? valueIfKeyNotFound : (E) values[i];
    }

    public int indexOfValue(E value) {
        if (needsGc) {
            compact();
        }
        for (int i = 0; i < size; i++) {
            // Compares by reference, not equals; the result is a position among live entries.
            if (values[i] == value) {
                return i;
            }
        }
        return -1;
    }

    public int keyAt(int index) {
        if (needsGc) {
            compact();
        }
        return keys[index];
    }

    public void put(int key, E value) {
        int i = ContainerUtils.binarySearch(keys, size, key);
        if (i >= 0) {
            values[i] = value;
        } else {
            // A miss returns the complement of the insertion point. Example: with keys 2, 5, 9,
            // put(7) gives i = 2, so 9 shifts to index 3 and 7 goes to index 2.
            i = ~i;
            // A tombstone at the insertion point sits between the neighbors of key, so overwriting
            // it keeps keys sorted without a shift.
            if (i < size && values[i] == TOMBSTONE) {
                keys[i] = key;
                values[i] = value;
                return;
            }
            if (needsGc && size >= keys.length) {
                compact();
                // Compaction moves entries, so the insertion point has to be searched again.
                i = ~ContainerUtils.binarySearch(keys, size, key);
            }
            if (size >= keys.length) {
                int n = ContainerUtils.idealIntArraySize(size + 1);
                int[] nkeys = new int[n];
                Object[] nvalues = new Object[n];
                System.arraycopy(keys, 0, nkeys, 0, keys.length);
                System.arraycopy(values, 0, nvalues, 0, values.length);
                keys = nkeys;
                values = nvalues;
            }
            if (size - i != 0) {
                System.arraycopy(keys, i, keys, i + 1, size - i);
                System.arraycopy(values, i, values, i + 1, size - i);
            }
            keys[i] = key;
            values[i] = value;
            size++;
        }
    }

    public int size() {
        if (needsGc) {
            compact();
        }
        return size;
    }

    @SuppressWarnings("unchecked")
    public E valueAt(int index) {
        if (needsGc) {
            compact();
        }
        return (E) values[index];
    }

    public String toString() {
        if (size() <= 0) {
            return "{}";
        }

        // size() above has compacted, so the loop reads dense slots. A value that is this map
        // prints as a marker to avoid endless recursion.
        StringBuilder buffer = new StringBuilder(size * 28);
        buffer.append('{');
        for (int i = 0; i < size; i++) {
            if (i > 0) {
                buffer.append(", ");
            }
            int key = keyAt(i);
            buffer.append(key);
            buffer.append('=');
            E value = valueAt(i);
            if (value != this) {
                buffer.append(value);
            } else {
                buffer.append("(this Map)");
            }
        }
        buffer.append('}');
        return buffer.toString();
    }

    public IntKeyMap(int initialCapacity) {
        // Zero capacity shares the empty arrays, so the first insert allocates.
        if (initialCapacity == 0) {
            keys = ContainerUtils.EMPTY_INTS;
            values = ContainerUtils.EMPTY_OBJECTS;
        } else {
            initialCapacity = ContainerUtils.idealIntArraySize(initialCapacity);
            keys = new int[initialCapacity];
            values = new Object[initialCapacity];
        }
    }
}
