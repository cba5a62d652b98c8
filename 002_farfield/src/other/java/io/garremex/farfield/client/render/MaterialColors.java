package io.garremex.farfield.client.render;

import com.mojang.blaze3d.platform.NativeImage;

import io.garremex.farfield.Farfield;
import io.garremex.farfield.core.anvil.KeyRegistry;
import io.garremex.farfield.core.mesh.MaterialClassifier;
import io.garremex.farfield.lod.BlockKeys;
import io.garremex.farfield.mixin.client.SpriteContentsAccessor;

import java.util.Arrays;
import java.util.IdentityHashMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.renderer.block.model.BakedQuad;
import net.minecraft.client.renderer.texture.SpriteContents;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.BakedModel;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ColorResolver;
import net.minecraft.world.level.EmptyBlockGetter;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.MapColor;

/**
 * The look of every material the farfield terrain can show. Each material id owns a record of
 * {@link #STRIDE} ints: three per face in {@link #DIRECTIONS} order (WEST, EAST, DOWN, UP,
 * NORTH, SOUTH), then the face height as float bits at {@link #HEIGHT}.
 *
 * <p>Per face: the untinted part as ABGR, the biome-tinted part as ABGR with the tint kind in
 * the alpha byte, and the tile ids from {@link FaceTextures} (untinted tile + 1 in the low 16
 * bits, tinted tile + 1 in the high 16 bits, 0 meaning no tile).</p>
 *
 * <p>Looks are built from the live block models: every quad is rasterized onto a T x T grid
 * over its face. Biome-tinted layers go to a separate color set ({@link #tintedPart}) so the
 * biome color can be applied later; constant tints are multiplied in directly.</p>
 */
final class MaterialColors
{
    /** Ints per material record: six faces of three ints, plus the height. */
    static final int STRIDE = 19;
    /** Offset of the face height's float bits within a record. */
    static final int HEIGHT = 18;

    private static final int T = 16;         // look bake resolution per face side
    private static final int PIXELS = T * T; // pixels per face
    private static final long BUDGET_NANOS = 3_000_000; // time budget per update call

    private static final int FALLBACK = abgr(0x808080, 0xFF);
    /** Brightness of a face's mean color filling its see-through pixels. */
    private static final float HOLE_SHADE = 0.45f;

    private static final Direction[] DIRECTIONS = {
        Direction.WEST, Direction.EAST, Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH
    };

    private record Sprite(int width, int height, float[] rgb, float[] alpha) {}

    private int[] colors = new int[0];
    private int count;
    private volatile boolean[] tinted = new boolean[0];

    private final FaceTextures textures;
    private final Map<TextureAtlasSprite, Sprite> sprites = new IdentityHashMap<>();
    private final TintProbe probe = new TintProbe();
    private final RandomSource random = RandomSource.create();

    /* scratch for looks and tiles, colors premultiplied and linear */
    private final float[][] untinted = new float[6][PIXELS * 3];
    private final float[][] tintedPart = new float[6][PIXELS * 3];
    private final float[][] coverage = new float[6][PIXELS];
    private final int[] kinds = new int[6];
    private final boolean[] hasQuads = new boolean[6];
    private final float[] tileRgb = new float[PIXELS * 3];
    private final float[] tileAlpha = new float[PIXELS];
    private int tintKind;
    private final float[] tintConstant = new float[3];

    MaterialColors(FaceTextures textures)
    {
        this.textures = textures;
    }

