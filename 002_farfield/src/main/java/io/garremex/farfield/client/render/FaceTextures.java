package io.garremex.farfield.client.render;

import com.mojang.blaze3d.platform.GlStateManager;

import io.garremex.farfield.Farfield;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;

import org.lwjgl.opengl.GL46C;
import org.lwjgl.system.MemoryUtil;

/**
 * The shared mip atlas holding every face tile of the loaded world: one 2048-texel-wide 2D texture
 * of 16x16 sRGB RGBA8 tiles, 128 tiles per row, with 5 mip levels (16 down to 1). Mip levels are
 * built with alpha-weighted averaging so that transparent texels do not darken the colour of the
 * averaged texels.
 */
final class FaceTextures {
    static final int TILE = 16;
    static final int LEVELS = 5;
    /** Tile indices in the vertex format are 16-bit. */
    static final int MAX_TILES = 0xFFFE;

    private static final int WIDTH = 2048;
    private static final int TILES_PER_ROW = WIDTH / TILE;
    private static final int INITIAL_ROWS = 16;
    /**
     * 512 rows of 128 tiles hold 65536 tiles, enough for MAX_TILES.
     */
    private static final int MAX_ROWS = 512;

    /** sRGB byte -> linear float, gamma 2.2. */
    private static final float[] LINEAR = new float[256];
    /** linear 12-bit (0-4095) -> sRGB byte. */
    private static final byte[] SRGB = new byte[4096];

    static {
        for (int i = 0; i < 256; i++) LINEAR[i] = (float) Math.pow(i / 255.0, 2.2);
        // 4096 linear steps keep more precision in dark values than 256 would; index i stands for
        // i/4095.
        for (int i = 0; i < SRGB.length; i++) SRGB[i] = (byte) Math.round(Math.pow(i / (SRGB.length - 1.0), 1 / 2.2) * 255);
    }

    private final Map<Key, Integer> tiles = new HashMap<>();
    /** Distinct tiles added. */
    private int count;
    private int rows;
    /** RGBA8 texels (sRGB-encoded colour) per mip level, row-major: (2048 >> level) * (rows*16 >> level) * 4 bytes. */
    private byte[][] levels = new byte[0][];

    private int texture;
    private int textureRows;
    /**
     * An empty dirty range has first > last.
     */
    private int dirtyFirstRow = Integer.MAX_VALUE;
    private int dirtyLastRow = -1;
    /**
     * Set when the whole atlas must be sent: after a grow or a new texture.
     */
    private boolean full;

    /** Tiles are deduplicated by their base-level RGBA bytes. */
    private record Key(byte[] rgba) {
        @Override
        public boolean equals(Object o) {
            return o instanceof Key k && Arrays.equals(rgba, k.rgba);
        }

        @Override
        public int hashCode() {
            return Arrays.hashCode(rgba);
        }
    }

    /** Forgets all tiles. The texture object and the allocated rows survive. */
    void reset() {
        // With count back at 0, new tiles overwrite old texels in place. The GPU keeps the old
        // texels until those rows are re-uploaded.
        tiles.clear();
        count = 0;
        dirtyFirstRow = Integer.MAX_VALUE;
        dirtyLastRow = -1;
    }

    int count() {
        return count;
    }

