package io.garremex.farfield.mixin;

import io.garremex.farfield.lod.LodPipeline;

import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2818;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** Tells the LOD pipelines when a block of a level's chunk changed, so its LODs are rebuilt at rest. */
@Mixin(class_2818.class)
public abstract class LevelChunkMixin {
    /** The game returns the previous state, or null when nothing changed. */
    @Inject(method = "method_12010", at = @At("RETURN"))
    private void farfield$blockChanged(class_2338 pos, class_2680 state, boolean moved, CallbackInfoReturnable<class_2680> cir) {
        if (cir.getReturnValue() != null) {
            class_2818 chunk = (class_2818) (Object) this;
            LodPipeline.blockChanged(chunk.method_12200(), chunk);
        }
    }
}
