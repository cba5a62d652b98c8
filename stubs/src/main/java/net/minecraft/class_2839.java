package net.minecraft;

/** Stand-in for Minecraft's ProtoChunk: a chunk being generated, not yet part of a level. */
public class class_2839 extends class_2791 {
    public class_2839(class_1923 pos, int minSection, int sectionCount, class_6880<class_1959> biome) {
        super(pos, minSection, sectionCount, biome);
    }
}