    /**
     * Builds the looks of ids registered since the last call, stopping once the time budget
     * runs out; the rest follow on later calls.
     *
     * @return the first id built, or -1 when there was nothing new
     */
    int update(KeyRegistry registry, MaterialClassifier classes, BiomeTints tints, Biome probeBiome)
    {
        int size = registry.size();
        if (size == count) return -1;
        if (colors.length < size * STRIDE)
            colors = Arrays.copyOf(colors, Math.max(size, colors.length / STRIDE * 2) * STRIDE);
        boolean[] flags = Arrays.copyOf(tinted, size);

        long deadline = System.nanoTime() + BUDGET_NANOS;
        int first = count;
        int id = count;
        while (id < size) {
            int meshClass = classes.classOf(id);
            String key = registry.key(id);
            flags[id] = build(key, id * STRIDE, meshClass == MaterialClassifier.OPAQUE, tints, probeBiome);
            // The height is written after build, since fillFlat and writeFace only touch the first
            // 18 ints of a record.
            colors[id * STRIDE + HEIGHT] = Float.floatToIntBits(height(key, meshClass));
            id++;
            // The deadline is checked only after a build, so every call finishes at least one id
            // even when a single build overruns the budget.
            if (System.nanoTime() > deadline) break;
        }
        count = id;
        // Publishing a fresh array only after the loop means readers never see a partial one. Its
        // length equals count, so tinted() still reports unbuilt ids as tinted.
        tinted = Arrays.copyOf(flags, id);
        return first;
    }

    private static float height(String key, int meshClass)
    {
        // Only mesh classes 3 and 2 can be lower than a full block.
        if (meshClass != MaterialClassifier.PARTIAL && meshClass != MaterialClassifier.TRANSLUCENT)
        {
            return 1f;
        }
        BlockState state = BlockKeys.state(key);
        if (state == null) return 1f;
        if (meshClass == MaterialClassifier.PARTIAL)
        {
            // For example, 8 sixteenths gives a height of 0.5.
            return BlockKeys.heightSixteenths(state) / 16f;
        }
        // Class 2: liquids stand at eight ninths of a block, anything else is full.
        return (BlockKeys.lookOf(state).getBlock() instanceof LiquidBlock)
            ? 0.8888889f : 1f;
    }

    /** Drops every look, together with the cached sprites and the face textures. */
    void reset()
    {
        // The colors array is kept. The next update rebuilds from id 0, overwriting old records.
        count = 0;
        sprites.clear();
        textures.reset();
        tinted = new boolean[0];
    }

    /** Whether the material's look depends on the biome; ids not built yet count as tinted. */
    boolean tinted(int material)
    {
        boolean[] t = tinted;
        // Ids past the published flags count as tinted.
        return material >= t.length || t[material];
    }

    int[] colors()
    {
        return colors;
    }

    int count()
    {
        return count;
    }

    /** Builds the look of one key into the record at {@code off}; returns whether it depends on biome. */
    private boolean build(String key, int off, boolean opaque, BiomeTints tints, Biome probeBiome)
    {
        BlockState state = BlockKeys.state(key);
        if (state == null)
        {
            Farfield.LOG.warn("LOD look of unknown block state {}: drawn gray", key);
            fillFlat(off, FALLBACK);
            return false;
        }
        try
        {
            // A failure in model or color code replaces any faces already written with one flat
            // color.
            return build(BlockKeys.lookOf(state), off, opaque, tints, probeBiome);
        }
        catch (RuntimeException | LinkageError e)
        {
            Farfield.LOG.warn("LOD look of {} failed, map color used instead", key, e);
            fillFlat(off, mapColor(state));
            return false;
        }
    }

    private void fillFlat(int off, int color)
    {
        for (int d = 0; d < 6; d++)
        {
            colors[off + d * 3] = color;
            colors[off + d * 3 + 1] = 0; // no tinted part
            colors[off + d * 3 + 2] = 0; // no tiles
        }
    }

