package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

import it.unimi.dsi.fastutil.objects.ObjectArrayList;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;

/**
 * Stand-in for Minecraft's LevelRenderer. It keeps the game's visible sections (the loaded
 * chunks' sections within the render distance, compiled as soon as they are loaded), clears to the
 * sky colour and draws no terrain of its own: the game's renderer is not rebuilt.
 */
public class class_761 {
    private final class_310 minecraft;
    private final ObjectArrayList<class_846.class_851> visibleSections = new ObjectArrayList<>();

    public class_761(class_310 minecraft) {
        this.minecraft = minecraft;
    }

    /** Whether the section at the block position is built, that is, its chunk is loaded within the render distance. */
    public boolean method_40050(class_2338 pos) {
        class_638 level = minecraft.field_1687;
        return level != null && level.method_8398().method_21730(pos.method_10263() >> 4, pos.method_10260() >> 4) != null;
    }

    /** Draws the level: the sky's clear colour, then the section layers. */
    public void method_22710(class_9779 tickCounter, boolean renderBlockOutline, class_4184 camera, class_757 gameRenderer,
                             class_765 lightTexture, Matrix4f modelView, Matrix4f projection) {
        updateVisibleSections(camera);
        float[] sky = RenderSystem.getShaderFogColor();
        RenderSystem.clearColor(sky[0], sky[1], sky[2], 1.0f);
        RenderSystem.clear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT, class_310.field_1703);
        class_243 cam = camera.method_19326();
        method_3251(class_1921.method_23577(), cam.field_1352, cam.field_1351, cam.field_1350, modelView, projection);
        method_3251(class_1921.method_23583(), cam.field_1352, cam.field_1351, cam.field_1350, modelView, projection);
    }

    /** Draws one layer of the visible sections; the stand-in game has no terrain meshes to draw. */
    private void method_3251(class_1921 layer, double x, double y, double z, Matrix4f modelView, Matrix4f projection) {
    }

    private void updateVisibleSections(class_4184 camera) {
        visibleSections.clear();
        class_638 level = minecraft.field_1687;
        if (level == null) {
            return;
        }
        int distance = minecraft.field_1690.method_38521();
        class_2338 eye = camera.method_19328();
        for (class_2818 chunk : level.method_8398().loaded()) {
            class_1923 p = chunk.method_12004();
            if (Math.max(Math.abs(p.field_9181 - (eye.method_10263() >> 4)), Math.abs(p.field_9180 - (eye.method_10260() >> 4))) > distance) {
                continue;
            }
            for (int i = 0; i < chunk.method_12006().length; i++) {
                class_846.class_851 section = new class_846.class_851(new class_2338(p.field_9181 << 4, (chunk.method_32891() + i) << 4, p.field_9180 << 4));
                section.field_4459.set(class_846.class_849.COMPILED);
                visibleSections.add(section);
            }
        }
    }
}
