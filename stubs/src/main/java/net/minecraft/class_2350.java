package net.minecraft;

/** Stand-in for Minecraft's Direction: the six faces of a block, in the game's order. */
public enum class_2350 {
    /** DOWN */
    field_11033(0, -1, 0),
    /** UP */
    field_11036(0, 1, 0),
    /** NORTH */
    field_11043(0, 0, -1),
    /** SOUTH */
    field_11035(0, 0, 1),
    /** WEST */
    field_11039(-1, 0, 0),
    /** EAST */
    field_11034(1, 0, 0);

    private final int stepX;
    private final int stepY;
    private final int stepZ;

    class_2350(int stepX, int stepY, int stepZ) {
        this.stepX = stepX;
        this.stepY = stepY;
        this.stepZ = stepZ;
    }

    public int method_10148() { return stepX; }

    public int method_10164() { return stepY; }

    public int method_10165() { return stepZ; }
}