    /** Rasterizes every quad of one model onto T x T face grids. Mutates all scratch. */
    private boolean build(BlockState state, int off, boolean opaque, BiomeTints tints, Biome probeBiome)
    {
        Minecraft mc = Minecraft.getInstance();
        BakedModel model = mc.getBlockRenderer().getBlockModel(state);
        BlockColors blockColors = mc.getBlockColors();

        for (int d = 0; d < 6; d++)
        {
            Arrays.fill(untinted[d], 0f);
            Arrays.fill(tintedPart[d], 0f);
            Arrays.fill(coverage[d], 0f);
            kinds[d] = -1;
            hasQuads[d] = false;
        }

        // Culled quads first, face by face. The tint is probed again whenever the tint index changes.
        int lastTintIndex = Integer.MIN_VALUE;
        for (int d = 0; d < 6; d++)
        {
            // The fixed seed makes models with random variants give the same quads on every bake.
            // It is reset per face so that one face's draws do not shift the next face's.
            random.setSeed(42L);
            for (BakedQuad quad : model.getQuads(state, DIRECTIONS[d], random))
            {
                if (quad.isTinted() && quad.getTintIndex() != lastTintIndex)
                {
                    lastTintIndex = quad.getTintIndex();
                    probeTint(blockColors, state, lastTintIndex, tints, probeBiome);
                }
                rasterize(d, quad, quad.isTinted());
            }
        }

        random.setSeed(42L);
        // Unculled quads paint the face they point to.
        for (BakedQuad quad : model.getQuads(state, null, random))
        {
            if (quad.isTinted() && quad.getTintIndex() != lastTintIndex)
            {
                lastTintIndex = quad.getTintIndex();
                probeTint(blockColors, state, lastTintIndex, tints, probeBiome);
            }
            rasterize(faceOf(quad.getDirection()), quad, quad.isTinted());
        }

        // A model without any quads shows its particle texture on every side.
        int withQuads = 0;
        for (int d = 0; d < 6; d++) if (hasQuads[d]) withQuads++;
        if (withQuads == 0)
        {
            // fullFace paints its layer as tinted, so tint index 0 is probed first.
            probeTint(blockColors, state, 0, tints, probeBiome);
            for (int d = 0; d < 6; d++) fullFace(d, model.getParticleIcon());
        }

        boolean dependsOnBiome = false;
        // Alpha-weighted means of the drawn faces, used for the faces no quad reached.
        float[] meanU = new float[3];
        float[] meanT = new float[3];
        float meanA = 0f;
        int faces = 0;
        int faceKind = -1;
        for (int d = 0; d < 6; d++)
        {
            // When some faces had quads, faces no quad reached are skipped here and filled from
            // the means below.
            if (!hasQuads[d] && withQuads > 0) continue;
            // Opaque mesh classes get their see-through pixels filled, so no gaps show.
            if (opaque) fillHoles(d);
            dependsOnBiome |= writeFace(off, d);
            int c = off + d * 3;
            // The top byte of the untinted ABGR color is the face's coverage.
            float a = (colors[c] >>> 24) / 255f;
            for (int i = 0; i < 3; i++)
            {
                // Shifting by i * 8 picks red, green and blue from the ABGR low bytes.
                meanU[i] += FaceTextures.linear(colors[c] >> (i * 8)) * a;
                meanT[i] += FaceTextures.linear(colors[c + 1] >> (i * 8)) * a;
            }
            meanA += a;
            faces++;
            if (kinds[d] >= 0) faceKind = kinds[d];
        }
        for (int d = 0; d < 6; d++)
        {
            if (hasQuads[d] || withQuads <= 0 || withQuads >= 6) continue;
            // The means are alpha-weighted, so dividing by meanA gives the straight color. For
            // faces with alpha 1 and 0.5, meanA is 1.5 and the alpha byte is round(1.5 / 2 * 255)
            // = 191.
            float scale = meanA > 0f ? 1f / meanA : 0f;
            int c = off + d * 3;
            colors[c] = abgrLinear(meanU, scale, Math.round(meanA / faces * 255f));
            boolean anyTint = faceKind >= 0 && (meanT[0] > 0f || meanT[1] > 0f || meanT[2] > 0f);
            colors[c + 1] = anyTint ? abgrLinear(meanT, scale, faceKind) : 0;
            // Faces filled from the means never get tiles.
            colors[c + 2] = 0;
        }
        return dependsOnBiome;
    }

