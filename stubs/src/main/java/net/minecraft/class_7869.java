package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's ChunkGeneratorStructureState: a level's structure sets and the seed they are placed with. */
public final class class_7869 {
    private final List<class_6880<class_7059>> sets;
    private final long seed;

    public class_7869(List<class_6880<class_7059>> sets, long seed) {
        this.sets = List.copyOf(sets);
        this.seed = seed;
    }

    /** The structure sets the generator can place. */
    public List<class_6880<class_7059>> method_46697() {
        return sets;
    }

    /** The level seed. */
    public long method_46714() {
        return seed;
    }
}
