package io.garremex.farfield.lod;

import io.garremex.farfield.core.mesh.ShapeBoxes;
import io.garremex.farfield.core.world.CoveredKey;
import io.garremex.farfield.core.world.MaterialTable;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.class_1959;
import net.minecraft.class_2248;
import net.minecraft.class_2259;
import net.minecraft.class_2261;
import net.minecraft.class_2338;
import net.minecraft.class_238;
import net.minecraft.class_2397;
import net.minecraft.class_2404;
import net.minecraft.class_2523;
import net.minecraft.class_265;
import net.minecraft.class_2680;
import net.minecraft.class_2682;
import net.minecraft.class_2769;
import net.minecraft.class_4863;
import net.minecraft.class_6880;
import net.minecraft.class_7923;

/**
 * Maps a registry block state to a stable string key, and back to a block
 * state.
 *
 * The key is the block id plus all its properties, sorted by name
 * ("minecraft:grass_block[snowy=true]"), so every distinct block state gets
 * its own key.
 */
public final class BlockKeys {
    // State -> key: the same state always yields the same key, so each key
    // string is built once.
    private static final Map<class_2680, String> STATE_KEYS = new ConcurrentHashMap<>();
    /**
     * Key to state. key() stores the exact state it built each key from, and state() adds parsed
     * states. putIfAbsent keeps the first entry, so a key handed out by key() parses back to that
     * same state.
     */
    private static final Map<String, class_2680> STATES_BY_KEY = new ConcurrentHashMap<>();

    /** Material, shape boxes and fluid of a key, for the store's material table. */
    public static final MaterialTable.Resolver RESOLVER = new MaterialTable.Resolver() {
        @Override
        public int resolve(String key) {
            return BlockKeys.resolve(key);
        }

        @Override
        public int[] boxes(String key) {
            class_2680 state = BlockKeys.state(key);
            return state == null ? null : BlockKeys.boxes(state);
        }

        @Override
        public String fluid(String key) {
            class_2680 state = BlockKeys.state(key);
            return state != null && !state.method_26227().method_15769()
                    ? BlockKeys.key(state.method_26227().method_15759()) : null;
        }
    };

    private BlockKeys() {}

    /** Stable key for a state, including every block property value. */
    public static String key(class_2680 state) {
        String key = STATE_KEYS.get(state);
        if (key == null) {
            key = buildKey(state);
            // A plain put is enough here: threads racing on one state build equal strings.
            STATE_KEYS.put(state, key);
            // The exact state behind a key we hand out, so parsing the key
            // back yields the same state.
            STATES_BY_KEY.putIfAbsent(key, state);
        }
        return key;
    }

    private static String buildKey(class_2680 state) {
        // The key starts with the block's registry id; properties, if any, follow in brackets.
        StringBuilder sb = new StringBuilder(class_7923.field_41175.method_10221(state.method_26204()).toString());
        List<class_2769<?>> properties = new ArrayList<>(state.method_28501());
        if (!properties.isEmpty()) {
            // Sorting by name makes the key independent of the order the state lists its
            // properties, so equal states always give equal strings.
            properties.sort(Comparator.comparing(class_2769::method_11899));
            sb.append('[');
            for (int i = 0; i < properties.size(); i++) {
                if (i > 0) {
                    sb.append(',');
                }
                class_2769<?> p = properties.get(i);
                sb.append(p.method_11899()).append('=').append(valueName(state, p));
            }
            sb.append(']');
        }
        return sb.toString();
    }

    /**
     * Generic so the value's type matches the property it is named by; a wildcard property could
     * not be passed to its own naming method.
     */
    private static <T extends Comparable<T>> String valueName(class_2680 state, class_2769<T> property) {
        return property.method_11901(state.method_11654(property));
    }

    public static String key(class_6880<class_1959> biome) {
        // Every holder without a registry key falls back to one shared key, so all such biomes
        // share a single store id.
        return biome.method_40230().map(k -> k.method_29177().toString()).orElse("farfield:unknown");
    }

