/*
 * Checks where remote worlds are stored under a temporary servers root. A world sits in its
 * address folder, then its seed folder, until it is named, and then it moves under named. A reload
 * from disk must give the same folder, so names persist. It also checks the folder-name rules and
 * the three results of switchFolder: moved, refused onto an existing target, and a missing source.
 */
package io.garremex.farfield.core.world;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.nio.file.Files;
import java.nio.file.Path;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

class RemoteWorldTest {

    /**
     * JUnit gives each test a fresh empty directory, so tests share no files.
     */
    @TempDir
    Path servers;

    @Test
    void namingMovesTheWorldDirAndPersists() throws Exception {
        String address = RemoteWorldId.addressFolder("Play.Example.com:25565");
        String seed = RemoteWorldId.seedFolder(-42L);
        Path automatic = servers.resolve(address).resolve(seed);

        RemoteWorldNames names = RemoteWorldNames.load(servers);
        assertEquals(automatic, names.worldDir(address, seed));
        names.setName(address, seed, "mine");
        assertEquals(servers.resolve("named").resolve("mine"), names.worldDir(address, seed));
        assertEquals(servers.resolve("named").resolve("mine"), RemoteWorldNames.load(servers).worldDir(address, seed));

        // A null name removes the entry and returns the world to its automatic folder, both in
        // memory and after reloading.
        names.setName(address, seed, null);
        assertEquals(automatic, names.worldDir(address, seed));
        assertEquals(automatic, RemoteWorldNames.load(servers).worldDir(address, seed));
    }

    @Test
    void sanitizeAndIdFolders() {
        assertEquals("my_world_", RemoteWorldNames.sanitize("My World!"));
        // '..' gives null, since as a folder name it would mean the parent directory.
        assertNull(RemoteWorldNames.sanitize(".."));

        assertEquals("play.example.com_25565", RemoteWorldId.addressFolder("Play.Example.com:25565"));
        assertEquals(RemoteWorldId.UNKNOWN_ADDRESS, RemoteWorldId.addressFolder(null));
        // 0x1234 and its negation must give different 16-digit hex names, so a seed's sign is
        // kept.
        String positive = RemoteWorldId.seedFolder(0x1234L);
        String negative = RemoteWorldId.seedFolder(-0x1234L);
        assertTrue(positive.matches("[0-9a-f]{16}"), positive);
        assertTrue(negative.matches("[0-9a-f]{16}"), negative);
        assertNotEquals(positive, negative);
        assertEquals("minecraft_overworld", RemoteWorldId.dimensionFolder("minecraft:overworld"));
    }

    @Test
    void switchFolderMovesRefusesExistingAndReportsMissing() throws Exception {
        Path from = servers.resolve("addr").resolve("seed");
        Files.createDirectories(from);
        Files.writeString(from.resolve("data.ffl"), "lod");
        Path to = servers.resolve("named").resolve("mine");

        assertEquals(RemoteWorldNames.Switch.MOVED, RemoteWorldNames.switchFolder(from, to));
        assertEquals("lod", Files.readString(to.resolve("data.ffl")));
        // switchFolder also deletes the source's parent once the move leaves it empty.
        assertFalse(Files.exists(servers.resolve("addr")), "emptied old parent is removed");

        Files.createDirectories(from);
        // The target from the first switch still exists, so this move is refused and the recreated
        // source stays.
        assertEquals(RemoteWorldNames.Switch.EXISTING, RemoteWorldNames.switchFolder(from, to));
        assertTrue(Files.exists(from), "nothing moved onto an existing target");

        assertEquals(RemoteWorldNames.Switch.EMPTY,
                RemoteWorldNames.switchFolder(servers.resolve("missing"), servers.resolve("named").resolve("other")));
    }
}
