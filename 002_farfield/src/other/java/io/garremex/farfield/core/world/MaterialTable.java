/*
 * Maps material ids to packed mesh properties, resolving each id lazily by looking up its key in
 * the KeyRegistry, passing it to a Resolver and caching the result. Reads go through a volatile
 * array without locking. Misses fall into a synchronized path that grows the array, fills in the
 * slot and republishes the array. Each entry packs mesh class in bits 0–3, shape in bits 4–7 and
 * height in bits 8–12, which classOf, shapeOf and heightOf unpack.
 */
package io.garremex.farfield.core.world;

import io.garremex.farfield.core.anvil.KeyRegistry;
import io.garremex.farfield.core.lod.MipBuilder;
import io.garremex.farfield.core.mesh.MaterialClassifier;

import java.util.Arrays;

public final class MaterialTable implements MaterialClassifier, MipBuilder.Shapes {

    @FunctionalInterface
    public interface Resolver {
        int resolve(String key);
    }

    /**
     * Strips any "[...]" property suffix so only the block name is compared; the three air names
     * map to AIR/EMPTY and every other key to OPAQUE/FULL.
     */
    public static final Resolver SIMPLE = key -> {
        final var name = key.indexOf('[') < 0 ? key : key.substring(0, key.indexOf('['));
        final var air = "minecraft:air".equals(name)
                || "minecraft:cave_air".equals(name)
                || "minecraft:void_air".equals(name);
        return air ? pack(AIR, EMPTY) : pack(OPAQUE, FULL);
    };

    /**
     * Marks slots that the array has grown to hold but that have not been resolved yet.
     */
    private static final int UNRESOLVED = -1;

    private final KeyRegistry keys;
    private final Resolver resolver;
    private volatile int[] packed = new int[0];

    public MaterialTable(final KeyRegistry keys, final Resolver resolver) {
        this.keys = keys;
        this.resolver = resolver;
    }

    public static int pack(final int meshClass, final int shape) {
        // Height defaults to 16 for shapes of FULL or above and for COVER, and to 0 otherwise.
        return pack(meshClass, shape, shape >= FULL ? 16 : shape == COVER ? 16 : 0);
    }

    public static int pack(final int meshClass, final int shape, final int height) {
        // For example, pack(1, 2, 16) = 1 | 32 | 4096 = 4129; heightOf reads five bits, so a
        // height of 16 fits.
        return meshClass | shape << 4 | height << 8;
    }

    @Override
    public int classOf(final int material) {
        return properties(material) & 0xF;
    }

    @Override
    public int shapeOf(final int material) {
        return properties(material) >> 4 & 0xF;
    }

    @Override
    public int heightOf(final int material) {
        return properties(material) >> 8 & 0x1F;
    }

    private int properties(final int material) {
        var values = packed;
        if (material < values.length) {
            final var value = values[material];
            if (value != UNRESOLVED) {
                return value;
            }
        }
        return resolve(material);
    }

    private synchronized int resolve(final int material) {
        var values = packed;
        if (material >= values.length) {
            // Growth example: an empty table asked for material 5 grows to 64 slots, and a 64-slot
            // table asked for material 200 grows to 201.
            final var size = Math.max(material + 1, Math.max(64, values.length * 2));
            values = Arrays.copyOf(values, size);
            Arrays.fill(values, packed.length, size, UNRESOLVED);
        }
        if (values[material] == UNRESOLVED) {
            int value;
            // A resolver that throws is cached as OPAQUE/FULL, so the key is not retried.
            try {
                value = resolver.resolve(keys.key(material));
            } catch (final RuntimeException e) {
                value = pack(OPAQUE, FULL);
            }
            values[material] = value;
        }
        // Writing the volatile field after the slot is set lets the lock-free reads in properties
        // see the new array and value.
        packed = values;
        return values[material];
    }
}
