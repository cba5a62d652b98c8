package io.garremex.farfield.client.render;

import io.garremex.farfield.Farfield;
import io.garremex.farfield.core.anvil.KeyRegistry;
import io.garremex.farfield.core.mesh.MaterialClassifier;
import io.garremex.farfield.core.world.CoveredKey;
import io.garremex.farfield.lod.BlockKeys;
import io.garremex.farfield.mixin.client.SpriteContentsAccessor;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.class_1011;
import net.minecraft.class_1058;
import net.minecraft.class_1087;
import net.minecraft.class_1959;
import net.minecraft.class_2338;
import net.minecraft.class_2350;
import net.minecraft.class_2404;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_310;
import net.minecraft.class_324;
import net.minecraft.class_3620;
import net.minecraft.class_5819;
import net.minecraft.class_6539;
import net.minecraft.class_7764;
import net.minecraft.class_777;

/**
 * Reads each LOD material's look from the block models: per face an untinted
 * color, a biome-tinted color and the indices of their tiles, followed by the
 * mesh height and the collision boxes.
 * Every color comes from quads rasterized onto a 16x16 tile, so faces are
 * judged by where the texture actually maps, not by which quads exist.
 */
final class MaterialColors {

    /**
     * One material's record: six faces of three ints each (untinted color, tinted color, tile
     * indices) fill offsets 0..17, the height takes 18 and eight boxes take 19..26, so 18 + 1 + 8
     * = 27.
     */
    static final int STRIDE = 27;
    /** cutout flag bit in a face's tinted color */
    static final int CUTOUT = 0x80000000;
    /** record offset of the mesh height in blocks, as float bits */
    static final int HEIGHT = 18;
    /** record offset of the collision boxes, up to BOX_COUNT of them */
    static final int BOXES = 19;
    static final int BOX_COUNT = 8;

    /** direction order of every per-face block in the record */
    private static final class_2350[] DIRECTIONS = {
            class_2350.field_11039, class_2350.field_11034, class_2350.field_11033,
            class_2350.field_11036, class_2350.field_11043, class_2350.field_11035
    };

    private static final int TILE = 16;
    private static final int PIXELS = TILE * TILE;
    private static final int FALLBACK = abgr(0x808080, 0xFF);
    private static final float HOLE_SHADE = 0.45F;
    private static final float PLANT_COVER = 0.45F;

    private int[] colors = new int[0];
    private int count;
    /** read by the render thread, hence volatile */
    private volatile boolean[] tinted = new boolean[0];
    private volatile boolean[] cutout = new boolean[0];

    private final FaceTextures textures;
    private final Map<class_1058, Sprite> sprites = new IdentityHashMap<>();
    private final TintProbe probe = new TintProbe();
    private final class_5819 random = class_5819.method_43047();

    // rasterizer state: per face, premultiplied linear layers over a 16x16 tile
    private final float[][] untinted = new float[6][PIXELS * 3];
    private final float[][] tintedPart = new float[6][PIXELS * 3];
    private final float[][] coverage = new float[6][PIXELS];
    private final int[] kinds = new int[6];
    private final boolean[] hasQuads = new boolean[6];
    private final float[] tileRgb = new float[PIXELS * 3];
    private final float[] tileAlpha = new float[PIXELS];
    private int tintKind;
    /** the last probed tint color, linear rgb */
    private final float[] tintConstant = new float[3];

    private record Sprite(int width, int height, float[] rgb, float[] alpha) {}

    MaterialColors(FaceTextures textures) {
        this.textures = textures;
    }

