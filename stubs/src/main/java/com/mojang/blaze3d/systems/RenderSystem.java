package com.mojang.blaze3d.systems;

import com.mojang.blaze3d.platform.GlStateManager;

import net.minecraft.class_6854;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL14C;

/** Stand-in for Minecraft's RenderSystem: the shader state the game keeps (fog, textures) over plain GL calls. */
public final class RenderSystem {
    private static final int[] shaderTextures = new int[12];
    private static float fogStart;
    private static float fogEnd = 1.0f;
    private static class_6854 fogShape = class_6854.field_36350;
    private static final float[] fogColor = {0, 0, 0, 0};

    private RenderSystem() {
    }

    public static void setShaderFogStart(float start) { fogStart = start; }

    public static float getShaderFogStart() { return fogStart; }

    public static void setShaderFogEnd(float end) { fogEnd = end; }

    public static float getShaderFogEnd() { return fogEnd; }

    public static void setShaderFogShape(class_6854 shape) { fogShape = shape; }

    public static class_6854 getShaderFogShape() { return fogShape; }

    public static void setShaderFogColor(float r, float g, float b, float a) {
        fogColor[0] = r;
        fogColor[1] = g;
        fogColor[2] = b;
        fogColor[3] = a;
    }

    public static float[] getShaderFogColor() { return fogColor; }

    /**
     * There is no range check, so a unit outside 0 to 11 throws here. The game ignores such units
     * and defers calls made off the render thread.
     */
    public static void setShaderTexture(int unit, int texture) { shaderTextures[unit] = texture; }

    public static int getShaderTexture(int unit) { return shaderTextures[unit]; }

    /**
     * This and the other enable and disable calls reach GL every time, where the game caches each
     * state and skips repeats.
     */
    public static void enableDepthTest() { GL11C.glEnable(GL11C.GL_DEPTH_TEST); }

    public static void depthFunc(int func) { GL11C.glDepthFunc(func); }

    public static void depthMask(boolean mask) { GL11C.glDepthMask(mask); }

    public static void enableCull() { GL11C.glEnable(GL11C.GL_CULL_FACE); }

    public static void enableBlend() { GL11C.glEnable(GL11C.GL_BLEND); }

    public static void disableBlend() { GL11C.glDisable(GL11C.GL_BLEND); }

    public static void colorMask(boolean r, boolean g, boolean b, boolean a) { GL11C.glColorMask(r, g, b, a); }

    public static void blendFuncSeparate(int srcRgb, int dstRgb, int srcAlpha, int dstAlpha) {
        GL14C.glBlendFuncSeparate(srcRgb, dstRgb, srcAlpha, dstAlpha);
    }

    public static void defaultBlendFunc() {
        blendFuncSeparate(GL11C.GL_SRC_ALPHA, GL11C.GL_ONE_MINUS_SRC_ALPHA, GL11C.GL_ONE, GL11C.GL_ZERO);
    }

    public static void clearColor(float r, float g, float b, float a) { GL11C.glClearColor(r, g, b, a); }

    /** Clears the buffers; the flag is the game's macOS error check, not needed here. */
    public static void clear(int mask, boolean checkError) {
        GlStateManager._clear(mask);
    }
}
