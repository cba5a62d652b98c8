/*
 * Drives a Fabric client through the host launcher with typed input lines, then checks its printed
 * output and the files left in a temporary game folder. Each test covers one client job: the
 * settings screen and the properties it saves, per-dimension LOD stores of a remote server that
 * close on leaving, and the world command that describes, names and resets a server's identity.
 * seedFolder finds the single hex seed-hash folder a remote join creates, so paths can be checked
 * without knowing the hash in advance.
 */
package host;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The client jobs (C1 to C3) under Fabric, played from the host's client as a user plays them. */
class FabricClientIT {
    /**
     * The folder name the typed server address becomes once sanitized, with the port's colon
     * turned into an underscore.
     */
    private static final String SERVER = "play.example.com_25565";

    /**
     * JUnit gives each test a fresh empty folder, so settings and stores never carry over from one
     * test to another.
     */
    @TempDir
    Path game;

    @Test
    void settingsScreenShowsChangesAndSavesThem() throws Exception {
        // The second key comes while the screen is open: it is dropped, so nothing reopens after close.
        String out = HostRun.run(game, "fabric", "client", "key", "key", "screen",
                "set 2 12", "set 3 2", "set 4 6", "set 5 7", "set 6 off", "set 7 3", "set 8 2", "set 9 on", "set 10 on",
                "close", "wait 1", "screen", "key", "modmenu", "screen", "close", "close");
        // Labels from both states of the screen, first the values shown on opening, then those
        // after the set lines; the mesh-thread label is matched only up to its parenthesis, since
        // what follows is not fixed by this test.
        for (String label : List.of("Screen: Farfield Settings", "1. LOD Rendering: ON", "2. Detail: 6 px per voxel",
                "3. Textures: all", "4. Fog: 4096 blocks", "5. Thick Fog: vanilla", "6. Noise Preview: ON",
                "7. Mesh Threads: auto (", "10. Performance Logs: OFF", "2. Detail: 12 px per voxel",
                "3. Textures: up to 128 blocks", "4. Fog: 1024 blocks", "5. Thick Fog: 1024 blocks", "7. Mesh Threads: 3",
                "[chat] Screen closed", "[chat] No screen open", "[chat] Back to Farfield Settings")) {
            assertTrue(out.contains(label), label + " in\n" + out);
        }
        // Read after the run has stopped, so the file holds what the screen saved when it closed.
        String settings = Files.readString(game.resolve("config/farfield-client.properties"));
        for (String line : List.of("detail_pixels_per_voxel=12", "texture_distance=128", "fog_distance=1024",
                "thick_fog_distance=1024", "noise_preview=false", "mesh_threads=3", "preview_threads=2",
                "level_colors=true", "performance_logs=true", "lod_rendering=true")) {
            // Whole-line matches, so a value that merely starts with the expected one still fails.
            assertTrue(settings.lines().anyMatch(line::equals), line + " in\n" + settings);
        }
        // Nothing is saved before the screen closes, so the first save holds the changes.
        int saved = out.indexOf("LOD settings saved to farfield-client.properties");
        // saved > 0 also proves the save line exists, since indexOf gives -1 otherwise; only the
        // rest of that one line is searched for the new fog value.
        assertTrue(saved > 0 && out.substring(saved, out.indexOf('\n', saved)).contains("fogDistance=1024"), out);
        // The mod list's screen over the settings screen is the same screen, showing the saved values.
        String modMenu = out.substring(out.indexOf("[chat] No screen open"));
        assertTrue(modMenu.contains("[chat] Screen: Farfield Settings") && modMenu.contains("4. Fog: 1024 blocks"), modMenu);
    }