    /**
     * Builds the looks of the registry's keys not built yet, stopping once
     * {@code budgetNanos} is spent.
     *
     * @return first id that was built, or -1 if nothing changed
     */
    int update(KeyRegistry registry, MaterialClassifier classes, BiomeTints tints,
            class_1959 probeBiome, long budgetNanos) {
        int size = registry.size();
        if (size == count) return -1;
        if (colors.length < size * STRIDE) {
            // Capacity at least doubles, in whole records. For example, 10 records (270 ints)
            // grown for 11 keys become max(11, 20) = 20 records, or 540 ints.
            colors = Arrays.copyOf(colors, Math.max(size, colors.length / STRIDE * 2) * STRIDE);
        }
        // Fresh arrays are filled and only swapped in at the end, so the render thread never sees
        // the flags of a half-built key.
        boolean[] flags = Arrays.copyOf(tinted, size);
        boolean[] holes = Arrays.copyOf(cutout, size);
        long deadline = System.nanoTime() + budgetNanos;
        int first = count;
        int id = count;
        for (; id < size; id++) {
            // plants get their own look branch
            int meshClass = classes.hasPlant(id) ? MaterialClassifier.PLANT : classes.classOf(id);
            String key = registry.key(id);
            flags[id] = build(key, id * STRIDE, meshClass, tints, probeBiome);
            for (int d = 0; d < 6; d++) {
                // A material is a cutout when any of its faces has the CUTOUT bit in its tinted
                // color.
                holes[id] |= (colors[id * STRIDE + d * 3 + 1] & CUTOUT) != 0;
            }
            colors[id * STRIDE + HEIGHT] = Float.floatToIntBits(height(key, meshClass));
            // Boxes past BOX_COUNT are dropped, and unused slots are zeroed so a rebuilt record
            // holds no stale boxes.
            int boxes = Math.min(classes.boxCount(id), BOX_COUNT);
            for (int b = 0; b < BOX_COUNT; b++) {
                colors[id * STRIDE + BOXES + b] = b < boxes ? classes.box(id, b) : 0;
            }
            // The deadline is checked only after a key is fully written, so each call builds at
            // least one key even with a zero budget. id++ counts that finished key.
            if (System.nanoTime() > deadline) {
                id++;
                break;
            }
        }
        // count and the published flag arrays end at the same id, so built(material) is true
        // exactly for the keys written so far.
        count = id;
        tinted = Arrays.copyOf(flags, id);
        cutout = Arrays.copyOf(holes, id);
        return first;
    }

    /**
     * Mesh height in blocks: class 3 takes the state's height, liquid blocks
     * of class 2 stand at 8/9; 1.0 for everything else.
     */
    private static float height(String key, int meshClass) {
        if (meshClass != MaterialClassifier.PARTIAL && meshClass != MaterialClassifier.TRANSLUCENT) {
            return 1.0F;
        }
        class_2680 state = BlockKeys.state(key);
        if (state == null) return 1.0F;
        if (meshClass == MaterialClassifier.PARTIAL) {
            // 8 sixteenths, for example, give 0.5.
            return BlockKeys.heightSixteenths(state) / 16.0F;
        }
        return BlockKeys.lookOf(state).method_26204() instanceof class_2404 ? 8 / 9F : 1.0F;
    }

    /** drops every look, so all of them are built again */
    void reset() {
        count = 0;
        // The sprite cache and the tiles are cleared too, so the rebuild reads every texture
        // again.
        sprites.clear();
        textures.reset();
        tinted = new boolean[0];
        cutout = new boolean[0];
    }

    boolean tinted(int material) {
        boolean[] t = tinted;
        // A material not built yet answers true, here and in cutout.
        return material >= t.length || t[material];
    }

    boolean cutout(int material) {
        boolean[] c = cutout;
        return material >= c.length || c[material];
    }

    /** true once the look of material was built */
    boolean built(int material) {
        // cutout.length equals count after every update.
        return material < cutout.length;
    }

    int[] colors() {
        return colors;
    }

    int count() {
        return count;
    }

    /** renders one key's row, returns true if the look varies with the biome */
    private boolean build(String key, int off, int meshClass, BiomeTints tints, class_1959 probeBiome) {
        class_2680 state = BlockKeys.state(key);
        if (state == null) {
            // preview mask keys have no block state and get no warning
            if (!key.startsWith("farfield:preview_mask")) {
                Farfield.LOG.warn("LOD look of unknown block state {}: drawn gray", key);
            }
            fillFlat(off, FALLBACK);
            return false;
        }
        // covered keys carry a plant speckled over the top face; on failure
        // the map color stands in for the look
        CoveredKey cover = CoveredKey.parse(key);
        class_2680 plant = cover == null ? null : BlockKeys.state(cover.plant());
        try {
            return build(BlockKeys.lookOf(state), off, meshClass, tints, probeBiome, plant,
                    cover == null ? 0 : cover.quarters());
        } catch (RuntimeException | LinkageError e) {
            Farfield.LOG.warn("LOD look of {} failed, map color used instead", key, e);
            fillFlat(off, mapColor(state));
            return false;
        }
    }

