package io.garremex.farfield.mixin.client;

import com.mojang.blaze3d.platform.Window;

import io.garremex.farfield.Farfield;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Right before the game window is created, probes with a small hidden window
 * whether an OpenGL 4.6 context is available. If it is, the game window is
 * created with the 4.6 hints; otherwise the version hints fall back to 3.2.
 * With require=0 the injection is silently skipped when its target is not found.
 */
@Mixin(Window.class)
public abstract class WindowMixin {
    @Inject(method = "<init>", at = @At(value = "INVOKE",
            target = "Lorg/lwjgl/glfw/GLFW;glfwCreateWindow("
                    + "IILjava/lang/CharSequence;JJ)J", remap = false), require = 0)
    private void farfield$requestGl46(final CallbackInfo ci) {
        // These are set before the probe, so the probe and the game window share the 4.6 hints. On
        // success they stay in place for the game window.
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 6);
        // The probe is hidden so it never shows on screen. Visibility is restored right after so
        // the game window still appears.
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        // A zero handle means GLFW could not create a 4.6 context with these hints.
        final long probe = GLFW.glfwCreateWindow(16, 16, "Farfield OpenGL 4.6 probe", 0L, 0L);
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_TRUE);
        if (probe != 0L) {
            GLFW.glfwDestroyWindow(probe);
            Farfield.LOG.info("OpenGL 4.6 context available: requested for the game window");
        } else {
            Farfield.LOG.warn("No OpenGL 4.6 context available; LOD rendering will be disabled");
            // Dropping back to 3.2 lets the game window still open when 4.6 is missing.
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        }
    }
}
