package io.garremex.farfield.core.mesh;

/**
 * 軸整列ボックスを 1 int にパックする。
 * <p>
 * ボックスは 5 bit × 6 値（0..16）を 1 int にパックする:<br>
 * {@code minX | minY<<5 | minZ<<10 | maxX<<15 | maxY<<20 | maxZ<<25}
 */
public final class ShapeBoxes {

    /** 1 形状あたりの最大ボックス数。 */
    public static final int MAX = 8;

    private ShapeBoxes() {
    }

    public static int pack(int minX, int minY, int minZ, int maxX, int maxY, int maxZ) {
        // Each value 0-16 needs 5 bits. maxZ ends at bit 29, so the packed int is never negative.
        return minX | minY << 5 | minZ << 10 | maxX << 15 | maxY << 20 | maxZ << 25;
    }

    public static int min(int box, int axis) {
        return box >> (axis * 5) & 0x1F;
    }

    public static int max(int box, int axis) {
        return box >> (15 + axis * 5) & 0x1F;
    }

    /** ボックスが {@code direction} 側の格子面に触れるか */
    public static boolean touches(int box, int direction) {
        int axis = Quad.axis(direction);
        // 16 is the far cell face and 0 the near one. A box with max Y 16 touches POS_Y.
        return Quad.positive(direction) ? max(box, axis) == 16 : min(box, axis) == 0;
    }
}
