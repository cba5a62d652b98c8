package io.garremex.farfield.core;

/**
 * Packed identity of one terrain column: a {@code long} carrying level, x, y
 * and z in 64 bits.
 *
 * <pre>
 *   bits 63..60   level    0..15
 *   bits 59..36   x        24-bit signed
 *   bits 35..12   z        24-bit signed
 *   bits 11..0    y        12-bit signed
 * </pre>
 *
 * The parent is found by arithmetic on the key:
 *
 * <pre>
 *   parent(k)   = pack(level+1, x(k)>>1, y(k)>>1, z(k)>>1)
 * </pre>
 *
 * <p>24 bits give an x/z range of -8,388,608..8,388,607; 12 bits give a y range
 * of -2048..2047.
 *
 * <p>All methods are static methods over primitives.
 */
public final class LodKey {

    private LodKey() {}

    public static final int MAX_LEVEL = 15;

    public static final int XZ_MIN = -(1 << 23);
    public static final int XZ_MAX = (1 << 23) - 1;
    public static final int Y_MIN = -(1 << 11);
    public static final int Y_MAX = (1 << 11) - 1;

    /**
     * Pack the four coordinates. Out-of-range inputs are rejected rather than
     * silently wrapped.
     */
    public static long pack(int level, int x, int y, int z) {
        if (level < 0 || level > MAX_LEVEL) {
            throw new IllegalArgumentException("level out of range: " + level);
        }
        if (x < XZ_MIN || x > XZ_MAX || z < XZ_MIN || z > XZ_MAX) {
            throw new IllegalArgumentException("x/z out of range: " + x + ", " + z);
        }
        if (y < Y_MIN || y > Y_MAX) {
            throw new IllegalArgumentException("y out of range: " + y);
        }
        return ((long) level << 60)
                | ((long) (x & 0x00FF_FFFF) << 36)
                | ((long) (z & 0x00FF_FFFF) << 12)
                | (y & 0x0FFFL);
    }

    public static int level(long k) {
        return (int) (k >>> 60);
    }

    public static int x(long k) {
        // arithmetic right shift after isolating the 24-bit field restores the sign
        return (int) (k << 4 >> 40);
    }

    public static int z(long k) {
        return (int) (k << 28 >> 40);
    }

    public static int y(long k) {
        return (int) (k << 52 >> 52);
    }

    /** The parent one level coarser — pure arithmetic. */
    public static long parent(long k) {
        int level = level(k);
        if (level == MAX_LEVEL) {
            throw new IllegalArgumentException("already at the coarsest level");
        }
        return pack(level + 1, x(k) >> 1, y(k) >> 1, z(k) >> 1);
    }

    /** Human-readable form. */
    public static String toString(long k) {
        return "L" + level(k) + "[" + x(k) + ", " + y(k) + ", " + z(k) + "]";
    }
}
