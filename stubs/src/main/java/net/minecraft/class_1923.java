package net.minecraft;

/** Stand-in for Minecraft's ChunkPos: only what Farfield and the host call. */
public class class_1923 {
    public final int field_9181;
    public final int field_9180;

    public class_1923(int x, int z) {
        field_9181 = x;
        field_9180 = z;
    }

    public long method_8324() { return method_8331(field_9181, field_9180); }

    public static long method_8331(int x, int z) {
        return (long) x & 0xFFFFFFFFL | ((long) z & 0xFFFFFFFFL) << 32;
    }

    /** The x of the chunk's middle block. */
    public int method_33940() { return (field_9181 << 4) + 8; }

    /** The z of the chunk's middle block. */
    public int method_33942() { return (field_9180 << 4) + 8; }

    public static int method_8325(long packed) { return (int) packed; }
    public static int method_8332(long packed) { return (int) (packed >>> 32); }

    @Override public boolean equals(Object o) {
        return o instanceof class_1923 p && p.field_9181 == field_9181 && p.field_9180 == field_9180;
    }
    @Override public int hashCode() { return Long.hashCode(method_8324()); }
    @Override public String toString() { return "[" + field_9181 + ", " + field_9180 + "]"; }
}
