/*
 * Reduces the 32×32×32 block range of a LodSection to an 8×8 grid of surface biomes. columns walks
 * each column of 4-block cells from the top down and stops at the first cell that hasMatter
 * reports as non-air. It stores that cell's biome plus 2 at index cz*8+cx, which leaves 0 free for
 * columns with no matter.
 */
package io.garremex.farfield.core.mesh;

import io.garremex.farfield.core.lod.LodSection;

/**
 * セクションを 4×4×4 のセルに分け、各列で物質を含む最上段セルのバイオームを求める。
 */
public final class SurfaceBiomes {

    private static final int CELLS = 8;
    private static final int CELL = 4;

    private SurfaceBiomes() {
    }

    /** 列ごとに最上段の非空気セルのバイオーム + 2 を返す。物質の無い列は 0。 */
    public static int[] columns(LodSection section, MaterialClassifier classifier, int[] out) {
        // A non-null out array is reused and must hold at least 64 entries; each of those entries
        // is reset and rewritten.
        int[] columns = out != null ? out : new int[CELLS * CELLS];
        for (int cz = 0; cz < CELLS; ++cz) {
            for (int cx = 0; cx < CELLS; ++cx) {
                columns[cz * CELLS + cx] = 0;
                for (int cy = CELLS - 1; cy >= 0; --cy) {
                    if (hasMatter(section, classifier, cx, cy, cz)) {
                        columns[cz * CELLS + cx] = section.biome(cx, cy, cz) + 2;
                        break;
                    }
                }
            }
        }
        return columns;
    }

    private static boolean hasMatter(LodSection section, MaterialClassifier classifier, int cx, int cy, int cz) {
        for (int y = cy * CELL; y < cy * CELL + CELL; ++y) {
            for (int z = cz * CELL; z < cz * CELL + CELL; ++z) {
                for (int x = cx * CELL; x < cx * CELL + CELL; ++x) {
                    if (classifier.classOf(section.material(x, y, z)) != MaterialClassifier.AIR) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
