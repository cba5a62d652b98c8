/*
 * Runs the noise preview and the generation spike through the host launcher. The preview test
 * reads the tiles written in single player back with PreviewStore and compares their heights with
 * the terrain generator's own surface height at the same blocks, then checks that a dedicated
 * server writes no .ffp tiles. The spike test checks one spike completes and a second started
 * meanwhile is refused.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.stream.Stream;

import io.garremex.farfield.core.preview.PreviewStore;
import io.garremex.farfield.core.preview.PreviewTile;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_1937;
import net.minecraft.class_2874;
import net.minecraft.class_2902;
import net.minecraft.class_3218;
import net.minecraft.class_3754;
import net.minecraft.class_7138;
import net.minecraft.server.MinecraftServer;

/** The noise preview (S5) and the generation spike (S6), run from the host as a user runs them. */
class PreviewIT {
    @TempDir
    Path game;

    @Test
    void previewStoresTilesThatFollowTheGeneratorInSingleplayerOnly() throws Exception {
        String out = HostRun.run(game, "fabric", "singleplayer", "/farfield preview on", "wait 6");
        PreviewStore store = new PreviewStore(game.resolve("saves/world/farfield/preview"));
        assertTrue(store.size() > 0, out);
        assertTrue(store.contains(0, 0), out);

        // Tile (0, 0) starts at block (0, 0); compare its grid points with the generator's own ground.
        class_3754 generator = class_3754.overworld();
        // A level built directly over the same overworld generator supplies the state the
        // surface-height query needs.
        class_3218 level = new class_3218(new MinecraftServer(game.resolve("check"), false, null),
                class_1937.field_25179, new class_2874(true, false, -64, 384), 12345, generator);
        class_7138 state = level.method_14178().method_41248();
        PreviewTile tile = store.read(0, 0);
        // Samples sit every 4 blocks (129 a side); a coarser grid keeps every (grid / 4)-th one.
        int step = tile.grid() / 4;
        for (int k = 0; k < 129; k += 16 * step) {
            for (int i = 0; i < 129; i += 16 * step) {
                // Sample index i sits at block i * 4.
                int expected = generator.method_16397(i * 4, k * 4, class_2902.class_2903.field_13194, level, state);
                int sample = tile.sample(i, k);
                // The tile may differ from the generator by up to 3 blocks.
                assertEquals(expected, sample, 3, "sample " + i + "," + k);
                // The clamp keeps the last sample, at block 512, within the coordinates passed to
                // height; the interpolated height must agree with the sample within 1.
                assertEquals(sample, tile.height(Math.min(i * 4, 511), Math.min(k * 4, 511)), 1);
            }
        }

        Path server = game.resolve("server");
        String dedicated = HostRun.run(server, "fabric", "server", "/farfield preview on", "wait 3");
        Path preview = server.resolve("world/farfield/preview");
        // A missing preview folder counts as zero tiles.
        try (Stream<Path> tiles = Files.exists(preview) ? Files.list(preview) : Stream.empty()) {
            assertEquals(0, tiles.filter(p -> p.toString().endsWith(".ffp")).count(), dedicated);
        }
        // Proves the dedicated server really started, so zero tiles is not the result of a failed
        // launch.
        assertTrue(dedicated.contains("Server started (dedicated"), dedicated);
    }

    @Test
    void generationSpikeReportsAndRefusesASecondOne() throws Exception {
        String out = HostRun.run(game, "fabric", "singleplayer",
                "/farfield spike generation 2", "/farfield spike generation 2", "wait 8");
        assertTrue(out.contains("Generation up to full:"), out);
        assertTrue(out.contains("[chat] Generation spike done."), out);
        assertTrue(out.contains("A generation spike is already running."), out);
    }
}
