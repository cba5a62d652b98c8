package net.minecraft;

/** Stand-in for Minecraft's Structure: here only the biomes it may start in. */
public final class class_3195 {
    private final class_6885<class_1959> biomes;

    public class_3195(class_6885<class_1959> biomes) {
        this.biomes = biomes;
    }

    /** The biomes the structure may start in. */
    public class_6885<class_1959> method_41607() {
        return biomes;
    }
}
