package io.garremex.farfield.mixin.client;

import io.garremex.farfield.Farfield;

import net.minecraft.class_1041;

import org.lwjgl.glfw.GLFW;
import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Requests an OpenGL 4.6 context for the game window, which the LOD renderer
 * needs. A hidden probe window is created first; only when it succeeds does
 * the game window ask for 4.6, otherwise the hints fall back to 3.2.
 */
@Mixin(class_1041.class)
public abstract class WindowMixin {

    /**
     * require = 0 lets the game start without this hook if the injection point is not found.
     */
    @Inject(
            method = "<init>",
            at = @At(value = "INVOKE",
                    target = "Lorg/lwjgl/glfw/GLFW;glfwCreateWindow"
                            + "(IILjava/lang/CharSequence;JJ)J",
                    remap = false),
            require = 0)
    private void farfield$requestGl46(CallbackInfo ci) {
        // These hints stay set for the game window created right after this hook, so the probe
        // tests the same context that window will request.
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 4);
        GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 6);
        // Hidden so the probe never shows on screen.
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_FALSE);
        long probe = GLFW.glfwCreateWindow(16, 16, "Farfield OpenGL 4.6 probe", 0L, 0L);
        // Restored before the game window itself is created.
        GLFW.glfwWindowHint(GLFW.GLFW_VISIBLE, GLFW.GLFW_TRUE);

        if (probe != 0L) {
            GLFW.glfwDestroyWindow(probe);
            Farfield.LOG.info("OpenGL 4.6 context available: requested for the game window");
        } else {
            Farfield.LOG.warn("No OpenGL 4.6 context available; LOD rendering will be disabled");
            // Without this the game window would also ask for 4.6 and fail to open.
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MAJOR, 3);
            GLFW.glfwWindowHint(GLFW.GLFW_CONTEXT_VERSION_MINOR, 2);
        }
    }
}
