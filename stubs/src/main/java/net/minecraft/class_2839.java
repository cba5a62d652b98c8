package net.minecraft;

/** Stand-in for Minecraft's ProtoChunk: a chunk being generated, not yet part of a level. */
public class class_2839 extends class_2791 {
    private volatile class_2806 status = class_2806.field_12798;

    public class_2839(class_1923 pos, int minSection, int sectionCount, class_6880<class_1959> biome) {
        super(pos, minSection, sectionCount, biome);
    }

    /** How far the chunk is generated. */
    public class_2806 method_12009() {
        return status;
    }

    /** Host side: records how far the chunk is generated. */
    public void setStatus(class_2806 status) {
        this.status = status;
    }
}
