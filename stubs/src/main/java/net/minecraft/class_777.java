package net.minecraft;

/** Stand-in for Minecraft's BakedQuad: four vertices in the game's layout, a face direction, a tint index and a sprite. */
// Each vertex is eight ints: x, y, z as float bits, the colour 0xAABBGGRR, u, v as float bits in
// atlas space, packed light and packed normal. Tint index -1 means untinted.
public class class_777 {
    /** Ints per vertex in {@link #method_3357()}. */
    public static final int VERTEX_INTS = 8;

    private final int[] vertices;
    private final int tintIndex;
    private final class_2350 direction;
    private final class_1058 sprite;

    public class_777(int[] vertices, int tintIndex, class_2350 direction, class_1058 sprite) {
        if (vertices.length != 4 * VERTEX_INTS) {
            throw new IllegalArgumentException("A quad needs " + 4 * VERTEX_INTS + " ints, got " + vertices.length);
        }
        this.vertices = vertices;
        this.tintIndex = tintIndex;
        this.direction = direction;
        this.sprite = sprite;
    }

    public int[] method_3357() { return vertices; }

    public boolean method_3360() { return tintIndex != -1; }

    public int method_3359() { return tintIndex; }

    public class_2350 method_3358() { return direction; }

    public class_1058 method_35788() { return sprite; }
}