    /**
     * Parses a key back to a block state, or null when the key doesn't parse.
     * Parsed states are cached by key.
     */
    public static class_2680 state(String key) {
        // A covered key takes the geometry of its ground block.
        CoveredKey cover = CoveredKey.parse(key);
        // A covered key resolves through its ground key. If that ground is itself covered, this
        // recurses again.
        if (cover != null) {
            return state(cover.ground());
        }
        class_2680 state = STATES_BY_KEY.get(key);
        if (state != null) {
            return state;
        }
        try {
            // Any parse failure returns null and is not cached, so a bad key is parsed again on
            // every call.
            state = class_2259.method_41957(class_7923.field_41175.method_46771(), key, false).comp_622();
        } catch (Exception e) {
            return null;
        }
        // If two threads parse the same key, the first stored state wins, though each caller
        // returns its own parse.
        STATES_BY_KEY.putIfAbsent(key, state);
        return state;
    }

    /**
     * Resolves a palette key to its packed material. The preview fluid mask
     * key is a fluid; a key that no longer parses becomes an opaque cube.
     */
    public static int resolve(String key) {
        // Checked before parsing, because this key names no block.
        if (key.equals("farfield:preview_mask_fluid")) {
            return MaterialTable.packFluid();
        }
        class_2680 state = state(key);
        if (state == null) {
            // The same packing leaves get, so an unparsable key draws as an opaque cube.
            return MaterialTable.pack(MaterialTable.OPAQUE, MaterialTable.FULL);
        }
        return resolve(state);
    }

    /** Whether a state resolves to a plant material. */
    public static boolean isPlant(class_2680 state) {
        try {
            // Compares the low four bits with 5, the first argument of the plant packing in
            // resolve(state).
            return (resolve(state) & 0xf) == MaterialTable.PLANT;
        } catch (RuntimeException e) {
            // A state that fails to resolve counts as not a plant.
            return false;
        }
    }

    /**
     * A state's packed material, classified from its outline shape.
     */
    static int resolve(class_2680 state) {
        // Air comes first and packs as zero class with zero shape.
        if (state.method_26215()) {
            return MaterialTable.pack(MaterialTable.AIR, MaterialTable.EMPTY);
        }
        class_2248 block = state.method_26204();
        if (block instanceof class_2404) {
            return MaterialTable.packFluid();
        }
        // Instances of class_2397 pack as opaque cubes whatever their shape.
        if (block instanceof class_2397) {
            return MaterialTable.pack(MaterialTable.OPAQUE, MaterialTable.FULL);
        }
        class_265 shape;
        try {
            shape = state.method_26218(class_2682.field_12294, class_2338.field_10980);
        } catch (RuntimeException e) {
            // If the shape can't be computed, the state falls back to an opaque cube.
            return MaterialTable.pack(MaterialTable.OPAQUE, MaterialTable.FULL);
        }
        // A fluid-holding block that isn't an occluding full cube reads as its fluid.
        if (!state.method_26227().method_15769() && (!class_2248.method_9614(shape) || !state.method_26225())) {
            // Submerged plants get their own packing rather than plain fluid.
            return isSubmergedPlant(state) ? MaterialTable.packSubmerged() : MaterialTable.packFluid();
        }
        if (class_2248.method_9614(shape)) {
            // A full cube that doesn't occlude is glass-like; the rest are opaque.
            int meshClass = state.method_26225() ? MaterialTable.OPAQUE : MaterialTable.TRANSLUCENT;
            return MaterialTable.pack(meshClass, MaterialTable.FULL);
        }
        // An empty outline skips every shape rule and ends at the final fallback.
        if (!shape.method_1110()) {
            class_238 box = shape.method_1107();
            // Shapes spanning the whole block horizontally.
            if (box.field_1323 <= 0.01 && box.field_1320 >= 0.99 && box.field_1321 <= 0.01 && box.field_1324 >= 0.99) {
                // Resting on the floor and lower than a full block: keeps its height.
                if (box.field_1322 <= 0.01 && box.field_1325 < 0.99) {
                    // The 0.01 and 0.99 tolerances absorb rounding. For example, a box with top
                    // 0.5 keeps a height of 8 sixteenths.
                    return MaterialTable.pack(MaterialTable.PARTIAL, MaterialTable.COVER, heightSixteenths(state));
                }
                // Full-span shapes that float or reach the top pack with height 16.
                return MaterialTable.pack(MaterialTable.SHAPED, MaterialTable.COVER, 16);
            }
            if (hasCollision(state)) {
                return MaterialTable.pack(MaterialTable.SHAPED, MaterialTable.SPARSE, 0);
            }
            // Only partial shapes without collision are tested against these two block kinds.
            if (block instanceof class_2261 || block instanceof class_2523) {
                return MaterialTable.pack(MaterialTable.PLANT, MaterialTable.SPARSE);
            }
        }
        return MaterialTable.pack(MaterialTable.AIR, MaterialTable.SPARSE);
    }

