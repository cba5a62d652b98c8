package net.minecraft;

/** Stand-in for Minecraft's ChunkAccess (Chunk): only what Farfield and the host call. */
public abstract class class_2791 {
    protected final class_1923 pos;
    protected final class_2826[] sections;
    protected final int minSection;
    private volatile boolean lightOn;

    protected class_2791(class_1923 pos, int minSection, int sectionCount, class_6880<class_1959> biome) {
        this.pos = pos;
        this.minSection = minSection;
        this.sections = new class_2826[sectionCount];
        for (int i = 0; i < sectionCount; i++) {
            sections[i] = new class_2826(biome);
        }
    }

    /** Host side: a copy that shares the source's sections, as a client receives a chunk. */
    protected class_2791(class_2791 source) {
        this.pos = source.pos;
        this.minSection = source.minSection;
        this.sections = source.sections;
        this.lightOn = source.lightOn;
    }

    public class_1923 method_12004() { return pos; }

    public class_2826[] method_12006() { return sections; }

    public int method_32891() { return minSection; }

    public int method_31607() { return minSection << 4; }

    public int method_31605() { return sections.length << 4; }

    public boolean method_12038() { return lightOn; }

    public void method_12020(boolean on) { lightOn = on; }

    public class_2680 method_8320(class_2338 pos) {
        int s = (pos.method_10264() >> 4) - minSection;
        if (s < 0 || s >= sections.length) {
            return class_2246.field_10124.method_9564();
        }
        return sections[s].method_12254(pos.method_10263() & 15, pos.method_10264() & 15, pos.method_10260() & 15);
    }

    /** Sets a block in chunk-local x/z and absolute y; outside the height range nothing happens. */
    public void setBlock(int x, int y, int z, class_2680 state) {
        int s = (y >> 4) - minSection;
        if (s >= 0 && s < sections.length) {
            sections[s].method_16675(x & 15, y & 15, z & 15, state);
        }
    }
}
