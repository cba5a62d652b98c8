package io.garremex.farfield.mixin.client;

import io.garremex.farfield.client.render.LodRenderer;
import io.garremex.farfield.lod.RenderSettings;

import net.minecraft.class_4184;
import net.minecraft.class_758;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * After the game sets its terrain fog, pushes it out to the LOD fog distance while LODs draw past
 * the game's chunks, or lets the LOD passes follow the game's fog where the setting keeps it
 * (thick fog at "vanilla").
 */
@Mixin(class_758.class)
public abstract class FogRendererMixin {
    @Inject(method = "method_3211", at = @At("TAIL"))
    private static void farfield$fog(class_4184 camera, class_758.class_4596 mode, float farPlane, boolean thickFog,
                                     float partialTick, CallbackInfo ci) {
        int distance = thickFog ? RenderSettings.thickFogDistance() : RenderSettings.fogDistance();
        if (!LodRenderer.drawsBeyondVanilla() || mode != class_758.class_4596.field_20946) {
            LodRenderer.setFogState(false, false, thickFog);
        } else if (distance == 0) {
            LodRenderer.setFogState(false, true, thickFog);
        } else {
            LodRenderer.pushFog(distance, farPlane, !thickFog);
            LodRenderer.setFogState(true, false, thickFog);
        }
    }
}
