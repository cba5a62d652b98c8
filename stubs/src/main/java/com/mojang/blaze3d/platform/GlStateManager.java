package com.mojang.blaze3d.platform;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.opengl.GL13C;
import org.lwjgl.opengl.GL20C;
import org.lwjgl.opengl.GL30C;

/** Stand-in for Minecraft's GlStateManager: the GL calls the game wraps, and the active texture unit it tracks. */
public final class GlStateManager {
    private static int activeTexture = GL13C.GL_TEXTURE0;

    private GlStateManager() {
    }

    /**
     * Unlike the game, this calls glActiveTexture even when that unit is already active.
     */
    public static void _activeTexture(int unit) {
        activeTexture = unit;
        GL13C.glActiveTexture(unit);
    }

    public static int _getActiveTexture() { return activeTexture; }

    public static void _bindTexture(int texture) { GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture); }

    public static void _glUseProgram(int program) { GL20C.glUseProgram(program); }

    public static void _glBindVertexArray(int vao) { GL30C.glBindVertexArray(vao); }

    public static void _clear(int mask) { GL11C.glClear(mask); }

    public static void _deleteTexture(int texture) { GL11C.glDeleteTextures(texture); }

    public static void _pixelStore(int name, int value) { GL11C.glPixelStorei(name, value); }
}
