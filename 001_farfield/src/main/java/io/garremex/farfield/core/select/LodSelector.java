/*
 * Chooses which octree sections to draw around a camera and which to request. select visits each
 * top-level cell within maxDistance horizontally and within minY..maxY, and visit descends into a
 * cell's eight children while the camera is within the split distance and those children are
 * ready; otherwise it draws the cell if ready or passes it to want. Split keys carry over to the
 * next call, so a split holds while children reload.
 */
package io.garremex.farfield.core.select;

import io.garremex.farfield.core.LodKey;

import java.util.HashSet;
import java.util.Set;
import java.util.function.LongConsumer;
import java.util.function.LongPredicate;

public final class LodSelector {

    /**
     * exists says a section has data at all, ready says it can be drawn now; a key that exists but
     * is not ready gets requested.
     */
    public interface Sections {
        boolean exists(long key);

        boolean ready(long key);
    }

    private final int levels;
    private double detail;
    private LongPredicate inView;
    private double outsideDetail = Double.MAX_VALUE;
    private int fallbacks;
    // Keys split in the previous pass; they stay split even while a child is still loading.
    private Set<Long> descended = new HashSet<>();
    /**
     * Keys split in the current pass; cleared at the start of select and swapped into descended at
     * the end, so both sets are reused.
     */
    private Set<Long> descending = new HashSet<>();

    public LodSelector(int levels, double detail) {
        this.levels = levels;
        this.detail = detail;
    }

    public double detail() {
        return detail;
    }

    public void setDetail(double detail) {
        this.detail = detail;
    }

    public void setOutsideView(LongPredicate inView, double detail) {
        this.inView = inView;
        this.outsideDetail = detail;
    }

    public int fallbacks() {
        return fallbacks;
    }

    public void select(double camX, double camY, double camZ, int minY, int maxY, double maxDistance,
            Sections sections, LongConsumer draw, LongConsumer want) {
        fallbacks = 0;
        descending.clear();
        int top = levels - 1;
        // Top-level cell edge in blocks: with levels 5, top is 4 and size is 32 << 4 = 512.
        int size = 32 << top;
        int minCX = Math.floorDiv((int) Math.floor(camX - maxDistance), size);
        int maxCX = Math.floorDiv((int) Math.floor(camX + maxDistance), size);
        int minCZ = Math.floorDiv((int) Math.floor(camZ - maxDistance), size);
        int maxCZ = Math.floorDiv((int) Math.floor(camZ + maxDistance), size);
        int minCY = Math.floorDiv(minY, size);
        // maxY is exclusive: minY 0 and maxY 512 give only row 0.
        int maxCY = Math.floorDiv(maxY - 1, size);
        for (int cx = minCX; cx <= maxCX; cx++) {
            for (int cz = minCZ; cz <= maxCZ; cz++) {
                for (int cy = minCY; cy <= maxCY; cy++) {
                    visit(LodKey.pack(top, cx, cy, cz), camX, camY, camZ, maxDistance, sections, draw, want);
                }
            }
        }
        Set<Long> keep = descended;
        descended = descending;
        descending = keep;
    }

    private void visit(long key, double camX, double camY, double camZ, double maxDistance,
            Sections sections, LongConsumer draw, LongConsumer want) {
        if (!sections.exists(key)) {
            return;
        }
        int level = LodKey.level(key);
        int size = 32 << level;
        double minX = (double) LodKey.x(key) * size;
        double minY = (double) LodKey.y(key) * size;
        double minZ = (double) LodKey.z(key) * size;
        double dx = Math.max(0, Math.max(minX - camX, camX - (minX + size)));
        double dz = Math.max(0, Math.max(minZ - camZ, camZ - (minZ + size)));
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        if (horizontal > maxDistance) {
            return;
        }
        double dy = Math.max(0, Math.max(minY - camY, camY - (minY + size)));
        double distance = Math.sqrt(horizontal * horizontal + dy * dy);

        double split = inView != null && outsideDetail < detail
                && !inView.test(key) ? outsideDetail : detail;
        // Split when the box is nearer than split edge lengths: with detail 2, a level-1 section
        // (edge 64) splits under 128 blocks.
        if (level > 0 && distance < split * size) {
            boolean childrenReady = true;
            int baseX = LodKey.x(key) * 2;
            int baseY = LodKey.y(key) * 2;
            int baseZ = LodKey.z(key) * 2;
            // Child c uses bit 0 for x, bit 1 for z and bit 2 for y, the same order buildParent in
            // LodWorld uses.
            for (int c = 0; c < 8; c++) {
                long child = LodKey.pack(level - 1,
                        baseX + (c & 1), baseY + (c >> 2), baseZ + ((c >> 1) & 1));
                if (sections.exists(child) && !sections.ready(child)) {
                    childrenReady = false;
                    want.accept(child);
                }
            }
            // A section split last pass stays split even while a child is loading, so the view
            // does not fall back to the coarse section; its children then request themselves.
            if (childrenReady || descended.contains(key)) {
                descending.add(key);
                for (int c = 0; c < 8; c++) {
                    visit(LodKey.pack(level - 1, baseX + (c & 1), baseY + (c >> 2), baseZ + ((c >> 1) & 1)),
                            camX, camY, camZ, maxDistance, sections, draw, want);
                }
                return;
            }
        }
        if (sections.ready(key)) {
            // Drawn here although close enough to split, because a child was not ready: counted as
            // a fallback.
            if (level > 0 && distance < split * size) {
                fallbacks++;
            }
            draw.accept(key);
        } else {
            want.accept(key);
        }
    }
}
