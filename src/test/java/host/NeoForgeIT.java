package host;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Files;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The NeoForge entry wires every job to the events the host posts on NeoForge's bus. */
class NeoForgeIT {
    @TempDir
    Path game;

    @Test
    void eventsOnTheBusReachTheServerTheClientTheCommandsAndTheKey() throws Exception {
        String out = HostRun.run(game, "neoforge", "client", "singleplayer", "/farfield fog 1024", "key", "screen",
                "close", "modmenu", "screen", "close", "join play.example.com 7", "wait 4", "/farfieldclient world", "leave");
        assertTrue(out.contains("Farfield initialising on NeoForge (API 0, client environment)"), out);
        // Server lifecycle, chunk and tick events reach LodServer; RegisterCommandsEvent the commands.
        assertTrue(out.contains("LOD store of minecraft:overworld (server) closed: 25 chunks ingested"), out);
        assertTrue(out.contains("[chat] LOD fog: 1024 blocks"), out);
        // RegisterKeyMappingsEvent and the client tick open the settings screen; so does the config button.
        assertTrue(out.split("Screen: Farfield Settings", -1).length == 3, out);
        // Client chunk events reach LodClient, and client commands answer as success messages.
        assertTrue(out.contains("[chat] Server play.example.com, seed hash"), out);
        Path servers = game.resolve("farfield/servers/play.example.com");
        assertTrue(Files.isDirectory(servers) && Files.list(servers).findAny().isPresent(), out);
        assertTrue(out.contains("Left the remote server: closing its LOD stores in the background"), out);
    }
}