    /**
     * Adds (or finds) a 16x16 tile. {@code rgb} is linear colour at [(y*16+x)*3], {@code alpha} the
     * coverage at [y*16+x].
     *
     * @return the tile index, or -1 if the atlas is full
     */
    int add(float[] rgb, float[] alpha) {
        // Deduplicates on the encoded bytes, so inputs that differ only below byte precision share
        // an index.
        byte[] base = encode(rgb, alpha, TILE);
        Key key = new Key(base);
        Integer known = tiles.get(key);
        if (known != null) return known;
        if (count >= MAX_TILES) return -1;

        int index = count;
        int row = index / TILES_PER_ROW;
        if (row >= rows) {
            // Row counts go 16, 32, 64 up to 512. E.g. tile 2048 starts row 16 and grows the atlas
            // to 32 rows.
            grow(Math.max(row + 1, rows == 0 ? INITIAL_ROWS : rows * 2));
        }
        int column = index % TILES_PER_ROW;

        write(0, column, row, base, TILE);

        // Alpha-weighted 2x2 downsample for each further mip level.
        float[] r = rgb, a = alpha;
        // Levels are 16, 8, 4, 2 and 1 texels wide.
        for (int level = 1, size = TILE / 2; level < LEVELS; level++, size /= 2) {
            float[] nr = new float[size * size * 3], na = new float[size * size];
            int src = size * 2;
            for (int y = 0; y < size; y++) {
                for (int x = 0; x < size; x++) {
                    float sa = 0, sr = 0, sg = 0, sb = 0;
                    for (int dy = 0; dy < 2; dy++) {
                        for (int dx = 0; dx < 2; dx++) {
                            // Index into the previous level, whose side is src = 2*size.
                            int i = (y * 2 + dy) * src + x * 2 + dx;
                            float w = a[i];
                            sa += w;
                            sr += r[i * 3] * w;
                            sg += r[i * 3 + 1] * w;
                            sb += r[i * 3 + 2] * w;
                        }
                    }
                    int o = y * size + x;
                    // Alpha is a plain average, but colour is weighted by alpha. One opaque red
                    // texel among three transparent ones gives alpha 0.25 and full red, not a
                    // darkened red.
                    na[o] = sa / 4;
                    if (sa > 0) {
                        nr[o * 3] = sr / sa;
                        nr[o * 3 + 1] = sg / sa;
                        nr[o * 3 + 2] = sb / sa;
                    }
                    // Fully transparent texels keep zero colour.
                }
            }
            // Each level is built from the previous float level, not from rounded bytes.
            r = nr;
            a = na;
            write(level, column, row, encode(r, a, size), size);
        }

        // The key is registered only after every level is written.
        tiles.put(key, index);
        count++;
        dirtyFirstRow = Math.min(dirtyFirstRow, row);
        dirtyLastRow = Math.max(dirtyLastRow, row);
        return index;
    }

    private void grow(int newRows) {
        // Row index is at most 65533/128 = 511, so capping at 512 rows never leaves a tile
        // outside.
        newRows = Math.min(newRows, MAX_ROWS);
        byte[][] next = new byte[LEVELS][];
        for (int level = 0; level < LEVELS; level++) {
            int w = WIDTH >> level;
            int h = (newRows * TILE) >> level;
            // Width is fixed and rows are row-major, so existing texels keep their offsets after
            // the copy.
            next[level] = levels.length == 0 ? new byte[w * h * 4] : Arrays.copyOf(levels[level], w * h * 4);
        }
        levels = next;
        rows = newRows;
        full = true;
    }

    /** Writes one [size] tile's texels into the CPU-side mip chain. */
    private void write(int level, int column, int row, byte[] tile, int size) {
        byte[] dst = levels[level];
        // Bytes per texel row, e.g. level 2: 512 texels * 4 = 2048 bytes.
        int stride = (WIDTH >> level) * 4;
        int x = column * size, y = row * size;
        for (int ty = 0; ty < size; ty++) {
            System.arraycopy(tile, ty * size * 4, dst, (y + ty) * stride + x * 4, size * 4);
        }
    }

    /** Linear colour and coverage in [0..1] -> sRGB RGBA8 with straight alpha. */
    private static byte[] encode(float[] rgb, float[] alpha, int size) {
        byte[] out = new byte[size * size * 4];
        for (int i = 0; i < size * size; i++) {
            out[i * 4] = srgb(rgb[i * 3]);
            out[i * 4 + 1] = srgb(rgb[i * 3 + 1]);
            out[i * 4 + 2] = srgb(rgb[i * 3 + 2]);
            // Straight alpha: colour is not premultiplied.
            out[i * 4 + 3] = (byte) Math.round(Math.max(0, Math.min(1, alpha[i])) * 255);
        }
        return out;
    }

