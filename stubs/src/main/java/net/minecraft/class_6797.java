package net.minecraft;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.IntStream;
import java.util.stream.Stream;

/** Stand-in for Minecraft's PlacementModifier: turns a position into the positions a feature is placed at. */
public abstract class class_6797 {
    /** The codec of every modifier: {"type": ..., and the modifier's own fields}. */
    public static final Codec<class_6797> field_35736 = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, class_6797 input) {
            Map<T, T> map = new LinkedHashMap<>();
            map.put(ops.createString("type"), ops.createString(input.type()));
            input.fields(ops, map);
            return DataResult.success(ops.createMap(map));
        }
    };

    /** Host side (Minecraft's getPositions). */
    public abstract Stream<class_2338> positions(class_3031.Target target, class_5819 random, class_2338 pos);

    /** Host side: the modifier type's id. */
    protected abstract String type();

    /** Host side: the modifier's fields, added to its encoded map. */
    protected <T> void fields(DynamicOps<T> ops, Map<T, T> map) {
    }

    /** Host side (Minecraft's CountPlacement): the position repeated a drawn number of times. */
    public static final class Count extends class_6797 {
        private final class_6017 count;

        public Count(class_6017 count) {
            this.count = count;
        }

        @Override
        public Stream<class_2338> positions(class_3031.Target target, class_5819 random, class_2338 pos) {
            return IntStream.range(0, count.method_35008(random)).mapToObj(i -> pos);
        }

        @Override
        protected String type() {
            return "minecraft:count";
        }

        @Override
        protected <T> void fields(DynamicOps<T> ops, Map<T, T> map) {
            map.put(ops.createString("count"), count.encode(ops));
        }
    }

    /** Host side (Minecraft's RarityFilter): keeps the position once in {@code chance} times. */
    public static final class Rarity extends class_6797 {
        private final int chance;

        public Rarity(int chance) {
            this.chance = chance;
        }

        @Override
        public Stream<class_2338> positions(class_3031.Target target, class_5819 random, class_2338 pos) {
            return random.method_43057() < 1.0f / chance ? Stream.of(pos) : Stream.empty();
        }

        @Override
        protected String type() {
            return "minecraft:rarity_filter";
        }

        @Override
        protected <T> void fields(DynamicOps<T> ops, Map<T, T> map) {
            map.put(ops.createString("chance"), ops.createNumeric(chance));
        }
    }

    /** Host side (Minecraft's InSquarePlacement): a random column of the chunk. */
    public static final class InSquare extends class_6797 {
        @Override
        public Stream<class_2338> positions(class_3031.Target target, class_5819 random, class_2338 pos) {
            int x = random.method_43048(16) + pos.method_10263();
            int z = random.method_43048(16) + pos.method_10260();
            return Stream.of(new class_2338(x, pos.method_10264(), z));
        }

        @Override
        protected String type() {
            return "minecraft:in_square";
        }
    }

    /**
     * Host side (Minecraft's HeightmapPlacement): moves the position to the terrain's height. A
     * column that cannot reach the chunk being filled keeps its position; its feature is skipped.
     */
    public static final class Heightmap extends class_6797 {
        private final class_2902.class_2903 heightmap;

        public Heightmap(class_2902.class_2903 heightmap) {
            this.heightmap = heightmap;
        }

        @Override
        public Stream<class_2338> positions(class_3031.Target target, class_5819 random, class_2338 pos) {
            int x = pos.method_10263(), z = pos.method_10260();
            if (!target.near(x, z)) {
                return Stream.of(pos);
            }
            int y = target.height(heightmap, x, z);
            return y > target.minY() ? Stream.of(new class_2338(x, y, z)) : Stream.empty();
        }

        @Override
        protected String type() {
            return "minecraft:heightmap";
        }

        @Override
        protected <T> void fields(DynamicOps<T> ops, Map<T, T> map) {
            map.put(ops.createString("heightmap"), ops.createString(heightmap.name));
        }
    }
}
