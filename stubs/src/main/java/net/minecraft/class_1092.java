package net.minecraft;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/** Stand-in for Minecraft's ModelManager: the block models and the one block atlas their sprites live on. */
// Each block state's model is made the first time it is asked for: a full cube for cube blocks,
// two crossed double-sided planes for plants, a lower box for slabs and snow layers, and no quads
// for air and fluids (their particle sprite stands for them). Sprites are 16x16 images of one
// plain colour per texture; the ones that take a biome tint are grey.
public class class_1092 {
    private static final int SPRITE = 16;
    /** Sprite slots per atlas row and column. */
    private static final int SLOTS = 64;
    private static final int ATLAS = SLOTS * SPRITE;

    /** Sprite colours, 0xAARRGGBB; textures not listed take their block's map colour. */
    private static final Map<String, Integer> COLORS = new HashMap<>();
    /** Textures drawn as plants: opaque blades with transparent gaps. */
    private static final Set<String> PLANTS = Set.of("short_grass", "bamboo_stalk", "sugar_cane", "kelp");
    /** Blocks whose quads carry tint index 0 (BlockColors answers their tint). */
    private static final Set<String> TINTED = Set.of("oak_leaves", "spruce_leaves", "short_grass", "sugar_cane");

    static {
        color("stone", 0x7E7E7E);
        color("grass_block_top", 0x939393);
        color("grass_block_side", 0x7C6A45);
        color("grass_block_snow", 0xD8DCDC);
        color("dirt", 0x866043);
        color("sand", 0xDBCFA3);
        color("red_sand", 0xBE6621);
        color("gravel", 0x837F7E);
        color("sandstone", 0xD8CB9B);
        color("smooth_sandstone", 0xE0D6AA);
        color("cut_sandstone", 0xD9CE9F);
        color("terracotta", 0x985E43);
        color("water_still", 0xB4B4B4);
        color("lava_still", 0xCF5A12);
        COLORS.put("ice", 0xB491B7FD);
        color("packed_ice", 0x8DB4FA);
        color("snow", 0xF9FEFE);
        color("mycelium_top", 0x6F6369);
        color("mycelium_side", 0x7A6A6A);
        color("oak_planks", 0xA2834F);
        color("spruce_planks", 0x735531);
        color("dark_oak_planks", 0x42301A);
        color("acacia_planks", 0xA85A32);
        color("oak_log", 0x6D5532);
        color("oak_log_top", 0x9A7C4D);
        color("spruce_log", 0x3A2610);
        color("spruce_log_top", 0x6B5030);
        color("acacia_log", 0x676157);
        color("acacia_log_top", 0x965A37);
        color("oak_leaves", 0x909090);
        color("spruce_leaves", 0x7E7E7E);
        color("short_grass", 0x8E8E8E);
        color("cactus_side", 0x5A8A2E);
        color("cactus_top", 0x6B9A3A);
        color("cactus_bottom", 0x8FA85A);
        color("bamboo_stalk", 0x5D8F23);
        color("sugar_cane", 0xAAAAAA);
        color("kelp", 0x5A8F2F);
        color("netherrack", 0x6F3534);
    }

    private final Map<String, class_1058> sprites = new HashMap<>();
    private final Map<class_2680, class_1087> models = new HashMap<>();
    private final class_1058 missingSprite;
    private final class_1087 missingModel;

    public class_1092() {
        missingSprite = sprite("missingno", missingImage());
        missingModel = cube(null, 0, 1, missingSprite, missingSprite, missingSprite, false, false);
    }

    /** The model shown for states without one of their own. */
    public class_1087 method_4744() { return missingModel; }

    /** Host side: the model of a block state (the game asks its BlockModelShaper). */
    public synchronized class_1087 blockModel(class_2680 state) {
        class_1087 model = models.get(state);
        if (model == null) {
            model = bake(state);
            models.put(state, model);
        }
        return model;
    }

