package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import java.nio.ByteBuffer;

import org.lwjgl.opengl.GL11C;
import org.lwjgl.system.MemoryUtil;

/** Stand-in for Minecraft's LightTexture: the 16x16 lightmap (block light across, sky light down) as a GL texture. */
public final class class_765 {
    private int texture;

    /** Binds the lightmap to the shaders' texture slot 2, making it on first use. */
    public void method_3316() {
        if (texture == 0) {
            texture = GL11C.glGenTextures();
            ByteBuffer pixels = MemoryUtil.memAlloc(16 * 16 * 4);
            for (int sky = 0; sky < 16; sky++) {
                for (int block = 0; block < 16; block++) {
                    float light = Math.max(sky, block) / 15.0f;
                    int level = (int) (255 * (0.15f + 0.85f * light));
                    pixels.put((byte) level).put((byte) level).put((byte) Math.max(level, (int) (255 * block / 15.0f))).put((byte) 255);
                }
            }
            pixels.flip();
            GL11C.glBindTexture(GL11C.GL_TEXTURE_2D, texture);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MIN_FILTER, GL11C.GL_LINEAR);
            GL11C.glTexParameteri(GL11C.GL_TEXTURE_2D, GL11C.GL_TEXTURE_MAG_FILTER, GL11C.GL_LINEAR);
            GL11C.glTexImage2D(GL11C.GL_TEXTURE_2D, 0, GL11C.GL_RGBA8, 16, 16, 0, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, pixels);
            MemoryUtil.memFree(pixels);
        }
        RenderSystem.setShaderTexture(2, texture);
    }
}
