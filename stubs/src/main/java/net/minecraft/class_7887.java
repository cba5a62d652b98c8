/*
 * Registers all of its content eagerly, in static fields at class load, unlike Minecraft's
 * VanillaRegistries, which builds its registries through a RegistrySetBuilder from bootstrap
 * functions and holds no such fields.
 */
package net.minecraft;

import java.util.List;

import net.minecraft.class_6544.Range;

// One registry per kind: noises, biomes (with their vegetation), structures, structure sets and
// noise generator settings for the overworld and the nether.
/** Stand-in for Minecraft's VanillaRegistries (BuiltinRegistries): the host's built-in world-generation content. */
public final class class_7887 {
    public static final class_5321<class_2378<class_5216.class_5487>> NOISE_KEY = registryKey("worldgen/noise");
    public static final class_5321<class_2378<class_3195>> STRUCTURE_KEY = registryKey("worldgen/structure");
    public static final class_5321<class_2378<class_7059>> STRUCTURE_SET_KEY = registryKey("worldgen/structure_set");
    public static final class_5321<class_2378<class_5284>> NOISE_SETTINGS_KEY = registryKey("worldgen/noise_settings");

    public static final class_2378<class_5216.class_5487> NOISE = new class_2378<>(NOISE_KEY);
    public static final class_2378<class_1959> BIOME = new class_2378<>(class_7924.field_41236);
    public static final class_2378<class_3195> STRUCTURE = new class_2378<>(STRUCTURE_KEY);
    public static final class_2378<class_7059> STRUCTURE_SET = new class_2378<>(STRUCTURE_SET_KEY);
    public static final class_2378<class_5284> NOISE_SETTINGS = new class_2378<>(NOISE_SETTINGS_KEY);

    static {
        // Several of these octave lists are shorter than the game's own lists for the same noise
        // keys, so the climate and terrain noises here vary differently from Minecraft's.
        noise(class_6731.TEMPERATURE, -10, 1, 0.5, 0.25);
        noise(class_6731.VEGETATION, -9, 1, 0.5, 0.25);
        noise(class_6731.CONTINENTALNESS, -10, 1, 1, 0.5, 0.25);
        noise(class_6731.EROSION, -9, 1, 0.5, 0.25);
        noise(class_6731.RIDGE, -8, 1, 0.5);
        noise(class_6731.SURFACE, -7, 1, 0.5, 0.25);
        noise(class_6731.JAGGED, -6, 1, 0.5, 0.25);
        noise(class_6731.field_35491, -6, 1, 1, 1, 1);
        noise(class_6731.field_35492, -3, 1);
        noise(class_6731.field_35493, -6, 1, 1, 1);
        noise(class_6731.NETHER_FLOOR, -6, 1, 0.5);
        noise(class_6731.NETHER_CEILING, -6, 1, 0.5);
        noise(class_6731.NETHER_CAVES, -5, 1, 0.5, 0.25);
    }

    // Vegetation: trees and plants, placed per chunk.
    private static final class_2944 TREE = new class_2944();

    private static final class_6880<class_6796> OAK = unplaced(TREE, new class_4643(
            class_4651.simple(class_2246.field_10431.method_9564()), new class_5141.Straight(4, 2, 0),
            class_4651.simple(leaves(class_2246.field_10503)),
            new class_4647.Blob(class_6017.constant(2), class_6017.constant(0), 3)));
    private static final class_6880<class_6796> TALL_OAK = unplaced(TREE, new class_4643(
            class_4651.simple(class_2246.field_10431.method_9564()), new class_5141.Straight(6, 3, 0),
            class_4651.simple(leaves(class_2246.field_10503)),
            new class_4647.Blob(class_6017.constant(2), class_6017.constant(0), 3)));
    private static final class_6880<class_6796> SPRUCE = unplaced(TREE, new class_4643(
            class_4651.simple(class_2246.field_10037.method_9564()), new class_5141.Straight(5, 2, 1),
            class_4651.simple(leaves(class_2246.field_9988)),
            new class_4650(class_6017.uniform(2, 3), class_6017.uniform(0, 2), class_6017.uniform(1, 2))));

