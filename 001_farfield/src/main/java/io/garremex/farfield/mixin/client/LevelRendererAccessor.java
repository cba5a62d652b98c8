/*
 * Lets other code read the visibleSections list of class_761 through a getter that Mixin
 * generates.
 */
package io.garremex.farfield.mixin.client;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import net.minecraft.class_761;
import net.minecraft.class_846;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Accessor;

/** Access to the level renderer's visible sections. */
@Mixin(class_761.class)
public interface LevelRendererAccessor {
    /**
     * The getter hands back the field's own list object.
     */
    @Accessor("visibleSections")
    ObjectArrayList<class_846.class_851> farfield$visibleSections();
}
