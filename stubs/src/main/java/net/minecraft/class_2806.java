package net.minecraft;

/** Stand-in for Minecraft's ChunkStatus: how far a chunk's generation has gone, in order. */
public final class class_2806 {
    public static final class_2806 field_12794 = new class_2806("biomes", 1);
    public static final class_2806 field_12804 = new class_2806("noise", 2);
    public static final class_2806 field_12796 = new class_2806("surface", 3);
    public static final class_2806 field_12795 = new class_2806("features", 4);
    public static final class_2806 field_12803 = new class_2806("full", 5);

    private final String name;
    private final int index;

    private class_2806(String name, int index) {
        this.name = name;
        this.index = index;
    }

    /** The status's name. */
    public String method_60550() {
        return name;
    }

    /** Host side: the step's place in the order, 0 for empty. */
    public int index() {
        return index;
    }

    /** Whether this status is the other one or comes after it. */
    public boolean method_12165(class_2806 other) {
        return index >= other.index;
    }

    @Override
    public String toString() {
        return "minecraft:" + name;
    }
}
