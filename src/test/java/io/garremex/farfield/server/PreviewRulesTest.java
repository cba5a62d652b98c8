package io.garremex.farfield.server;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import net.minecraft.class_1937;
import net.minecraft.class_2874;
import net.minecraft.class_3218;
import net.minecraft.class_3754;
import net.minecraft.class_6910;
import net.minecraft.class_6916;
import net.minecraft.class_7243;
import net.minecraft.class_7887;
import net.minecraft.server.MinecraftServer;

/** The rules the noise preview rests on: column caches, tree kinds read from biomes, village placement. */
class PreviewRulesTest {
    @TempDir
    Path dir;

    private class_3218 overworld() {
        return new class_3218(new MinecraftServer(dir, false, null), class_1937.field_25179,
                new class_2874(true, false, -64, 384), 12345, class_3754.overworld());
    }

    @Test
    void columnCachesAnswerAsTheTreeDoesAndComputeOncePerColumn() {
        // The overworld's final density, wrapped and bare, over a walk that repeats columns at other
        // heights and then moves by one block on each axis.
        class_6910 density = overworld().method_14178().method_41248().method_42370().comp_487();
        class_6910 wrapped = ColumnDensity.of(density);
        int[][] walk = {{3, 64, 5}, {3, 10, 5}, {4, 10, 5}, {4, 10, 6}, {4, 80, 6}, {3, 64, 5}, {0, 0, 0}, {-7, 90, 130}};
        for (int[] p : walk) {
            class_6910.class_6914 at = new class_6910.class_6914(p[0], p[1], p[2]);
            assertEquals(density.method_40464(at), wrapped.method_40464(at), 1e-12, () -> java.util.Arrays.toString(p));
        }

        // A flat-cached column noise under a height gradient: one evaluation per column, right values.
        Counting column = new Counting();
        class_6910 tree = ColumnDensity.of(class_6916.add(class_6916.yClampedGradient(0, 100, 1, -1), class_6916.flatCache(column)));
        for (int y = 0; y <= 100; y += 10) {
            assertEquals(1 - y / 50.0 + 3005, tree.method_40464(new class_6910.class_6914(3, y, 5)), 1e-9);
        }
        assertEquals(1, column.calls);
        assertEquals(4005, tree.method_40464(new class_6910.class_6914(4, 50, 5)), 1e-9);
        assertEquals(3006, tree.method_40464(new class_6910.class_6914(3, 50, 6)), 1e-9);
        assertEquals(3, column.calls);
    }

    @Test
    void treeKindsFollowTheBiomesVegetation() {
        PreviewTrees trees = new PreviewTrees();
        // Forest: 5 to 9 trees a chunk, three in ten tall oaks, seven in ten oaks, both blob crowns on soil.
        PreviewTrees.BiomeTrees forest = trees.of(class_7887.FOREST);
        assertEquals(7.0, forest.total(), 1e-9);
        assertEquals(2, forest.specs().size(), forest.specs()::toString);
        int tall = forest.specs().get(0).height() > forest.specs().get(1).height() ? 0 : 1;
        assertEquals(2.1, forest.perChunk()[tall], 1e-6);
        assertEquals(4.9, forest.perChunk()[1 - tall], 1e-6);
        for (PreviewTrees.Spec s : forest.specs()) {
            assertEquals(0, s.shape());
            assertEquals(PreviewTrees.Ground.SOIL, s.ground());
            assertTrue(s.leaves() != null && s.height() >= 4 && s.radius() >= 1, s::toString);
        }
        assertFalse(forest.plants().isEmpty());
        // Whatever r, pick lands on a kind in proportion: below 0.3 of the total is the first entry.
        assertEquals(forest.specs().get(0), forest.pick(forest.perChunk()[0] / forest.total() - 1e-9));
        assertEquals(forest.specs().get(1), forest.pick(forest.perChunk()[0] / forest.total() + 1e-9));

        // Snowy taiga grows spruces (shape 4); the desert a cactus column on sand, a third of the chunks.
        assertEquals(4, trees.of(class_7887.SNOWY_TAIGA).specs().get(0).shape());
        PreviewTrees.BiomeTrees desert = trees.of(class_7887.DESERT);
        assertEquals(1, desert.specs().size(), desert.specs()::toString);
        PreviewTrees.Spec cactus = desert.specs().get(0);
        assertEquals(3, cactus.shape());
        assertEquals(PreviewTrees.Ground.SAND, cactus.ground());
        assertEquals(2, cactus.height());
        assertEquals(10 * 0.15 / 3, desert.total(), 1e-9);
        assertEquals(PreviewTrees.BiomeTrees.NONE, trees.of(class_7887.OCEAN));
    }

