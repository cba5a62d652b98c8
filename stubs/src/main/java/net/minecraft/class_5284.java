package net.minecraft;

// surface: whether the biomes' layers (grass, sand, snow) are laid on the default block.
/** Stand-in for Minecraft's NoiseGeneratorSettings: noise settings, default block and fluid, router and sea level. */
public record class_5284(class_5309 comp_474, class_2680 comp_475, class_2680 comp_476, class_6953 noiseRouter,
        int seaLevel, boolean surface) {
}
