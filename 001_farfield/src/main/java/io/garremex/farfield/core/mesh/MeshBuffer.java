package io.garremex.farfield.core.mesh;

import java.util.Arrays;

/**
 * 方向別の {@link Quad#DIRECTIONS} 個のリストと植物リスト {@link #PLANTS} に
 * {@link Quad} を溜める再利用可能なバッファ。
 */
public final class MeshBuffer {

    /** 植物用リストの番号。 */
    public static final int PLANTS = Quad.DIRECTIONS;
    /**
     * Six direction lists plus the plant list, so list indices run 0 to 6.
     */
    private static final int LISTS = Quad.DIRECTIONS + 1;

    private final long[][] quads = new long[LISTS][];
    private final int[] counts = new int[LISTS];

    public MeshBuffer() {
        for (int d = 0; d < LISTS; d++) {
            quads[d] = new long[256];
        }
    }

    public void clear() {
        // Only the counts are reset, and the arrays and their capacity are kept. Stale quads stay
        // in place past each count.
        Arrays.fill(counts, 0);
    }

    /** リストに quad を追加する。満杯なら容量を倍にする。 */
    void add(int list, long quad) {
        int n = counts[list];
        long[] q = quads[list];
        if (n == q.length) {
            q = Arrays.copyOf(q, n * 2);
            quads[list] = q;
        }
        q[n] = quad;
        counts[list] = n + 1;
    }

    /** リストの quad 数。 */
    public int count(int list) {
        return counts[list];
    }

    /** リストの配列。有効なのは先頭 {@link #count} 個。 */
    public long[] quads(int list) {
        // A later add that grows this list swaps in a new array, so a reference held across adds
        // will not see new quads.
        return quads[list];
    }

    /** 全リストの quad 数の合計。 */
    public int total() {
        int n = 0;
        for (int c : counts) {
            n += c;
        }
        return n;
    }
}