    /**
     * Fills the uncovered pixels of a partly covered face with HOLE_SHADE times the face's mean
     * color, for both color sets, and makes the face fully covered. Empty and fully covered
     * faces stay as they are.
     */
    private void fillHoles(int d)
    {
        float[] u = untinted[d];
        float[] t = tintedPart[d];
        float[] a = coverage[d];
        float sumA = 0f;
        float[] fillU = new float[3];
        float[] fillT = new float[3];
        for (int i = 0; i < PIXELS; i++)
        {
            sumA += a[i];
            for (int c = 0; c < 3; c++)
            {
                fillU[c] += u[i * 3 + c];
                fillT[c] += t[i * 3 + c];
            }
        }
        // The 0.01 allows for float error in the coverage sum of a solid face.
        if (sumA <= 0f || sumA >= PIXELS - 0.01f)
        {
            return; // no coverage at all, or already solid
        }
        // fillU holds premultiplied sums, so dividing by sumA yields the face's mean color, here
        // scaled by HOLE_SHADE. Each pixel then adds that color times its uncovered share.
        float shade = HOLE_SHADE / sumA;
        for (int c = 0; c < 3; c++)
        {
            fillU[c] *= shade;
            fillT[c] *= shade;
        }
        for (int i = 0; i < PIXELS; i++)
        {
            float hole = 1f - a[i];
            for (int c = 0; c < 3; c++)
            {
                u[i * 3 + c] += fillU[c] * hole;
                t[i * 3 + c] += fillT[c] * hole;
            }
            // After filling, the face counts as solid, so its alpha byte becomes 255 and its tiles
            // are opaque.
            a[i] = 1f;
        }
    }

    /**
     * Writes the means and tile ids of face {@code d} out of the scratch (tile id 0 = no
     * tile). Returns whether the face has a biome-tinted part.
     */
    private boolean writeFace(int off, int d)
    {
        float[] u = untinted[d];
        float[] t = tintedPart[d];
        float[] a = coverage[d];
        float sumA = 0f;
        float[] meanU = new float[3];
        float[] meanT = new float[3];
        boolean anyTint = false;
        for (int i = 0; i < PIXELS; i++)
        {
            sumA += a[i];
            for (int c = 0; c < 3; c++)
            {
                meanU[c] += u[i * 3 + c];
                meanT[c] += t[i * 3 + c];
                if (t[i * 3 + c] > 0f) anyTint = true;
            }
        }
        // A tinted part counts only if some layer on this face had a biome tint kind.
        anyTint &= kinds[d] >= 0;
        float scale = sumA > 0f ? 1f / sumA : 0f;
        int c = off + d * 3;
        // The alpha byte is the face's mean coverage. For example, a half covered face has sumA =
        // 128, giving an alpha of 128.
        colors[c] = abgrLinear(meanU, scale, Math.round(sumA / PIXELS * 255f));
        colors[c + 1] = anyTint ? abgrLinear(meanT, scale, kinds[d]) : 0;

        // One tile for the untinted part and, when there is one, one for the tinted part.
        int untintedTile = tile(u, a);
        // A tinted tile is requested only when the untinted tile got an id. A negative id stands
        // for no tile.
        int tintedTile = anyTint && untintedTile >= 0 ? tile(t, a) : -1;
        // The tile ids are stored plus one, so 0 means no tile. An untinted id above 65534 would
        // spill into the tinted half.
        colors[c + 2] = (untintedTile < 0 ? 0 : untintedTile + 1) | ((tintedTile < 0 ? 0 : tintedTile + 1) << 16);
        return anyTint;
    }

    /** Un-premultiplies one set of pixels and hands it to the face textures. */
    private int tile(float[] premultiplied, float[] alpha)
    {
        for (int i = 0; i < PIXELS; i++)
        {
            // Pixels with zero coverage get color 0 in the tile.
            float s = alpha[i] > 0f ? 1f / alpha[i] : 0f;
            for (int c = 0; c < 3; c++) tileRgb[i * 3 + c] = premultiplied[i * 3 + c] * s;
            tileAlpha[i] = alpha[i];
        }
        return textures.add(tileRgb, tileAlpha);
    }