    /** Host side: the sprite of a texture, such as "stone" or "grass_block_top", made on first use. */
    public synchronized class_1058 sprite(String texture) {
        class_1058 sprite = sprites.get(texture);
        if (sprite == null) {
            Integer color = COLORS.get(texture);
            sprite = sprite(texture, image(color == null ? fallbackColor(texture) : color, PLANTS.contains(texture)));
        }
        return sprite;
    }

    private class_1087 bake(class_2680 state) {
        class_2248 block = state.method_26204();
        class_2960 id = class_7923.field_41175.method_10221(block);
        if (id == null) {
            return missingModel;
        }
        String name = id.method_12832();
        int tint = TINTED.contains(name) ? 0 : -1;
        return switch (block.shape) {
            case AIR -> new Model(Map.of(), List.of(), missingSprite);
            case FLUID -> new Model(Map.of(), List.of(), sprite(name + "_still"));
            case CROSS -> cross(sprite(name.equals("bamboo") ? "bamboo_stalk" : name), tint);
            case SLAB -> box(state, name, tint, 0.5f);
            case LAYER -> box(state, name, tint, state.method_11654(class_2741.field_12536) * 2 / 16.0f);
            case CUBE -> box(state, name, tint, 1.0f);
        };
    }

    /** A box from the floor up to height: top, bottom and side textures by block, as the game's models name them. */
    private class_1087 box(class_2680 state, String name, int tint, float height) {
        boolean snowy = state.method_28501().contains(class_2741.field_12512) && state.method_11654(class_2741.field_12512);
        class_1058 top, bottom, side;
        boolean topTinted = tint >= 0;
        switch (name) {
            case "grass_block" -> {
                top = sprite("grass_block_top");
                bottom = sprite("dirt");
                side = sprite(snowy ? "grass_block_snow" : "grass_block_side");
                topTinted = true;
            }
            case "mycelium" -> {
                top = sprite("mycelium_top");
                bottom = sprite("dirt");
                side = sprite(snowy ? "grass_block_snow" : "mycelium_side");
            }
            case "oak_log", "spruce_log", "acacia_log" -> {
                top = bottom = sprite(name + "_top");
                side = sprite(name);
            }
            case "cactus" -> {
                top = sprite("cactus_top");
                bottom = sprite("cactus_bottom");
                side = sprite("cactus_side");
            }
            case "snow_block" -> top = bottom = side = sprite("snow");
            default -> top = bottom = side = sprite(name);
        }
        // The particle is the side's texture, the dirt's for grass and mycelium, as in the game.
        class_1058 particle = name.equals("grass_block") || name.equals("mycelium") ? bottom : side;
        return cube(particle, 0, height, top, bottom, side, topTinted, tint >= 0);
    }

    /**
     * A box over the whole block's width from y0 to y1; faces on the block's boundary are culled
     * by their side, the others are not culled. The particle sprite is the side's.
     */
    private static class_1087 cube(class_1058 particle, float y0, float y1, class_1058 top, class_1058 bottom,
            class_1058 side, boolean topTinted, boolean sidesTinted) {
        Map<class_2350, List<class_777>> culled = new EnumMap<>(class_2350.class);
        List<class_777> unculled = new ArrayList<>();
        for (class_2350 d : class_2350.values()) {
            class_1058 sprite = d == class_2350.field_11036 ? top : d == class_2350.field_11033 ? bottom : side;
            int tint = (d == class_2350.field_11036 ? topTinted : sidesTinted) ? 0 : -1;
            class_777 quad = boxFace(d, 0, y0, 0, 1, y1, 1, sprite, tint);
            boolean onBoundary = d != class_2350.field_11036 || y1 >= 1.0f;
            if (onBoundary && !(d == class_2350.field_11033 && y0 > 0.0f)) {
                culled.put(d, List.of(quad));
            } else {
                unculled.add(quad);
            }
        }
        return new Model(culled, unculled, particle == null ? side : particle);
    }

