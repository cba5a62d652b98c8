package io.garremex.farfield.client.render;

import static org.junit.jupiter.api.Assertions.assertFalse;

import io.garremex.farfield.core.anvil.ChunkData;
import io.garremex.farfield.core.preview.PreviewTile;
import io.garremex.farfield.core.world.LodWorld;
import io.garremex.farfield.core.world.MaterialTable;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The noise-preview layer the renderer draws past the real LODs, on its mesher pool's tasks. */
class PreviewLayerTest {
    @TempDir
    Path dir;

    private final List<Runnable> tasks = new ArrayList<>();
    private final PreviewLayer layer = new PreviewLayer(tasks::add);

    @Test
    void aMaskReadForTheWorldLeftIsNotUsedForTheNextOne() throws Exception {
        try (LodWorld left = LodWorld.open(dir.resolve("left"), MaterialTable.SIMPLE);
             LodWorld next = LodWorld.open(dir.resolve("next"), MaterialTable.SIMPLE)) {
            // Every chunk of tile (0, 0) is real in the world left and none is in the next one;
            // both have the tile's preview, so only real chunks hide it.
            int stone = left.blockStates().id("minecraft:stone");
            ChunkData chunk = new ChunkData();
            for (int c = 0; c < 1024; c++) {
                chunk.beginLive(c & 31, c >> 5);
                chunk.addLiveSection(-1).setBlockPalette(new int[] {stone}, 1);
                left.ingest(chunk);
            }
            left.flush(0);
            left.buildMips();
            left.preview().write(0, 0, new PreviewTile());
            next.preview().write(0, 0, new PreviewTile());

            layer.attach(left);
            wanted();
            // The left world's mask read lands after the switch.
            layer.attach(next);
            runTasks();
            wanted();
            runTasks();
            assertFalse(wanted().isEmpty());
        }
    }

    /** The preview sections the layer asks for around a camera over tile (0, 0). */
    private Set<Long> wanted() {
        Set<Long> want = new HashSet<>();
        layer.select(256, 100, 256, -64, 320, 2000, key -> false, key -> { }, want::add);
        return want;
    }

    private void runTasks() {
        while (!tasks.isEmpty()) {
            tasks.remove(0).run();
        }
    }
}
