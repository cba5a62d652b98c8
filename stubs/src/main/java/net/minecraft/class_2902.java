package net.minecraft;

/** Stand-in for Minecraft's Heightmap: the kinds of column height the generator answers. */
public final class class_2902 {
    private class_2902() {
    }

    /** Types: which blocks count as the top of a column. */
    public enum class_2903 {
        /** The first block above the ground or the fluid on it, while generating. */
        field_13194("WORLD_SURFACE_WG", true),
        /** The first block above the ground (a sea's floor, under water), while generating. */
        field_13195("OCEAN_FLOOR_WG", false);

        /** Host side: the serialized name. */
        public final String name;
        /** Host side: whether a fluid's top counts as the top. */
        public final boolean countsFluid;

        class_2903(String name, boolean countsFluid) {
            this.name = name;
            this.countsFluid = countsFluid;
        }
    }
}
