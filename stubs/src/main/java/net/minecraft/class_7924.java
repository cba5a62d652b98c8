package net.minecraft;

/** Stand-in for Minecraft's Registries (registry keys): only what Farfield and the host call. */
public final class class_7924 {
    public static final class_5321<class_2378<class_2248>> field_41254 = key("block");
    public static final class_5321<class_2378<class_1959>> field_41236 = key("worldgen/biome");
    public static final class_5321<class_2378<class_1937>> field_41223 = key("dimension");

    private class_7924() {
    }

    private static <T> class_5321<class_2378<T>> key(String path) {
        return class_5321.of(class_2960.parse("root"), class_2960.parse(path));
    }
}
