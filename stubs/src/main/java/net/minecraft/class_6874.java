package net.minecraft;

/** Stand-in for Minecraft's StructurePlacement: which chunks a structure set starts in. */
public abstract class class_6874 {
    protected final int salt;
    protected final float frequency;

    protected class_6874(int salt, float frequency) {
        this.salt = salt;
        this.frequency = frequency;
    }

    /** Whether a structure of the set starts in this chunk. */
    public boolean method_41639(class_7869 state, int chunkX, int chunkZ) {
        if (!isPlacementChunk(state, chunkX, chunkZ)) {
            return false;
        }
        if (frequency >= 1.0f) {
            return true;
        }
        long seed = state.method_46714() ^ (chunkX * 0x4F9939F508L + chunkZ * 0x1EF1565BD5L + salt);
        return class_5819.method_43049(seed).method_43057() < frequency;
    }

    /** Host side: whether the placement's own rule picks this chunk. */
    protected abstract boolean isPlacementChunk(class_7869 state, int chunkX, int chunkZ);
}
