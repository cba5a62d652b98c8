package net.minecraft;

/** Stand-in for Minecraft's SpruceFoliagePlacer: a cone of rings that widen downwards and start over. */
public final class class_4650 extends class_4647 {
    private final class_6017 trunkHeight;

    public class_4650(class_6017 radius, class_6017 offset, class_6017 trunkHeight) {
        super(radius, offset);
        this.trunkHeight = trunkHeight;
    }

    /** The trunk's height less its bare part, at least 4. */
    @Override
    public int method_26989(class_5819 random, int trunkHeight, class_4643 config) {
        return Math.max(4, trunkHeight - this.trunkHeight.method_35008(random));
    }

    @Override
    protected int[] layerRadii(class_5819 random, int radius, int height) {
        int[] radii = new int[height + 1];
        int ring = random.method_43048(2), widest = 1, narrowest = 0;
        for (int i = 0; i <= height; i++) {
            radii[i] = ring;
            if (ring >= widest) {
                ring = narrowest;
                narrowest = 1;
                widest = Math.min(widest + 1, radius);
            } else {
                ring++;
            }
        }
        return radii;
    }
}
