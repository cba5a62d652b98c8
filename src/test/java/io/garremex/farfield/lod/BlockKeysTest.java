package io.garremex.farfield.lod;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.garremex.farfield.core.mesh.ShapeBoxes;
import io.garremex.farfield.core.world.MaterialTable;

import net.minecraft.class_2246;
import net.minecraft.class_2680;
import net.minecraft.class_2741;

import org.junit.jupiter.api.Test;

/** The keys the LOD store records for live block states, and the materials they resolve to. */
class BlockKeysTest {
    @Test
    void keysNameEveryPropertyAndParseBackToTheSameState() {
        class_2680 leaves = class_2246.field_10503.method_9564().method_11657(class_2741.field_12541, 3);
        String key = BlockKeys.key(leaves);
        assertEquals("minecraft:oak_leaves[distance=3,persistent=false,waterlogged=false]", key);
        assertSame(leaves, BlockKeys.state(key));
        assertSame(class_2246.field_10219.method_9564(), BlockKeys.state("minecraft:grass_block[snowy=false]"));
        assertNull(BlockKeys.state("minecraft:no_such_block"));
        // A key that no longer parses still draws, as an opaque cube.
        assertEquals(MaterialTable.pack(1, 3), BlockKeys.resolve("minecraft:no_such_block"));
    }

    @Test
    void materialsFollowTheShapes() {
        assertEquals(MaterialTable.pack(0, 0), BlockKeys.resolve(class_2246.field_10124.method_9564()));
        assertEquals(MaterialTable.packFluid(), BlockKeys.resolve(class_2246.field_10382.method_9564()));
        assertEquals(MaterialTable.pack(1, 3), BlockKeys.resolve(class_2246.field_10340.method_9564()));
        // A full cube that does not occlude is glass-like; leaves are opaque cubes whatever they hold.
        assertEquals(MaterialTable.pack(2, 3), BlockKeys.resolve(class_2246.field_10295.method_9564()));
        class_2680 wetLeaves = class_2246.field_10503.method_9564().method_11657(class_2741.field_12508, true);
        assertEquals(MaterialTable.pack(1, 3), BlockKeys.resolve(wetLeaves));
        assertSame(wetLeaves, BlockKeys.lookOf(wetLeaves));
        // One snow layer rests on the floor: it keeps its height, two sixteenths.
        class_2680 snow = class_2246.field_10477.method_9564();
        assertEquals(MaterialTable.pack(3, 2, 2), BlockKeys.resolve(snow));
        assertArrayEquals(new int[]{ShapeBoxes.pack(0, 0, 0, 16, 2, 16)}, BlockKeys.boxes(snow));
        assertTrue(BlockKeys.isPlant(class_2246.field_10479.method_9564()));
        assertFalse(BlockKeys.isPlant(class_2246.field_10211.method_9564()));
    }
}