    private static int faceOf(Direction direction)
    {
        for (int d = 0; d < 6; d++) if (DIRECTIONS[d] == direction) return d;
        // Any direction missing from the table falls back to UP.
        return 3; // UP
    }

    /** Rasterizes one quad onto its face by mapping the quad's extent on the face plane. */
    private void rasterize(int face, BakedQuad quad, boolean isTinted)
    {
        int[] v = quad.getVertices();
        int stride = v.length / 4; // ints per vertex
        // DIRECTIONS lists faces in axis pairs, so face >> 1 is the axis: 0 for WEST/EAST (x), 1
        // for DOWN/UP (y), 2 for NORTH/SOUTH (z). Reordering the table breaks this.
        int axis = face >> 1;
        // The face grid axes follow the normal cyclically: an x face maps y to a and z to b, a y
        // face maps z and x, and a z face maps x and y.
        int ua = (axis + 1) % 3;
        int va = (axis + 2) % 3;

        float[] pa = new float[4];
        float[] pb = new float[4];
        float[] pu = new float[4];
        float[] pv = new float[4];
        float minA = Float.MAX_VALUE;
        float maxA = -Float.MAX_VALUE;
        float minB = Float.MAX_VALUE;
        float maxB = -Float.MAX_VALUE;
        for (int k = 0; k < 4; k++)
        {
            int base = k * stride;
            pa[k] = Float.intBitsToFloat(v[base + ua]);
            pb[k] = Float.intBitsToFloat(v[base + va]);
            // The texture U and V are read as float bits from ints 4 and 5 of each vertex.
            // Positions come from ints 0 to 2.
            pu[k] = Float.intBitsToFloat(v[base + 4]);
            pv[k] = Float.intBitsToFloat(v[base + 5]);
            minA = Math.min(minA, pa[k]);
            maxA = Math.max(maxA, pa[k]);
            minB = Math.min(minB, pb[k]);
            maxB = Math.max(maxB, pb[k]);
        }
        // The face counts as drawn even if the quad turns out flat on this plane.
        hasQuads[face] = true;

        // Quads with no extent on the face plane paint nothing, but still count as quads of the face.
        if (maxA - minA < 0.0001f || maxB - minB < 0.0001f)
        {
            return;
        }

        // Three corners are enough for an affine texture mapping over the quad's bounds.
        int i00 = nearest(pa, pb, minA, minB);
        int i10 = nearest(pa, pb, maxA, minB);
        int i01 = nearest(pa, pb, minA, maxB);

        layer(face, quad.getSprite(), isTinted, minA, maxA, minB, maxB,
            pu[i00], pv[i00], pu[i10] - pu[i00], pv[i10] - pv[i00], pu[i01] - pu[i00], pv[i01] - pv[i00]);
    }

    /** Paints a whole face with the full sprite, as if tinted. */
    private void fullFace(int face, TextureAtlasSprite sprite)
    {
        hasQuads[face] = true;
        layer(face, sprite, true, 0f, 1f, 0f, 1f,
            sprite.getU0(), sprite.getV0(), sprite.getU1() - sprite.getU0(), 0f, 0f, sprite.getV1() - sprite.getV0());
    }

    private static int nearest(float[] pa, float[] pb, float a, float b)
    {
        int best = 0;
        float bestD = Float.MAX_VALUE;
        for (int k = 0; k < 4; k++)
        {
            float d = Math.abs(pa[k] - a) + Math.abs(pb[k] - b);
            if (d < bestD)
            {
                bestD = d;
                best = k;
            }
        }
        return best;
    }

