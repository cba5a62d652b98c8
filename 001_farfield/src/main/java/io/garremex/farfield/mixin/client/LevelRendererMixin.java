package io.garremex.farfield.mixin.client;

import io.garremex.farfield.client.render.LodRenderer;

import net.minecraft.class_4184;
import net.minecraft.class_757;
import net.minecraft.class_761;
import net.minecraft.class_765;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Draws the LOD terrain each frame right before the game's solid terrain layer, so the game's own
 * sections draw over it once LodRenderer has cleared the depth it wrote.
 */
@Mixin(class_761.class)
public abstract class LevelRendererMixin {
    @Inject(
            method = "method_22710",
            at = @At(value = "INVOKE",
                    target = "Lnet/minecraft/class_761;method_3251(Lnet/minecraft/class_1921;DDDLorg/joml/Matrix4f;Lorg/joml/Matrix4f;)V",
                    ordinal = 0))
    private void farfield$renderLods(class_9779 tickCounter, boolean renderBlockOutline, class_4184 camera,
                                     class_757 gameRenderer, class_765 lightTexture, Matrix4f modelView,
                                     Matrix4f projection, CallbackInfo ci) {
        LodRenderer.render(camera, modelView, projection);
    }
}
