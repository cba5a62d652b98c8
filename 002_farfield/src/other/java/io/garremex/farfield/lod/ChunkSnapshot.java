/*
 * Captures copies of one loaded chunk's per-section block states, biomes, and sky and block light,
 * then later writes them into a reusable ChunkData as section palettes and index arrays. take
 * reads from the live chunk and the light engine. fill translates each section's game objects to
 * level-wide ids through LodLevel and builds a small local palette for each section. Scratch holds
 * the buffers that fill reuses, so the ChunkData it returns belongs to that Scratch and is
 * overwritten by its next fill.
 */
package io.garremex.farfield.lod;

import io.garremex.farfield.core.anvil.ChunkData;
import io.garremex.farfield.core.anvil.SectionData;

import net.minecraft.core.Holder;
import net.minecraft.core.SectionPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.DataLayer;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.chunk.LevelChunkSection;
import net.minecraft.world.level.chunk.PalettedContainer;
import net.minecraft.world.level.chunk.PalettedContainerRO;
import net.minecraft.world.level.lighting.LayerLightEventListener;

final class ChunkSnapshot {
    /**
     * Number of blocks in a 16x16x16 section, which also bounds the size of the block palette.
     */
    private static final int BLOCKS = 4096;

    final int chunkX;
    final int chunkZ;
    /**
     * Section index i holds vertical section minSection + i.
     */
    private final int minSection;
    private final PalettedContainer<BlockState>[] states;
    private final PalettedContainerRO<Holder<Biome>>[] biomes;
    private final DataLayer[] sky;
    private final DataLayer[] block;
    /**
     * Set for dimensions without sky light; fill then writes the zeroed dark array as sky light.
     */
    private final boolean noSkyLight;

    @SuppressWarnings("unchecked")
    private ChunkSnapshot(final int chunkX, final int chunkZ, final int minSection, final int count,
                          final boolean noSkyLight) {
        this.chunkX = chunkX;
        this.chunkZ = chunkZ;
        this.minSection = minSection;
        states = new PalettedContainer[count];
        biomes = new PalettedContainerRO[count];
        sky = new DataLayer[count];
        block = new DataLayer[count];
        this.noSkyLight = noSkyLight;
    }

    static ChunkSnapshot take(final Level level, final LevelChunk chunk) {
        final LevelChunkSection[] sections = chunk.getSections();
        final var minSection = chunk.getMinSection();
        final var noSky = !level.dimensionType().hasSkyLight();
        final var snapshot = new ChunkSnapshot(
                chunk.getPos().x, chunk.getPos().z, minSection, sections.length, noSky);
        final LayerLightEventListener skyListener = level.getLightEngine().getLayerListener(LightLayer.SKY);
        final LayerLightEventListener blockListener = level.getLightEngine().getLayerListener(LightLayer.BLOCK);
        for (var i = 0; i < sections.length; i++) {
            final var section = sections[i];
            // Copying detaches the snapshot from later changes to the live section.
            snapshot.states[i] = section.getStates().copy();
            final var biomes = section.getBiomes();
            // Biome containers that are a PalettedContainer are copied; any other read-only view
            // is kept by reference.
            snapshot.biomes[i] = biomes instanceof PalettedContainer<Holder<Biome>> palette ? palette.copy() : biomes;
            final var pos = SectionPos.of(snapshot.chunkX, minSection + i, snapshot.chunkZ);
            // A missing light layer stays null, and fill then leaves that light unset for the
            // section.
            final var skyLayer = noSky ? null : skyListener.getDataLayerData(pos);
            final var blockLayer = blockListener.getDataLayerData(pos);
            snapshot.sky[i] = skyLayer == null ? null : skyLayer.copy();
            snapshot.block[i] = blockLayer == null ? null : blockLayer.copy();
        }
        return snapshot;
    }

    static final class Scratch {
        final ChunkData chunk = new ChunkData();
        /**
         * Sized for the worst case, in which every block in a section is a different state.
         */
        final int[] palette = new int[BLOCKS];
        final BlockState[] paletteStates = new BlockState[BLOCKS];
        final int[] biomePalette = new int[64];
        @SuppressWarnings("unchecked")
        final Holder<Biome>[] biomeHolders = new Holder[64];
        /**
         * Zero-filled: 2048 bytes holds 4096 blocks at four bits each. Used as sky light when the
         * dimension has none.
         */
        final byte[] dark = new byte[2048];
    }

    /**
     * Sections are added in the order they were captured, and the returned ChunkData is the
     * Scratch's own instance.
     */
    ChunkData fill(final LodLevel level, final Scratch scratch) {
        final var chunk = scratch.chunk;
        chunk.beginLive(chunkX, chunkZ);
        for (var i = 0; i < states.length; i++) {
            final var section = chunk.addLiveSection(minSection + i);
            fillBlocks(level, states[i], section, scratch);
            fillBiomes(level, biomes[i], section, scratch);
            if (noSkyLight) {
                section.setSkyLight(scratch.dark);
            } else if (sky[i] != null) {
                section.setSkyLight(sky[i].getData());
            }
            if (block[i] != null) {
                section.setBlockLight(block[i].getData());
            }
        }
        return chunk;
    }

    private static void fillBlocks(final LodLevel level, final PalettedContainer<BlockState> states,
            final SectionData section, final Scratch scratch) {
        var count = 0;
        final var indices = section.blockIndicesForWrite();
        BlockState last = null;
        var lastIndex = 0;
        var i = 0;
        // The y, z, x loop order makes i = (y * 16 + z) * 16 + x.
        for (var y = 0; y < 16; y++) {
            for (var z = 0; z < 16; z++) {
                for (var x = 0; x < 16; x++) {
                    final var state = states.get(x, y, z);
                    // Runs of the same state skip the palette search; identity comparison works
                    // because block states are shared instances.
                    if (state != last) {
                        var index = 0;
                        while (index < count && scratch.paletteStates[index] != state) {
                            index++;
                        }
                        if (index == count) {
                            scratch.paletteStates[count] = state;
                            // The palette holds level-wide ids while the indices point into this
                            // section-local palette. For example, a section of stone with one air
                            // block ends with count 2 and indices of only 0 and 1.
                            scratch.palette[count] = level.blockId(state);
                            count++;
                        }
                        last = state;
                        lastIndex = index;
                    }
                    indices[i++] = (short) lastIndex;
                }
            }
        }
        // Only the first count entries are meaningful; any later ones are leftovers from earlier
        // sections.
        section.setBlockPalette(scratch.palette, count);
    }

    private static void fillBiomes(final LodLevel level, final PalettedContainerRO<Holder<Biome>> biomes,
            final SectionData section, final Scratch scratch) {
        var count = 0;
        final var indices = section.biomeIndicesForWrite();
        var i = 0;
        // Biomes are stored per 4x4x4 cell, 64 per section, so a byte index and a 64-entry palette
        // are enough.
        for (var y = 0; y < 4; y++) {
            for (var z = 0; z < 4; z++) {
                for (var x = 0; x < 4; x++) {
                    final var biome = biomes.get(x, y, z);
                    var index = 0;
                    while (index < count && scratch.biomeHolders[index] != biome) {
                        index++;
                    }
                    if (index == count) {
                        scratch.biomeHolders[count] = biome;
                        scratch.biomePalette[count] = level.biomeId(biome);
                        count++;
                    }
                    indices[i++] = (byte) index;
                }
            }
        }
        section.setBiomePalette(scratch.biomePalette, count);
    }
}
