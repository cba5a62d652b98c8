/*
 * Decodes per-material properties packed into one int and answers classifier and shape queries
 * from them. Every query goes through properties, which reads the volatile packed array without
 * locking and falls back to the synchronized resolve on a miss. resolve asks the Resolver once per
 * id, fills the cover, submerged-fluid and box side tables, then publishes the value. covered
 * registers composed covered-state keys, and resolve decodes those ids back into ground, plant and
 * quarters when they are first queried.
 */
package io.garremex.farfield.core.world;

import io.garremex.farfield.core.anvil.KeyRegistry;
import io.garremex.farfield.core.lod.MipBuilder;
import io.garremex.farfield.core.mesh.MaterialClassifier;
import io.garremex.farfield.core.mesh.ShapeBoxes;

import java.util.Arrays;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Surface-class and shape view over a demand-backed material-key registry. This table owns the
 * per-id bit metadata caches, resolved lazily from each material's string key.
 */
public final class MaterialTable implements MaterialClassifier, MipBuilder.Shapes {
    @FunctionalInterface
    public interface Resolver {
        int resolve(String key);

        default int[] boxes(String key) {
            return null;
        }

        default String fluid(String key) {
            return null;
        }
    }

    /**
     * Strips any bracketed state suffix before comparing, so "minecraft:air[x]" counts as air; the
     * three air names give AIR/EMPTY and every other key OPAQUE/FULL.
     */
    public static final Resolver SIMPLE = key -> {
        String name = key.indexOf('[') < 0 ? key : key.substring(0, key.indexOf('['));
        boolean air = name.equals("minecraft:air") || name.equals("minecraft:cave_air")
            || name.equals("minecraft:void_air");
        return air ? pack(AIR, EMPTY) : pack(OPAQUE, FULL);
    };

    private static final int UNRESOLVED = -1;
    /**
     * Bit layout: class in bits 0-3, shape 4-7, height 8-12, fluid 13, cover quarters 14-16,
     * submerged 17.
     */
    private static final int FLUID = 1 << 13;
    private static final int COVER_SHIFT = 14;
    private static final int SUBMERGED = 1 << 17;
    private static final int[] WHOLE_VOXEL = {ShapeBoxes.pack(0, 0, 0, 16, 16, 16)};

    private final KeyRegistry keys;
    private final Resolver resolver;
    private volatile int[] packed = new int[0];
    private volatile int[][] boxes = new int[0][];
    /** Decoded cover ingredient ids, indexed by material; only ids that carry one are meaningful. */
    private volatile int[] coverGround = new int[0];
    private volatile int[] coverPlant = new int[0];
    /** Fluid id of submerged-plant columns, indexed by material; only {@link #SUBMERGED} ids are meaningful. */
    private volatile int[] submergedFluid = new int[0];
    /** Composed covered-state material per {@code (ground, plant, quarters)}, memoised so every sample
     *  of the same combination gets the same id. Bounded by distinct combinations, not by samples. */
    private final ConcurrentHashMap<Long, Integer> covered = new ConcurrentHashMap<>();

    public MaterialTable(KeyRegistry keys, Resolver resolver) {
        this.keys = keys;
        this.resolver = resolver;
    }

    /**
     * Full shapes and COVER get height 16, and every other shape gets 0.
     */
    public static int pack(int meshClass, int shape) {
        return pack(meshClass, shape, shape >= FULL ? 16 : shape == COVER ? 16 : 0);
    }

    public static int pack(int meshClass, int shape, int height) {
        return meshClass | shape << 4 | height << 8;
    }

    public static int packFluid() {
        return pack(TRANSLUCENT, FULL) | FLUID;
    }

    /** A fluid material that also carries a submerged plant; its fluid id comes from
     *  {@link Resolver#fluid}. */
    public static int packSubmerged() {
        return packFluid() | SUBMERGED;
    }

    @Override
    public boolean isFluid(int material) {
        return (properties(material) & FLUID) != 0;
    }

    @Override
    public boolean hasPlant(int material) {
        return (properties(material) & SUBMERGED) != 0;
    }

    /**
     * A submerged material maps to its stored fluid id; anything else, or an id beyond the side
     * table, maps to itself.
     */
    @Override
    public int fluidOf(int material) {
        if (!hasPlant(material)) {
            return material;
        }
        int[] fluids = submergedFluid;
        return material < fluids.length ? fluids[material] : material;
    }

    /** Plants are recognised by mesh class alone, never by name. */
    @Override
    public boolean isPlant(int material) {
        return classOf(material) == PLANT;
    }

    @Override
    public int covered(int ground, int plant, int quarters) {
        // A fluid ground stays as it is and gets no cover.
        if (classOf(ground) == TRANSLUCENT) {
            return ground;
        }
        int quarter = Math.max(1, Math.min(CoveredKey.MAX_QUARTERS, quarters));
        // Quarters were clamped to 1..MAX_QUARTERS above. The memo key puts ground from bit 32,
        // plant from bit 3 and quarter lowest, so ground 10, plant 4, quarter 1 gives 10<<32 | 33.
        // On a miss the composed string key is registered to get a fresh id.
        return covered.computeIfAbsent((long) ground << 32 | (long) plant << 3 | quarter,
                memoKey -> keys.id(new CoveredKey(quarter, keys.key(plant), keys.key(ground)).key())).intValue();
    }