    private void fillFlat(int off, int color) {
        for (int d = 0; d < 6; d++) {
            colors[off + d * 3] = color;
            // Tinted color 0 and tile 0 mean no biome tint, no cutout bit and no tile.
            colors[off + d * 3 + 1] = 0;
            colors[off + d * 3 + 2] = 0;
        }
    }

    private boolean build(class_2680 state, int off, int meshClass, BiomeTints tints,
                          class_1959 probeBiome, class_2680 plant, int quarters) {
        class_310 mc = class_310.method_1551();
        class_1087 model = mc.method_1541().method_3349(state);
        class_324 blockColors = mc.method_1505();

        for (int d = 0; d < 6; d++) {
            // The layers are shared by all keys, so they must be cleared for each one. Kind -1
            // means no biome tint.
            Arrays.fill(untinted[d], 0.0f);
            Arrays.fill(tintedPart[d], 0.0f);
            Arrays.fill(coverage[d], 0.0f);
            kinds[d] = -1;
            hasQuads[d] = false;
        }

        if (meshClass == MaterialClassifier.PLANT) {
            return buildPlant(state, model, blockColors, off, tints, probeBiome);
        }

        int lastTintIndex = Integer.MIN_VALUE;
        for (int d = 0; d < 6; d++) {
            // Reseeding before every quad query picks the same model variant for each face and for
            // each rebuild.
            random.method_43052(42L);
            List<class_777> quads = model.method_4707(state, DIRECTIONS[d], random);
            for (class_777 quad : quads) {
                // Only a change of tint index triggers a new probe, and MIN_VALUE makes the first
                // tinted quad probe. tintKind and tintConstant then carry over to the following
                // quads with the same index.
                if (quad.method_3360() && quad.method_3359() != lastTintIndex) {
                    lastTintIndex = quad.method_3359();
                    probeTint(blockColors, state, lastTintIndex, tints, probeBiome);
                }
                rasterize(d, quad, quad.method_3360());
            }
        }
        random.method_43052(42L);
        for (class_777 quad : model.method_4707(state, null, random)) {
            if (quad.method_3360() && quad.method_3359() != lastTintIndex) {
                lastTintIndex = quad.method_3359();
                probeTint(blockColors, state, lastTintIndex, tints, probeBiome);
            }
            // Unculled quads go to the face of their own direction.
            rasterize(faceOf(quad.method_3358()), quad, quad.method_3360());
        }

        int withQuads = 0;
        for (int d = 0; d < 6; d++) if (hasQuads[d]) withQuads++;
        if (withQuads == 0) {
            // a model without any quads shows its particle sprite on every face
            probeTint(blockColors, state, 0, tints, probeBiome);
            for (int d = 0; d < 6; d++) fullFace(d, model.method_4711());
        }

        // a covering plant speckles the top face
        if (plant != null && hasQuads[3] && meshClass != MaterialClassifier.TRANSLUCENT) {
            speckle(3, plant, quarters, blockColors, tints, probeBiome);
        }

        boolean dependsOnBiome = false;
        // the alpha-weighted mean of the faces with quads fills the faces without
        float[] meanU = new float[3];
        float[] meanT = new float[3];
        float meanA = 0.0f;
        int faces = 0;
        int faceKind = -1;
        for (int d = 0; d < 6; d++) {
            if (!hasQuads[d] && withQuads > 0) continue;
            // partly covered faces of these classes get their holes filled
            if (meshClass == MaterialClassifier.OPAQUE) {
                // Class 1 holes are darkened to 0.45 of the mean, while class 3 holes are filled
                // at full brightness.
                fillHoles(d, HOLE_SHADE);
            } else if (meshClass == MaterialClassifier.PARTIAL) {
                fillHoles(d, 1.0f);
            }
            dependsOnBiome |= writeFace(off, d);
            int c = off + d * 3;
            // The untinted alpha byte is the face's coverage and weights its colors. The channels
            // are turned back to linear so the mean is taken in linear space.
            float a = (colors[c] >>> 24) / 255.0f;
            for (int i = 0; i < 3; i++) {
                meanU[i] += FaceTextures.linear(colors[c] >> (i * 8)) * a;
                meanT[i] += FaceTextures.linear(colors[c + 1] >> (i * 8)) * a;
            }
            meanA += a;
            faces++;
            if (kinds[d] >= 0) faceKind = kinds[d];
        }
        // This runs only when some faces, but not all, have quads.
        for (int d = 0; d < 6 && withQuads > 0 && withQuads < 6; d++) {
            if (hasQuads[d]) continue;
            float scale = meanA > 0 ? 1.0f / meanA : 0.0f;
            int c = off + d * 3;
            // Dividing by the summed weight gives the alpha-weighted mean. The alpha is the mean
            // coverage: coverages 1.0 and 0.5 give meanA 1.5 over 2 faces, so round(0.75 * 255) =
            // 191. Tile 0 leaves these faces without a tile.
            colors[c] = abgrLinear(meanU, scale, Math.round(meanA / faces * 255.0f));
            boolean anyTint = faceKind >= 0 && (meanT[0] > 0 || meanT[1] > 0 || meanT[2] > 0);
            // The alpha byte is the kind of the last face that had one.
            colors[c + 1] = anyTint ? abgrLinear(meanT, scale, faceKind) : 0;
            colors[c + 2] = 0;
        }
        return dependsOnBiome;
    }

