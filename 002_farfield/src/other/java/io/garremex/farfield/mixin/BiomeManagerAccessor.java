/*
 * Mixin accessor giving other code read access to BiomeManager's private biomeZoomSeed field
 * through a generated getter.
 */
package io.garremex.farfield.mixin;

import net.minecraft.world.level.biome.BiomeManager;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes the hashed biome-zoom seed. */
@Mixin(BiomeManager.class)
public interface BiomeManagerAccessor {
    @Accessor("biomeZoomSeed")
    long farfield$biomeZoomSeed();
}
