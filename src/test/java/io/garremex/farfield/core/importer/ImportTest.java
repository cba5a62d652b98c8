/*
 * Builds a one-file Anvil region by hand with three chunk slots: a zlib chunk, an LZ4 chunk and a
 * body that cannot be inflated. It then runs RegionImporter, which hands each decoded chunk to
 * world.ingest and reports failures to a listener. assertImported reads level-0 section (0,0,0)
 * back and checks every block and biome. The other tests check that the checkpoint makes a second
 * run skip the region, that sections survive reopening, and that a changed mips.version makes
 * buildMips rewrite a stale coarse level.
 */
package io.garremex.farfield.core.importer;

import io.garremex.farfield.core.LodKey;
import io.garremex.farfield.core.anvil.Lz4Frames;
import io.garremex.farfield.core.lod.LodSection;
import io.garremex.farfield.core.storage.SectionStore;
import io.garremex.farfield.core.world.LodWorld;
import io.garremex.farfield.core.world.MaterialTable;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.Deflater;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class ImportTest {

    /**
     * Indexed by (x + y + z) % 3, the same palette index that writeRegion packs for each cell of
     * chunk (0,0); the log's Properties come back in brackets in its key.
     */
    private static final String[] BLOCKS = {"minecraft:air", "minecraft:stone", "minecraft:oak_log[axis=y]"};
    /**
     * One level-0 section spans 32 blocks per axis, so it holds section Y 0 of chunk (0,0) and
     * section Y 1 of chunk (1,1).
     */
    private static final long SECTION = LodKey.pack(0, 0, 0, 0);

    @TempDir
    Path tmp;

    /** Chunk (0,0) zlib with a 3-entry palette, chunk (1,1) LZ4 with one entry, chunk (2,0) broken. */
    private Path writeRegion() throws IOException {
        Path region = tmp.resolve("region").resolve("r.0.0.mca");
        Files.createDirectories(region.getParent());
        long[] blocks = new long[256]; // 4 bits per index, 16 indices per long
        // Cells run x fastest, then z, then y (i = y * 256 + z * 16 + x); for example, i = 17 is x
        // 1, z 1, y 0, and its index 2 goes into long 1 at bits 4 to 7.
        for (int i = 0; i < 4096; i++) {
            int x = i & 15, z = (i >> 4) & 15, y = i >> 8;
            blocks[i >> 4] |= (long) ((x + y + z) % 3) << ((i & 15) * 4);
        }
        // List element type 10 is compound and 8 is string; each palette entry and the section are
        // closed with end().
        Nbt one = new Nbt().root(0, 0).list("sections", 10, 1).b("Y", 0).compound("block_states")
                .list("palette", 10, 3)
                .s("Name", "minecraft:air").end()
                .s("Name", "minecraft:stone").end()
                .s("Name", "minecraft:oak_log").compound("Properties").s("axis", "y").end().end()
                .longs("data", blocks).end()
                .compound("biomes").list("palette", 8, 2).str("minecraft:plains").str("minecraft:forest")
                .longs("data", 0xFFFFFFFF00000000L).end() // 1 bit per cell: cells with y >= 2 are forest
                .end().end();
        // 2048 bytes hold 4096 four-bit light values, all at 15.
        byte[] light = new byte[2048];
        Arrays.fill(light, (byte) 0xFF);
        // A one-entry palette needs no data array: every cell of this section is sand and every
        // biome cell is desert.
        Nbt two = new Nbt().root(1, 1).list("sections", 10, 1).b("Y", 1).bytes("SkyLight", light)
                .compound("block_states").list("palette", 10, 1).s("Name", "minecraft:sand").end().end()
                .compound("biomes").list("palette", 8, 1).str("minecraft:desert").end()
                .end().end();

        byte[][] bodies = {zlib(one.bytes()), Lz4Frames.encode(two.bytes()), "not zlib".getBytes()};
        // Header slot = chunkX + 32 * chunkZ, so (0,0) is 0, (1,1) is 33 and (2,0) is 2; types
        // gives each body's compression byte, 2 for zlib and 4 for LZ4.
        int[] slots = {0, 33, 2};
        int[] types = {2, 4, 2};
        ByteBuffer file = ByteBuffer.allocate(8192 + 4096 * 8);
        int sector = 2;
        for (int i = 0; i < bodies.length; i++) {
            // A body needs its length int and type byte (5 bytes) in front of it, rounded up to
            // whole sectors: a 3000-byte body takes (3005 + 4095) / 4096 = 1.
            int sectors = (bodies[i].length + 5 + 4095) / 4096;
            // A location entry puts the start sector above the low 8 bits and the sector count in
            // them; sectors 0 and 1 are the header tables.
            file.putInt(slots[i] * 4, sector << 8 | sectors);
            file.position(sector * 4096);
            // The length counts the type byte as well as the body.
            file.putInt(bodies[i].length + 1).put((byte) types[i]).put(bodies[i]);
            sector += sectors;
        }
        Files.write(region, Arrays.copyOf(file.array(), sector * 4096));
        return region;
    }

    private static byte[] zlib(byte[] data) {
        Deflater deflater = new Deflater();
        deflater.setInput(data);
        deflater.finish();
        byte[] out = new byte[data.length + 64];
        int n = deflater.deflate(out);
        deflater.end();
        return Arrays.copyOf(out, n);
    }

    /**
     * Uses two threads and a checkpoint under the world's directory, so a second call finds the
     * first call's checkpoint. The ingest consumer cannot throw checked exceptions, so IOException
     * is wrapped.
     */
    private ImportStats runImport(LodWorld world, List<String> failures) throws Exception {
        ImportOptions options = ImportOptions.defaults().withThreads(2)
                .withCheckpoint(tmp.resolve("lod").resolve("import.checkpoint"));
        RegionImporter importer = new RegionImporter(options, world.blockStates(), world.biomes(), chunk -> {
            try {
                world.ingest(chunk);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }, new ImportListener() {
            @Override
            public void chunkFailed(Path region, int chunkX, int chunkZ, Throwable error) {
                failures.add(chunkX + "," + chunkZ);
            }
        });
        return importer.run(tmp.resolve("region"));
    }

    /**
     * Octant x, y, z < 16 comes from chunk (0,0), and octant 16 to 31 on every axis comes from
     * chunk (1,1) section Y 1; octant x >= 16, y < 16, z < 16 has no chunk and must read as air.
     */
    private static void assertImported(LodWorld world) throws IOException {
        LodSection section = world.read(SECTION);
        assertNotNull(section, "imported section not stored");
        for (int y = 0; y < 16; y++) {
            for (int z = 0; z < 16; z++) {
                for (int x = 0; x < 16; x++) {
                    assertEquals(BLOCKS[(x + y + z) % 3], world.blockStates().key(section.material(x, y, z)),
                            "chunk (0,0) block at " + x + "," + y + "," + z);
                    assertEquals("minecraft:sand", world.blockStates().key(section.material(16 + x, 16 + y, 16 + z)));
                    assertEquals(world.air(), section.material(16 + x, y, z), "octant with no chunk stays air");
                }
            }
        }
        // Biomes sit on a 4-block grid, 8 cells per axis: cells 0 to 3 fall in chunk (0,0), where
        // y < 2 is plains, and cells 4 to 7 fall in chunk (1,1).
        for (int y = 0; y < 4; y++) {
            for (int z = 0; z < 4; z++) {
                for (int x = 0; x < 4; x++) {
                    assertEquals(y < 2 ? "minecraft:plains" : "minecraft:forest", world.biomes().key(section.biome(x, y, z)));
                    assertEquals("minecraft:desert", world.biomes().key(section.biome(4 + x, 4 + y, 4 + z)));
                }
            }
        }
    }

    @Test
    void importsZlibAndLz4ChunksReportsBrokenOneAndResumesFromCheckpoint() throws Exception {
        writeRegion();
        List<String> failures = new CopyOnWriteArrayList<>();
        try (LodWorld world = LodWorld.open(tmp.resolve("lod"), MaterialTable.SIMPLE)) {
            ImportStats first = runImport(world, failures);
            // Chunk (2,0) fails on its own; the other two still import and the region still counts
            // as done.
            assertEquals(2, first.chunksImported());
            assertEquals(1, first.chunksFailed());
            assertEquals(List.of("2,0"), failures);
            assertEquals(1, first.regionsDone());

            world.flush(0);
            assertImported(world);

            // With the same checkpoint path, the finished region is skipped and no chunk is read.
            ImportStats second = runImport(world, failures);
            assertEquals(1, second.regionsSkipped());
            assertEquals(0, second.regionsDone());
            assertEquals(0, second.chunksRead());
        }
    }

    @Test
    void reopenedWorldStillHoldsImportedSections() throws Exception {
        writeRegion();
        try (LodWorld world = LodWorld.open(tmp.resolve("lod"), MaterialTable.SIMPLE)) {
            runImport(world, new CopyOnWriteArrayList<>());
        }
        try (LodWorld reopened = LodWorld.open(tmp.resolve("lod"), MaterialTable.SIMPLE)) {
            assertImported(reopened);
        }
    }

    @Test
    void aNewMipVersionRebuildsEveryCoarseLevel() throws Exception {
        writeRegion();
        Path lod = tmp.resolve("lod");
        try (LodWorld world = LodWorld.open(lod, MaterialTable.SIMPLE)) {
            runImport(world, new CopyOnWriteArrayList<>());
        }
        // Level 2 as an older mip rule left it; level 1 rebuilds to the same bytes as before.
        long coarse = LodKey.pack(2, 0, 0, 0);
        byte[] built;
        try (SectionStore store = new SectionStore(lod.resolve("sections"), () -> { })) {
            // Keeps the bytes the first build wrote, then overwrites level 2 with the level-0
            // section so that the stored level no longer matches a rebuild.
            built = encoded(store, coarse);
            store.write(coarse, store.read(SECTION));
        }
        // A changed mips.version must make buildMips rebuild every coarse level and restore the
        // saved bytes.
        Files.writeString(lod.resolve("mips.version"), "2");
        try (LodWorld world = LodWorld.open(lod, MaterialTable.SIMPLE)) {
            world.buildMips();
        }
        try (SectionStore store = new SectionStore(lod.resolve("sections"), () -> { })) {
            assertArrayEquals(built, encoded(store, coarse));
        }
    }

    private static byte[] encoded(SectionStore store, long key) throws IOException {
        // readEncoded reports the valid length through length[0]; the copy trims any spare buffer
        // bytes.
        int[] length = new int[1];
        return Arrays.copyOf(store.readEncoded(key, length), length[0]);
    }

    /** Just enough of a big-endian NBT writer: named tags, and list elements written bare. */
    private static final class Nbt {
        private final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        private final DataOutputStream out = new DataOutputStream(bytes);

        /**
         * Tag header: the type byte, then the name as writeUTF writes it, a 2-byte length followed
         * by modified UTF-8.
         */
        private Nbt tag(int type, String name) {
            try {
                out.writeByte(type);
                out.writeUTF(name);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        private Nbt write(IoAction action) {
            try {
                action.run();
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            return this;
        }

        /** Root compound of a chunk at full status; close with {@code end()} after the sections. */
        Nbt root(int chunkX, int chunkZ) {
            return compound("").i("DataVersion", 3465).i("xPos", chunkX).i("zPos", chunkZ)
                    .s("Status", "minecraft:full");
        }

        Nbt compound(String name) {
            return tag(10, name);
        }

        Nbt end() {
            return write(() -> out.writeByte(0));
        }

        /**
         * Tag types used: 3 int, 1 byte, 8 string, 9 list, 12 long array and 7 byte array, with
         * array and list lengths written as 4-byte counts.
         */
        Nbt i(String name, int value) {
            return tag(3, name).write(() -> out.writeInt(value));
        }

        Nbt b(String name, int value) {
            return tag(1, name).write(() -> out.writeByte(value));
        }

        Nbt s(String name, String value) {
            return tag(8, name).str(value);
        }

        /** Unnamed string, as a list element. */
        Nbt str(String value) {
            return write(() -> out.writeUTF(value));
        }

        /** List header; the elements follow bare (compounds closed with {@code end()}). */
        Nbt list(String name, int elementType, int count) {
            return tag(9, name).write(() -> {
                out.writeByte(elementType);
                out.writeInt(count);
            });
        }

        Nbt longs(String name, long... values) {
            return tag(12, name).write(() -> {
                out.writeInt(values.length);
                for (long v : values) {
                    out.writeLong(v);
                }
            });
        }

        Nbt bytes(String name, byte[] values) {
            return tag(7, name).write(() -> {
                out.writeInt(values.length);
                out.write(values);
            });
        }

        byte[] bytes() {
            return bytes.toByteArray();
        }

        private interface IoAction {
            void run() throws IOException;
        }
    }
}
