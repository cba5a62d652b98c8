package net.minecraft;

import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Minecraft's IntProvider: an int drawn from a distribution. */
public abstract class class_6017 {
    /** A value drawn at random. */
    public abstract int method_35008(class_5819 random);

    /** The least value. */
    public abstract int method_35009();

    /** The greatest value. */
    public abstract int method_35011();

    /** Host side: the provider in its serialized form. */
    public abstract <T> T encode(DynamicOps<T> ops);

    public static class_6017 constant(int value) {
        return new Constant(value);
    }

    public static class_6017 uniform(int min, int max) {
        return new Uniform(min, max);
    }

    /** Host side (Minecraft's ConstantInt). */
    public static final class Constant extends class_6017 {
        private final int value;

        Constant(int value) {
            this.value = value;
        }

        @Override public int method_35008(class_5819 random) { return value; }
        @Override public int method_35009() { return value; }
        @Override public int method_35011() { return value; }

        @Override
        public <T> T encode(DynamicOps<T> ops) {
            return ops.createNumeric(value);
        }
    }

    /** Host side (Minecraft's UniformInt): min to max, both included. */
    public static final class Uniform extends class_6017 {
        private final int min;
        private final int max;

        Uniform(int min, int max) {
            // Unlike Minecraft's UniformInt, which turns down a max below min only when decoding,
            // this stub throws as soon as one is built.
            if (max < min) {
                throw new IllegalArgumentException("max < min");
            }
            this.min = min;
            this.max = max;
        }

        @Override public int method_35008(class_5819 random) { return min + random.method_43048(max - min + 1); }
        @Override public int method_35009() { return min; }
        @Override public int method_35011() { return max; }

        @Override
        public <T> T encode(DynamicOps<T> ops) {
            Map<T, T> map = new LinkedHashMap<>();
            map.put(ops.createString("type"), ops.createString("minecraft:uniform"));
            map.put(ops.createString("min_inclusive"), ops.createNumeric(min));
            map.put(ops.createString("max_inclusive"), ops.createNumeric(max));
            return ops.createMap(map);
        }
    }

    /** Host side (Minecraft's WeightedListInt): one of several providers, picked by weight. */
    public static final class Weighted extends class_6017 {
        /** A provider and its weight. */
        public record Entry(class_6017 data, int weight) {
        }

        private final List<Entry> entries;
        private final int total;

        public Weighted(List<Entry> entries) {
            this.entries = List.copyOf(entries);
            this.total = entries.stream().mapToInt(Entry::weight).sum();
            if (total <= 0) {
                throw new IllegalArgumentException("No weight");
            }
        }

        @Override
        public int method_35008(class_5819 random) {
            int r = random.method_43048(total);
            for (Entry e : entries) {
                r -= e.weight();
                if (r < 0) {
                    return e.data().method_35008(random);
                }
            }
            return entries.get(entries.size() - 1).data().method_35008(random);
        }

        @Override public int method_35009() { return entries.stream().mapToInt(e -> e.data().method_35009()).min().orElse(0); }
        @Override public int method_35011() { return entries.stream().mapToInt(e -> e.data().method_35011()).max().orElse(0); }

        @Override
        public <T> T encode(DynamicOps<T> ops) {
            Map<T, T> map = new LinkedHashMap<>();
            map.put(ops.createString("type"), ops.createString("minecraft:weighted_list"));
            map.put(ops.createString("distribution"), ops.createList(entries.stream().map(e -> {
                Map<T, T> entry = new LinkedHashMap<>();
                entry.put(ops.createString("data"), e.data().encode(ops));
                entry.put(ops.createString("weight"), ops.createNumeric(e.weight()));
                return ops.createMap(entry);
            })));
            return ops.createMap(map);
        }
    }
}
