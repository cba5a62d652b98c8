package net.minecraft;

/** Stand-in for Minecraft's DataLayer (ChunkNibbleArray): only what Farfield and the host call. */
public final class class_2804 {
    private final byte[] data;

    public class_2804() {
        this(new byte[2048]);
    }

    /**
     * No length check here, unlike Minecraft, which requires exactly 2048 bytes.
     */
    public class_2804(byte[] data) {
        this.data = data;
    }

    public class_2804 method_12144() { return new class_2804(data.clone()); }

    public byte[] method_12137() { return data; }

    public void method_12145(int x, int y, int z, int value) {
        int i = (y << 8) | (z << 4) | x;
        int shift = (i & 1) << 2;
        data[i >> 1] = (byte) (data[i >> 1] & ~(0xF << shift) | (value & 0xF) << shift);
    }
}
