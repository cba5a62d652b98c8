/*
 * Captures a loaded chunk with take and later turns it into store data with fill. take records,
 * per section, the block-state container, the biome container (copied when writable) and the sky
 * and block light layers; sky light is not read when the dimension lacks skylight. fill, given a
 * LodLevel and a Scratch, resets the scratch ChunkData, adds one live section per captured
 * section, and builds each section's block and biome palettes by linear search. Each distinct
 * state or biome is mapped to a store id through LodLevel. The ChunkData returned by fill belongs
 * to the Scratch, so the next fill with that Scratch overwrites it.
 */
package io.garremex.farfield.lod;

import io.garremex.farfield.core.anvil.ChunkData;
import io.garremex.farfield.core.anvil.SectionData;

import net.minecraft.class_1937;
import net.minecraft.class_1944;
import net.minecraft.class_1959;
import net.minecraft.class_2680;
import net.minecraft.class_2804;
import net.minecraft.class_2818;
import net.minecraft.class_2826;
import net.minecraft.class_2841;
import net.minecraft.class_3562;
import net.minecraft.class_4076;
import net.minecraft.class_6880;
import net.minecraft.class_7522;

/**
 * A copy of everything the LOD needs from a loaded chunk: block states,
 * biomes and light for each section.
 *
 * The snapshot holds references, not palette ids: fill resolves them to the
 * store's ids.
 */
final class ChunkSnapshot {
        /** Scratch buffers reused across fills: fill writes into the shared chunk. */
        static final class Scratch {
            /**
             * Reset by beginLive on every fill and returned from it, so the caller must be done
             * with it before reusing this Scratch.
             */
            final ChunkData chunk = new ChunkData();
            /**
             * Sized to 4096 so a section whose voxels are all different states still fits;
             * paletteStates[p] pairs with the store id in palette[p].
             */
            final int[] palette = new int[BLOCKS];
            final class_2680[] paletteStates = new class_2680[BLOCKS];
            /**
             * A section's biome grid is 4x4x4 = 64 cells, so at most 64 distinct biomes.
             */
            final int[] biomePalette = new int[64];
            final class_6880<class_1959>[] biomeHolders = new class_6880[64];
            /**
             * 4096 voxels at 4 bits each is 2048 bytes; left untouched, it serves as the dark sky
             * layer for every section.
             */
            final byte[] dark = new byte[2048];
        }

        private static final int BLOCKS = 4096;

        final int chunkX;
        final int chunkZ;

        /** Lowest section y of the chunk. */
        private final int minSection;

        /**
         * Index i holds section y minSection + i; the same indexing applies to the biome and light
         * arrays.
         */
        private final class_2841<class_2680>[] states;
        private final class_7522<class_6880<class_1959>>[] biomes;
        // Copies of the light layers, or null when the section has none.
        private final class_2804[] sky;
        private final class_2804[] block;

        /** Dimension has no skylight: sections get an all-dark sky layer. */
        private final boolean noSkyLight;

        @SuppressWarnings("unchecked")
        private ChunkSnapshot(int chunkX, int chunkZ, int minSection, int sections, boolean noSkyLight) {
            this.chunkX = chunkX;
            this.chunkZ = chunkZ;
            this.minSection = minSection;
            this.states = new class_2841[sections];
            this.biomes = new class_7522[sections];
            this.sky = new class_2804[sections];
            this.block = new class_2804[sections];
            this.noSkyLight = noSkyLight;
        }

        static ChunkSnapshot take(class_1937 level, class_2818 chunk) {
            class_2826[] sections = chunk.method_12006();
            int minSection = chunk.method_32891();
            boolean noSky = !level.method_8597().comp_642();
            ChunkSnapshot snapshot = new ChunkSnapshot(chunk.method_12004().field_9181, chunk.method_12004().field_9180,
                    minSection, sections.length, noSky);
            class_3562 lightSky = level.method_22336().method_15562(class_1944.field_9284);
            class_3562 lightBlock = level.method_22336().method_15562(class_1944.field_9282);
            for (int i = 0; i < sections.length; i++) {
                class_2826 section = sections[i];
                snapshot.states[i] = section.method_12265().method_39957();
                // Writable containers are copied; other biome views are kept as they are.
                class_7522<class_6880<class_1959>> container = section.method_38294();
                snapshot.biomes[i] = container instanceof class_2841<class_6880<class_1959>> p
                    ? p.method_39957() : container;
                // Section position for index i, used to look up both light layers.
                class_4076 pos = class_4076.method_18676(snapshot.chunkX, minSection + i, snapshot.chunkZ);
                class_2804 sl = noSky ? null : lightSky.method_15544(pos);
                class_2804 bl = lightBlock.method_15544(pos);
                snapshot.sky[i] = sl == null ? null : sl.method_12144();
                snapshot.block[i] = bl == null ? null : bl.method_12144();
            }
            return snapshot;
        }

