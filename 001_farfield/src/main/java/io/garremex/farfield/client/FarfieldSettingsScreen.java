/*
 * Fills the options list of the screen class it extends. Each entry reads its current value from
 * RenderSettings and writes every change straight back through a RenderSettings setter, and
 * RenderSettings.save runs when method_25432 is called. The texture and fog sliders work in
 * integer steps, so each has a pair of helpers: one turns a step into a distance for saving and
 * display, the other turns a saved distance back into the nearest step. Integer.MAX_VALUE marks
 * the unlimited end of those ranges.
 */
package io.garremex.farfield.client;

import io.garremex.farfield.lod.RenderSettings;

import java.util.function.IntConsumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;
import net.minecraft.class_315;
import net.minecraft.class_437;
import net.minecraft.class_4667;
import net.minecraft.class_7172;

/** Farfield's options screen, opened with the key of {@link SettingsKey}. */
public final class FarfieldSettingsScreen extends class_4667 {
    /**
     * Texture distance moves in 64-block steps up to 64 * 64 = 4096 blocks, and step 65
     * (TEXTURE_ALL) means no limit.
     */
    private static final int TEXTURE_STEP = 64;
    private static final int TEXTURE_STEPS = 64;
    private static final int TEXTURE_ALL = TEXTURE_STEPS + 1;
    /**
     * Fog steps start at 256 blocks and rise by 128 blocks. Step 30 is 256 + 30 * 128 = 4096, and
     * step 31, at 4224, is past 4096 and turns the fog off.
     */
    private static final int FOG_STEP = 128;
    private static final int FOG_STEPS = 31;

    public FarfieldSettingsScreen(class_437 lastScreen) {
        super(lastScreen, class_310.method_1551().field_1690, class_2561.method_43471("farfield.options.title"));
    }

    @Override
    protected void method_60325() {
        field_51824.method_20406(class_7172.method_41750(
                "farfield.options.rendering",
                class_7172.method_42717(class_2561.method_43471("farfield.options.rendering.tooltip")),
                RenderSettings.enabled(),
                RenderSettings::setEnabled
        ));

        field_51824.method_20406(new class_7172<Integer>(
                "farfield.options.detail",
                class_7172.method_42717(class_2561.method_43471("farfield.options.detail.tooltip")),
                (caption, value) -> class_315.method_41783(caption, class_2561.method_43469("farfield.options.detail.value", value)),
                new class_7172.class_7174(1, 32, false),
                Math.round(RenderSettings.voxelPixels()),
                value -> RenderSettings.setVoxelPixels(value)
        ));

        field_51824.method_20406(new class_7172<Integer>(
                "farfield.options.textures",
                class_7172.method_42717(class_2561.method_43471("farfield.options.textures.tooltip")),
                (caption, steps) -> class_315.method_41783(caption, FarfieldSettingsScreen.textureLabel(steps)),
                new class_7172.class_7174(0, TEXTURE_ALL),
                textureStep(RenderSettings.textureDistance()),
                steps -> RenderSettings.setTextureDistance(textureDistance(steps))
        ));

        field_51824.method_20406(new class_7172<Integer>(
                "farfield.options.fog",
                class_7172.method_42717(class_2561.method_43471("farfield.options.fog.tooltip")),
                (caption, steps) -> class_315.method_41783(caption, fogLabel(fogDistance(steps, false))),
                new class_7172.class_7174(0, FOG_STEPS),
                fogStep(RenderSettings.fogDistance(), false),
                steps -> RenderSettings.setFogDistance(fogDistance(steps, false))
        ));

        field_51824.method_20406(new class_7172<Integer>(
                "farfield.options.thick_fog",
                class_7172.method_42717(class_2561.method_43471("farfield.options.thick_fog.tooltip")),
                (caption, steps) -> class_315.method_41783(caption, fogLabel(fogDistance(steps, true))),
                new class_7172.class_7174(0, FOG_STEPS + 1),
                fogStep(RenderSettings.thickFogDistance(), true),
                steps -> RenderSettings.setThickFogDistance(fogDistance(steps, true))
        ));

        field_51824.method_20406(class_7172.method_41750(
                "farfield.options.noise_preview",
                class_7172.method_42717(class_2561.method_43471("farfield.options.noise_preview.tooltip")),
                RenderSettings.noisePreview(),
                RenderSettings::setNoisePreview
        ));

        field_51824.method_20406(FarfieldSettingsScreen.threadSlider(
                "farfield.options.mesh_threads",
                RenderSettings.meshThreads(),
                RenderSettings::setMeshThreads
        ));

        field_51824.method_20406(FarfieldSettingsScreen.threadSlider(
                "farfield.options.preview_threads",
                RenderSettings.previewThreads(),
                RenderSettings::setPreviewThreads
        ));

        field_51824.method_20406(class_7172.method_41750(
                "farfield.options.level_colors",
                class_7172.method_42717(class_2561.method_43471("farfield.options.level_colors.tooltip")),
                RenderSettings.debugLevels(),
                RenderSettings::setDebugLevels
        ));

        field_51824.method_20406(class_7172.method_41750(
                "farfield.options.performance_logs",
                class_7172.method_42717(class_2561.method_43471("farfield.options.performance_logs.tooltip")),
                RenderSettings.performanceLogs(),
                RenderSettings::setPerformanceLogs
        ));
    }

