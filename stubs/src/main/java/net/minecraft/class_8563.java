package net.minecraft;

/** Stand-in for Minecraft's ChunkLevel: ticket levels; 33 is a complete chunk, each level above it one step less. */
public final class class_8563 {
    /** The level of a complete chunk. */
    public static final int FULL_LEVEL = 33;

    private class_8563() {
    }

    /** The level of a full chunk status. */
    public static int method_51828(class_3194 status) {
        return FULL_LEVEL;
    }

    /** The level at which a chunk is generated up to this status. */
    public static int method_51829(class_2806 status) {
        return FULL_LEVEL + class_2806.field_12803.index() - status.index();
    }
}