    /** Two planes crossing on the block's diagonals, each with a quad on either side, none culled. */
    private static class_1087 cross(class_1058 sprite, int tint) {
        float lo = 0.05f, hi = 0.95f;
        List<class_777> quads = List.of(
                plane(class_2350.field_11035, lo, lo, hi, hi, sprite, tint),
                plane(class_2350.field_11043, hi, hi, lo, lo, sprite, tint),
                plane(class_2350.field_11034, lo, hi, hi, lo, sprite, tint),
                plane(class_2350.field_11039, hi, lo, lo, hi, sprite, tint));
        return new Model(Map.of(), quads, sprite);
    }

    /**
     * A full-height vertical quad from (x0, z0) to (x1, z1), the sprite's u running from the first
     * point to the second and v from the top down, as the viewer on the face's side sees it.
     */
    private static class_777 plane(class_2350 direction, float x0, float z0, float x1, float z1,
            class_1058 sprite, int tint) {
        float[][] pos = {{x0, 1, z0}, {x0, 0, z0}, {x1, 0, z1}, {x1, 1, z1}};
        float[][] uv = {{0, 0}, {0, 1}, {1, 1}, {1, 0}};
        return quad(direction, pos, uv, sprite, tint);
    }

    /**
     * The face of a box on one side, its texture mapped as the game maps an element face without
     * explicit uv: from the face's position in the block, upright on the sides.
     */
    private static class_777 boxFace(class_2350 d, float x0, float y0, float z0, float x1, float y1, float z1,
            class_1058 sprite, int tint) {
        float[][] corners = new float[4][];
        int n = 0;
        for (int i = 0; i < 2; i++) {
            for (int j = 0; j < 2; j++) {
                float a = i == 0 ? 0 : 1, b = j == 0 ? 0 : 1;
                corners[n++] = switch (d) {
                    case field_11033 -> new float[] {lerp(x0, x1, a), y0, lerp(z0, z1, b)};
                    case field_11036 -> new float[] {lerp(x0, x1, a), y1, lerp(z0, z1, b)};
                    case field_11043 -> new float[] {lerp(x0, x1, a), lerp(y0, y1, b), z0};
                    case field_11035 -> new float[] {lerp(x0, x1, a), lerp(y0, y1, b), z1};
                    case field_11039 -> new float[] {x0, lerp(y0, y1, a), lerp(z0, z1, b)};
                    case field_11034 -> new float[] {x1, lerp(y0, y1, a), lerp(z0, z1, b)};
                };
            }
        }
        // The game's vertex order: (u0, v0), (u0, v1), (u1, v1), (u1, v0).
        float[][] pos = new float[4][];
        float[][] uv = new float[4][];
        float[][] uvs = new float[4][];
        float minU = Float.MAX_VALUE, maxU = -Float.MAX_VALUE, minV = Float.MAX_VALUE, maxV = -Float.MAX_VALUE;
        for (int k = 0; k < 4; k++) {
            uvs[k] = faceUv(d, corners[k]);
            minU = Math.min(minU, uvs[k][0]);
            maxU = Math.max(maxU, uvs[k][0]);
            minV = Math.min(minV, uvs[k][1]);
            maxV = Math.max(maxV, uvs[k][1]);
        }
        float[][] order = {{minU, minV}, {minU, maxV}, {maxU, maxV}, {maxU, minV}};
        for (int o = 0; o < 4; o++) {
            for (int k = 0; k < 4; k++) {
                if (uvs[k][0] == order[o][0] && uvs[k][1] == order[o][1]) {
                    pos[o] = corners[k];
                    uv[o] = uvs[k];
                }
            }
        }
        return quad(d, pos, uv, sprite, tint);
    }

    /** Where a point of a face falls on its texture, 0..1 each way. */
    private static float[] faceUv(class_2350 d, float[] p) {
        return switch (d) {
            case field_11033 -> new float[] {p[0], 1 - p[2]};
            case field_11036 -> new float[] {p[0], p[2]};
            case field_11043 -> new float[] {1 - p[0], 1 - p[1]};
            case field_11035 -> new float[] {p[0], 1 - p[1]};
            case field_11039 -> new float[] {p[2], 1 - p[1]};
            case field_11034 -> new float[] {1 - p[2], 1 - p[1]};
        };
    }

    private static float lerp(float from, float to, float t) {
        return from + (to - from) * t;
    }

