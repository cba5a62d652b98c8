/*
 * Collects packed quad words in one growable array per direction; add appends to it, and readers
 * pair count(direction) with quads(direction).
 */
package io.garremex.farfield.core.mesh;

/**
 * Quads grouped by direction. Reused across meshes: owners clear and refill.
 */
public final class MeshBuffer {
    private final long[][] quads = new long[Quad.DIRECTIONS][];
    private final int[] counts = new int[Quad.DIRECTIONS];

    public MeshBuffer() {
        for (int d = 0; d < Quad.DIRECTIONS; ++d) quads[d] = new long[256];
    }

    public void clear() {
        java.util.Arrays.fill(counts, 0);
    }

    void add(int direction, long quad) {
        int n = counts[direction];
        long[] q = quads[direction];
        // When the array is full, its capacity doubles, so appends stay cheap on average; for
        // example, 256 slots grow to 512.
        if (n == q.length) {
            q = java.util.Arrays.copyOf(q, n * 2);
            quads[direction] = q;
        }
        q[n] = quad;
        counts[direction] = n + 1;
    }

    public int count(int direction) {
        return counts[direction];
    }

    /**
     * Only the first count(direction) entries are current: clear resets the counts without
     * zeroing, so later slots may still hold quads from an earlier mesh.
     */
    public long[] quads(int direction) {
        return quads[direction];
    }

    public int total() {
        int n = 0;
        for (int c : counts) n += c;
        return n;
    }
}
