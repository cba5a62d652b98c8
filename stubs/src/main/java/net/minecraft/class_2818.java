package net.minecraft;

/** Stand-in for Minecraft's LevelChunk (WorldChunk): only what Farfield and the host call. */
public class class_2818 extends class_2791 {
    private final class_1937 level;

    public class_2818(class_1937 level, class_1923 pos, class_6880<class_1959> biome) {
        super(pos, level.minSection(), level.sectionCount(), biome);
        this.level = level;
    }

    /** Host side: the chunk as a client level receives it from the server. */
    public class_2818(class_1937 level, class_2818 source) {
        super(source);
        this.level = level;
    }

    public class_1937 method_12200() { return level; }

    /** Sets the block; returns the previous state, or null when the block was already that state. */
    public class_2680 method_12010(class_2338 pos, class_2680 state, boolean moved) {
        class_2680 previous = method_8320(pos);
        if (previous == state) {
            return null;
        }
        setBlock(pos.method_10263(), pos.method_10264(), pos.method_10260(), state);
        return previous;
    }
}
