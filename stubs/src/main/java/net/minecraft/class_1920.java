package net.minecraft;

/** Stand-in for Minecraft's BlockAndTintGetter: a block getter that also answers biome tints. */
public interface class_1920 extends class_1922 {
    /** The colour the resolver gives for the biome at pos, 0xRRGGBB. */
    int method_23752(class_2338 pos, class_6539 resolver);
}