        /**
         * Resolve references to the store's ids, writing them into the
         * scratch chunk. The palettes make every voxel a small linear scan.
         */
        ChunkData fill(LodLevel level, Scratch scratch) {
            ChunkData chunk = scratch.chunk;
            // Resets the scratch chunk for these coordinates before any section is added.
            chunk.beginLive(chunkX, chunkZ);
            for (int i = 0; i < states.length; i++) {
                SectionData section = chunk.addLiveSection(minSection + i);
                fillBlocks(level, states[i], section, scratch);
                fillBiomes(level, biomes[i], section, scratch);
                // Without skylight the sky layer is all dark; missing layers are not set.
                if (noSkyLight) {
                    // The same array is handed to every section of every chunk filled with this
                    // Scratch.
                    section.setSkyLight(scratch.dark);
                } else if (sky[i] != null) {
                    section.setSkyLight(sky[i].method_12137());
                }
                if (block[i] != null) {
                    section.setBlockLight(block[i].method_12137());
                }
            }
            return chunk;
        }

        private static void fillBlocks(LodLevel level, class_2841<class_2680> states,
                                       SectionData section, Scratch scratch) {
            // Counts the distinct states found so far. Palette slots past this count hold values
            // from earlier fills, and setBlockPalette receives only the first colors entries.
            int colors = 0;
            short[] indices = section.blockIndicesForWrite();
            // Runs of one state repeat: skip the scan while the state holds.
            class_2680 last = null;
            int lastIndex = 0;
            // Voxel order is x fastest, then z, then y, so i = y*256 + z*16 + x; for example x=3,
            // z=2, y=1 gives i=291.
            for (int i = 0, y = 0; y < 16; y++) {
                for (int z = 0; z < 16; z++) {
                    for (int x = 0; x < 16; x++) {
                        class_2680 state = states.method_12321(x, y, z);
                        // States are compared by reference. The scan is skipped while consecutive
                        // voxels return the same instance.
                        if (state != last) {
                            int p = 0;
                            while (p < colors && scratch.paletteStates[p] != state) {
                                p++;
                            }
                            if (p == colors) {
                                scratch.paletteStates[colors] = state;
                                // Only the first sighting of a state in this section asks LodLevel
                                // for its store id.
                                scratch.palette[colors] = level.blockId(state);
                                colors++;
                            }
                            last = state;
                            lastIndex = p;
                        }
                        // Palette indices are below 4096, so they fit in a short.
                        indices[i++] = (short) lastIndex;
                    }
                }
            }
            section.setBlockPalette(scratch.palette, colors);
        }

        private static void fillBiomes(LodLevel level, class_7522<class_6880<class_1959>> biomes,
                                       SectionData section, Scratch scratch) {
            int colors = 0;
            byte[] indices = section.biomeIndicesForWrite();
            // Biomes use a 4-block grid with i = y*16 + z*4 + x. There is no run shortcut here, so
            // each of the 64 cells scans the palette.
            for (int i = 0, y = 0; y < 4; y++) {
                for (int z = 0; z < 4; z++) {
                    for (int x = 0; x < 4; x++) {
                        class_6880<class_1959> biome = biomes.method_12321(x, y, z);
                        int p = 0;
                        while (p < colors && scratch.biomeHolders[p] != biome) {
                            p++;
                        }
                        if (p == colors) {
                            scratch.biomeHolders[colors] = biome;
                            scratch.biomePalette[colors] = level.biomeId(biome);
                            colors++;
                        }
                        // At most 64 entries, so p fits in a byte.
                        indices[i++] = (byte) p;
                    }
                }
            }
            section.setBiomePalette(scratch.biomePalette, colors);
        }
}
