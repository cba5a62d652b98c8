package net.minecraft;

/** Stand-in for Minecraft's PalettedContainer: a plain array here, 16 or 4 cells a side: only what Farfield and the host call. */
public final class class_2841<T> implements class_7522<T> {
    private final int bits;
    private final Object[] values;

    /** bits is log2 of the side: 4 for blocks, 2 for biomes. */
    public class_2841(int bits, T fill) {
        this.bits = bits;
        this.values = new Object[1 << (3 * bits)];
        java.util.Arrays.fill(values, fill);
    }

    private class_2841(int bits, Object[] values) {
        this.bits = bits;
        this.values = values;
    }

    private int index(int x, int y, int z) {
        return (((y << bits) | z) << bits) | x;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T method_12321(int x, int y, int z) {
        return (T) values[index(x, y, z)];
    }

    public void method_12334(int x, int y, int z, T value) {
        values[index(x, y, z)] = value;
    }

    public class_2841<T> method_39957() {
        return new class_2841<>(bits, values.clone());
    }
}