    @Test
    void villagesLieOnThePlacementGridWhateverTheAreaIsSplitAt() {
        PreviewVillages villages = new PreviewVillages(overworld());
        List<PreviewVillages.Village> all = villages.within(-6000, -6000, 6000, 6000, (x, z) -> class_7887.FOREST);
        assertTrue(all.size() > 20, all::toString);
        // The same area split at a block that is not a region edge finds the same villages.
        List<PreviewVillages.Village> west = villages.within(-6000, -6000, 136, 6000, (x, z) -> class_7887.FOREST);
        List<PreviewVillages.Village> east = villages.within(137, -6000, 6000, 6000, (x, z) -> class_7887.FOREST);
        Set<PreviewVillages.Village> split = new HashSet<>(west);
        split.addAll(east);
        assertEquals(west.size() + east.size(), split.size());
        assertEquals(new HashSet<>(all), split);
        assertEquals(all, villages.within(-6000, -6000, 6000, 6000, (x, z) -> class_7887.FOREST));
        Set<Long> regions = new HashSet<>();
        for (PreviewVillages.Village v : all) {
            // Chunk centres, in the first 34 - 8 chunks of their region, one to a region.
            assertEquals(8, Math.floorMod(v.x(), 16), v::toString);
            assertEquals(8, Math.floorMod(v.z(), 16), v::toString);
            assertTrue(Math.floorMod(v.x() >> 4, 34) < 26 && Math.floorMod(v.z() >> 4, 34) < 26, v::toString);
            assertTrue(regions.add(((long) Math.floorDiv(v.x() >> 4, 34) << 32) ^ Math.floorDiv(v.z() >> 4, 34)), v::toString);
            assertEquals(PreviewVillages.PLAINS, v.style());
        }
        // The biome picks the structure: desert villages in the desert, none in the ocean.
        assertTrue(villages.within(-6000, -6000, 6000, 6000, (x, z) -> class_7887.DESERT).stream()
                .allMatch(v -> v.style() == PreviewVillages.DESERT));
        assertTrue(villages.within(-6000, -6000, 6000, 6000, (x, z) -> class_7887.OCEAN).isEmpty());

        // Houses: the same layout every time, apart, on dry ground only.
        PreviewVillages.Village v = all.get(0);
        List<PreviewVillages.House> houses = PreviewVillages.houses(v, 12345, 63, (x, z) -> 70);
        assertEquals(houses, PreviewVillages.houses(v, 12345, 63, (x, z) -> 70));
        assertTrue(houses.size() >= 5 && houses.size() <= 17, houses::toString);
        for (PreviewVillages.House h : houses) {
            assertEquals(69, h.floor());
            assertTrue(h.top() == 74 || h.top() == 75, h::toString);
            assertTrue(Math.abs(h.x() - v.x()) <= PreviewVillages.RADIUS && Math.abs(h.z() - v.z()) <= PreviewVillages.RADIUS, h::toString);
            for (PreviewVillages.House o : houses) {
                assertTrue(o == h || h.x() + h.width() + 2 <= o.x() || o.x() + o.width() + 2 <= h.x()
                        || h.z() + h.depth() + 2 <= o.z() || o.z() + o.depth() + 2 <= h.z(), h + " " + o);
            }
        }
        assertTrue(PreviewVillages.houses(v, 12345, 63, (x, z) -> 63).isEmpty());
    }

    /** x * 1000 + z, counting its evaluations. */
    private static final class Counting implements class_6910 {
        int calls;

        @Override
        public double method_40464(class_6910.class_6912 c) {
            calls++;
            return c.comp_371() * 1000 + c.comp_373();
        }

        @Override
        public class_6910 method_40469(class_6910.class_6915 visitor) {
            return visitor.apply(this);
        }

        @Override
        public double comp_377() {
            return -1e9;
        }

        @Override
        public double comp_378() {
            return 1e9;
        }

        @Override
        public class_7243<? extends class_6910> method_41062() {
            return class_7243.of("test:counting");
        }
    }
}