    /** A plant without collision that holds a fluid. */
    private static boolean isSubmergedPlant(class_2680 state) {
        class_2248 block = state.method_26204();
        return !state.method_26227().method_15769() && !hasCollision(state)
                && (block instanceof class_2261 || block instanceof class_4863);
    }

    /** Whether the state has a non-empty collision shape. */
    private static boolean hasCollision(class_2680 state) {
        try {
            return !state.method_26220(class_2682.field_12294, class_2338.field_10980).method_1110();
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * The state's outline boxes quantized to sixteenths. When there are more
     * than 8 parts they are sorted by volume, so the smallest are dropped.
     * null for states without boxes.
     */
    public static int[] boxes(class_2680 state) {
        List<class_238> parts;
        try {
            parts = new ArrayList<>(state.method_26218(class_2682.field_12294, class_2338.field_10980).method_1090());
        } catch (RuntimeException e) {
            return null;
        }
        // Sorting happens only when parts must be dropped, so eight or fewer keep their shape
        // order.
        if (parts.size() > ShapeBoxes.MAX) {
            parts.sort(Comparator.<class_238>comparingDouble(p ->
                p.method_17939() * p.method_17940() * p.method_17941()).reversed());
        }
        int n = Math.min(parts.size(), ShapeBoxes.MAX);
        int[] boxes = new int[n];
        for (int i = 0; i < n; i++) {
            class_238 p = parts.get(i);
            // Starts are clamped to 15 and ends raised to at least start + 1, so every box is at
            // least one sixteenth thick. A flat box at y = 1.0 becomes y 15..16.
            int x0 = Math.min(15, sixteenths(p.field_1323));
            int y0 = Math.min(15, sixteenths(p.field_1322));
            int z0 = Math.min(15, sixteenths(p.field_1321));
            boxes[i] = ShapeBoxes.pack(x0, y0, z0,
                    Math.max(x0 + 1, sixteenths(p.field_1320)),
                    Math.max(y0 + 1, sixteenths(p.field_1325)),
                    Math.max(z0 + 1, sixteenths(p.field_1324)));
        }
        // Both no parts and a failing shape yield null.
        return n == 0 ? null : boxes;
    }

    private static int sixteenths(double v) {
        // Rounds to the nearest sixteenth and clamps to 0..16. For example, 0.53 × 16 = 8.48 gives
        // 8.
        return Math.max(0, Math.min(16, (int) Math.round(v * 16)));
    }

    /** The state's outline height in sixteenths, between 1 and 16 (16 for an empty shape). */
    public static int heightSixteenths(class_2680 state) {
        try {
            class_265 shape = state.method_26218(class_2682.field_12294, class_2338.field_10980);
            if (shape.method_1110()) {
                return 16;
            }
            // A top below 1/32 would round to 0, so it is raised to 1. The height is never zero.
            return Math.max(1, Math.min(16, (int) Math.round(shape.method_1107().field_1325 * 16)));
        } catch (RuntimeException e) {
            return 16;
        }
    }

    /**
     * The state to show for a block. A fluid-holding block that isn't a fluid
     * block, leaves, a submerged plant or an occluding full cube shows as its
     * fluid; everything else as itself.
     */
    public static class_2680 lookOf(class_2680 state) {
        class_2248 block = state.method_26204();
        // States with no fluid, fluid blocks, class_2397 and submerged plants always show as
        // themselves.
        if (state.method_26227().method_15769() || block instanceof class_2404 || block instanceof class_2397
                || isSubmergedPlant(state)) {
            return state;
        }
        try {
            if (class_2248.method_9614(state.method_26218(class_2682.field_12294, class_2338.field_10980))
                    && state.method_26225()) {
                return state;
            }
        } catch (RuntimeException e) {
            // If the shape fails, the state shows as itself.
            return state;
        }
        return state.method_26227().method_15759(); // the fluid's own block state
    }

}
