/*
 * Starts Fabric single-player and dedicated-server runs through the host launcher and checks the
 * server jobs from their output and files: recording LODs and reusing them on the next start,
 * importing region files against a checkpoint, settings commands that persist, a block change
 * reaching the store, and refusing a non-operator. closed pulls counts out of the overworld
 * store's closing line, so most checks compare those counts across runs in one folder.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The server jobs (S1 to S4) under Fabric, started from the host as a user starts them. */
class FabricServerIT {
    /**
     * Fresh per test; tests that run twice reuse it on purpose so the second run sees the first
     * run's files.
     */
    @TempDir
    Path game;

    @Test
    void startRecordsLodsAndReadsThemBackOnTheNextStart() throws Exception {
        String first = HostRun.run(game, "fabric", "singleplayer", "wait 5");
        assertTrue(first.contains("Farfield initialising on Fabric (API 0, client environment)"), first);
        assertTrue(first.contains("LOD settings at their defaults"), first);
        Path store = game.resolve("saves/world/farfield");
        // The store folder must exist and hold at least one entry.
        assertTrue(Files.isDirectory(store) && Files.list(store).findAny().isPresent(), first);
        assertTrue(closed(first, "sections written") > 0, first);

        // The same chunks again: the store already holds them, so nothing changes on disk.
        String second = HostRun.run(game, "fabric", "singleplayer", "wait 5");
        // Zero sections written on the second start shows the stored data was recognised, not
        // rewritten.
        assertEquals(0, closed(second, "sections written"), second);
        assertTrue(closed(second, "unchanged") > 0, second);
    }

    @Test
    void importReadsTheWorldsRegionFilesAndResumes() throws Exception {
        // The game saves the chunks it unloads, so walking away fills the region files.
        HostRun.run(game, "fabric", "singleplayer", "tp 400 400", "wait 3");
        // Import with an argument, then again, where the checkpoint should make it skip every
        // region; in the nether the last import has nothing to read.
        String out = HostRun.run(game, "fabric", "singleplayer",
                "/farfield import 2", "wait 3", "/farfield import", "wait 2", "/farfield import status",
                "tp 0 0 the_nether", "wait 1", "/farfield import");
        Matcher done = Pattern.compile("LOD import of minecraft:overworld done: ([0-9,]+) chunks").matcher(out);
        // Commas are stripped before parsing, so "1,024" reads as 1024.
        assertTrue(done.find() && Long.parseLong(done.group(1).replace(",", "")) > 0, out);
        // The second import finds every region done in the checkpoint.
        assertTrue(out.matches("(?s).*done: 0 chunks in [0-9]+ s \\(0/s\\), 0 regions \\([1-9][0-9]* already done.*"), out);
        // The nether import is refused because that dimension has no region files yet.
        assertTrue(out.contains("[error] An LOD import is already running, or this dimension has no region files."), out);
    }

    @Test
    void settingsCommandsAnswerAndPersist() throws Exception {
        String out = HostRun.run(game, "fabric", "singleplayer",
                "/farfield render off", "/farfield detail 12", "/farfield textures all", "/farfield fog 1024",
                "/farfield fog 100", "/farfield debug levels on", "wait 1");
        assertTrue(out.contains("[chat] LOD rendering off"), out);
        // 100 is rejected by the command's argument bound of 256, so 1024 stays the saved fog
        // value.
        assertTrue(out.contains("Integer must not be less than 256, found 100"), out);
        String settings = Files.readString(game.resolve("config/farfield-client.properties"));
        assertTrue(settings.contains("1024"), settings);

        // A second start with the same folder reads the saved value back.
        String again = HostRun.run(game, "fabric", "singleplayer", "/farfield fog", "wait 1");
        assertTrue(again.contains("[chat] LOD fog: 1024"), again);
    }

    @Test
    void blockChangeReachesTheStoreAtRest() throws Exception {
        // A dedicated server keeps its world in world/, not saves/world/.
        String out = HostRun.run(game, "fabric", "server", "/setblock 5 100 5 minecraft:gold_block", "wait 6");
        // Exactly one block change, the one made by the setblock line.
        assertEquals(1, closed(out, "block changes"), out);
        assertTrue(Files.readString(game.resolve("world/farfield/block_states.txt")).contains("minecraft:gold_block"), out);
    }

    @Test
    void nonOperatorOnDedicatedServerIsRefused() throws Exception {
        // After deop the command is not offered, so the game answers as for an unknown command.
        String out = HostRun.run(game, "fabric", "server", "deop", "/farfield render off", "wait 1");
        assertTrue(out.contains("Unknown or incomplete command"), out);
        assertTrue(out.contains("Farfield initialising on Fabric (API 0, server environment)"), out);
    }

    /** A number from the store's closing line of the overworld: the count before the given words. */
    private static long closed(String output, String words) {
        // '.' does not cross line ends, so the match stays on the closing line; the lazy gap stops
        // where a whole number is directly followed by the words, e.g. "closed: 25 chunks
        // ingested, 3 sections written" with "sections written" yields 3.
        Matcher m = Pattern.compile("LOD store of minecraft:overworld \\(server\\) closed: .*?([0-9,]+) " + words).matcher(output);
        // Fails with the whole output when the store never printed its closing line.
        assertTrue(m.find(), output);
        return Long.parseLong(m.group(1).replace(",", ""));
    }
}
