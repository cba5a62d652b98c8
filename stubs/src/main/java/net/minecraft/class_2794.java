package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's ChunkGenerator: makes a level's terrain, biomes and features chunk by chunk. */
public abstract class class_2794 {
    protected final class_1966 biomeSource;
    private final List<class_6880<class_7059>> structureSets;

    protected class_2794(class_1966 biomeSource, List<class_6880<class_7059>> structureSets) {
        this.biomeSource = biomeSource;
        this.structureSets = List.copyOf(structureSets);
    }

    public class_1966 method_12098() {
        return biomeSource;
    }

    /** The sea level. */
    public abstract int method_16398();

    /** The height of a column's terrain as generated (before features): the first block above it of the heightmap's kind. */
    public abstract int method_16397(int x, int z, class_2902.class_2903 type, class_1937 level, class_7138 randomState);

    /** Host side: the structure sets this generator places. */
    public List<class_6880<class_7059>> structureSets() {
        return structureSets;
    }

    /**
     * Host side: generates a chunk up to a status: its biomes, then its terrain, then its surface,
     * then its features. The chunk's blocks are expected to be air.
     */
    public abstract void generate(class_2791 chunk, class_7138 randomState, class_2806 upTo);

    /** Host side: generates a whole chunk: biomes, terrain, surface and features. */
    public void generate(class_2791 chunk, class_7138 randomState) {
        generate(chunk, randomState, class_2806.field_12803);
    }
}