    @Override
    public int coverOf(int material) {
        return properties(material) >> COVER_SHIFT & 7;
    }

    @Override
    public int groundOf(int material) {
        if (coverOf(material) == 0) {
            return material;
        }
        int[] grounds = coverGround;
        return material < grounds.length ? grounds[material] : material;
    }

    @Override
    public int plantOf(int material) {
        if (coverOf(material) == 0) {
            return -1;
        }
        int[] plants = coverPlant;
        return material < plants.length ? plants[material] : -1;
    }

    @Override
    public int shapeOf(int material) {
        return properties(material) >> 4 & 0xF;
    }

    @Override
    public int heightOf(int material) {
        return properties(material) >> 8 & 0x1F;
    }

    @Override
    public int boxCount(int material) {
        // Only SHAPED materials report boxes; classOf resolves the id first, and that fills the
        // box table boxesOf then reads.
        return classOf(material) != SHAPED ? 0 : boxesOf(material).length;
    }

    @Override
    public int box(int material, int index) {
        return classOf(material) != SHAPED ? 0 : boxesOf(material)[index];
    }

    /**
     * Lock-free read first; a miss re-reads under the same lock resolve holds, so an entry stored
     * by another thread is seen.
     */
    private int[] boxesOf(int material) {
        int[][] table = boxes;
        if (material < table.length && table[material] != null) {
            return table[material];
        }
        synchronized (this) {
            return boxes[material];
        }
    }

    @Override
    public int classOf(int material) {
        return properties(material) & 0xF;
    }

    /**
     * A resolved slot is returned without locking; only out-of-range or UNRESOLVED slots take the
     * synchronized resolve.
     */
    private int properties(int material) {
        int[] current = packed;
        if (material < current.length) {
            int value = current[material];
            if (value != UNRESOLVED) return value;
        }
        return resolve(material);
    }

    private synchronized int resolve(int material) {
        int[] current = packed;
        if (material >= current.length) {
            // Grows to at least material+1, at least 64 and at least double: an empty table and id
            // 5 give 64, length 64 and id 70 give 128, length 128 and id 300 give 301.
            int size = Math.max(material + 1, Math.max(64, current.length * 2));
            current = Arrays.copyOf(current, size);
            // Only the new tail is filled, starting at the old length, so already resolved values
            // are kept.
            Arrays.fill(current, packed.length, size, UNRESOLVED);
        }
        if (current[material] == UNRESOLVED) {
            String key = keys.key(material);
            int value;
            // A resolver exception makes the material an opaque full block rather than failing the
            // query.
            try {
                value = resolver.resolve(key);
            } catch (RuntimeException e) {
                value = pack(OPAQUE, FULL);
            }
            // Keys composed by covered parse back here. Ground and plant ids go into the side
            // tables, which are copied to the packed size only when too short, and the parsed
            // quarters, capped, replace the resolver's cover bits.
            CoveredKey cover = CoveredKey.parse(key);
            if (cover != null) {
                int[] grounds = coverGround.length > material ? coverGround
                        : Arrays.copyOf(coverGround, current.length);
                int[] plants = coverPlant.length > material ? coverPlant
                        : Arrays.copyOf(coverPlant, current.length);
                grounds[material] = keys.id(cover.ground());
                plants[material] = keys.id(cover.plant());
                coverGround = grounds;
                coverPlant = plants;
                value = (value & ~(7 << COVER_SHIFT)) | (Math.min(CoveredKey.MAX_QUARTERS, cover.quarters()) << COVER_SHIFT);
            }
            if ((value & SUBMERGED) != 0) {
                String fluid;
                try {
                    fluid = resolver.fluid(key);
                } catch (RuntimeException e) {
                    fluid = null;
                }
                // Without a fluid name, whether null or from an exception, the submerged flag is
                // dropped, so hasPlant stays false and fluidOf returns the id itself.
                if (fluid == null) {
                    value &= ~SUBMERGED;
                } else {
                    int[] fluids = submergedFluid.length > material ? submergedFluid
                            : Arrays.copyOf(submergedFluid, current.length);
                    fluids[material] = keys.id(fluid);
                    submergedFluid = fluids;
                }
            }
            if ((value & 0xF) == SHAPED) {
                int[][] boxTable = boxes;
                if (material >= boxTable.length) {
                    boxTable = Arrays.copyOf(boxTable, current.length);
                }
                boxTable[material] = shapeBoxes(key);
                boxes = boxTable;
            }
            // The value is stored after the side tables are filled, and packed is assigned last,
            // so a lookup that sees the value finds its cover, fluid and box entries.
            current[material] = value;
        }
        packed = current;
        return current[material];
    }

    private int[] shapeBoxes(String key) {
        int[] result;
        try {
            result = resolver.boxes(key);
        } catch (RuntimeException e) {
            result = null;
        }
        // Missing, empty or failing boxes fall back to one full 0..16 box.
        if (result == null || result.length == 0) {
            return WHOLE_VOXEL;
        }
        // The array is copied and truncated to ShapeBoxes.MAX, so later changes to the resolver's
        // array don't reach the table.
        return result.length > ShapeBoxes.MAX ? Arrays.copyOf(result, ShapeBoxes.MAX) : result.clone();
    }
}
