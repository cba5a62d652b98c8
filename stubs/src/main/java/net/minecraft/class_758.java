package net.minecraft;

import com.mojang.blaze3d.systems.RenderSystem;

/** Stand-in for Minecraft's FogRenderer: the fog colour and the fog range of the game's terrain. */
public final class class_758 {
    private class_758() {
    }

    /** FogRenderer.FogMode. */
    public enum class_4596 {
        field_20945,
        field_20946
    }

    /** Sets the sky and fog colour of the camera's level: blue over a level with skylight, dark red without. */
    public static void method_3210(class_4184 camera, class_638 level) {
        if (level.method_8597().comp_642()) {
            RenderSystem.setShaderFogColor(0.62f, 0.74f, 1.0f, 1.0f);
        } else {
            RenderSystem.setShaderFogColor(0.2f, 0.03f, 0.03f, 1.0f);
        }
    }

    /** Sets the fog range for the render distance's far plane: thick fog close in, normal fog at the far plane. */
    public static void method_3211(class_4184 camera, class_4596 mode, float farPlane, boolean thickFog, float partialTick) {
        float start;
        float end;
        class_6854 shape = class_6854.field_36350;
        if (mode == class_4596.field_20945) {
            start = 0.0f;
            end = farPlane;
            shape = class_6854.field_36351;
        } else if (thickFog) {
            start = farPlane * 0.05f;
            end = Math.min(farPlane, 192.0f) * 0.5f;
        } else {
            start = farPlane - class_3532.method_15363(farPlane / 10.0f, 4.0f, 64.0f);
            end = farPlane;
            shape = class_6854.field_36351;
        }
        RenderSystem.setShaderFogStart(start);
        RenderSystem.setShaderFogEnd(end);
        RenderSystem.setShaderFogShape(shape);
    }
}