    /** Host side: trees of the plains, one chunk in four. */
    public static final class_6880<class_6796> TREES_PLAINS = placed(
            new class_2975<>(new class_3031.RandomSelector(), new class_3141(List.of(), OAK)),
            new class_6797.Count(new class_6017.Weighted(List.of(
                    new class_6017.Weighted.Entry(class_6017.constant(0), 3),
                    new class_6017.Weighted.Entry(class_6017.constant(1), 1)))),
            new class_6797.InSquare(), new class_6797.Heightmap(class_2902.class_2903.field_13194));
    /** Host side: trees of the forest, 5 to 9 a chunk, three in ten of them tall. */
    public static final class_6880<class_6796> TREES_FOREST = placed(
            new class_2975<>(new class_3031.RandomSelector(),
                    new class_3141(List.of(new class_3226(TALL_OAK, 0.3f)), OAK)),
            new class_6797.Count(class_6017.uniform(5, 9)),
            new class_6797.InSquare(), new class_6797.Heightmap(class_2902.class_2903.field_13194));
    /** Host side: spruces of the snowy taiga, 2 to 6 a chunk. */
    public static final class_6880<class_6796> TREES_SNOWY = placed(
            new class_2975<>(new class_3031.RandomSelector(), new class_3141(List.of(), SPRUCE)),
            new class_6797.Count(class_6017.uniform(2, 6)),
            new class_6797.InSquare(), new class_6797.Heightmap(class_2902.class_2903.field_13194));
    /** Host side: patches of cacti in the desert, one chunk in three. */
    public static final class_6880<class_6796> PATCH_CACTUS = placed(
            new class_2975<>(new class_3031.RandomPatch(), new class_4638(10, 7, 3, unplaced(new class_3031.BlockColumn(),
                    new class_6655(List.of(new class_6655.class_6656(class_6017.uniform(1, 3),
                            class_4651.simple(class_2246.field_10029.method_9564()))))))),
            new class_6797.Rarity(3), new class_6797.InSquare(), new class_6797.Heightmap(class_2902.class_2903.field_13194));
    /** Host side: patches of grass in the plains. */
    public static final class_6880<class_6796> PATCH_GRASS_PLAINS = grass(5);
    /** Host side: patches of grass in the forest. */
    public static final class_6880<class_6796> PATCH_GRASS_FOREST = grass(2);

    /**
     * Biomes here carry only a temperature, a downfall and a few vegetation features, with none of
     * Minecraft's biome effects, colours or mob spawns, and with far fewer features than the
     * game's biomes list.
     */
    public static final class_6880.class_6883<class_1959> PLAINS = biome(class_1972.field_9451, 0.8f, 0.4f,
            class_5485.vegetal(TREES_PLAINS, PATCH_GRASS_PLAINS));
    public static final class_6880.class_6883<class_1959> FOREST = biome(class_1972.field_9409, 0.7f, 0.8f,
            class_5485.vegetal(TREES_FOREST, PATCH_GRASS_FOREST));
    public static final class_6880.class_6883<class_1959> SNOWY_TAIGA = biome(class_1972.field_9454, -0.5f, 0.4f,
            class_5485.vegetal(TREES_SNOWY));
    public static final class_6880.class_6883<class_1959> DESERT = biome(class_1972.field_9424, 2.0f, 0.0f,
            class_5485.vegetal(PATCH_CACTUS));
    public static final class_6880.class_6883<class_1959> BEACH = biome(class_1972.field_9434, 0.8f, 0.4f,
            class_5485.EMPTY, class_6908.field_36510);
    public static final class_6880.class_6883<class_1959> OCEAN = biome(class_1972.field_9423, 0.5f, 0.5f,
            class_5485.EMPTY);
    public static final class_6880.class_6883<class_1959> NETHER_WASTES = biome(class_1972.field_9461, 2.0f, 0.0f,
            class_5485.EMPTY);

    /**
     * Minecraft's village set has five villages, also a savanna and a taiga village, and its
     * plains village keeps to plains and meadows; this stub has three, and its plains village
     * lists the forest among its biomes.
     */
    public static final class_6880.class_6883<class_3195> VILLAGE_PLAINS = structure("village_plains", PLAINS, FOREST);
    public static final class_6880.class_6883<class_3195> VILLAGE_DESERT = structure("village_desert", DESERT);
    public static final class_6880.class_6883<class_3195> VILLAGE_SNOWY = structure("village_snowy", SNOWY_TAIGA);
    /** Host side: the villages, one chance in every 34 by 34 chunks, at least 8 chunks apart. */
    public static final class_6880.class_6883<class_7059> VILLAGES = STRUCTURE_SET.register(
            class_2960.parse("villages"), new class_7059(List.of(
                    new class_7059.class_7060(VILLAGE_PLAINS, 1),
                    new class_7059.class_7060(VILLAGE_DESERT, 1),
                    new class_7059.class_7060(VILLAGE_SNOWY, 1)),
                    new class_6872(34, 8, 10387312)));

