/*
 * Gives read access to the originalImage field of class_7764 through a Mixin-generated getter.
 */
package io.garremex.farfield.mixin.client;

import net.minecraft.class_1011;
import net.minecraft.class_7764;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Access to a sprite's original image. */
@Mixin(class_7764.class)
public interface SpriteContentsAccessor {
    /**
     * Returns whatever the field currently holds.
     */
    @Accessor("originalImage")
    class_1011 farfield$originalImage();
}
