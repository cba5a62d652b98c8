package io.garremex.farfield.client.render;

import io.garremex.farfield.core.anvil.KeyRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.client.renderer.BiomeColors;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.biome.Biome;

/**
 * The per-biome tint table for colormap-tinted materials (grass, foliage, water): one group of
 * {@link #KINDS} baked colours per biome slot, one kind per resolver seen, up to {@link #KINDS}.
 * Re-baked when the biome set or the resolver set grows; uploaded by the caller.
 */
final class BiomeTints {
    static final int KINDS = 8;

    /** Resolvers by kind index; the first three are the vanilla grass, foliage and water ones. */
    private final List<ColorResolver> resolvers = new ArrayList<>(
            List.of(BiomeColors.GRASS_COLOR_RESOLVER, BiomeColors.FOLIAGE_COLOR_RESOLVER, BiomeColors.WATER_COLOR_RESOLVER));

    /**
     * Colour of kind k for slot s is at s*KINDS + k, e.g. slot 3, kind 1 is at 25.
     */
    private int[] table = new int[0];
    private int slots;
    private boolean dirty = true;

    /** A resolver's kind index, or -1 once all 8 are taken. */
    int kindOf(ColorResolver resolver) {
        int kind = resolvers.indexOf(resolver);
        // Once 8 kinds are taken, a new resolver gets -1 and is never added.
        if (kind < 0 && resolvers.size() < KINDS) {
            kind = resolvers.size();
            resolvers.add(resolver);
            dirty = true;
        }
        return kind;
    }

    /** Forces the next {@link #update} to re-bake everything. */
    void reset() {
        dirty = true;
    }

    /**
     * Re-bakes the table if it is missing biomes or a resolver was added. Does not upload.
     *
     * @return whether {@link #table} changed
     */
    boolean update(KeyRegistry biomes, Registry<Biome> registry, Biome fallback) {
        // One extra slot, slot 0, for the fallback; biome key i sits at slot i+1.
        int size = biomes.size() + 1;
        // A shrunken biome set also re-bakes, because size then differs from slots.
        if (!dirty && size == slots) return false;
        if (table.length < size * KINDS) {
            // Grows to at least double the slots, so adding biomes one by one does not copy every
            // time. E.g. slots 10, size 11 gives 20 slots, 160 ints.
            table = Arrays.copyOf(table, Math.max(size, slots * 2) * KINDS);
        }
        for (int slot = 0; slot < size; slot++) {
            Biome biome = slot == 0 ? null : lookup(registry, biomes.key(slot - 1));
            // Slot 0 and unknown biomes are tinted with the fallback biome.
            if (biome == null) biome = fallback;
            for (int kind = 0; kind < KINDS; kind++) {
                // Kinds with no resolver are filled with opaque white.
                table[slot * KINDS + kind] = kind < resolvers.size() ? tint(resolvers.get(kind), biome) : 0xFFFFFFFF;
            }
        }
        slots = size;
        dirty = false;
        return true;
    }

    int[] table() {
        return table;
    }

    /** Number of ints in use - what to upload. */
    int length() {
        return slots * KINDS;
    }

    private static Biome lookup(Registry<Biome> registry, String key) {
        ResourceLocation id = ResourceLocation.tryParse(key);
        return id == null ? null : registry.get(id);
    }

    /** A resolver's colour as opaque ABGR; a failing resolver gives white. */
    private static int tint(ColorResolver resolver, Biome biome) {
        int rgb;
        try {
            // The position is fixed at 0, 0, so a position-dependent resolver is sampled at the
            // origin only.
            rgb = resolver.getColor(biome, 0, 0);
        } catch (RuntimeException e) {
            rgb = 0xFFFFFF;
        }
        return MaterialColors.abgr(rgb, 255);
    }
}
