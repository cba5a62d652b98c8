package io.garremex.farfield.core.lod;

import java.util.Arrays;

/**
 * 4 bits per voxel, stored per 8³ brick. A brick whose nibbles are all equal
 * is kept as a single uniform value instead of an array.
 */
public final class NibbleBricks {

    /**
     * 512 nibbles of an 8³ brick, two per byte.
     */
    public static final int BRICK_BYTES = 256;

    /**
     * 4³ bricks of 8³ voxels, covering 32³.
     */
    private final byte[][] data = new byte[LodSection.BRICK_COUNT][];
    /** Nibble value of a null brick. */
    private final byte[] uniform = new byte[LodSection.BRICK_COUNT];

    public NibbleBricks(int fill) {
        fill(fill);
    }

    /** Makes every brick uniform with the given nibble value. */
    public void fill(int value) {
        Arrays.fill(data, null);
        Arrays.fill(uniform, (byte) (value & 0xF));
    }

    public boolean isUniform(int brick) {
        return data[brick] == null;
    }

    public int uniformValue(int brick) {
        // Stored masked, so always 0..15.
        return uniform[brick];
    }

    public byte[] brickData(int brick) {
        return data[brick];
    }

    public int get(int x, int y, int z) {
        int b = LodSection.brickIndex(x >> 3,
                y >> 3,
                z >> 3);
        byte[] d = data[b];
        if (d == null) return uniform[b];
        int v = LodSection.voxelInBrick(x, y, z);
        // Even voxel in the low nibble, odd in the high.
        return d[v >> 1] >> ((v & 1) << 2) & 0xF;
    }

    public void set(int x, int y, int z, int value) {
        int b = LodSection.brickIndex(x >> 3,
                y >> 3,
                z >> 3);
        byte[] d = data[b];
        if (d == null) {
            // Writing the brick's own uniform value leaves it uniform.
            if (uniform[b] == value) return;
            d = new byte[BRICK_BYTES];
            // × 0x11 copies the nibble into both halves: 5 becomes 0x55.
            Arrays.fill(d, (byte) (uniform[b] * 0x11));
            data[b] = d;
        }
        int v = LodSection.voxelInBrick(x, y, z);
        int shift = (v & 1) << 2;
        d[v >> 1] = (byte) ((d[v >> 1] & ~(0xF << shift)) | ((value & 0xF) << shift));
    }

    /** Stores a copy of {@code nibbles}, or a uniform value if all nibbles are equal. */
    public void setBrick(int brick, byte[] nibbles) {
        byte first = nibbles[0];
        // Uniform only if both halves of the first byte match and every other byte equals it.
        boolean same = (first & 0xF) == ((first >> 4) & 0xF);
        for (int i = 1; i < BRICK_BYTES && same; i++) {
            same = nibbles[i] == first;
        }
        if (same) {
            data[brick] = null;
            uniform[brick] = (byte) (first & 0xF);
        } else {
            // Copied, so the caller may reuse its buffer.
            data[brick] = nibbles.clone();
        }
    }

    public void setUniform(int brick, int value) {
        data[brick] = null;
        uniform[brick] = (byte) (value & 0xF);
    }

    /** Turns bricks whose nibbles are all equal back into uniform ones. */
    public void compact() {
        for (int b = 0; b < LodSection.BRICK_COUNT; b++) {
            // Bricks that still differ stay as arrays.
            if (data[b] != null) setBrick(b, data[b]);
        }
    }

    public int uniformBrickCount() {
        int n = 0;
        for (byte[] d : data) if (d == null) n++;
        return n;
    }
}
