package io.garremex.farfield.client.render;

import net.minecraft.class_1920;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_6539;

/**
 * A stand-in level handed to the block colors: it answers every tint query with the probe biome's
 * color and remembers which colormap resolver was asked, so a block's tint can be traced to its
 * colormap.
 */
final class TintProbe implements class_1920 {
    private class_2680 state;
    private class_1959 biome;
    private class_6539 resolver;

    /** Starts a probe of one state in one biome, forgetting the last resolver. */
    void reset(class_2680 state, class_1959 biome) {
        this.state = state;
        this.biome = biome;
        this.resolver = null;
    }

    /** The resolver the block colors asked for since the last reset, or null. */
    class_6539 resolver() {
        return resolver;
    }

    @Override
    public int method_23752(class_2338 pos, class_6539 resolver) {
        this.resolver = resolver;
        return resolver.getColor(biome, pos.method_10263(), pos.method_10260());
    }

    /** Every position holds the probed state. */
    @Override
    public class_2680 method_8320(class_2338 pos) {
        return state;
    }
}
