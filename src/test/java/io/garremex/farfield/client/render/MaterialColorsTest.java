package io.garremex.farfield.client.render;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.garremex.farfield.core.anvil.KeyRegistry;
import io.garremex.farfield.core.world.MaterialTable;
import io.garremex.farfield.lod.BlockKeys;

import java.util.Arrays;
import java.util.concurrent.TimeUnit;

import net.minecraft.class_2246;

import org.junit.jupiter.api.Test;

/**
 * The looks records MaterialColors builds. Sprite pixels are only read through the mixin accessor,
 * which is not applied in-process, so every model read here fails and the fallbacks are what is
 * checked: the map colour for a known state, gray for an unknown key.
 */
class MaterialColorsTest {
    @Test
    void recordsHoldFallbackColoursAndHeightsAndAreBuiltWithinTheBudget() {
        KeyRegistry keys = new KeyRegistry();
        int unknown = keys.id("minecraft:no_such_block");
        int dirt = keys.id(BlockKeys.key(class_2246.field_10566.method_9564()));
        int snow = keys.id(BlockKeys.key(class_2246.field_10477.method_9564()));
        int water = keys.id(BlockKeys.key(class_2246.field_10382.method_9564()));
        MaterialTable table = new MaterialTable(keys, BlockKeys.RESOLVER);
        MaterialColors colors = new MaterialColors(new FaceTextures());
        BiomeTints tints = new BiomeTints();

        // A spent budget still builds one key; keys not built yet answer tinted and cutout.
        assertEquals(0, colors.update(keys, table, tints, null, 0));
        assertTrue(colors.built(unknown));
        assertFalse(colors.built(dirt));
        assertTrue(colors.tinted(dirt) && colors.cutout(dirt));
        assertEquals(1, colors.update(keys, table, tints, null, TimeUnit.SECONDS.toNanos(30)));
        assertEquals(4, colors.count());
        assertEquals(-1, colors.update(keys, table, tints, null, TimeUnit.SECONDS.toNanos(30)));

        int[] c = colors.colors();
        // Per material: untinted colour (map colours are 0xRRGGBB, records 0xAABBGGRR), then height.
        int[] ids = {unknown, dirt, snow, water};
        int[] looks = {0xFF808080, 0xFF4D6D97, 0xFFFFFFFF, 0xFFFF4040};
        float[] heights = {1, 1, 2 / 16f, 8 / 9f};
        for (int i = 0; i < ids.length; i++) {
            int off = ids[i] * MaterialColors.STRIDE;
            for (int d = 0; d < 6; d++) {
                assertArrayEquals(new int[] {looks[i], 0, 0}, Arrays.copyOfRange(c, off + d * 3, off + d * 3 + 3));
            }
            assertEquals(heights[i], Float.intBitsToFloat(c[off + MaterialColors.HEIGHT]));
            assertFalse(colors.tinted(ids[i]) || colors.cutout(ids[i]));
        }
    }
}
