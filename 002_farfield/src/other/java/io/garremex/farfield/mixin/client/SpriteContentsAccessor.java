/*
 * Mixin applies this accessor to SpriteContents, so code that casts a sprite's contents to this
 * interface can read its private originalImage field.
 */
package io.garremex.farfield.mixin.client;

import com.mojang.blaze3d.platform.NativeImage;

import net.minecraft.client.renderer.texture.SpriteContents;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Exposes a sprite's original image. */
@Mixin(SpriteContents.class)
public interface SpriteContentsAccessor {
    @Accessor("originalImage")
    NativeImage farfield$originalImage();
}
