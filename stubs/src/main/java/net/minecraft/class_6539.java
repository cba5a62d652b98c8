package net.minecraft;

/** Stand-in for Minecraft's ColorResolver: a colour (0xRRGGBB) a biome gives a column, such as its grass colour. */
@FunctionalInterface
public interface class_6539 {
    int getColor(class_1959 biome, double x, double z);
}
