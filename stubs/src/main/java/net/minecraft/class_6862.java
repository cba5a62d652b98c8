package net.minecraft;

/** Stand-in for Minecraft's TagKey: only what Farfield and the host call. */
public record class_6862<T>(class_2960 comp_327) {
}
