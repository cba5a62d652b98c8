package net.minecraft;

/** Stand-in for Minecraft's ConfiguredFeature: a feature with its configuration. */
public record class_2975<FC extends class_3037, F extends class_3031<FC>>(F comp_332, FC comp_333) {
    /** Host side: places the feature at a position. */
    public boolean place(class_3031.Target target, class_5819 random, class_2338 pos) {
        return comp_332.place(comp_333, target, random, pos);
    }
}
