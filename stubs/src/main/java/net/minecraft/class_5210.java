package net.minecraft;

/** Stand-in for Minecraft's MegaPineFoliagePlacer: a broad cone on a tall trunk. */
public final class class_5210 extends class_4647 {
    private final class_6017 crownHeight;

    public class_5210(class_6017 radius, class_6017 offset, class_6017 crownHeight) {
        super(radius, offset);
        this.crownHeight = crownHeight;
    }

    @Override
    public int method_26989(class_5819 random, int trunkHeight, class_4643 config) {
        return crownHeight.method_35008(random);
    }

    @Override
    protected int[] layerRadii(class_5819 random, int radius, int height) {
        int[] radii = new int[height + 1];
        for (int i = 0; i <= height; i++) {
            radii[i] = Math.min(radius, (i + 1) / 2);
        }
        return radii;
    }
}
