package net.minecraft;

/** Stand-in for Minecraft's BiomeTags: the biome tags. */
public final class class_6908 {
    public static final class_6862<class_1959> field_36510 = tag("is_beach");
    public static final class_6862<class_1959> field_36512 = tag("is_mountain");
    public static final class_6862<class_1959> field_36513 = tag("is_badlands");

    private class_6908() {
    }

    private static class_6862<class_1959> tag(String path) {
        // The key holds only the id; Minecraft's TagKey also holds the biome registry.
        return new class_6862<>(class_2960.parse(path));
    }
}
