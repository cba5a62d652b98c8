/*
 * Fills LodSections with air, stone and dirt, meshes each one with a single shared
 * BinaryGreedyMesher, and compares the quads, written as sorted strings, with an expected set
 * while also checking facesEmitted. Because the mesher is reused across calls within a test, the
 * last test can check whether state from one mesh carries into the next.
 */
package io.garremex.farfield.core.mesh;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import io.garremex.farfield.core.anvil.KeyRegistry;
import io.garremex.farfield.core.lod.LodSection;
import io.garremex.farfield.core.world.MaterialTable;

import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.Test;

/** Faces the greedy mesher emits for a stored section, meshed the way the renderer meshes one. */
class BinaryGreedyMesherTest {
    private final KeyRegistry keys = new KeyRegistry();
    private final MaterialTable materials = new MaterialTable(keys, MaterialTable.SIMPLE);
    private final int air = keys.id("minecraft:air");
    private final int stone = keys.id("minecraft:stone");
    private final int dirt = keys.id("minecraft:dirt");
    private final BinaryGreedyMesher mesher = new BinaryGreedyMesher();

    /** Every quad as "direction material at x,y,z sizeU x sizeV", checking it sits in its direction's list. */
    private Set<String> mesh(LodSection section, int facesEmitted) {
        MeshBuffer out = new MeshBuffer();
        mesher.setEmptyColumnsUnknown(true);
        mesher.mesh(section, materials, null, null, null, new byte[6][], out);
        Set<String> quads = new TreeSet<>();
        for (int d = 0; d < Quad.DIRECTIONS; d++) {
            for (int i = 0; i < out.count(d); i++) {
                long q = out.quads(d)[i];
                assertEquals(d, Quad.direction(q));
                quads.add(d + " m" + Quad.material(q) + " at " + Quad.x(q) + "," + Quad.y(q) + "," + Quad.z(q)
                        + " " + Quad.sizeU(q) + "x" + Quad.sizeV(q));
            }
        }
        // The TreeSet drops repeats, so a quad emitted twice makes the two counts differ.
        assertEquals(quads.size(), out.total(), "duplicate quads");
        assertEquals(facesEmitted, mesher.facesEmitted());
        return quads;
    }

    @Test
    void aUniformSlabAcrossTheSectionIsOneQuadPerSide() {
        LodSection section = new LodSection(air);
        // Cells are x = i & 31, z = (i >> 5) & 31, y = 4 + (i >> 10), so y is 4 or 5. facesEmitted
        // counts unit faces: 1024 on top, 1024 below and 32 * 2 on each of the four sides. The
        // expected positions show that 0/1 are the low/high x sides, 2/3 low/high y and 4/5
        // low/high z.
        for (int i = 0; i < 2048; i++) section.set(i & 31, 4 + (i >> 10), i >> 5 & 31, stone);
        // Faces between the two layers and between neighbouring cells are hidden; full 32-wide runs merge.
        assertEquals(Set.of(
                "0 m" + stone + " at 0,4,0 2x32", "1 m" + stone + " at 31,4,0 2x32",
                "2 m" + stone + " at 0,4,0 32x32", "3 m" + stone + " at 0,5,0 32x32",
                "4 m" + stone + " at 0,4,0 32x2", "5 m" + stone + " at 0,4,31 32x2"),
                mesh(section, 2 * 1024 + 4 * 64));
    }

    @Test
    void differentMaterialsStayApartAndTheFaceBetweenThemIsHidden() {
        LodSection section = new LodSection(air);
        for (int i = 0; i < 1024; i++) section.set(i & 31, 10, i >> 5, (i & 31) < 16 ? stone : dirt);
        section.set(20, 20, 20, stone);
        Set<String> expected = new TreeSet<>(Set.of(
                "0 m" + stone + " at 0,10,0 1x32", "1 m" + dirt + " at 31,10,0 1x32",
                "2 m" + stone + " at 0,10,0 32x16", "2 m" + dirt + " at 16,10,0 32x16",
                "3 m" + stone + " at 0,10,0 32x16", "3 m" + dirt + " at 16,10,0 32x16",
                "4 m" + stone + " at 0,10,0 16x1", "4 m" + dirt + " at 16,10,0 16x1",
                "5 m" + stone + " at 0,10,31 16x1", "5 m" + dirt + " at 16,10,31 16x1"));
        for (int d = 0; d < 6; d++) expected.add(d + " m" + stone + " at 20,20,20 1x1");
        // 2 * 1024 for the layer's top and bottom, 2 * 32 for its x ends, 4 * 16 for its z ends
        // split by material, and 6 for the lone cube; stone and dirt meeting at x 15 and 16 add
        // none.
        assertEquals(expected, mesh(section, 2 * 1024 + 2 * 32 + 4 * 16 + 6));
    }

    @Test
    void anEmptySectionLeavesNoOpaqueRowsOfTheOneBefore() {
        LodSection solid = new LodSection(stone);
        // A solid section shows all 6 * 1024 boundary faces; -1 in its first opaque row has every
        // bit set.
        mesh(solid, 6 * 1024);
        int[] rows = new int[1024];
        mesher.copyOpaqueRows(rows);
        assertEquals(-1, rows[0]);
        // Meshing an empty section must zero the rows, so nothing of the solid section remains.
        assertEquals(Set.of(), mesh(new LodSection(air), 0));
        mesher.copyOpaqueRows(rows);
        assertArrayEquals(new int[1024], rows);
    }
}
