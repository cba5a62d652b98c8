/*
 * Keeps a flat table of tint colours, one row of KINDS entries per biome slot, indexed by slot and
 * resolver kind. kindOf gives each colour resolver a column, the three preset ones first. update
 * refills every row when a resolver was added, reset was called or the key count changed. Slot 0
 * always takes the fallback biome, and columns without a resolver hold -1.
 */
package io.garremex.farfield.client.render;

import io.garremex.farfield.core.anvil.KeyRegistry;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import net.minecraft.class_1163;
import net.minecraft.class_1959;
import net.minecraft.class_2378;
import net.minecraft.class_2960;
import net.minecraft.class_6539;

final class BiomeTints {
    static final int KINDS = 8;

    private final List<class_6539> resolvers = new ArrayList<>(List.of(
            class_1163.field_5665, class_1163.field_5664, class_1163.field_5666));
    private int[] table = new int[0];
    private int slots;
    private boolean dirty = true;

    int kindOf(class_6539 resolver) {
        int kind = resolvers.indexOf(resolver);
        // Once KINDS resolvers are registered, an unknown one gets -1 and nothing changes.
        if (kind < 0 && resolvers.size() < KINDS) {
            kind = resolvers.size();
            resolvers.add(resolver);
            dirty = true;
        }
        return kind;
    }

    void reset() {
        dirty = true;
    }

    boolean update(KeyRegistry biomes, class_2378<class_1959> registry, class_1959 fallback) {
        // One extra slot for the fallback, so slot i reads key i-1: 5 keys give 6 slots and 48
        // ints.
        int size = biomes.size() + 1;
        if (!dirty && size == slots) return false;

        // The array grows to at least twice the old slot count, so it can be longer than length().
        if (table.length < size * KINDS)
            table = Arrays.copyOf(table, Math.max(size, slots * 2) * KINDS);
        for (int slot = 0; slot < size; slot++) {
            class_1959 biome = slot == 0 ? null : lookup(registry, biomes.key(slot - 1));
            if (biome == null) biome = fallback;
            for (int kind = 0; kind < KINDS; kind++)
                table[slot * KINDS + kind] =
                        kind < resolvers.size() ? tint(resolvers.get(kind), biome) : -1;
        }
        slots = size;
        dirty = false;
        return true;
    }

    int[] table() {
        return table;
    }

    int length() {
        return slots * KINDS;
    }

    private static class_1959 lookup(
            class_2378<class_1959> registry, String key
    ) {
        class_2960 id = class_2960.method_12829(key);
        return id == null ? null : registry.method_10223(id);
    }

    private static int tint(class_6539 resolver, class_1959 biome) {
        int rgb;
        try {
            rgb = resolver.getColor(biome, 0, 0);
        } catch (RuntimeException e) {
            // A resolver that throws tints the biome white.
            rgb = 0xFFFFFF;
        }
        return MaterialColors.abgr(rgb, 255);
    }
}
