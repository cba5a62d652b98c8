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
        int[][] expected = {{unknown, 0xFF808080, 1}, {dirt, 0xFF4D6D97, 1}, {snow, 0xFFFFFFFF, 2}, {water, 0xFFFF4040, 0}};
        for (int[] e : expected) {
            int off = e[0] * MaterialColors.STRIDE;
            for (int d = 0; d < 6; d++) {
                assertArrayEquals(new int[] {e[1], 0, 0}, Arrays.copyOfRange(c, off + d * 3, off + d * 3 + 3));
            }
            assertEquals(e[2] == 1 ? 1f : e[2] == 2 ? 2 / 16f : 8 / 9f, Float.intBitsToFloat(c[off + MaterialColors.HEIGHT]));
            assertFalse(colors.tinted(e[0]) || colors.cutout(e[0]));
        }
    }
}
