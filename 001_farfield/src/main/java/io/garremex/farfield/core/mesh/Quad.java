/*
 * Packs one face into a single long and reads it back: pack shifts each field to a fixed offset,
 * and each accessor shifts right and masks. The field widths add up to exactly 64 bits, so the
 * fill field sits in the top three bits. Size fields store size minus one, so sizes 1..32 fit in
 * five bits. The direction gets three bits so the diagonals 6 and 7 fit beside the six axis
 * directions. Only material, sky and block are masked in pack, so x, y, z must stay within 0..31
 * and the sizes within 1..32.
 */
package io.garremex.farfield.core.mesh;

/**
 * 1 面を 1 つの long にパックした quad。
 * <p>
 * ビット配置（下位から）: x, y, z 各 5 bit、sizeU - 1 と sizeV - 1 各 5 bit、方向 3 bit、
 * 材質 16 bit、バイオーム + 1 を 9 bit、空の光 4 bit、ブロック光 4 bit、充填 - 1 を 3 bit。
 */
public final class Quad {

    /** -X 面 */
    public static final int NEG_X = 0;
    /** +X 面 */
    public static final int POS_X = 1;
    /** -Y 面 */
    public static final int NEG_Y = 2;
    /** +Y 面 */
    public static final int POS_Y = 3;
    /** -Z 面 */
    public static final int NEG_Z = 4;
    /** +Z 面 */
    public static final int POS_Z = 5;

    /** 直交面の方向数（方向 0..5）。 */
    public static final int DIRECTIONS = 6;

    /** 斜め面その 1 */
    public static final int DIAGONAL_A = 6;
    /** 斜め面その 2 */
    public static final int DIAGONAL_B = 7;

    /** パックできる最大材質。 */
    public static final int MAX_MATERIAL = 0xFFFF;
    /** パックできる最大バイオーム。範囲外はバイオーム無し（{@code -1}）として格納する。 */
    public static final int MAX_BIOME = 510;

    /** 充填 8/8。 */
    public static final int FULL_FILL = 8;

    private Quad() {
    }

    /** バイオーム無し、空の光 15、ブロック光 0、充填 8/8 でパックする。 */
    public static long pack(int x, int y, int z, int sizeU, int sizeV, int direction, int material) {
        return pack(x, y, z, sizeU, sizeV, direction, material, -1, 0x0F, 0, FULL_FILL);
    }

    public static long pack(int x, int y, int z, int sizeU, int sizeV, int direction,
            int material, int biome) {
        return pack(x, y, z, sizeU, sizeV, direction, material, biome, 0x0F, 0, FULL_FILL);
    }

    /** 全項目を指定してパックする。充填は 1..8 に丸める。 */
    public static long pack(int x, int y, int z, int sizeU, int sizeV, int direction,
            int material, int biome, int sky, int block, int fill) {
        // 0 をバイオーム無しに使うため +1 して格納する
        long biomeBits = (biome >= 0 && biome <= MAX_BIOME) ? biome + 1L : 0L;
        // Example: x=3, y=1, z=0, sizeU=2, sizeV=1, direction POS_Y (3), material 7 sets 3 | 1<<5
        // | 1<<15 | 0<<20 | 3<<25 | 7<<28, then the biome, light and fill bits above bit 44. A
        // fill of 0 or 12 is first clamped to 1 or 8 and stored as 0 or 7.
        return (long) x
                | ((long) y << 5)
                | ((long) z << 10)
                | ((long) (sizeU - 1) << 15)
                | ((long) (sizeV - 1) << 20)
                | ((long) direction << 25)
                | ((long) (material & MAX_MATERIAL) << 28)
                | (biomeBits << 44)
                | ((long) (sky & 0x0F) << 53)
                | ((long) (block & 0x0F) << 57)
                | ((long) (Math.max(1, Math.min(8, fill)) - 1) << 61);
    }

    public static int x(long q) {
        return (int) q & 0x1F;
    }

    public static int y(long q) {
        return (int) (q >>> 5) & 0x1F;
    }

    public static int z(long q) {
        return (int) (q >>> 10) & 0x1F;
    }

    public static int sizeU(long q) {
        // Adds back the 1 that pack subtracted, so a stored 0 means size 1 and 31 means 32.
        return ((int) (q >>> 15) & 0x1F) + 1;
    }

    public static int sizeV(long q) {
        return ((int) (q >>> 20) & 0x1F) + 1;
    }

    public static int direction(long q) {
        return (int) (q >>> 25) & 0x07;
    }

    public static int material(long q) {
        return (int) (q >>> 28) & 0xFFFF;
    }

    /** 充填 1..8。 */
    public static int fill(long q) {
        // The unsigned shift by 61 leaves only the three fill bits, so stored 0..7 maps back to
        // 1..8 without a mask.
        return (int) (q >>> 61) + 1;
    }

    /** バイオーム。無ければ {@code -1}。 */
    public static int biome(long q) {
        // A stored 0 comes back as -1, meaning no biome; biome 510 is stored as 511, the largest
        // 9-bit value.
        return (int) ((q >>> 44) & 0x1FF) - 1;
    }

    /** 空の光 0..15。 */
    public static int skyLight(long q) {
        return (int) (q >>> 53) & 0x0F;
    }

    /**
     * ブロック光 0..15。
     */
    public static int blockLight(long q) {
        return (int) (q >>> 57) & 0x0F;
    }

    /** 方向の軸（0 = X，1 = Y，2 = Z）。 */
    public static int axis(int direction) {
        return direction >> 1;
    }

    /** 正側（奇数方向）の面か。 */
    public static boolean positive(int direction) {
        return (direction & 1) != 0;
    }

    public static String toString(long q) {
        // Directions 6 and 7 print as "/" and "\"; for the others the low bit picks the sign and
        // axis() picks the letter, so direction 3 prints "+Y".
        String dir = direction(q) >= DIAGONAL_A ? direction(q) == DIAGONAL_A ? "/" : "\\" : ("" + "-+".charAt(direction(q) & 1) + "XYZ".charAt(axis(direction(q))));
        return "Quad[" + dir + " at " + x(q) + "," + y(q) + "," + z(q)
                + " size " + sizeU(q) + "x" + sizeV(q)
                + " material " + material(q)
                + (biome(q) >= 0 ? " biome " + biome(q) : "")
                + " light " + skyLight(q) + "/" + blockLight(q) + "]";
    }
}