    public static final class_6880.class_6883<class_5284> OVERWORLD = NOISE_SETTINGS.register(
            class_2960.parse("overworld"), new class_5284(new class_5309(-64, 384, 1, 2),
                    class_2246.field_10340.method_9564(), class_2246.field_10382.method_9564(), overworldRouter(), 63, true));
    public static final class_6880.class_6883<class_5284> NETHER = NOISE_SETTINGS.register(
            class_2960.parse("nether"), new class_5284(new class_5309(0, 128, 1, 2),
                    class_2246.field_10515.method_9564(), class_2246.field_10164.method_9564(), netherRouter(), 32, false));

    private class_7887() {
    }

    /** Host side: the overworld's biomes and the climate each takes; the first that fits wins. */
    public static List<class_4766.Entry> overworldBiomes() {
        Range any = Range.any();
        Range sea = Range.of(Double.NEGATIVE_INFINITY, -0.03), coast = Range.of(-0.03, 0.03);
        Range inland = Range.of(0.03, Double.POSITIVE_INFINITY), notSea = Range.of(-0.03, Double.POSITIVE_INFINITY);
        Range cold = Range.of(Double.NEGATIVE_INFINITY, -0.15), mild = Range.of(-0.15, Double.POSITIVE_INFINITY);
        return List.of(
                new class_4766.Entry(new class_6544.class_4762(any, any, sea, any, any, any, 0), OCEAN),
                new class_4766.Entry(new class_6544.class_4762(mild, any, coast, any, any, any, 0), BEACH),
                new class_4766.Entry(new class_6544.class_4762(cold, any, notSea, any, any, any, 0), SNOWY_TAIGA),
                new class_4766.Entry(new class_6544.class_4762(Range.of(0.15, Double.POSITIVE_INFINITY),
                        Range.of(Double.NEGATIVE_INFINITY, -0.05), inland, any, any, any, 0), DESERT),
                new class_4766.Entry(new class_6544.class_4762(mild, Range.of(0.1, Double.POSITIVE_INFINITY), inland,
                        any, any, any, 0), FOREST),
                new class_4766.Entry(new class_6544.class_4762(mild, any, inland, any, any, any, 0), PLAINS));
    }

    /** Host side: the nether's one biome. */
    public static List<class_4766.Entry> netherBiomes() {
        Range any = Range.any();
        return List.of(new class_4766.Entry(new class_6544.class_4762(any, any, any, any, any, any, 0), NETHER_WASTES));
    }

    /**
     * The overworld: a height field (flat-cached per column) from continentalness (seas below 0),
     * hills on land and mountains where erosion is low; the density falls by 1 every 24 blocks
     * above it, and a 3D noise roughens it by up to 0.3 (0.6 on mountains), about 7 (14) blocks.
     */
    private static class_6953 overworldRouter() {
        // The game's overworld router shapes terrain with cubic splines of continentalness,
        // erosion and weirdness and carves noise caves; this one is a single height field with no
        // caves.
        class_6910 continents = class_6916.flatCache(class_6916.noise(class_6731.CONTINENTALNESS, 1, 0));
        class_6910 erosion = class_6916.flatCache(class_6916.noise(class_6731.EROSION, 1, 0));
        class_6910 temperature = class_6916.flatCache(class_6916.noise(class_6731.TEMPERATURE, 1, 0));
        class_6910 vegetation = class_6916.flatCache(class_6916.noise(class_6731.VEGETATION, 1, 0));
        class_6910 ridges = class_6916.flatCache(class_6916.noise(class_6731.RIDGE, 1, 0));
        class_6910 land = class_6916.clamp(class_6916.mul(class_6916.add(continents, c(-0.02)), c(6)), 0, 1);
        class_6910 mountains = class_6916.flatCache(class_6916.square(
                class_6916.clamp(class_6916.add(class_6916.mul(erosion, c(-2.5)), c(-0.25)), 0, 1)));
        class_6910 hills = class_6916.add(
                class_6916.mul(class_6916.noise(class_6731.SURFACE, 1, 0), c(14)),
                class_6916.mul(mountains, class_6916.add(c(44), class_6916.mul(class_6916.abs(ridges), c(24)))));
        class_6910 height = class_6916.flatCache(class_6916.add(
                class_6916.add(c(64), class_6916.mul(continents, c(80))),
                class_6916.mul(land, hills)));
        class_6910 belowHeight = class_6916.add(height, class_6916.yClampedGradient(-64, 320, 64, -320));
        class_6910 shape = class_6916.mul(belowHeight, c(1.0 / 24.0));
        class_6910 rough = class_6916.mul(class_6916.noise(class_6731.JAGGED, 1, 1.5),
                class_6916.add(c(0.3), class_6916.mul(mountains, c(0.3))));
        class_6910 depth = class_6916.mul(belowHeight, c(1.0 / 128.0));
        return new class_6953(temperature, vegetation, continents, erosion, depth, ridges,
                class_6916.add(shape, c(0.390625)),
                class_6916.interpolated(class_6916.add(shape, rough)));
    }

