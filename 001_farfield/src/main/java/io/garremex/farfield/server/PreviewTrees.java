package io.garremex.farfield.server;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.mojang.serialization.JsonOps;

import io.garremex.farfield.Farfield;
import io.garremex.farfield.lod.BlockKeys;
import io.garremex.farfield.lod.RenderSettings;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1959;
import net.minecraft.class_2246;
import net.minecraft.class_2338;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_2893;
import net.minecraft.class_2942;
import net.minecraft.class_2944;
import net.minecraft.class_2975;
import net.minecraft.class_3037;
import net.minecraft.class_3059;
import net.minecraft.class_3137;
import net.minecraft.class_3141;
import net.minecraft.class_3175;
import net.minecraft.class_3179;
import net.minecraft.class_3226;
import net.minecraft.class_4635;
import net.minecraft.class_4638;
import net.minecraft.class_4643;
import net.minecraft.class_4647;
import net.minecraft.class_4649;
import net.minecraft.class_4650;
import net.minecraft.class_5210;
import net.minecraft.class_5819;
import net.minecraft.class_6655;
import net.minecraft.class_6796;
import net.minecraft.class_6797;
import net.minecraft.class_6880;
import net.minecraft.class_6885;

/**
 * The noise preview's view of what a biome grows, read once per biome from the biome's
 * vegetation placements: the kinds of tree with their expected count per chunk, and the loose
 * plants with theirs.
 */
final class PreviewTrees {

    /** assumed fraction of a random patch's tries that place something */
    private static final double PATCH_SUCCESS = 0.15;
    /** assumed fraction of a random patch's tries that place something, for loose plants */
    private static final double PLANT_PATCH_SUCCESS = 0.2;

    /** the deepest feature nesting followed */
    private static final int MAX_DEPTH = 4;

    /** what kind of ground a kind stands on */
    enum Ground {
        SOIL, FUNGAL, SAND
    }

    /** One kind of tree or solid shape a biome grows. */
    record Spec(
            class_2680 trunk,
            class_2680 leaves,
            int height,
            int radius,
            int crownHeight,
            int shape,
            Ground ground
    ) {
    }

    /**
     * The trees a biome grows, in the proportion its placed vegetation makes them, and the loose
     * plants it grows, kept apart from the trees.
     */
    record BiomeTrees(List<Spec> specs, double[] perChunk, double total, List<class_2680> plants, double[] plantsPerChunk) {
        static final BiomeTrees NONE = new BiomeTrees(List.of(), new double[0], 0, List.of(), new double[0]);

        /**
         * Draw one kind in proportion to its expected count per chunk; {@code r} is taken as a
         * fraction of the total.
         */
        Spec pick(double r) {
            // r in [0, 1) walks the running sum of counts; with counts {2, 1}, total 3 and r =
            // 0.5, x = 1.5 falls below zero at the first kind.
            double x = r * total;
            for (int i = 0; i < specs.size(); i++) {
                x -= perChunk[i];
                if (x < 0) return specs.get(i);
            }
            // Reached only when x is not yet below zero after the last kind, as with r = 1; the
            // last kind is returned.
            return specs.get(specs.size() - 1);
        }
    }


    private final Map<class_6880<class_1959>, BiomeTrees> cache = new ConcurrentHashMap<>();

    /**
     * Computed once per biome and kept for the life of this object; the concurrent map lets
     * several threads ask at once, with read run at most once per absent key.
     */
    BiomeTrees of(class_6880<class_1959> biome) {
        return cache.computeIfAbsent(biome, PreviewTrees::read);
    }

