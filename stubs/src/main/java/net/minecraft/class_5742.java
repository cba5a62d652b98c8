package net.minecraft;

/** Stand-in for Minecraft's QuartPos (BiomeCoords): only what Farfield and the host call. */
public final class class_5742 {
    private class_5742() {
    }

    /** Block coordinate to biome-cell coordinate (4 blocks a cell). */
    public static int method_33100(int block) { return block >> 2; }

    public static int method_33101(int quart) { return quart << 2; }
}
