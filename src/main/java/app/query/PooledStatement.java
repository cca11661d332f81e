/*
 * Records bind arguments for one SQL string and replays them onto a real statement through bindTo.
 * Instances are recycled through a static pool keyed by capacity. Values live in parallel arrays
 * indexed by the 1-based bind position, and argTypes says which array holds each position.
 */
package app.query;

import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;

import sqlite.SqlProgram;
import sqlite.SqlQuery;

public class PooledStatement implements SqlQuery, SqlProgram {
    /**
     * The pool is shared by all threads and guarded by locking on itself. It holds one instance
     * per capacity, because put replaces an entry with the same key.
     */
    static final TreeMap<Integer, PooledStatement> POOL = new TreeMap<>();
    private volatile String sql;
    final int capacity;
    int bindCount;
    private final int[] argTypes;
    final long[] longs;
    final double[] doubles;
    final String[] strings;
    final byte[][] blobs;

    public static PooledStatement acquire(String sql, int capacity) {
        synchronized (POOL) {
            // ceilingEntry picks the smallest capacity not below the request. Asking for 3 with
            // pooled capacities 2 and 5 reuses the 5, whose bindCount becomes 3. A miss builds a
            // new instance outside the lock.
            Map.Entry<Integer, PooledStatement> entry = POOL.ceilingEntry(capacity);

            if (entry != null) {
                POOL.remove(entry.getKey());
                PooledStatement value = entry.getValue();
                value.init(sql, capacity);
                return value;
            }
        }

        PooledStatement value = new PooledStatement(capacity);
        value.init(sql, capacity);
        return value;
    }

    private PooledStatement(int capacity) {
        this.capacity = capacity;
        // One slot more than capacity, because bind positions start at 1 and index 0 stays unused.
        int arraySize = capacity + 1;
        argTypes = new int[arraySize];
        longs = new long[arraySize];
        doubles = new double[arraySize];
        strings = new String[arraySize];
        blobs = new byte[arraySize][];
    }

    @Override
    public String getSql() {
        return sql;
    }

    @Override
    public void bindTo(SqlProgram statement) {
        // Type codes are 1 null, 2 long, 3 double, 4 string and 5 blob; code 0 means never bound
        // and is skipped. Arrays are not reset between uses, so every position up to bindCount
        // should be bound again before replay.
        for (int oneIndex = 1; oneIndex <= bindCount; oneIndex++) {
            int oneType = argTypes[oneIndex];
            switch (oneType) {
                case 1:
                    statement.bindNull(oneIndex);
                    break;
                case 2:
                    statement.bindLong(oneIndex, longs[oneIndex]);
                    break;
                case 3:
                    statement.bindDouble(oneIndex, doubles[oneIndex]);
                    break;
                case 4:
                    statement.bindString(oneIndex, strings[oneIndex]);
                    break;
                case 5:
                    statement.bindBlob(oneIndex, blobs[oneIndex]);
                    break;
            }
        }
    }

    @Override
    public void close() {

    }

    @Override
    public void bindLong(int index, long value) {
        argTypes[index] = 2;
        longs[index] = value;
    }

    @Override
    public void bindBlob(int index, byte[] value) {
        argTypes[index] = 5;
        blobs[index] = value;
    }

    void init(String sql, int count) {
        this.sql = sql;
        bindCount = count;
    }

    @Override
    public void bindString(int index, String value) {
        argTypes[index] = 4;
        strings[index] = value;
    }

    @Override
    public void bindNull(int index) {
        argTypes[index] = 1;
    }

    @Override
    public void bindDouble(int index, double value) {
        argTypes[index] = 3;
        doubles[index] = value;
    }

    public void release() {
        synchronized (POOL) {
            POOL.put(capacity, this);
            trimPool();
        }
    }

    private static void trimPool() {
        // Above 15 entries, drops the largest capacities until 10 remain; for example, 16 entries
        // lose their 6 largest.
        if (POOL.size() > 15) {
            int toRemove = POOL.size() - 10;
            Iterator<Integer> iter = POOL.descendingKeySet().iterator();
            while (toRemove-- > 0) {
                iter.next();
                iter.remove();
            }
        }
    }
}