    /**
     * Plants are drawn as one tile: the first quad's sprite (or the particle
     * sprite) laid over the whole first face, then copied to every face.
     */
    private boolean buildPlant(class_2680 state, class_1087 model, class_324 blockColors,
                               int off, BiomeTints tints, class_1959 probeBiome) {
        random.method_43052(42L);
        List<class_777> quads = model.method_4707(state, null, random);
        class_1058 sprite = quads.isEmpty() ? model.method_4711()
                : quads.get(0).method_35788();
        boolean isTinted = !quads.isEmpty() && quads.get(0).method_3360();
        if (isTinted) {
            probeTint(blockColors, state, quads.get(0).method_3359(), tints, probeBiome);
        } else {
            tintKind = -1;
        }
        hasQuads[0] = true;
        // On face 0, a is vertex coordinate 1 and b is coordinate 2. v runs from the sprite's max
        // V at a = 0 to its min V at a = 1, and u runs along b, unlike fullFace, which maps u
        // along a.
        layer(0, sprite, isTinted, 0.0f, 1.0f, 0.0f, 1.0f,
                sprite.method_4594(), sprite.method_4575(), 0.0f,
                sprite.method_4593() - sprite.method_4575(), sprite.method_4577() - sprite.method_4594(), 0.0f);
        boolean dependsOnBiome = writeFace(off, 0);
        for (int d = 1; d < 6; d++) {
            // All three ints are copied, so every face shares face 0's colors, tint kind, cutout
            // bit and tile indices.
            System.arraycopy(colors, off, colors, off + d * 3, 3);
        }
        return dependsOnBiome;
    }

    /**
     * Paints the plant's own texels over a hashed fraction of the face's
     * pixels, up to {@code PLANT_COVER} of them at four {@code quarters}.
     * Where the plant and the face both follow a colormap, the plant's texels
     * go to the tinted layer; otherwise they are multiplied by the plant's tint.
     */
    private void speckle(int face, class_2680 plant, int quarters,
                         class_324 blockColors, BiomeTints tints, class_1959 probeBiome) {
        class_2680 look = BlockKeys.lookOf(plant);
        class_1087 model = class_310.method_1551().method_1541().method_3349(look);
        random.method_43052(42L);
        List<class_777> quads = model.method_4707(look, null, random);
        class_1058 sprite = quads.isEmpty() ? model.method_4711()
                : quads.get(0).method_35788();
        boolean isTinted = !quads.isEmpty() && quads.get(0).method_3360();
        int faceKind = kinds[face];
        if (isTinted) probeTint(blockColors, plant, quads.get(0).method_3359(), tints, probeBiome);
        boolean biome = isTinted && tintKind >= 0 && faceKind >= 0;
        Sprite s = sprites.computeIfAbsent(sprite, MaterialColors::load);
        if (s.width == 0) return;
        float fraction = PLANT_COVER * Math.min(4, quarters) / 4.0f;
        float[] u = untinted[face];
        float[] t = tintedPart[face];
        float[] a = coverage[face];
        for (int p = 0; p < PIXELS; p++) {
            // The hash uses only the pixel index, so every key speckles the same pixels, and fewer
            // quarters pick a subset of them. With quarters 2 the fraction is 0.225, so pixels
            // whose 16 hashed bits are below 14746 are speckled.
            int h = p * 0x9E3779B1;
            if (((h >>> 8) & 0xFFFF) >= fraction * 65536.0f) continue;
            // up to six hashed texels of the plant's sprite until an opaque one is found
            for (int tries = 0; tries < 6; tries++) {
                int hash = ((p + tries * 977) * 0x85EBCA6B) ^ 0x5BD1E995;
                // >>> keeps the hash non-negative, so the modulo stays inside the sprite.
                int sx = (hash >>> 4) % s.width;
                int sy = (hash >>> 16) % s.height;
                int i = sy * s.width + sx;
                // Texels under half alpha are rejected; if all six tries miss, the pixel keeps the
                // face's own color.
                if (s.alpha[i] < 0.5f) continue;
                for (int c = 0; c < 3; c++) {
                    float value = s.rgb[i * 3 + c];
                    if (biome) {
                        t[p * 3 + c] = value;
                        u[p * 3 + c] = 0;
                    } else {
                        u[p * 3 + c] = isTinted ? value * tintConstant[c] : value;
                        t[p * 3 + c] = 0;
                    }
                }
                // A speckled pixel replaces both layers outright and becomes fully covered.
                a[p] = 1.0f;
                break;
            }
        }
        if (faceKind < 0 && biome) kinds[face] = tintKind;
    }