    private static BiomeTrees read(class_6880<class_1959> biome) {
        List<class_6885<class_6796>> steps = biome.comp_349().method_30970().method_30983();
        // The vegetal step is found by its position in the generation step list; a biome listing
        // fewer steps grows nothing.
        int vegetal = class_2893.class_2895.field_13178.ordinal();
        if (steps.size() <= vegetal) return BiomeTrees.NONE;

        // Insertion order keeps the spec list and its counts in a stable, matching order, and
        // equal specs from different placements add their counts into one entry.
        Map<Spec, Double> counts = new LinkedHashMap<>();
        Map<class_2680, Double> plantCounts = new LinkedHashMap<>();
        for (class_6880<class_6796> placed : steps.get(vegetal)) {
            // Each placement is read on its own, so one that throws leaves the others counted.
            try {
                double n = expectedCount(placed.comp_349().comp_335());
                if (n > 0) {
                    collect(placed.comp_349().comp_334().comp_349(), n, counts, plantCounts, 0, 1);
                }
            } catch (RuntimeException e) {
                // a placement we cannot read contributes nothing
            }
        }
        // A biome with neither trees nor plants shares the empty instance.
        if (counts.isEmpty() && plantCounts.isEmpty()) return BiomeTrees.NONE;

        List<Spec> specs = new ArrayList<>(counts.keySet());
        double[] perChunk = new double[specs.size()];
        double total = 0;
        for (int i = 0; i < specs.size(); i++) {
            perChunk[i] = counts.get(specs.get(i));
            total += perChunk[i];
        }
        List<class_2680> plants = new ArrayList<>(plantCounts.keySet());
        double[] plantsPerChunk = new double[plants.size()];
        double plantTotal = 0;
        for (int i = 0; i < plants.size(); i++) {
            plantsPerChunk[i] = plantCounts.get(plants.get(i));
            plantTotal += plantsPerChunk[i];
        }
        BiomeTrees trees = new BiomeTrees(specs, perChunk, total, plants, plantsPerChunk);
        if (RenderSettings.performanceLogs()) {
            Farfield.LOG.info("Noise preview: {} grows {} trees per chunk of {} kinds, {} plants of {} kinds",
                    biome.method_40230().map(k -> k.method_29177().toString()).orElse("?"),
                    String.format(Locale.ROOT, "%.2f", total), specs.size(),
                    String.format(Locale.ROOT, "%.1f", plantTotal), plants.size());
        }
        return trees;
    }

    /**
     * Walk a configured feature down to the configurations holding its blocks, carrying the
     * expected count above it as a weight. Trees and other solid shapes land in {@code out},
     * loose plants in {@code plants}, scaled by {@code plantScale}.
     */
    private static void collect(class_2975<?, ?> feature, double weight, Map<Spec, Double> out,
                                Map<class_2680, Double> plants, int depth, double plantScale) {
        // Depth starts at 0, so at most five levels are followed; a chain of choices that thins a
        // weight to zero or below adds nothing.
        if (depth > MAX_DEPTH || weight <= 0) return;
        class_3037 config = feature.comp_333();
        if (feature.comp_332() instanceof class_2944 && config instanceof class_4643 tree) {
            add(spec(tree), weight, out);
        } else if (config instanceof class_4635 mushroom) {
            add(mushroom(mushroom, feature.comp_332() instanceof class_3059), weight, out);
        } else if (feature.comp_332() instanceof class_2942) {
            // a stalk feature, drawn as a column twelve blocks tall
            add(column(class_2246.field_10211.method_9564(), 12), weight, out);
        } else if (config instanceof class_6655 column && !column.comp_143().isEmpty()) {
            class_5819 random = class_5819.method_43049(42);
            int height = 0;
            for (class_6655.class_6656 layer : column.comp_143()) {
                // Height is the sum of each layer's rounded midpoint; layers of 1 to 3 and 2 to 2
                // give 2 + 2 = 4.
                height += Math.round((layer.comp_147().method_35009() + layer.comp_147().method_35011()) / 2.0f);
            }
            // The column is drawn in the block of its last layer.
            class_2680 block = column.comp_143().get(column.comp_143().size() - 1).comp_148().method_23455(random, class_2338.field_10980);
            add(column(block, height), weight, out);
        } else if (config instanceof class_3175 block) {
            // plants go to the plant list, any other block stands as a one-block column
            class_2680 state = block.comp_156().method_23455(class_5819.method_43049(42), class_2338.field_10980);
            // Plants with equal states add their counts into one entry.
            if (isPlant(state)) plants.merge(state, weight * plantScale, Double::sum);
            else add(column(state, 1), weight, out);
        } else if (config instanceof class_4638 patch) {
            // follow the patch's placed feature, scaled by its tries and the assumed success rate
            collect(patch.comp_155().comp_349().comp_334().comp_349(),
                    weight * patch.comp_149() * PATCH_SUCCESS, out, plants, depth + 1, plantScale * PLANT_PATCH_SUCCESS / PATCH_SUCCESS);
        } else if (config instanceof class_3141 weighted) {
            // each entry is tried in order with its chance; the default takes what is left
            double left = 1;
            for (class_3226 entry : weighted.field_13744) {
                // Chances 0.5 and 0.4 give the entries 0.5 and 0.2 and leave 0.3 for the default,
                // so the three always sum to the incoming weight.
                double p = left * entry.field_14011;
                collect(entry.field_14013.comp_349().comp_334().comp_349(), weight * p, out, plants, depth + 1, plantScale);
                left -= p;
            }
            collect(weighted.field_13745.comp_349().comp_334().comp_349(), weight * left, out, plants, depth + 1, plantScale);
        } else if (config instanceof class_3179 randomList) {
            int n = randomList.field_13827.method_40247();
            for (class_6880<class_6796> f : randomList.field_13827) {
                // The weight is split evenly among the list's entries, n being the count the list
                // reports.
                collect(f.comp_349().comp_334().comp_349(), weight / n, out, plants, depth + 1, plantScale);
            }
        } else if (config instanceof class_3137 twoWay) {
            // Both branches get half, with no regard to which is chosen more often.
            collect(twoWay.field_13740.comp_349().comp_334().comp_349(), weight / 2, out, plants, depth + 1, plantScale);
            collect(twoWay.field_13739.comp_349().comp_334().comp_349(), weight / 2, out, plants, depth + 1, plantScale);
        }
    }