    /**
     * The nether: solid below a floor near y 30 and above a ceiling near y 104, each a 2D noise,
     * the density changing by 1 every 12 blocks from them, with 3D caverns of up to 0.5.
     */
    private static class_6953 netherRouter() {
        class_6910 floor = class_6916.flatCache(class_6916.add(c(30),
                class_6916.mul(class_6916.noise(class_6731.NETHER_FLOOR, 1, 0), c(14))));
        class_6910 ceiling = class_6916.flatCache(class_6916.add(c(104),
                class_6916.mul(class_6916.noise(class_6731.NETHER_CEILING, 1, 0), c(14))));
        class_6910 belowFloor = class_6916.mul(class_6916.add(floor, class_6916.yClampedGradient(0, 128, 0, -128)),
                c(1.0 / 12.0));
        class_6910 aboveCeiling = class_6916.mul(class_6916.add(class_6916.yClampedGradient(0, 128, 0, 128),
                class_6916.mul(ceiling, c(-1))), c(1.0 / 12.0));
        class_6910 shape = class_6916.max(belowFloor, aboveCeiling);
        class_6910 caves = class_6916.mul(class_6916.noise(class_6731.NETHER_CAVES, 1, 1.5), c(0.5));
        class_6910 zero = c(0);
        return new class_6953(zero, zero, zero, zero, zero, zero,
                class_6916.add(shape, c(0.390625)),
                class_6916.interpolated(class_6916.add(shape, caves)));
    }

    private static class_6910 c(double value) {
        return class_6916.constant(value);
    }

    private static <T> class_5321<class_2378<T>> registryKey(String path) {
        return class_5321.of(class_2960.parse("root"), class_2960.parse(path));
    }

    private static void noise(class_5321<class_5216.class_5487> key, int firstOctave, double... amplitudes) {
        NOISE.register(key.method_29177(), new class_5216.class_5487(firstOctave, amplitudes));
    }

    /** Leaves as generated: not waterlogged, not placed by a player. */
    private static class_2680 leaves(class_2248 block) {
        return block.method_9564().method_11657(class_2741.field_12508, false).method_11657(class_2741.field_12514, false);
    }

    private static <FC extends class_3037, F extends class_3031<FC>> class_6880<class_6796> unplaced(F feature, FC config) {
        return placed(new class_2975<>(feature, config));
    }

    private static class_6880<class_6796> placed(class_2975<?, ?> feature, class_6797... modifiers) {
        return class_6880.method_40223(new class_6796(class_6880.<class_2975<?, ?>>method_40223(feature), List.of(modifiers)));
    }

    private static class_6880<class_6796> grass(int count) {
        return placed(new class_2975<>(new class_3031.RandomPatch(), new class_4638(32, 7, 3,
                        unplaced(new class_3031.SimpleBlock(), new class_3175(class_4651.simple(class_2246.field_10479.method_9564()))))),
                new class_6797.Count(class_6017.constant(count)), new class_6797.InSquare(),
                new class_6797.Heightmap(class_2902.class_2903.field_13194));
    }

    @SafeVarargs
    private static class_6880.class_6883<class_1959> biome(class_5321<class_1959> key, float temperature, float downfall,
            class_5485 generation, class_6862<class_1959>... tags) {
        class_6880.class_6883<class_1959> holder = BIOME.register(key.method_29177(), new class_1959(temperature, downfall, generation));
        holder.tags.addAll(List.of(tags));
        return holder;
    }

    @SafeVarargs
    private static class_6880.class_6883<class_3195> structure(String id, class_6880<class_1959>... biomes) {
        class_6880.class_6883<class_3195> holder = STRUCTURE.register(class_2960.parse(id), new class_3195(class_6885.of(biomes)));
        holder.tags.add(class_7045.field_37045);
        return holder;
    }
}
