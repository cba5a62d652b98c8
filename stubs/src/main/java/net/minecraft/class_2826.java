package net.minecraft;

/** Stand-in for Minecraft's LevelChunkSection (ChunkSection): only what Farfield and the host call. */
public final class class_2826 {
    private final class_2841<class_2680> states;
    private final class_2841<class_6880<class_1959>> biomes;

    public class_2826(class_6880<class_1959> biome) {
        states = new class_2841<>(4, class_2246.field_10124.method_9564());
        biomes = new class_2841<>(2, biome);
    }

    public class_2841<class_2680> method_12265() { return states; }

    public class_7522<class_6880<class_1959>> method_38294() { return biomes; }

    /** Host side: the writable biome cells. */
    public class_2841<class_6880<class_1959>> biomes() { return biomes; }

    public class_2680 method_12254(int x, int y, int z) { return states.method_12321(x, y, z); }

    public void method_16675(int x, int y, int z, class_2680 state) { states.method_12334(x, y, z, state); }
}