    /**
     * Fills the holes of a partly covered face with the face's own mean color
     * times {@code shade}, leaving the face fully covered.
     */
    private void fillHoles(int d, float shade) {
        float[] u = untinted[d];
        float[] t = tintedPart[d];
        float[] a = coverage[d];
        float sumA = 0.0f;
        float[] meanU = new float[3];
        float[] meanT = new float[3];
        for (int i = 0; i < PIXELS; i++) {
            sumA += a[i];
            for (int c = 0; c < 3; c++) {
                meanU[c] += u[i * 3 + c];
                meanT[c] += t[i * 3 + c];
            }
        }
        // An empty face has nothing to fill, and a sum of 256 within float error means the face is
        // already full.
        if (sumA <= 0.0f || sumA >= 255.99f) return;
        for (int c = 0; c < 3; c++) {
            // The straight mean color times shade, added at (1 - coverage), keeps the layers
            // premultiplied for coverage 1. Class 1 holes, for example, get 0.45 of the face's
            // mean.
            meanU[c] = meanU[c] / sumA * shade;
            meanT[c] = meanT[c] / sumA * shade;
        }
        for (int i = 0; i < PIXELS; i++) {
            float hole = 1.0f - a[i];
            for (int c = 0; c < 3; c++) {
                u[i * 3 + c] += meanU[c] * hole;
                t[i * 3 + c] += meanT[c] * hole;
            }
            a[i] = 1.0f;
        }
    }

    /**
     * Writes one face's mean colors and tile indices, both layers; returns
     * whether the face has a biome-tinted part.
     */
    private boolean writeFace(int off, int d) {
        float[] u = untinted[d];
        float[] t = tintedPart[d];
        float[] a = coverage[d];
        float sumA = 0.0f;
        float[] meanU = new float[3];
        float[] meanT = new float[3];
        boolean anyTint = false;
        for (int i = 0; i < PIXELS; i++) {
            sumA += a[i];
            for (int c = 0; c < 3; c++) {
                meanU[c] += u[i * 3 + c];
                meanT[c] += t[i * 3 + c];
                anyTint |= t[i * 3 + c] > 0.0f;
            }
        }
        anyTint &= kinds[d] >= 0;
        float scale = sumA > 0 ? 1.0f / sumA : 0.0f;
        int c = off + d * 3;
        // The untinted alpha is the covered share of the tile: 192 of 256 pixels fully covered
        // give round(0.75 * 255) = 191. Dividing the premultiplied sums by sumA gives the straight
        // mean color.
        colors[c] = abgrLinear(meanU, scale, Math.round(sumA / PIXELS * 255.0f));
        // The tinted color's alpha byte holds the tint kind, not a coverage. CUTOUT is bit 31 of
        // the same int, so a kind of 128 or more would read as cutout.
        colors[c + 1] = anyTint ? abgrLinear(meanT, scale, kinds[d]) : 0;
        int untintedTile = tile(u, a);
        int tintedTile = anyTint && untintedTile >= 0 ? tile(t, a) : -1;
        // Tile indices are stored plus one, so 0 means none. The untinted tile sits in the low 16
        // bits and the tinted one above it. A tile counts only when add returns 0 or more.
        colors[c + 2] = untintedTile < 0 ? 0
                : (untintedTile + 1) | (tintedTile < 0 ? 0 : (tintedTile + 1) << 16);
        // any pixel under half coverage makes the face a cutout
        if (untintedTile >= 0) {
            for (int i = 0; i < PIXELS; i++) {
                if (a[i] < 0.5f) {
                    colors[c + 1] |= CUTOUT;
                    break;
                }
            }
        }
        return anyTint;
    }

