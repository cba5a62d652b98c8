package net.minecraft;

// The world is split into regions of `spacing` chunks a side, each with one candidate chunk at a
// seeded random spot in its first spacing - separation chunks, so candidates stay `separation` apart.
/** Stand-in for Minecraft's RandomSpreadStructurePlacement: one candidate chunk per square region of chunks. */
public final class class_6872 extends class_6874 {
    private final int spacing;
    private final int separation;

    public class_6872(int spacing, int separation, int salt) {
        super(salt, 1.0f);
        if (separation >= spacing) {
            throw new IllegalArgumentException("Spacing must be larger than separation");
        }
        this.spacing = spacing;
        this.separation = separation;
    }

    /** The region size, in chunks. */
    public int method_41632() {
        return spacing;
    }

    /** The candidate chunk of the region holding this chunk. */
    public class_1923 method_40169(long seed, int chunkX, int chunkZ) {
        int rx = Math.floorDiv(chunkX, spacing);
        int rz = Math.floorDiv(chunkZ, spacing);
        class_5819 random = class_5819.method_43049(seed + rx * 341873128712L + rz * 132897987541L + salt);
        int range = spacing - separation;
        int ox = random.method_43048(range);
        int oz = random.method_43048(range);
        return new class_1923(rx * spacing + ox, rz * spacing + oz);
    }

    @Override
    protected boolean isPlacementChunk(class_7869 state, int chunkX, int chunkZ) {
        class_1923 candidate = method_40169(state.method_46714(), chunkX, chunkZ);
        return candidate.field_9181 == chunkX && candidate.field_9180 == chunkZ;
    }
}
