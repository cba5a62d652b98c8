package io.garremex.farfield.core.select;

import io.garremex.farfield.core.LodKey;

import java.util.HashSet;
import java.util.Set;
import java.util.function.LongConsumer;

/**
 * The level-of-detail selection rule over an implicit octree.
 *
 * <p>Every level tiles space in cubes of {@code 32 << level} blocks. A node
 * draws itself when the camera is far enough away for the level's cube,
 * otherwise it recurses into its eight children.
 *
 * <p>To avoid flickering between levels while data streams in:
 * <ul>
 *   <li>If every existing child is ready, descending is free.
 *   <li>Otherwise descending is allowed only if the node was already descended
 *       into last frame; the children that aren't ready are requested.
 * </ul>
 * An unready node is never drawn; it is requested instead.
 *
 * <p>One instance, reused across frames.
 */
public final class LodSelector {

    /** Anything with a key set you can ask for. */
    public interface Sections {
        boolean exists(long key);

        boolean ready(long key);
    }

    private final int levels;
    private double detail; // distance threshold as a multiple of a node's size
    private int fallbacks; // downgrades from wanted detail to ready data

    /**
     * Keys descended into during the previous select; the two sets are swapped at the end rather
     * than reallocated.
     */
    private Set<Long> descended = new HashSet<>();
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

    /** Number of "wanted detail not ready yet, drew coarser instead" cases from the last selection. */
    public int fallbacks() {
        return fallbacks;
    }

    /**
     * @param camX camera position
     * @param maxDistance horizontal cull distance in blocks
     * @param minY block Y range to consider.
     * @param maxY exclusive
     * @param draw receives keys to render
     * @param want receives keys that aren't ready yet
     */
    public void select(double camX, double camY, double camZ, int minY, int maxY, double maxDistance,
            Sections sections, LongConsumer draw, LongConsumer want) {
        fallbacks = 0;
        descending.clear();
        int top = levels - 1;
        // Example: 5 levels give top 4 and cubes of 512 blocks.
        int size = 32 << top;
        // floorDiv rounds toward negative infinity, so block -1 falls in cell -1, not 0.
        int x0 = Math.floorDiv((int) Math.floor(camX - maxDistance), size);
        int x1 = Math.floorDiv((int) Math.floor(camX + maxDistance), size);
        int z0 = Math.floorDiv((int) Math.floor(camZ - maxDistance), size);
        int z1 = Math.floorDiv((int) Math.floor(camZ + maxDistance), size);
        int y0 = Math.floorDiv(minY, size);
        // maxY is exclusive: with minY -64, maxY 320 and size 512, y runs from -1 to 0.
        int y1 = Math.floorDiv(maxY - 1, size);
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                for (int y = y0; y <= y1; y++) {
                    visit(LodKey.pack(top, x, y, z), camX, camY, camZ, maxDistance, sections, draw, want);
                }
            }
        }
        // Descents from this view become the commitment state for the next.
        Set<Long> t = descended;
        descended = descending;
        descending = t;
    }

    private void visit(long key, double camX, double camY, double camZ, double maxDistance,
            Sections sections, LongConsumer draw, LongConsumer want) {
        if (!sections.exists(key)) {
            return; // nothing here, also no descent into nothing
        }
        int level = LodKey.level(key);
        int size = 32 << level;
        double minX = LodKey.x(key) * (double) size;
        double minY = LodKey.y(key) * (double) size;
        double minZ = LodKey.z(key) * (double) size;
        // Horizontal distance culls whole columns.
        double dx = Math.max(0, Math.max(minX - camX, camX - (minX + size)));
        double dz = Math.max(0, Math.max(minZ - camZ, camZ - (minZ + size)));
        double horizontal = Math.sqrt(dx * dx + dz * dz);
        // The whole subtree is skipped: children lie inside the parent, so none is closer.
        if (horizontal > maxDistance) {
            return;
        }
        // Full 3D distance decides detail.
        double dy = Math.max(0, Math.max(minY - camY, camY - (minY + size)));
        double distance = Math.sqrt(horizontal * horizontal + dy * dy);
        // Example: detail 2 on level 1 (64 blocks) descends within 128 blocks. Level 0 has no
        // children and always draws.
        if (level > 0 && distance < detail * size) {
            boolean childrenReady = true;
            for (int i = 0; i < 8; i++) {
                // Bit 0 of i picks the x half, bit 2 the y half and bit 1 the z half; each child
                // coordinate is twice the parent's plus that bit.
                long child = LodKey.pack(level - 1, LodKey.x(key) * 2 + (i & 1),
                        LodKey.y(key) * 2 + (i >> 2), LodKey.z(key) * 2 + ((i >> 1) & 1));
                // Missing children never block descent; the recursion just returns on them.
                if (sections.exists(child) && !sections.ready(child)) {
                    childrenReady = false;
                    // Requested even when no descent happens this frame, so the finer data keeps
                    // streaming in.
                    want.accept(child); // request children that aren't ready yet
                }
            }
            // Descend when every existing child is ready, or keep a descent
            // already made last frame.
            if (childrenReady
                    || descended.contains(key)) {
                // Recorded so the next frame may keep this descent while some children are still
                // not ready.
                descending.add(key);
                for (int i = 0; i < 8; i++) {
                    long child = LodKey.pack(level - 1, LodKey.x(key) * 2 + (i & 1),
                            LodKey.y(key) * 2 + (i >> 2), LodKey.z(key) * 2 + ((i >> 1) & 1));
                    visit(child, camX, camY, camZ, maxDistance, sections, draw, want);
                }
                return;
            }
        }
        // Reached when the node is far enough away, or wanted finer detail but could not descend.
        if (sections.ready(key)) {
            if (level > 0 && distance < detail * size) {
                // Counted only when this node would have descended had its children been ready.
                fallbacks++;
            }
            draw.accept(key);
        } else {
            want.accept(key);
        }
    }
}
