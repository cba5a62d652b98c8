package net.minecraft;

import java.nio.file.Path;

/** Stand-in for Minecraft's DimensionType: only what Farfield and the host call. */
public record class_2874(boolean comp_642, boolean comp_643, int comp_651, int comp_652) {
    /** The folder of a dimension inside the world folder, as the game lays them out. */
    public static Path method_12488(class_5321<class_1937> dimension, Path world) {
        if (dimension == class_1937.field_25179) {
            return world;
        }
        if (dimension == class_1937.field_25180) {
            return world.resolve("DIM-1");
        }
        if (dimension == class_1937.field_25181) {
            return world.resolve("DIM1");
        }
        class_2960 id = dimension.method_29177();
        return world.resolve("dimensions").resolve(id.method_12836()).resolve(id.method_12832());
    }
}