    @Test
    void remoteServerLodsFollowTheDimensionAndCloseOnLeave() throws Exception {
        // After leaving, the world command is typed only to produce a marker line that every close
        // must come before.
        String out = HostRun.run(game, "fabric", "client", "join play.example.com:25565 99", "wait 4",
                "tp 0 0 the_nether", "wait 3", "leave", "wait 2", "/farfieldclient world");
        Path seed = seedFolder();
        // Each dimension visited gets its own folder under the one seed-hash folder.
        assertTrue(Files.isDirectory(seed.resolve("minecraft_overworld/sections")), out);
        assertTrue(Files.isDirectory(seed.resolve("minecraft_the_nether/sections")), out);
        // The overworld store must close only after the nether store opened, so changing dimension
        // hands over from one store to the next.
        int overworldClosed = out.indexOf("LOD store of minecraft:overworld (client) closed");
        assertTrue(overworldClosed > out.indexOf("LOD store of minecraft:the_nether (client) opened at " + seed), out);
        int left = out.indexOf("Left the remote server: closing its LOD stores in the background");
        // Searching from the leave line keeps an earlier nether line from matching.
        int netherClosed = out.indexOf("LOD store of minecraft:the_nether (client) closed", left);
        // Closed after leaving, before the next typed line answers.
        assertTrue(left > overworldClosed && netherClosed > left
                && netherClosed < out.indexOf("[chat] Only on a remote server", left), out);

        // Single player keeps its LODs in the world's own folder, none under farfield/servers.
        Path single = game.resolve("single");
        // A separate game folder, so the absence check below cannot see the remote run's files.
        String sp = HostRun.run(single, "fabric", "client", "singleplayer", "wait 3");
        assertTrue(sp.contains("LOD store of minecraft:overworld (server) opened at " + single.resolve("saves/world/farfield")), sp);
        assertFalse(Files.exists(single.resolve("farfield/servers")), sp);
    }

    @Test
    void worldCommandDescribesNamesAndResets() throws Exception {
        // Single player first, so the refusal line appears before any remote identity exists; then
        // a name, an invalid name and a reset.
        String out = HostRun.run(game, "fabric", "client", "singleplayer", "wait 1", "/farfieldclient world",
                "join play.example.com:25565 99", "wait 3", "/farfieldclient world", "/farfieldclient world name My World!",
                "wait 1", "/farfieldclient world name ...", "/farfieldclient world", "wait 1", "/farfieldclient world reset",
                "wait 1", "/farfieldclient world");
        assertTrue(out.contains("[chat] Only on a remote server: in single player the world's own folder holds its LODs."), out);
        // The hash is taken from the folder on disk rather than computed, so the expected chat
        // lines follow whatever seed hash the server sent.
        String hash = seedFolder().getFileName().toString();
        String automatic = "[chat] Server " + SERVER + ", seed hash " + hash + " (automatic identity); LODs of this dimension in farfield/servers/"
                + SERVER + "/" + hash + "/minecraft_overworld.";
        assertTrue(out.contains(automatic), out);
        // "My World!" is lowered and its space and '!' each become '_', giving my_world_.
        assertTrue(out.contains("[chat] This world now keeps its LODs in named/my_world_: its LODs moved there."), out);
        // A name made only of dots is refused with this hint.
        assertTrue(out.contains("[chat] Use letters, digits, '.', '-' or '_' for the name."), out);
        assertTrue(out.contains("seed hash " + hash + ", named \"my_world_\"; LODs of this dimension in farfield/servers/named/my_world_/minecraft_overworld."), out);
        assertTrue(out.contains("[chat] This world now keeps its LODs in " + SERVER + "/" + hash + ": its LODs moved there."), out);
        // After the reset the description is the automatic one again, and the LODs are back in place.
        assertTrue(out.lastIndexOf(automatic) > out.lastIndexOf("its LODs moved there."), out);
        // After the reset the sections are back under the automatic folder and the named folder is
        // gone.
        assertTrue(Files.isDirectory(seedFolder().resolve("minecraft_overworld/sections")), out);
        assertFalse(Files.exists(game.resolve("farfield/servers/named/my_world_")), out);
    }

    /** The one seed-hash folder of the remote server's LODs. */
    private Path seedFolder() throws Exception {
        try (Stream<Path> folders = Files.list(game.resolve("farfield/servers/" + SERVER))) {
            // Only names of exactly 16 lowercase hex digits count, the form the seed folder is
            // written in; exactly one must exist.
            List<Path> found = folders.filter(p -> p.getFileName().toString().matches("[0-9a-f]{16}")).toList();
            assertEquals(1, found.size(), found.toString());
            return found.get(0);
        }
    }
}
