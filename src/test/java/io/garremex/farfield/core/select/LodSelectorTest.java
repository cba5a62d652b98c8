package io.garremex.farfield.core.select;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import io.garremex.farfield.core.LodKey;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.LongPredicate;

import org.junit.jupiter.api.Test;

/** Which level of detail the selector draws where, set up as the renderer sets it up (5 levels). */
class LodSelectorTest {
    private static final double X = 100.5, Y = 70, Z = -40.25, LIMIT = 2000;

    private static List<Long> select(LodSelector selector, LongPredicate ready, List<Long> wanted) {
        List<Long> drawn = new ArrayList<>();
        LodSelector.Sections sections = new LodSelector.Sections() {
            @Override public boolean exists(long key) { return true; }
            @Override public boolean ready(long key) { return ready.test(key); }
        };
        selector.select(X, Y, Z, -64, 320, LIMIT, sections, drawn::add, wanted::add);
        return drawn;
    }

    /** The level drawn over a point: exactly one drawn section may hold it; -1 when none does. */
    private static int levelAt(List<Long> drawn, double x, double y, double z) {
        int level = -1;
        for (long k : drawn) {
            int size = 32 << LodKey.level(k);
            if (Math.floor(x / size) == LodKey.x(k) && Math.floor(y / size) == LodKey.y(k)
                    && Math.floor(z / size) == LodKey.z(k)) {
                assertEquals(-1, level, "two sections drawn over " + x + "," + y + "," + z);
                level = LodKey.level(k);
            }
        }
        return level;
    }

    @Test
    void levelsCoarsenWithDistanceUpToTheLimitAndFollowThePixelsPerVoxel() {
        // As the renderer derives it: split within focal / (32 * pixels per voxel) section sizes,
        // here a focal length of 771 px at 6 and at 2 pixels per voxel.
        double coarse = 771 / (32 * 6.0), fine = 771 / (32 * 2.0);
        List<Long> wanted = new ArrayList<>();
        List<Long> coarseDrawn = select(new LodSelector(5, coarse), k -> true, wanted);
        List<Long> fineDrawn = select(new LodSelector(5, fine), k -> true, wanted);
        assertTrue(wanted.isEmpty());
        for (List<Long> drawn : List.of(coarseDrawn, fineDrawn)) {
            double detail = drawn == coarseDrawn ? coarse : fine;
            int previous = 0;
            for (double r = 0; r < LIMIT; r += 8) {
                int level = levelAt(drawn, X + r, Y, Z);
                assertTrue(level >= previous, "level falls from " + previous + " to " + level + " at " + r);
                // Never coarser than the rule allows (a level-L section is kept whole only from
                // detail * its size away) and never finer (its parent split under detail * 2 sizes).
                assertTrue(level == 0 || r >= detail * (32 << level), "level " + level + " at " + r);
                assertTrue(level == 4 || r < (detail + 1) * (64 << level), "level " + level + " at " + r);
                previous = level;
            }
            assertTrue(previous >= 2, "far sections not coarsened: " + previous);
            for (long k : drawn) {
                int size = 32 << LodKey.level(k);
                double dx = Math.max(0, Math.max(LodKey.x(k) * size - X, X - (LodKey.x(k) + 1) * size));
                double dz = Math.max(0, Math.max(LodKey.z(k) * size - Z, Z - (LodKey.z(k) + 1) * size));
                assertTrue(Math.hypot(dx, dz) <= LIMIT, "drawn past the limit: " + LodKey.toString(k));
            }
        }
        // Fewer pixels per voxel: the same place is drawn at a finer level.
        assertTrue(levelAt(fineDrawn, X - 1500, Y, Z + 300) < levelAt(coarseDrawn, X - 1500, Y, Z + 300));
    }

    @Test
    void aSectionNotReadyKeepsItsParentDrawnUntilItFirstLoadsThenTheSplitHolds() {
        long here = LodKey.pack(0, Math.floorDiv((int) X, 32), Math.floorDiv((int) Y, 32), Math.floorDiv((int) Z, 32));
        long parent = LodKey.parent(here);
        long sibling = LodKey.pack(0, LodKey.x(here) ^ 1, LodKey.y(here), LodKey.z(here));
        LodSelector selector = new LodSelector(5, 4.0);
        List<Long> wanted = new ArrayList<>();
        List<Long> drawn = select(selector, k -> k != here, wanted);
        assertEquals(List.of(here), wanted);
        assertTrue(drawn.contains(parent) && !drawn.contains(sibling) && selector.fallbacks() == 1);

        assertTrue(select(selector, k -> true, new ArrayList<>()).contains(sibling));
        // Once split, a child that reloads is asked for again, but the coarse parent does not return.
        wanted.clear();
        drawn = select(selector, k -> k != here, wanted);
        assertEquals(Set.of(here), new HashSet<>(wanted));
        assertTrue(!drawn.contains(parent) && drawn.contains(sibling) && levelAt(drawn, X, Y, Z) == -1);
    }
}
