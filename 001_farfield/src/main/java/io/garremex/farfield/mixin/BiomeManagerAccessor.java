package io.garremex.farfield.mixin;

import net.minecraft.class_4543;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/**
 * Exposes the seed that biome zoom derives its jitter from.
 */
@Mixin(class_4543.class)
public interface BiomeManagerAccessor {
    /**
     * Mixin generates this getter; the string must match the target field's name.
     */
    @Accessor("biomeZoomSeed")
    long farfield$biomeZoomSeed();
}