    private static byte srgb(float linear) {
        // E.g. linear 0.5 maps to index 2048 and then to byte 186.
        return SRGB[Math.round(Math.max(0, Math.min(1, linear)) * (SRGB.length - 1))];
    }

    /** sRGB byte -> linear value. */
    static float linear(int srgbByte) {
        return LINEAR[srgbByte & 255];
    }

    /** Uploads everything changed since the last call; returns the texture to bind. */
    int upload() {
        // No tile has ever been added; texture is still 0.
        if (rows == 0) return texture;
        // Storage from glTextureStorage2D cannot be resized, so a grown atlas needs a new texture.
        if (texture == 0 || textureRows != rows) {
            if (texture != 0) GlStateManager._deleteTexture(texture);
            texture = GL46C.glCreateTextures(GL46C.GL_TEXTURE_2D);
            // SRGB8_ALPHA8 makes sampling decode the sRGB bytes to linear.
            GL46C.glTextureStorage2D(texture, LEVELS, GL46C.GL_SRGB8_ALPHA8, WIDTH, rows * TILE);
            GL46C.glTextureParameteri(texture, GL46C.GL_TEXTURE_MIN_FILTER, GL46C.GL_NEAREST_MIPMAP_LINEAR);
            GL46C.glTextureParameteri(texture, GL46C.GL_TEXTURE_MAG_FILTER, GL46C.GL_NEAREST);
            GL46C.glTextureParameteri(texture, GL46C.GL_TEXTURE_WRAP_S, GL46C.GL_CLAMP_TO_EDGE);
            GL46C.glTextureParameteri(texture, GL46C.GL_TEXTURE_WRAP_T, GL46C.GL_CLAMP_TO_EDGE);
            GL46C.glTextureParameteri(texture, GL46C.GL_TEXTURE_MAX_LEVEL, LEVELS - 1);
            textureRows = rows;
            full = true;
            Farfield.LOG.info("LOD face texture atlas: {}x{} ({} tiles)", WIDTH, rows * TILE, count);
        }

        int first = full ? 0 : dirtyFirstRow;
        int last = full ? rows - 1 : dirtyLastRow;
        if (last < first) return texture;
        // Only the dirty rows are uploaded, unless the texture was recreated or grown.
        GlStateManager._pixelStore(GL46C.GL_UNPACK_ROW_LENGTH, 0);
        GlStateManager._pixelStore(GL46C.GL_UNPACK_SKIP_ROWS, 0);
        GlStateManager._pixelStore(GL46C.GL_UNPACK_SKIP_PIXELS, 0);
        GlStateManager._pixelStore(GL46C.GL_UNPACK_ALIGNMENT, 4);
        for (int level = 0; level < LEVELS; level++) {
            int w = WIDTH >> level;
            int size = TILE >> level;
            // Whole-width strips of tile rows, e.g. level 2 (4-texel tiles) with rows 3..5 gives y
            // 12, h 12.
            int y = first * size;
            int h = (last - first + 1) * size;
            // Off-heap because LWJGL needs a direct buffer; always freed in finally.
            ByteBuffer buffer = MemoryUtil.memAlloc(w * h * 4);
            try {
                buffer.put(levels[level], y * w * 4, w * h * 4).flip();
                GL46C.glTextureSubImage2D(texture, level, 0, y, w, h, GL46C.GL_RGBA, GL46C.GL_UNSIGNED_BYTE, buffer);
            } finally {
                MemoryUtil.memFree(buffer);
            }
        }
        full = false;
        dirtyFirstRow = Integer.MAX_VALUE;
        dirtyLastRow = -1;
        return texture;
    }

    /** Texture width/height for the shader's texel-space UV mapping. */
    int width() {
        return WIDTH;
    }

    int height() {
        // Follows the uploaded texture, so it stays 0 until the first upload.
        return textureRows * TILE;
    }
}
