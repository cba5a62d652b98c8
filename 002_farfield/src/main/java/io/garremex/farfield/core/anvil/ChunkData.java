package io.garremex.farfield.core.anvil;

import java.util.Arrays;

/**
 * One decoded chunk: the header fields plus a list of sections.
 *
 * <p>Palette slots hold ids that the chunk decoder interned through a
 * {@link KeyRegistry} shared by every chunk it decodes.
 *
 * <p>Section objects are kept and reused across resets, so an instance can be
 * refilled chunk after chunk without allocating new sections.
 */
public final class ChunkData {
    public static final int WARN_BAD_DATA_LENGTH = 1 << 0;
    public static final int WARN_BAD_INDEX = 1 << 1;
    public static final int WARN_BAD_LIGHT = 1 << 2;
    public static final int WARN_MISSING_PALETTE = 1 << 3;
    public static final int WARN_MISPLACED = 1 << 4;

    int chunkX;
    int chunkZ;
    int dataVersion;
    String status = "";
    boolean lightOn;
    long lastUpdate;
    int warnings;

    int sectionCount;
    SectionData[] sections = new SectionData[0];

    void reset() {
        chunkX = 0;
        chunkZ = 0;
        dataVersion = 0;
        status = "";
        lightOn = false;
        lastUpdate = 0;
        warnings = 0;
        sectionCount = 0;
    }

    SectionData addSection() {
        if (sectionCount == sections.length) {
            sections = Arrays.copyOf(sections, Math.max(32, sections.length * 2));
        }
        SectionData s = sections[sectionCount];
        if (s == null) {
            s = new SectionData();
            sections[sectionCount] = s;
        }
        s.reset();
        sectionCount++;
        return s;
    }

    /**
     * Reset the instance to an empty, full-status, light-on chunk at
     * {@code chunkX, chunkZ}, ready to accept {@link #addLiveSection} calls.
     * Reuses this instance's section objects.
     */
    public void beginLive(int chunkX, int chunkZ) {
        reset();
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        status = "minecraft:full";
        lightOn = true;
    }

    /**
     * Append a freshly reset section at section height {@code y} for the
     * caller to fill.
     */
    public SectionData addLiveSection(int y) {
        SectionData s = addSection();
        s.y = y;
        return s;
    }

    /** Remove the most recently added section. */
    void dropLastSection() {
        sectionCount--;
    }

    public int chunkX() {
        return chunkX;
    }

    public int chunkZ() {
        return chunkZ;
    }

    public int dataVersion() {
        return dataVersion;
    }

    public String status() {
        return status;
    }

    public boolean isFull() {
        return "minecraft:full".equals(status) || "full".equals(status);
    }

    public boolean isLightOn() {
        return lightOn;
    }

    public long lastUpdate() {
        return lastUpdate;
    }

    /** Bitwise OR of the {@code WARN_*} flags. 0 means a clean decode. */
    public int warnings() {
        return warnings;
    }

    public int sectionCount() {
        return sectionCount;
    }

    public SectionData section(int i) {
        if (i < 0 || i >= sectionCount) {
            throw new IndexOutOfBoundsException(i);
        }
        return sections[i];
    }

    @Override
    public String toString() {
        return "Chunk[" + chunkX + ", " + chunkZ + ", v" + dataVersion + ", " + status
                + ", " + sectionCount + " sections, warnings=0x" + Integer.toHexString(warnings) + "]";
    }
}
