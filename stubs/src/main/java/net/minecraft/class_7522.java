package net.minecraft;

/** Stand-in for Minecraft's PalettedContainerRO (ReadableContainer): only what Farfield and the host call. */
public interface class_7522<T> {
    T method_12321(int x, int y, int z);
}