    /**
     * Composites one textured layer over the face's scratch, alpha over whatever is already
     * there, into the tinted or untinted color set.
     */
    private void layer(int face, TextureAtlasSprite sprite, boolean isTinted,
                       float minA, float maxA, float minB, float maxB,
                       float u00, float v00, float duA, float dvA, float duB, float dvB)
    {
        Sprite s = sprites.computeIfAbsent(sprite, MaterialColors::load);
        // A sprite with width 0 paints nothing.
        if (s.width == 0)
        {
            return;
        }
        // A tinted layer counts as biome-tinted only when the probe found a tint kind.
        boolean biome = isTinted && tintKind >= 0;
        float[] target = biome ? tintedPart[face] : untinted[face];
        // The layer covers the other color set too.
        float[] other = biome ? untinted[face] : tintedPart[face];
        float[] cov = coverage[face];
        float su0 = sprite.getU0();
        float sv0 = sprite.getV0();
        float sdu = sprite.getU1() - su0;
        float sdv = sprite.getV1() - sv0;
        if (sdu == 0f || sdv == 0f) return;
        // Sprite texels per grid pixel, averaged as a box; a part-face quad's UVs span the sprite
        // in step with its extent, so the extent does not change it.
        int box = Math.max(1, Math.round(s.width / (float) T));

        float[] sample = new float[4];
        for (int y = 0; y < T; y++)
        {
            // A grid pixel is painted only when its center lies within the quad's bounds.
            float b = (y + 0.5f) / T;
            if (b < minB || b > maxB) continue;
            float fb = (b - minB) / (maxB - minB);
            for (int x = 0; x < T; x++)
            {
                float a = (x + 0.5f) / T;
                if (a < minA || a > maxA) continue;
                float fa = (a - minA) / (maxA - minA);
                float u = u00 + fa * duA + fb * duB;
                float v = v00 + fa * dvA + fb * dvB;
                sample(s, (u - su0) / sdu, (v - sv0) / sdv, box, sample);
                float alpha = sample[3];
                if (alpha <= 0f) continue;
                int p = y * T + x;
                for (int c = 0; c < 3; c++)
                {
                    // Biome tints stay out of the baked color; constant tints are multiplied in here.
                    float value = sample[c];
                    if (isTinted && !biome) value *= tintConstant[c];
                    target[p * 3 + c] = alpha * value + (1f - alpha) * target[p * 3 + c];
                    // Compositing over one set also covers what lies beneath in the other set, so
                    // the two premultiplied sets together stay a single over stack.
                    other[p * 3 + c] *= 1f - alpha;
                }
                cov[p] = alpha + (1f - alpha) * cov[p];
            }
        }
        // The first biome-tinted layer on a face fixes that face's tint kind.
        if (biome && kinds[face] < 0) kinds[face] = tintKind;
    }

    private static Sprite load(TextureAtlasSprite sprite)
    {
        SpriteContents contents = sprite.contents();
        NativeImage image = ((SpriteContentsAccessor) contents).farfield$originalImage();
        // Limiting to both sizes keeps reads inside the image even when it and the sprite contents
        // differ.
        int w = Math.min(contents.width(), image.getWidth());
        int h = Math.min(contents.height(), image.getHeight());
        float[] rgb = new float[w * h * 3];
        float[] alpha = new float[w * h];
        for (int y = 0; y < h; y++)
        {
            for (int x = 0; x < w; x++)
            {
                int p = image.getPixelRGBA(x, y);
                int i = y * w + x;
                // getPixelRGBA packs ABGR, so red is the low byte.
                rgb[i * 3] = FaceTextures.linear(p);
                rgb[i * 3 + 1] = FaceTextures.linear(p >> 8);
                rgb[i * 3 + 2] = FaceTextures.linear(p >> 16);
                alpha[i] = (p >>> 24) / 255f;
            }
        }
        return new Sprite(w, h, rgb, alpha);
    }

