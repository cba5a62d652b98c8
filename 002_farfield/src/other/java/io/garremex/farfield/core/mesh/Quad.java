package io.garremex.farfield.core.mesh;

/**
 * A merged face as one 64-bit word: position, footprint, direction, material, biome, light, top
 * fill. Coordinates are section-local, 0..31.
 *
 * <pre>
 *   bits 0-4    x        bits 15-19  sizeU-1 (1..32)
 *   bits 5-9    y        bits 20-24  sizeV-1 (1..32)
 *   bits 10-14  z        bits 25-27  direction (Quad.NEG_X .. POS_Z)
 *   bits 28-43  material (16 bits)
 *   bits 44-52  biome+1 (0 = none/neutral, biome 0..510)
 *   bits 53-56  sky light   bits 57-60  block light   bits 61-63  fill-1 (top fill 1..8, in 1/8 blocks)
 * </pre>
 */
public final class Quad {
    private Quad() {}

    public static final int NEG_X = 0, POS_X = 1, NEG_Y = 2, POS_Y = 3, NEG_Z = 4, POS_Z = 5;
    public static final int DIRECTIONS = 6;
    /** Largest packable material value (16 bits); wider ids are masked. */
    public static final int MAX_MATERIAL = 0xFFFF;
    /** Largest packable biome value; larger or negative biomes are stored as neutral. */
    public static final int MAX_BIOME = 510;
    /** Fill of a full-height quad: 8 eighths of a block. */
    public static final int FULL_FILL = 8;

    public static long pack(int x, int y, int z, int sizeU, int sizeV, int direction, int material) {
        // Defaults are a neutral biome, sky light 15, block light 0 and full fill.
        return pack(x, y, z, sizeU, sizeV, direction, material, -1, 15, 0, FULL_FILL);
    }

    public static long pack(int x, int y, int z, int sizeU, int sizeV, int direction,
                            int material, int biome) {
        return pack(x, y, z, sizeU, sizeV, direction, material, biome, 15, 0, FULL_FILL);
    }

    /** {@code sky} and {@code block} are 0..15. {@code fill} is the top height in eighths,
     *  clamped to 1..8; {@link #FULL_FILL} for anything full-height. */
    public static long pack(int x, int y, int z, int sizeU, int sizeV, int direction,
                            int material, int biome, int sky, int block, int fill) {
        // The biome is stored plus one so that 0 means none. For example, biome 7 is stored as 8,
        // and 510 is stored as 511, the 9-bit maximum.
        long biomeBits = (biome >= 0 && biome <= MAX_BIOME) ? biome + 1 : 0;
        // x, y, z must be 0..31 and the sizes 1..32; these fields are not masked.
        return (x) | ((long) y << 5) | ((long) z << 10)
            | ((long) (sizeU - 1) << 15) | ((long) (sizeV - 1) << 20)
            | ((long) direction << 25) | ((long) (material & MAX_MATERIAL) << 28)
            | (biomeBits << 44)
            | ((long) (sky & 0xF) << 53) | ((long) (block & 0xF) << 57)
            | ((long) (Math.max(1, Math.min(FULL_FILL, fill)) - 1) << 61);
    }

    public static int x(long q) { return (int) (q) & 31; }
    public static int y(long q) { return (int) (q >>> 5) & 31; }
    public static int z(long q) { return (int) (q >>> 10) & 31; }
    public static int sizeU(long q) { return ((int) (q >>> 15) & 31) + 1; }
    public static int sizeV(long q) { return ((int) (q >>> 20) & 31) + 1; }
    public static int direction(long q) { return (int) (q >>> 25) & 7; }
    public static int material(long q) { return (int) (q >>> 28) & 0xFFFF; }
    /** Top fill in 1/8 blocks: 8 = full height. */
    public static int fill(long q) { return (int) (q >>> 61) + 1; }
    /** Biome, or -1 for neutral faces. */
    public static int biome(long q) { return (int) ((q >>> 44) & 0x1FF) - 1; }
    /** Sky light, 0..15. */
    public static int skyLight(long q) { return (int) (q >>> 53) & 0xF; }
    /** Block light, 0..15. */
    public static int blockLight(long q) { return (int) (q >>> 57) & 0xF; }

    public static int axis(int direction) { return direction >> 1; }
    public static boolean positive(int direction) { return (direction & 1) != 0; }

    public static String toString(long q) {
        // The sign comes from bit 0 of the direction and the axis from direction >> 1. Fill is not
        // printed.
        return "Quad[" + "-+".charAt(direction(q) & 1) + "XYZ".charAt(axis(direction(q)))
            + " at " + x(q) + "," + y(q) + "," + z(q)
            + " size " + sizeU(q) + "x" + sizeV(q) + " material " + material(q)
            + (biome(q) >= 0 ? " biome " + biome(q) : "")
            + " light " + skyLight(q) + "/" + blockLight(q) + "]";
    }
}