    /** straight-alpha tile from a premultiplied layer */
    private int tile(float[] premultiplied, float[] alpha) {
        for (int i = 0; i < PIXELS; i++) {
            // Uncovered pixels get black instead of a division by zero.
            float s = alpha[i] > 0.0f ? 1.0f / alpha[i] : 0.0f;
            for (int c = 0; c < 3; c++) tileRgb[i * 3 + c] = premultiplied[i * 3 + c] * s;
            tileAlpha[i] = alpha[i];
        }
        return textures.add(tileRgb, tileAlpha);
    }

    private static int faceOf(class_2350 direction) {
        for (int d = 0; d < 6; d++) {
            if (DIRECTIONS[d] == direction) return d;
        }
        // Any direction not in DIRECTIONS, null included, counts as the top face.
        return 3;
    }

    /**
     * Rasterizes the sprite region a quad maps to onto one 16x16 tile of the
     * face, over the quad's extent on the face's two in-plane axes.
     */
    private void rasterize(int face, class_777 quad, boolean isTinted) {
        int[] v = quad.method_3357();
        int stride = v.length / 4;
        // Face d lies on axis d >> 1. This holds only while DIRECTIONS lists the two faces of each
        // axis next to each other, axis by axis. ua and va are the two other axes; axis 1, for
        // example, gives 2 and 0.
        int axis = face >> 1;
        int ua = (axis + 1) % 3;
        int va = (axis + 2) % 3;
        float[] pa = new float[4];
        float[] pb = new float[4];
        float[] pu = new float[4];
        float[] pv = new float[4];
        float minA = Float.MAX_VALUE, maxA = -Float.MAX_VALUE;
        float minB = Float.MAX_VALUE, maxB = -Float.MAX_VALUE;
        for (int k = 0; k < 4; k++) {
            int base = k * stride;
            pa[k] = Float.intBitsToFloat(v[base + ua]);
            pb[k] = Float.intBitsToFloat(v[base + va]);
            pu[k] = Float.intBitsToFloat(v[base + 4]);
            pv[k] = Float.intBitsToFloat(v[base + 5]);
            minA = Math.min(minA, pa[k]);
            maxA = Math.max(maxA, pa[k]);
            minB = Math.min(minB, pb[k]);
            maxB = Math.max(maxB, pb[k]);
        }
        hasQuads[face] = true;
        // A quad seen edge-on still marks the face as having quads but paints nothing.
        if (maxA - minA < 1.0e-4f || maxB - minB < 1.0e-4f) return;
        // UVs follow an affine map taken from the vertices nearest three
        // corners of the extent
        int i00 = nearest(pa, pb, minA, minB);
        int i10 = nearest(pa, pb, maxA, minB);
        int i01 = nearest(pa, pb, minA, maxB);
        layer(face, quad.method_35788(), isTinted, minA, maxA, minB, maxB,
                pu[i00], pv[i00], pu[i10] - pu[i00], pv[i10] - pv[i00],
                pu[i01] - pu[i00], pv[i01] - pv[i00]);
    }

    /** layer of a whole sprite over the full face */
    private void fullFace(int face, class_1058 sprite) {
        hasQuads[face] = true;
        layer(face, sprite, true, 0.0f, 1.0f, 0.0f, 1.0f,
                sprite.method_4594(), sprite.method_4593(),
                sprite.method_4577() - sprite.method_4594(), 0.0f,
                0.0f, sprite.method_4575() - sprite.method_4593());
    }

