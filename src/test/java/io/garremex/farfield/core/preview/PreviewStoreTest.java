/*
 * Writes one PreviewTile with every kind of field set, plants an unreadable two-byte file under a
 * tile name, then opens a second store on the same directory. That store must count only the real
 * tile, delete the bad file, keep x and z apart, and read back heights, cells, biomes, water, ice,
 * trees, plants, buildings and the summary unchanged.
 */
package io.garremex.farfield.core.preview;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Preview tiles written to a store come back whole from a new store on the same directory. */
class PreviewStoreTest {
    @TempDir
    Path dir;

    @Test
    void tilesSurviveAReopenAndUnreadableFilesAreDropped() throws Exception {
        PreviewTile tile = new PreviewTile();
        // Heights are set on every second sample and fillBetweenSamples fills the rest; values run
        // from -40 to 259, for example i = 2, k = 4 gives -40 + (14 + 12) % 300 = -14.
        for (int k = 0; k < PreviewTile.SAMPLES; k += 2) {
            for (int i = 0; i < PreviewTile.SAMPLES; i += 2) tile.setHeight(i, k, -40 + (i * 7 + k * 3) % 300);
        }
        tile.fillBetweenSamples(2);
        tile.setGrid(8);
        tile.setCell(5, 127, 11, 12);
        tile.setBiome(31, 2, 7);
        tile.setBelow(3);
        tile.setWater(9, 63);
        tile.setIce(10);
        tile.setFrozen(127, 127, true);
        int oak = tile.kind(new PreviewTile.TreeKind(20, 21, 6, 2, 3, PreviewTile.BLOB, 22));
        tile.addTree(500, 17, oak);
        tile.setPlants(4, 4, new int[] {PreviewTile.plantEntry(tile.plantKind(30), 2.5)});
        tile.setPlantGround(11);
        tile.addBuilding(new PreviewTile.Building(100, 200, 7, 5, 69, 75, 40, 41));

        PreviewStore store = new PreviewStore(dir);
        store.write(-3, 2, tile);
        // The name matches tile (1,1), but two bytes cannot hold a tile.
        Files.write(dir.resolve("t.1.1.ffp"), new byte[] {1, 2});
        PreviewStore again = new PreviewStore(dir);
        assertEquals(1, again.size());
        assertFalse(again.contains(1, 1));
        assertFalse(Files.exists(dir.resolve("t.1.1.ffp")));
        // Tile (-3, 2) read with its coordinates swapped must be absent.
        assertNull(again.read(2, -3));

        PreviewTile back = again.read(-3, 2);
        // Strides of 37 and 29 sample across 0 to 511, hitting filled heights as well as set ones.
        for (int z = 0; z < 512; z += 37) {
            for (int x = 0; x < 512; x += 29) assertEquals(tile.height(x, z), back.height(x, z), x + "," + z);
        }
        assertEquals(8, back.grid());
        assertEquals(11, back.top(5, 127));
        assertEquals(12, back.filler(5, 127));
        assertEquals(7, back.biome(31, 2));
        assertEquals(3, back.below());
        assertEquals(9, back.water());
        assertEquals(63, back.seaLevel());
        assertEquals(10, back.ice());
        assertTrue(back.frozen(127, 127));
        assertFalse(back.frozen(126, 127));
        // The tree added at 500, 17 is found in cell (31, 1); tree entries keep the kind index
        // above their low 8 bits, and plant entries keep a plant-kind index in their low 8, as the
        // reads below show.
        assertArrayEquals(tile.trees(31, 1), back.trees(31, 1));
        assertEquals(tile.treeKind(oak), back.treeKind(back.trees(31, 1)[0] >>> 8));
        assertArrayEquals(tile.plants(4, 4), back.plants(4, 4));
        assertEquals(30, back.plantMaterial(back.plants(4, 4)[0] & 0xFF));
        assertEquals(11, back.plantGround());
        assertEquals(List.of(new PreviewTile.Building(100, 200, 7, 5, 69, 75, 40, 41)), back.buildings());
        PreviewTile.Summary s = again.summary(-3, 2);
        assertArrayEquals(tile.summary().chunkMin(), s.chunkMin());
        assertArrayEquals(tile.summary().chunkMax(), s.chunkMax());
        assertEquals(63, s.sea());
    }
}
