package net.minecraft;

/** Stand-in for Minecraft's BiomeColors: the grass, foliage and water colour resolvers and their queries. */
public final class class_1163 {
    /** GRASS_COLOR_RESOLVER */
    public static final class_6539 field_5666 = class_1959::method_8711;
    /** FOLIAGE_COLOR_RESOLVER */
    public static final class_6539 field_5665 = (biome, x, z) -> biome.method_8698();
    /** WATER_COLOR_RESOLVER */
    public static final class_6539 field_5664 = (biome, x, z) -> biome.method_8687();

    private class_1163() {
    }

    /** The grass colour at pos. */
    public static int method_4962(class_1920 level, class_2338 pos) {
        return level.method_23752(pos, field_5666);
    }

    /** The foliage colour at pos. */
    public static int method_4966(class_1920 level, class_2338 pos) {
        return level.method_23752(pos, field_5665);
    }

    /** The water colour at pos. */
    public static int method_4961(class_1920 level, class_2338 pos) {
        return level.method_23752(pos, field_5664);
    }
}