    private static int nearest(float[] pa, float[] pb, float a, float b) {
        int best = 0;
        float bestD = Float.MAX_VALUE;
        for (int k = 0; k < 4; k++) {
            float d = Math.abs(pa[k] - a) + Math.abs(pb[k] - b);
            if (d < bestD) {
                bestD = d;
                best = k;
            }
        }
        return best;
    }

    /**
     * Paints a sprite over the tile pixels inside the given extent, each pixel
     * averaging the sprite texels its footprint covers. Biome-tinted quads go
     * to the tinted layer, the rest to the untinted one, multiplied by the
     * tint constant where tinted.
     */
    private void layer(int face, class_1058 sprite, boolean isTinted,
                       float minA, float maxA, float minB, float maxB,
                       float u00, float v00, float duA, float dvA, float duB, float dvB) {
        Sprite s = sprites.computeIfAbsent(sprite, MaterialColors::load);
        if (s.width == 0) return;
        boolean biome = isTinted && tintKind >= 0;
        float[] target = biome ? tintedPart[face] : untinted[face];
        float[] other = biome ? untinted[face] : tintedPart[face];
        float[] cov = coverage[face];
        float su0 = sprite.method_4594();
        float sv0 = sprite.method_4593();
        float sdu = sprite.method_4577() - su0;
        float sdv = sprite.method_4575() - sv0;
        if (sdu == 0 || sdv == 0) return;
        // Sprite texels per tile pixel: a 16-wide sprite gives 1 and a 64-wide one 4, over half
        // the face too, since a quad's UVs span the sprite in step with its extent. Only the width
        // is used, for both axes.
        int box = Math.max(1, Math.round(s.width / 16.0f));
        float[] sample = new float[4];
        for (int y = 0; y < TILE; y++) {
            // Tile pixels are sampled at their centers; pixels outside the quad's extent keep what
            // they hold.
            float b = (y + 0.5f) / TILE;
            if (b < minB || b > maxB) continue;
            float fb = (b - minB) / (maxB - minB);
            for (int x = 0; x < TILE; x++) {
                float a = (x + 0.5f) / TILE;
                if (a < minA || a > maxA) continue;
                float fa = (a - minA) / (maxA - minA);
                float u = u00 + fa * duA + fb * duB;
                float v = v00 + fa * dvA + fb * dvB;
                sample(s, (u - su0) / sdu, (v - sv0) / sdv, box, sample);
                float alpha = sample[3];
                if (alpha <= 0.0f) continue;
                int p = y * TILE + x;
                for (int c = 0; c < 3; c++) {
                    float value = sample[c];
                    // A tint that follows no colormap is a fixed color, baked into the untinted
                    // layer.
                    if (isTinted && !biome) value *= tintConstant[c];
                    // Premultiplied over: the new texel covers alpha of the pixel, and the other
                    // layer is dimmed by the same amount, so both layers together stay one image
                    // whose coverage is cov.
                    target[p * 3 + c] = alpha * value + (1.0f - alpha) * target[p * 3 + c];
                    other[p * 3 + c] *= 1.0f - alpha;
                }
                cov[p] = alpha + (1.0f - alpha) * cov[p];
            }
        }
        // The face keeps the kind of its first biome-tinted layer.
        if (biome && kinds[face] < 0) kinds[face] = tintKind;
    }

    /**
     * Alpha-weighted mean color and mean alpha of the {@code box}x{@code box}
     * sprite texels around one sprite coordinate.
     */
    private static void sample(Sprite s, float fs, float ft, int box, float[] out) {
        // This centers the box on the coordinate. fs 0.5 on a 16-wide sprite gives texel 8 for box
        // 1, and texels 7 and 8 for box 2. Texels past an edge clamp to it.
        int cx = (int) Math.floor(fs * s.width - box / 2.0f + 0.5f);
        int cy = (int) Math.floor(ft * s.height - box / 2.0f + 0.5f);
        float r = 0, g = 0, b = 0, a = 0;
        for (int dy = 0; dy < box; dy++) {
            int y = Math.max(0, Math.min(s.height - 1, cy + dy));
            for (int dx = 0; dx < box; dx++) {
                int x = Math.max(0, Math.min(s.width - 1, cx + dx));
                int i = y * s.width + x;
                // Weighting by texel alpha keeps transparent texels from darkening the mean; alpha
                // is averaged over all box * box texels.
                float w = s.alpha[i];
                r += s.rgb[i * 3] * w;
                g += s.rgb[i * 3 + 1] * w;
                b += s.rgb[i * 3 + 2] * w;
                a += w;
            }
        }
        out[3] = a / (box * box);
        if (a > 0.0f) {
            out[0] = r / a;
            out[1] = g / a;
            out[2] = b / a;
        } else {
            out[0] = out[1] = out[2] = 0.0f;
        }
    }

