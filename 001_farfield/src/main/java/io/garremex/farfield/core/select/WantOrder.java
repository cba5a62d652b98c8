/*
 * Orders requested section keys by a score that grows with distance and with how far the section
 * lies behind the view direction, sorting packed longs rather than objects.
 */
package io.garremex.farfield.core.select;

import java.util.Arrays;

public final class WantOrder {

    public static final double BEHIND = 4.0;

    private long[] keys = new long[256];
    private long[] entries = new long[256];
    private int size;

    public static double score(double distance, double facing) {
        double f = Math.max(-1.0, Math.min(1.0, facing));
        // Facing 1 keeps the distance, 0 multiplies it by 2.5 and -1 by BEHIND.
        return distance * (1.0 + (BEHIND - 1.0) * (1.0 - f) / 2.0);
    }

    public void clear() {
        size = 0;
    }

    public void add(long key, double score) {
        if (size == keys.length) {
            keys = Arrays.copyOf(keys, size * 2);
            entries = Arrays.copyOf(entries, size * 2);
        }
        keys[size] = key;
        float s = (float) Math.max(0, score);
        // Non-negative float bits sort like the float, so the high half orders by score and the low half holds the index.
        entries[size] = ((long) Float.floatToIntBits(s) << 32) | size;
        size++;
    }

    public void sort() {
        Arrays.sort(entries, 0, size);
    }

    public int size() {
        return size;
    }

    public long key(int i) {
        // The low 32 bits of a sorted entry are the index of its key in keys.
        return keys[(int) entries[i]];
    }
}
