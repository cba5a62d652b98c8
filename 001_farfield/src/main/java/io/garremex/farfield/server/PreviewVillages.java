package io.garremex.farfield.server;

import io.garremex.farfield.Farfield;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
import java.util.function.IntBinaryOperator;

import net.minecraft.class_1923;
import net.minecraft.class_1959;
import net.minecraft.class_3195;
import net.minecraft.class_3218;
import net.minecraft.class_6872;
import net.minecraft.class_6880;
import net.minecraft.class_7045;
import net.minecraft.class_7059;
import net.minecraft.class_7869;

/**
 * The villages in an area, answered by the structure placements themselves rather than by our
 * own spacing numbers: a structure set hands out one candidate chunk per {@code spacing}-sized
 * region and the placement decides whether that candidate is used.
 */
final class PreviewVillages {
    static final int PLAINS = 0;
    static final int DESERT = 1;
    static final int SAVANNA = 2;
    static final int TAIGA = 3;
    static final int SNOWY = 4;

    /** how far a village's footprint can reach from its center */
    static final int RADIUS = 56;

    private final class_7869 state;

    /** A settlement at a world position, in the style of its village structure. */
    record Village(int x, int z, int style) {
    }

    /** A building of a village, as a footprint with its floor and roof heights. */
    record House(int x, int z, int width, int depth, int floor, int top) {
    }

    /** A structure set's random spread placement and the village structures it holds. */
    private record Set(class_6872 placement, List<class_6880<class_3195>> villages) {
    }

    private final List<Set> sets = new ArrayList<>();

    PreviewVillages(class_3218 level) {
        this.state = level.method_14178().method_46642();
        for (class_6880<class_7059> set : state.method_46697()) {
            if (!(set.comp_349().comp_511() instanceof class_6872 placement)) continue;
            List<class_6880<class_3195>> villages = new ArrayList<>();
            for (class_7059.class_7060 entry : set.comp_349().comp_510()) {
                // Only entries passing this tag check count as villages.
                if (entry.comp_512().method_40220(class_7045.field_37045)) villages.add(entry.comp_512());
            }
            // Sets holding no villages are not searched.
            if (!villages.isEmpty()) sets.add(new Set(placement, villages));
        }
        Farfield.LOG.info("Noise preview of {}: {} village structure sets",
                level.method_27983().method_29177(), sets.size());
    }


    /** The biome at a block column. */
    @FunctionalInterface
    interface BiomeAt {
        class_6880<class_1959> biome(int x, int z);
    }

    /**
     * Villages whose center lies within the rectangle, each taking the first village structure
     * of its set that the biome there allows.
     */
    List<Village> within(int x0, int z0, int x1, int z1, BiomeAt biomeAt) {
        List<Village> out = new ArrayList<>();
        for (Set set : sets) {
            int spacing = set.placement.method_41632();
            // Block bounds go to chunks and then to spacing-sized regions; floorDiv rounds
            // negatives down, so block -16 with spacing 34 is region -1.
            for (int rz = Math.floorDiv(z0 >> 4, spacing); rz <= Math.floorDiv(z1 >> 4, spacing); rz++) {
                for (int rx = Math.floorDiv(x0 >> 4, spacing); rx <= Math.floorDiv(x1 >> 4, spacing); rx++) {
                    try {
                        // One candidate chunk per region, found from the region's first chunk and
                        // the structure seed.
                        class_1923 chunk = set.placement.method_40169(state.method_46714(), rx * spacing, rz * spacing);
                        int x = chunk.method_33940();
                        int z = chunk.method_33942();
                        // The region holds the candidate, but the candidate itself may lie outside
                        // the rectangle.
                        if (x < x0 || x > x1 || z < z0 || z > z1) continue;
                        // The placement may still turn the candidate down.
                        if (!set.placement.method_41639(state, chunk.field_9181, chunk.field_9180)) continue;
                        class_6880<class_1959> biome = biomeAt.biome(x, z);
                        for (class_6880<class_3195> village : set.villages) {
                            if (village.comp_349().method_41607().method_40241(biome)) {
                                out.add(new Village(x, z, style(village)));
                                // One village per candidate, in the first structure of the set
                                // whose biomes include the biome there.
                                break;
                            }
                        }
                    } catch (RuntimeException e) {
                        // a placement we cannot evaluate places nothing
                    }
                }
            }
        }
        return out;
    }

    private static int style(class_6880<class_3195> village) {
        // Substrings are tested in this order, so a name with both "snowy" and "taiga" is SNOWY;
        // unmatched or unnamed ones are PLAINS.
        String name = village.method_40230().map(k -> k.method_29177().method_12832()).orElse("");
        if (name.contains("desert")) return DESERT;
        if (name.contains("savanna")) return SAVANNA;
        if (name.contains("snowy")) return SNOWY;
        if (name.contains("taiga")) return TAIGA;
        return PLAINS;
    }

    /**
     * The buildings of a village as footprints, seeded from the world seed and the village
     * position so the layout comes out the same every time, placed at random around the center
     * and rejected where they overlap a neighbor.
     */
    static List<House> houses(Village v, long seed, int seaLevel, IntBinaryOperator surface) {
        // The world seed and village position fix the layout, so a village comes out the same on
        // every call.
        Random random = new Random(seed ^ v.x() * 341873128712L ^ v.z() * 132897987541L ^ 0x5eedL);
        // Aims for 10 to 17 houses with at most eight tries for each, and may end with fewer.
        int n = 10 + random.nextInt(8);
        List<House> houses = new ArrayList<>();
        for (int attempt = 0; attempt < n * 8 && houses.size() < n; attempt++) {
            double angle = random.nextDouble() * Math.PI * 2;
            // The first try sits on the center; later ones fall 8 to 45 blocks out.
            int distance = attempt == 0 ? 0 : 8 + random.nextInt(38);
            int width = 5 + random.nextInt(5);
            int depth = 5 + random.nextInt(5);
            // The footprint is centred on the chosen point.
            int x = v.x() + (int) Math.round(Math.cos(angle) * distance) - width / 2;
            int z = v.z() + (int) Math.round(Math.sin(angle) * distance) - depth / 2;
            boolean overlaps = false;
            for (House h : houses) {
                // Footprints must stay at least two blocks apart on one axis.
                if (x < h.x() + h.width() + 2 && h.x() < x + width + 2
                        && z < h.z() + h.depth() + 2 && h.z() < z + depth + 2) {
                    overlaps = true;
                    break;
                }
            }
            if (overlaps) continue;
            int center = surface.applyAsInt(x + width / 2, z + depth / 2);
            int low = Math.min(Math.min(surface.applyAsInt(x, z), surface.applyAsInt(x + width - 1, z)),
                    Math.min(surface.applyAsInt(x, z + depth - 1), surface.applyAsInt(x + width - 1, z + depth - 1)));
            // dry ground only, and no cliff it has to hang off
            if (center <= seaLevel || center - low > 6) continue;
            // The floor sits one below the lowest corner so no corner floats; the roof rises 4 or
            // 5 above the center.
            houses.add(new House(x, z, width, depth, low - 1, center + 4 + random.nextInt(2)));
        }
        return houses;
    }
}