    @Override
    public void method_25432() {
        // The parent runs first, then the values the setters already wrote are persisted by
        // RenderSettings.save.
        super.method_25432();
        RenderSettings.save();
    }

    /**
     * Thread sliders cover 0 to 8. Step 0 is labelled automatic, with the count
     * RenderSettings.effectiveThreads gives for it, and setter::accept unboxes each Integer into
     * the IntConsumer.
     */
    private static class_7172<Integer> threadSlider(String key, int value, IntConsumer setter) {
        return new class_7172<Integer>(
                key,
                class_7172.method_42717(class_2561.method_43471(key + ".tooltip")),
                (caption, threads) -> class_315.method_41783(caption, threads == 0
                        ? class_2561.method_43469("farfield.options.threads.auto", RenderSettings.effectiveThreads(threads))
                        : class_2561.method_43470(Integer.toString(threads))),
                new class_7172.class_7174(0, 8),
                value,
                setter::accept
        );
    }

    private static class_2561 textureLabel(int steps) {
        if (steps == 0) {
            return class_2561.method_43471("farfield.options.textures.off");
        }

        if (steps == TEXTURE_ALL) {
            return class_2561.method_43471("farfield.options.textures.all");
        }

        // Steps 1 to 64 show their distance, so step 3 reads as 192 blocks.
        return class_2561.method_43469("farfield.options.textures.blocks", steps * TEXTURE_STEP);
    }

    // Thick fog's step 0 keeps the vanilla distance; past 4096 blocks the fog is off

    private static int fogDistance(int steps, boolean thick) {
        // For thick fog, everything shifts by one step: step 1 gives 256 blocks, and step 32 gives
        // 256 + 31 * 128 = 4224, which turns the fog off.
        if (thick) {
            if (steps == 0) {
                return 0;
            }

            steps--;
        }

        int distance = (256 + steps * FOG_STEP);
        return distance > 4096 ? Integer.MAX_VALUE : distance;
    }

    private static int fogStep(int distance, boolean thick) {
        int extra = thick ? 1 : 0;

        if (distance == 0) {
            return 0;
        }

        if (distance == Integer.MAX_VALUE) {
            return FOG_STEPS + extra;
        }

        // The distance is rounded to the nearest step, so a saved 1000 becomes step round(5.81) =
        // 6 and saves back as 1024. Thick fog adds one, giving step 7 for the same distance.
        return Math.round((distance - 256) / (float) FOG_STEP) + extra;
    }

    private static class_2561 fogLabel(int distance) {
        if (distance == Integer.MAX_VALUE) {
            return class_2561.method_43471("farfield.options.fog.off");
        }

        // fogDistance returns 0 only for thick fog at step 0.
        if (distance == 0) {
            return class_2561.method_43471("farfield.options.fog.vanilla");
        }

        return class_2561.method_43469("farfield.options.fog.blocks", distance);
    }

    private static int textureDistance(int steps) {
        return steps == TEXTURE_ALL ? Integer.MAX_VALUE : steps * TEXTURE_STEP;
    }

    private static int textureStep(int distance) {
        // The distance is rounded the same way, so a saved 100 gives step round(1.56) = 2, shown
        // as 128 blocks.
        return distance == Integer.MAX_VALUE ? TEXTURE_ALL : Math.round(distance / (float) TEXTURE_STEP);
    }
}