    /** Whether a state is a loose plant rather than a solid block. */
    private static boolean isPlant(class_2680 state) {
        return BlockKeys.isPlant(state);
    }


    /** A kind is kept only if its trunk has a collision shape. */
    private static void add(Spec spec, double weight, Map<Spec, Double> out) {
        if (spec == null) return;
        try {
            if (spec.trunk().method_26220(class_2682.field_12294, class_2338.field_10980).method_1110()) return;
        } catch (RuntimeException e) {
            return;
        }
        out.merge(spec, weight, Double::sum);
    }

    private static Spec column(class_2680 block, int height) {
        Ground ground = block.method_27852(class_2246.field_10029) ? Ground.SAND : Ground.SOIL;
        // Columns carry no leaves and are clamped to 1 to 24 blocks; shape 3 marks them as
        // columns.
        return new Spec(block, null, clamp(height, 1, 24), 0, 0, 3, ground);
    }

    private static Spec mushroom(class_4635 config, boolean brown) {
        try {
            class_5819 random = class_5819.method_43049(42);
            class_2680 stem = config.field_21231.method_23455(random, class_2338.field_10980);
            class_2680 cap = config.field_21230.method_23455(random, class_2338.field_10980);
            // The radius is clamped to 1 to 6 after a brown cap's extra block.
            int radius = clamp(config.field_21232 + (brown ? 1 : 0), 1, 6);
            // brown ones are shorter with a flat cap a block wider; red ones taller with a deeper cap
            return new Spec(stem, cap, brown ? 4 : 5, radius, brown ? 0 : 3, brown ? 2 : 0, Ground.FUNGAL);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static Spec spec(class_4643 tree) {
        try {
            // a fixed seed, so a tree configuration always gives the same spec
            class_5819 random = class_5819.method_43049(42);
            class_2680 trunk = tree.field_21288.method_23455(random, class_2338.field_10980);
            class_2680 leaves = tree.field_29280.method_23455(random, class_2338.field_10980);
            // average over a few rolls, since the size providers are ranges
            int samples = 8;
            int height = 0;
            int radius = 0;
            int crown = 0;
            for (int i = 0; i < samples; i++) {
                // All rolls draw from one seeded random in turn, so reordering these calls changes
                // the spec; each roll's height feeds its radius and crown.
                int h = tree.field_24136.method_26993(random);
                height += h;
                radius += tree.field_24135.method_23452(random, h);
                crown += tree.field_24135.method_26989(random, h, tree);
            }
            class_4647 foliage = tree.field_24135;
            String placer = foliage.getClass().getSimpleName();
            // Spruce crowns are recognised by type or by a class name containing "Spruce".
            boolean spruce = foliage instanceof class_4650 || placer.contains("Spruce");
            // pyramidal crowns read as stacks of shrinking leaf boxes, not rectangles
            boolean cone = spruce || foliage instanceof class_4649 || foliage instanceof class_5210 || placer.contains("Pine");
            int crownHeight = clamp(Math.round(crown / (float) samples), 0, 16);
            int crownRadius = Math.round(radius / (float) samples);
            // Cones get a radius of at least (crownHeight + 2) / 4, so a crown 10 tall is at least
            // 3 wide.
            if (cone) crownRadius = Math.max(crownRadius, (crownHeight + 2) / 4);
            // This kind's radius is kept under its crown height, but never below 1; a crown 2 tall
            // stays at radius 1.
            if (foliage instanceof class_4649) crownRadius = Math.min(crownRadius, Math.max(1, crownHeight - 1));
            // Shape 4 marks spruce, 1 other cones, 0 everything else; height is clamped to 1 to
            // 40.
            return new Spec(trunk, leaves, clamp(Math.round(height / (float) samples), 1, 40),
                    clamp(crownRadius, 0, 6), crownHeight, spruce ? 4 : cone ? 1 : 0, Ground.SOIL);
        } catch (RuntimeException e) {
            return null;
        }
    }

    private static int clamp(int v, int min, int max) {
        return Math.max(min, Math.min(max, v));
    }

    /**
     * How many times a placement is expected to place per chunk, estimated from its modifiers'
     * encoded form; modifiers not understood leave the count unchanged.
     */
    static double expectedCount(List<class_6797> modifiers) {
        // With no modifiers a placement counts once per chunk.
        double n = 1;
        for (class_6797 modifier : modifiers) {
            // A modifier that fails to encode yields null and is skipped, leaving the count
            // unchanged.
            JsonElement json = class_6797.field_35736.encodeStart(JsonOps.INSTANCE, modifier).result().orElse(null);
            if (!(json instanceof JsonObject o) || !o.has("type")) continue;
            switch (o.get("type").getAsString()) {
                case "minecraft:count", "minecraft:count_on_every_layer" -> n *= mean(o.get("count"));
                // A rarity of 7 gives one in seven; chances below 1 leave the count unchanged
                // rather than raising it.
                case "minecraft:rarity_filter" -> n /= Math.max(1, o.get("chance").getAsDouble());
                case "minecraft:noise_threshold_count" ->
                        n *= (o.get("below_noise").getAsDouble() + o.get("above_noise").getAsDouble()) / 2.0;
                // Half the ratio is taken as the count.
                case "minecraft:noise_based_count" -> n *= o.get("noise_to_count_ratio").getAsDouble() / 2.0;
                default -> {
                }
            }
        }
        return n;
    }

    /** Mean of an encoded int provider; anything not understood reads as 1. */
    private static double mean(JsonElement e) {
        if (e == null) return 1;
        if (e.isJsonPrimitive()) return e.getAsDouble();
        if (!e.isJsonObject()) return 1;
        JsonObject o = e.getAsJsonObject();
        if (o.has("min_inclusive") && o.has("max_inclusive")) {
            // A uniform range of 0 to 4 has mean 2.
            return (o.get("min_inclusive").getAsDouble() + o.get("max_inclusive").getAsDouble()) / 2.0;
        }
        if (o.has("distribution") && o.get("distribution").isJsonArray()) {
            JsonArray d = o.getAsJsonArray("distribution");
            double sum = 0;
            double weights = 0;
            for (JsonElement entry : d) {
                JsonObject w = entry.getAsJsonObject();
                double weight = w.has("weight") ? w.get("weight").getAsDouble() : 1;
                // Weights 3 on 1 and 1 on 5 give (3 + 5) / 4 = 2; an entry without a weight counts
                // 1.
                sum += mean(w.get("data")) * weight;
                weights += weight;
            }
            // A distribution whose weights sum to zero or less reads as 1.
            return weights > 0 ? sum / weights : 1;
        }
        // Wrapping providers are read through to the provider inside.
        if (o.has("source")) return mean(o.get("source"));
        if (o.has("value")) return mean(o.get("value"));
        return 1;
    }
}