    /**
     * Box-averaged sample of {@code box} x {@code box} sprite texels at the sprite fraction
     * ({@code fs}, {@code ft}), clamped at the edges: alpha-weighted color in out[0..2], mean
     * alpha in out[3].
     */
    private static void sample(Sprite s, float fs, float ft, int box, float[] out)
    {
        // This centers the box on the sample point. For fs = 0.5 on a width of 16 with a box of 4,
        // it reads texels 6 to 9.
        int cx = (int) Math.floor(fs * s.width - box / 2f + 0.5f);
        int cy = (int) Math.floor(ft * s.height - box / 2f + 0.5f);
        float r = 0f, g = 0f, b = 0f, a = 0f;
        for (int dy = 0; dy < box; dy++)
        {
            int y = Math.max(0, Math.min(s.height - 1, cy + dy));
            for (int dx = 0; dx < box; dx++)
            {
                int x = Math.max(0, Math.min(s.width - 1, cx + dx));
                int i = y * s.width + x;
                float w = s.alpha[i];
                r += s.rgb[i * 3] * w;
                g += s.rgb[i * 3 + 1] * w;
                b += s.rgb[i * 3 + 2] * w;
                a += w;
            }
        }
        // Alpha is averaged over every texel in the box, while color is averaged over alpha only,
        // so transparent texels do not darken it.
        out[3] = a / (box * box);
        if (a > 0f)
        {
            out[0] = r / a;
            out[1] = g / a;
            out[2] = b / a;
        }
        else
        {
            out[0] = out[1] = out[2] = 0f;
        }
    }

    /**
     * Asks the block's color hook for the tint of {@code tintIndex} through the probe. When
     * the answer equals the probe's color resolver at the probe biome, the tint is a biome
     * tint and its kind is recorded; the color itself is kept as the constant tint.
     */
    private void probeTint(BlockColors blockColors, BlockState state, int tintIndex, BiomeTints tints, Biome probeBiome)
    {
        tintKind = -1;
        int color;
        try
        {
            probe.reset(state, probeBiome);
            color = blockColors.getColor(state, probe, BlockPos.ZERO, tintIndex);
            ColorResolver resolver = probe.resolver();
            // Only the RGB bytes are compared. The alpha byte of the hook's result is ignored.
            if (resolver != null && (color & 0xFFFFFF) == (resolver.getColor(probeBiome, 0.0, 0.0) & 0xFFFFFF))
            {
                tintKind = tints.kindOf(resolver);
            }
        }
        catch (RuntimeException e)
        {
            // The hook failed on the probe: ask it again without a level and position.
            try { color = blockColors.getColor(state, null, null, tintIndex); }
            catch (RuntimeException e2) { color = -1; }
        }
        // The hook answers 0xRRGGBB, unlike the ABGR order used in the records.
        tintConstant[0] = FaceTextures.linear(color >> 16);
        tintConstant[1] = FaceTextures.linear(color >> 8);
        tintConstant[2] = FaceTextures.linear(color);
    }

    private static int mapColor(BlockState state)
    {
        try
        {
            MapColor color = state.getMapColor(EmptyBlockGetter.INSTANCE, BlockPos.ZERO);
            // MapColor.NONE and null both fall back to gray.
            return color == null || color == MapColor.NONE ? FALLBACK : abgr(color.col, 0xFF);
        }
        catch (RuntimeException e)
        {
            return FALLBACK;
        }
    }

    // Scales a linear triplet, converts it to sRGB and packs it as ABGR.
    private static int abgrLinear(float[] rgb, float scale, int alpha)
    {
        int r = srgb(rgb[0] * scale);
        int g = srgb(rgb[1] * scale);
        int b = srgb(rgb[2] * scale);
        // Red goes in the low byte, as in abgr.
        return (alpha & 0xFF) << 24 | b << 16 | g << 8 | r;
    }

    private static int srgb(float linear)
    {
        // Gamma 2.2 is used with input clamped to 0..1. For example, 0.5 becomes round(0.7297 *
        // 255) = 186.
        return Math.round((float) Math.pow(Math.min(1f, Math.max(0f, linear)), 1 / 2.2) * 255f);
    }

    static int abgr(int rgb, int alpha)
    {
        int r = rgb >> 16 & 0xFF;
        int g = rgb >> 8 & 0xFF;
        int b = rgb & 0xFF;
        return (alpha & 0xFF) << 24 | b << 16 | g << 8 | r;
    }

}
