package net.minecraft;

/** Stand-in for Minecraft's Noises: the keys of the world generator's noises. */
public final class class_6731 {
    private static final class_5321<class_2378<class_5216.class_5487>> REGISTRY =
            class_5321.of(class_2960.parse("root"), class_2960.parse("worldgen/noise"));

    public static final class_5321<class_5216.class_5487> field_35491 = key("iceberg_pillar");
    public static final class_5321<class_5216.class_5487> field_35492 = key("iceberg_pillar_roof");
    public static final class_5321<class_5216.class_5487> field_35493 = key("iceberg_surface");

    // Host side: the noises the host's terrain is made of.
    public static final class_5321<class_5216.class_5487> TEMPERATURE = key("temperature");
    public static final class_5321<class_5216.class_5487> VEGETATION = key("vegetation");
    public static final class_5321<class_5216.class_5487> CONTINENTALNESS = key("continentalness");
    public static final class_5321<class_5216.class_5487> EROSION = key("erosion");
    public static final class_5321<class_5216.class_5487> RIDGE = key("ridge");
    /** 2D hills on the land. */
    public static final class_5321<class_5216.class_5487> SURFACE = key("surface");
    /** 3D roughness of the terrain. */
    public static final class_5321<class_5216.class_5487> JAGGED = key("jagged");
    /** 2D shapes of the nether's floor and ceiling. */
    public static final class_5321<class_5216.class_5487> NETHER_FLOOR = key("nether_floor");
    public static final class_5321<class_5216.class_5487> NETHER_CEILING = key("nether_ceiling");
    /** 3D caverns of the nether. */
    public static final class_5321<class_5216.class_5487> NETHER_CAVES = key("nether_caves");

    private class_6731() {
    }

    private static class_5321<class_5216.class_5487> key(String path) {
        return class_5321.method_29179(REGISTRY, class_2960.parse(path));
    }
}
