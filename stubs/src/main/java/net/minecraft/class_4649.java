package net.minecraft;

/** Stand-in for Minecraft's PineFoliagePlacer: a narrow cone, widest at its foot. */
public final class class_4649 extends class_4647 {
    private final class_6017 height;

    /**
     * Minecraft's PineFoliagePlacer adds a random amount, up to the trunk height, to the drawn
     * crown radius, while this stub keeps the plain inherited draw.
     */
    public class_4649(class_6017 radius, class_6017 offset, class_6017 height) {
        super(radius, offset);
        this.height = height;
    }

    @Override
    public int method_26989(class_5819 random, int trunkHeight, class_4643 config) {
        return height.method_35008(random);
    }

    @Override
    protected int[] layerRadii(class_5819 random, int radius, int height) {
        int[] radii = new int[height + 1];
        for (int i = 0; i <= height; i++) {
            radii[i] = Math.min(radius, i / 2);
        }
        return radii;
    }
}
