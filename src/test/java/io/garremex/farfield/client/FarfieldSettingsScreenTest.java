/*
 * Opens the settings screen in a bare test client, moves its sliders with setFromText, and checks
 * for each step both the label shown and the distance stored in RenderSettings. RenderSettings
 * holds its values statically, so without restoreDefaults one test would start from whatever the
 * last one left. The third test works the other way round: it stores distances first and checks
 * which step a freshly opened screen shows.
 */
package io.garremex.farfield.client;

import static org.junit.jupiter.api.Assertions.assertEquals;

import io.garremex.farfield.core.config.RenderConfig;
import io.garremex.farfield.lod.RenderSettings;

import java.util.List;
import java.util.function.IntSupplier;

import net.minecraft.class_2477;
import net.minecraft.class_310;
import net.minecraft.class_4667;
import net.minecraft.class_7172;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** The settings screen's sliders: which distance each step stores, and how it is labelled. */
class FarfieldSettingsScreenTest {
    /**
     * Positions of the sliders in the option list that open() returns.
     */
    private static final int TEXTURES = 2;
    private static final int FOG = 3;
    private static final int THICK_FOG = 4;

    /**
     * Runs after every test, so distances set by one test do not carry into the next.
     */
    @AfterEach
    void restoreDefaults() {
        RenderSettings.setTextureDistance(RenderConfig.DEFAULTS.textureDistance());
        RenderSettings.setFogDistance(RenderConfig.DEFAULTS.fogDistance());
        RenderSettings.setThickFogDistance(RenderConfig.DEFAULTS.thickFogDistance());
    }

    @Test
    void fogStepsEndAt4096ThenOffAndThickFogStartsAtVanilla() {
        List<class_7172<?>> options = open();
        // The expected fog values fit 128 blocks per step: step 0 is 256 and step 30 is 256 + 30 *
        // 128 = 4096; the step after that stores Integer.MAX_VALUE and reads as off.
        step(options.get(FOG), "30", "Fog: 4096 blocks", RenderSettings::fogDistance, 4096);
        step(options.get(FOG), "31", "Fog: off", RenderSettings::fogDistance, Integer.MAX_VALUE);
        step(options.get(FOG), "0", "Fog: 256 blocks", RenderSettings::fogDistance, 256);
        // Thick fog has an extra vanilla step at 0 that stores 0, so its 256-block step is 1 and
        // 4096 comes at step 31.
        step(options.get(THICK_FOG), "0", "Thick Fog: vanilla", RenderSettings::thickFogDistance, 0);
        step(options.get(THICK_FOG), "1", "Thick Fog: 256 blocks", RenderSettings::thickFogDistance, 256);
        step(options.get(THICK_FOG), "31", "Thick Fog: 4096 blocks", RenderSettings::thickFogDistance, 4096);
        step(options.get(THICK_FOG), "32", "Thick Fog: off", RenderSettings::thickFogDistance, Integer.MAX_VALUE);
    }

    @Test
    void textureStepsRunFromOffThrough64BlockStepsToAll() {
        List<class_7172<?>> options = open();
        step(options.get(TEXTURES), "0", "Textures: off", RenderSettings::textureDistance, 0);
        step(options.get(TEXTURES), "2", "Textures: up to 128 blocks", RenderSettings::textureDistance, 128);
        step(options.get(TEXTURES), "64", "Textures: up to 4096 blocks", RenderSettings::textureDistance, 4096);
        step(options.get(TEXTURES), "65", "Textures: all", RenderSettings::textureDistance, Integer.MAX_VALUE);
    }

    @Test
    void storedDistancesOpenAtTheNearestStepAndOffStaysOff() {
        // A fog distance of 1000 lies between the 896 and 1024 steps and opens at 1024; texture
        // distance 100 is 28 from 128 and 36 from 64, so it opens at 128.
        RenderSettings.setFogDistance(1000);
        RenderSettings.setThickFogDistance(1000);
        RenderSettings.setTextureDistance(100);
        List<class_7172<?>> options = open();
        assertEquals("Fog: 1024 blocks", options.get(FOG).label().getString());
        assertEquals("Thick Fog: 1024 blocks", options.get(THICK_FOG).label().getString());
        assertEquals("Textures: up to 128 blocks", options.get(TEXTURES).label().getString());

        RenderSettings.setFogDistance(Integer.MAX_VALUE);
        RenderSettings.setThickFogDistance(Integer.MAX_VALUE);
        options = open();
        assertEquals("Fog: off", options.get(FOG).label().getString());
        assertEquals("Thick Fog: off", options.get(THICK_FOG).label().getString());
    }

    private static List<class_7172<?>> open() {
        class_310 client = new class_310();
        // Both language namespaces are loaded so that labels resolve to the text the assertions
        // compare.
        class_2477.load(List.of("minecraft", "farfield"));
        client.method_1507(new FarfieldSettingsScreen(null));
        return ((class_4667) client.field_1755).options().entries();
    }

    private static void step(class_7172<?> option, String step, String label, IntSupplier stored, int distance) {
        option.setFromText(step);
        assertEquals(label, option.label().getString(), "step " + step);
        assertEquals(distance, stored.getAsInt(), "step " + step);
    }
}
