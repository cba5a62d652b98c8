package net.minecraft;

/** Stand-in for Minecraft's BiomeSource: which biome is where. */
public abstract class class_1966 {
    /** The biome at a biome cell (quart coordinates: block coordinates / 4). */
    public abstract class_6880<class_1959> method_38109(int x, int y, int z, class_6544.class_6552 sampler);
}