    /** Packs four vertices in the game's layout, the sprite-relative uv turned to atlas uv. */
    private static class_777 quad(class_2350 d, float[][] pos, float[][] uv, class_1058 sprite, int tint) {
        int[] v = new int[4 * class_777.VERTEX_INTS];
        int normal = (d.method_10148() * 127 & 0xFF) | (d.method_10164() * 127 & 0xFF) << 8
                | (d.method_10165() * 127 & 0xFF) << 16;
        for (int k = 0; k < 4; k++) {
            int base = k * class_777.VERTEX_INTS;
            v[base] = Float.floatToRawIntBits(pos[k][0]);
            v[base + 1] = Float.floatToRawIntBits(pos[k][1]);
            v[base + 2] = Float.floatToRawIntBits(pos[k][2]);
            v[base + 3] = -1;
            v[base + 4] = Float.floatToRawIntBits(lerp(sprite.method_4594(), sprite.method_4577(), uv[k][0]));
            v[base + 5] = Float.floatToRawIntBits(lerp(sprite.method_4593(), sprite.method_4575(), uv[k][1]));
            v[base + 6] = 0;
            v[base + 7] = normal;
        }
        return new class_777(v, tint, d, sprite);
    }

    /** Places an image in the next free atlas slot. */
    private class_1058 sprite(String texture, class_1011 image) {
        int slot = sprites.size();
        if (slot >= SLOTS * SLOTS) {
            throw new IllegalStateException("The block atlas is full: no slot for " + texture);
        }
        class_1058 sprite = new class_1058(new class_7764(new class_2960("minecraft", "block/" + texture), image),
                slot % SLOTS * SPRITE, slot / SLOTS * SPRITE, ATLAS, ATLAS);
        sprites.put(texture, sprite);
        return sprite;
    }

    /** A 16x16 image of one colour (0xAARRGGBB); plants get transparent gaps between their blades. */
    private static class_1011 image(int argb, boolean plant) {
        int abgr = argb & 0xFF00FF00 | (argb >> 16) & 0xFF | (argb & 0xFF) << 16;
        class_1011 image = new class_1011(SPRITE, SPRITE, false);
        for (int y = 0; y < SPRITE; y++) {
            for (int x = 0; x < SPRITE; x++) {
                boolean gap = plant && (x % 4 == 3 || y < 2 + (x * 5) % 6);
                image.method_4305(x, y, gap ? 0 : abgr);
            }
        }
        return image;
    }

    /** The game's missing texture: magenta and black squares. */
    private static class_1011 missingImage() {
        class_1011 image = new class_1011(SPRITE, SPRITE, false);
        for (int y = 0; y < SPRITE; y++) {
            for (int x = 0; x < SPRITE; x++) {
                image.method_4305(x, y, (x < 8) == (y < 8) ? 0xFFF800F8 : 0xFF000000);
            }
        }
        return image;
    }

    /** A texture without a listed colour: its block's map colour, else a grey picked from its name. */
    private static int fallbackColor(String texture) {
        class_2248 block = class_7923.field_41175.method_63535(new class_2960("minecraft", texture));
        class_3620 map = block == null ? class_3620.field_16008 : block.method_9564().method_26205(class_2682.field_12294, class_2338.field_10980);
        if (map != class_3620.field_16008) {
            return 0xFF000000 | map.field_16011;
        }
        int grey = 0x60 + Math.floorMod(texture.hashCode(), 0x60);
        return 0xFF000000 | grey * 0x010101;
    }

    private static void color(String texture, int rgb) {
        COLORS.put(texture, 0xFF000000 | rgb);
    }

    /** A model of fixed quads. */
    private record Model(Map<class_2350, List<class_777>> culled, List<class_777> unculled, class_1058 particle)
            implements class_1087 {
        @Override
        public List<class_777> method_4707(class_2680 state, class_2350 side, class_5819 random) {
            return side == null ? unculled : culled.getOrDefault(side, List.of());
        }

        @Override
        public class_1058 method_4711() {
            return particle;
        }
    }
}
