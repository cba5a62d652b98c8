package net.minecraft;

/** Stand-in for Minecraft's ChunkSource: only what Farfield and the host call. */
public abstract class class_2802 {
    /** The loaded chunk at x, z, or null. */
    public abstract class_2818 method_21730(int x, int z);
}