    /**
     * The sprite's original image, cropped to the sprite size, as linear rgb
     * and alpha.
     */
    private static Sprite load(class_1058 sprite) {
        class_7764 contents = sprite.method_45851();
        class_1011 image = ((SpriteContentsAccessor) contents).farfield$originalImage();
        // Only the top-left region of the sprite's size is read, so a larger image contributes
        // that region alone.
        int w = Math.min(contents.method_45807(), image.method_4307());
        int h = Math.min(contents.method_45815(), image.method_4323());
        float[] rgb = new float[w * h * 3];
        float[] alpha = new float[w * h];
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                // Pixels are read as 0xAABBGGRR, with red in the low byte.
                int p = image.method_4315(x, y);
                int i = y * w + x;
                rgb[i * 3] = FaceTextures.linear(p);
                rgb[i * 3 + 1] = FaceTextures.linear(p >> 8);
                rgb[i * 3 + 2] = FaceTextures.linear(p >> 16);
                alpha[i] = (p >>> 24) / 255.0f;
            }
        }
        return new Sprite(w, h, rgb, alpha);
    }

    /**
     * Probes the block color of a tint index: sets the tint kind when the color
     * equals what the probed colormap resolver gives for the probe biome, and
     * the tint constant to the color in linear rgb.
     */
    private void probeTint(class_324 blockColors, class_2680 state, int tintIndex,
                           BiomeTints tints, class_1959 probeBiome) {
        tintKind = -1;
        int color;
        try {
            probe.reset(state, probeBiome);
            color = blockColors.method_1697(state, probe, class_2338.field_10980, tintIndex);
            class_6539 resolver = probe.resolver();
            if (resolver != null
                    && (color & 0xFFFFFF) == (resolver.getColor(probeBiome, 0.0, 0.0) & 0xFFFFFF)) {
                tintKind = tints.kindOf(resolver);
            }
        } catch (RuntimeException e) {
            // fall back to a query without world and position, then to white
            try {
                color = blockColors.method_1697(state, null, null, tintIndex);
            } catch (RuntimeException e2) {
                // -1 sets every channel to full, so this tint leaves colors unchanged.
                color = -1;
            }
        }
        // The block color is 0xRRGGBB with red in the high byte, unlike the packed ABGR colors.
        tintConstant[0] = FaceTextures.linear(color >> 16);
        tintConstant[1] = FaceTextures.linear(color >> 8);
        tintConstant[2] = FaceTextures.linear(color);
    }

    private static int mapColor(class_2680 state) {
        try {
            class_3620 color = state.method_26205(class_2682.field_12294, class_2338.field_10980);
            return color == null || color == class_3620.field_16008
                    ? FALLBACK : abgr(color.field_16011, 0xFF);
        } catch (RuntimeException e) {
            return FALLBACK;
        }
    }

    /** scales three linear channels and encodes them with alpha as sRGB ABGR */
    private static int abgrLinear(float[] rgb, float scale, int alpha) {
        int r = srgb(rgb[0] * scale);
        int g = srgb(rgb[1] * scale);
        int b = srgb(rgb[2] * scale);
        return (alpha & 0xFF) << 24 | b << 16 | g << 8 | r;
    }

    private static int srgb(float linear) {
        // gamma 2.2 encoding of a clamped linear channel
        return Math.round((float) Math.pow(Math.min(1.0f, Math.max(0.0f, linear)),
                1.0 / 2.2) * 255.0f);
    }

    /** 0xRRGGBB plus alpha to a packed 0xAABBGGRR color */
    static int abgr(int rgb, int alpha) {
        // abgr(0x112233, 0xFF) gives 0xFF332211, and FALLBACK is 0xFF808080.
        int r = (rgb >> 16) & 0xFF;
        int g = (rgb >> 8) & 0xFF;
        int b = rgb & 0xFF;
        return (alpha & 0xFF) << 24 | b << 16 | g << 8 | r;
    }
}
