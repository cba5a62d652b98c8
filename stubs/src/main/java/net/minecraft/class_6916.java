package net.minecraft;

/** Stand-in for Minecraft's DensityFunctions: the kinds of density function node and the factories that make them. */
public final class class_6916 {
    private class_6916() {
    }

    public static class_6910 constant(double value) {
        return new Constant(value);
    }

    /** Noise sampled at (x * xzScale, y * yScale, z * xzScale); a yScale of 0 gives a 2D noise. */
    public static class_6910 noise(class_5321<class_5216.class_5487> key, double xzScale, double yScale) {
        // Takes a bare key and leaves the noise unset, so the node reads 0 and reports a range of
        // ±2 until a visitor supplies a noise; Minecraft's factory takes a noise holder instead.
        return new Noise(new class_6910.NoiseHolder(key, null), xzScale, yScale);
    }

    public static class_6910 add(class_6910 a, class_6910 b) {
        // This is always a plain Ap2 node here; Minecraft builds a MulOrAdd node for add or mul
        // when one argument is a constant, so visitors see different node kinds.
        return new Ap2(Op.ADD, a, b);
    }

    public static class_6910 mul(class_6910 a, class_6910 b) {
        return new Ap2(Op.MUL, a, b);
    }

    public static class_6910 max(class_6910 a, class_6910 b) {
        return new Ap2(Op.MAX, a, b);
    }

    public static class_6910 abs(class_6910 input) {
        return new Mapped(MapOp.ABS, input);
    }

    public static class_6910 square(class_6910 input) {
        return new Mapped(MapOp.SQUARE, input);
    }

    public static class_6910 clamp(class_6910 input, double min, double max) {
        return new Clamp(input, min, max);
    }

    /** fromValue at fromY, toValue at toY, linear between and clamped outside. */
    public static class_6910 yClampedGradient(int fromY, int toY, double fromValue, double toValue) {
        return new YClampedGradient(fromY, toY, fromValue, toValue);
    }

    public static class_6910 flatCache(class_6910 input) {
        return new class_7052(class_7052.class_7053.FLAT_CACHE, input);
    }

    public static class_6910 interpolated(class_6910 input) {
        return new class_7052(class_7052.class_7053.INTERPOLATED, input);
    }

    /**
     * Marker: a node that only marks its input for caching or interpolation by whoever evaluates
     * the tree; evaluated as it stands it just passes its input through.
     */
    public record class_7052(class_7053 comp_383, class_6910 comp_469) implements class_6910 {
        /** Marker.Type. */
        public enum class_7053 implements class_3542 {
            INTERPOLATED("interpolated"),
            FLAT_CACHE("flat_cache"),
            CACHE_2D("cache_2d"),
            CACHE_ONCE("cache_once"),
            CACHE_ALL_IN_CELL("cache_all_in_cell");

            private final String name;

            class_7053(String name) {
                this.name = name;
            }

            @Override
            public String method_15434() {
                return name;
            }
        }

        @Override
        public double method_40464(class_6910.class_6912 context) {
            return comp_469.method_40464(context);
        }

        @Override
        public void method_40470(double[] densities, class_6910.class_6911 applier) {
            comp_469.method_40470(densities, applier);
        }

        @Override
        public class_6910 method_40469(class_6910.class_6915 visitor) {
            return visitor.apply(new class_7052(comp_383, comp_469.method_40469(visitor)));
        }

        @Override
        public double comp_377() {
            return comp_469.comp_377();
        }

        @Override
        public double comp_378() {
            return comp_469.comp_378();
        }

        @Override
        public class_7243<? extends class_6910> method_41062() {
            return class_7243.of("minecraft:" + comp_383.method_15434());
        }
    }

    /** A constant. */
    public record Constant(double value) implements class_6910 {
        private static final class_7243<Constant> CODEC = class_7243.of("minecraft:constant");

        @Override
        public double method_40464(class_6910.class_6912 context) {
            return value;
        }

        @Override
        public void method_40470(double[] densities, class_6910.class_6911 applier) {
            java.util.Arrays.fill(densities, value);
        }

        @Override
        public class_6910 method_40469(class_6910.class_6915 visitor) {
            return visitor.apply(this);
        }

        @Override
        public double comp_377() {
            return value;
        }

        @Override
        public double comp_378() {
            return value;
        }

        @Override
        public class_7243<? extends class_6910> method_41062() {
            return CODEC;
        }
    }

    /** A noise, unseeded until a random state maps the tree. */
    public record Noise(class_6910.NoiseHolder noise, double xzScale, double yScale) implements class_6910 {
        private static final class_7243<Noise> CODEC = class_7243.of("minecraft:noise");

        @Override
        public double method_40464(class_6910.class_6912 context) {
            return noise.getValue(context.comp_371() * xzScale, context.comp_372() * yScale, context.comp_373() * xzScale);
        }

        @Override
        public class_6910 method_40469(class_6910.class_6915 visitor) {
            return visitor.apply(new Noise(visitor.visitNoise(noise), xzScale, yScale));
        }

        @Override
        public double comp_377() {
            return -comp_378();
        }

        @Override
        public double comp_378() {
            return noise.maxValue();
        }

        @Override
        public class_7243<? extends class_6910> method_41062() {
            return CODEC;
        }
    }

    /** The two-argument operations. */
    public enum Op { ADD, MUL, MIN, MAX }

    /** Two functions combined by an operation. */
    public record Ap2(Op op, class_6910 a, class_6910 b) implements class_6910 {
        @Override
        public double method_40464(class_6910.class_6912 context) {
            double x = a.method_40464(context);
            return switch (op) {
                case ADD -> x + b.method_40464(context);
                // Zero times anything is zero, so the second argument is skipped.
                case MUL -> x == 0.0 ? 0.0 : x * b.method_40464(context);
                // The second argument cannot change the result when its range lies beyond x.
                case MIN -> x < b.comp_377() ? x : Math.min(x, b.method_40464(context));
                case MAX -> x > b.comp_378() ? x : Math.max(x, b.method_40464(context));
            };
        }

        @Override
        public class_6910 method_40469(class_6910.class_6915 visitor) {
            return visitor.apply(new Ap2(op, a.method_40469(visitor), b.method_40469(visitor)));
        }

        /**
         * Worked out anew on every call by walking both subtrees, whereas Minecraft's Ap2 stores
         * its range when built, so the MIN and MAX shortcuts above cost a walk of b for each
         * evaluated point.
         */
        @Override
        public double comp_377() {
            return switch (op) {
                case ADD -> a.comp_377() + b.comp_377();
                case MUL -> Math.min(Math.min(a.comp_377() * b.comp_377(), a.comp_377() * b.comp_378()),
                        Math.min(a.comp_378() * b.comp_377(), a.comp_378() * b.comp_378()));
                case MIN -> Math.min(a.comp_377(), b.comp_377());
                case MAX -> Math.max(a.comp_377(), b.comp_377());
            };
        }

        @Override
        public double comp_378() {
            return switch (op) {
                case ADD -> a.comp_378() + b.comp_378();
                case MUL -> Math.max(Math.max(a.comp_377() * b.comp_377(), a.comp_377() * b.comp_378()),
                        Math.max(a.comp_378() * b.comp_377(), a.comp_378() * b.comp_378()));
                case MIN -> Math.min(a.comp_378(), b.comp_378());
                case MAX -> Math.max(a.comp_378(), b.comp_378());
            };
        }

        @Override
        public class_7243<? extends class_6910> method_41062() {
            return class_7243.of("minecraft:" + op.name().toLowerCase(java.util.Locale.ROOT));
        }
    }

    /** The one-argument mappings. */
    public enum MapOp { ABS, SQUARE }

    /** A function mapped value by value. */
    public record Mapped(MapOp op, class_6910 input) implements class_6910 {
        @Override
        public double method_40464(class_6910.class_6912 context) {
            double v = input.method_40464(context);
            return op == MapOp.ABS ? Math.abs(v) : v * v;
        }

        @Override
        public class_6910 method_40469(class_6910.class_6915 visitor) {
            return visitor.apply(new Mapped(op, input.method_40469(visitor)));
        }

        /**
         * Likewise recomputed on every call, unlike Minecraft's Mapped, which stores its range.
         */
        @Override
        public double comp_377() {
            double lo = input.comp_377(), hi = input.comp_378();
            if (lo <= 0 && hi >= 0) {
                return 0;
            }
            double m = Math.min(Math.abs(lo), Math.abs(hi));
            return op == MapOp.ABS ? m : m * m;
        }

        @Override
        public double comp_378() {
            double m = Math.max(Math.abs(input.comp_377()), Math.abs(input.comp_378()));
            return op == MapOp.ABS ? m : m * m;
        }

        @Override
        public class_7243<? extends class_6910> method_41062() {
            return class_7243.of("minecraft:" + op.name().toLowerCase(java.util.Locale.ROOT));
        }
    }

    /** A function clamped to a range. */
    public record Clamp(class_6910 input, double min, double max) implements class_6910 {
        private static final class_7243<Clamp> CODEC = class_7243.of("minecraft:clamp");

        @Override
        public double method_40464(class_6910.class_6912 context) {
            return Math.max(min, Math.min(max, input.method_40464(context)));
        }

        @Override
        public class_6910 method_40469(class_6910.class_6915 visitor) {
            return visitor.apply(new Clamp(input.method_40469(visitor), min, max));
        }

        @Override
        public double comp_377() {
            // Narrowed by the input's range here, whereas Minecraft's Clamp reports its own bounds
            // as its least and greatest values whatever the input.
            return Math.max(min, input.comp_377());
        }

        @Override
        public double comp_378() {
            return Math.min(max, input.comp_378());
        }

        @Override
        public class_7243<? extends class_6910> method_41062() {
            return CODEC;
        }
    }

    /** A value that depends on y alone: linear from fromY to toY, constant beyond. */
    public record YClampedGradient(int fromY, int toY, double fromValue, double toValue) implements class_6910 {
        private static final class_7243<YClampedGradient> CODEC = class_7243.of("minecraft:y_clamped_gradient");

        @Override
        public double method_40464(class_6910.class_6912 context) {
            double t = (context.comp_372() - fromY) / (double) (toY - fromY);
            t = Math.max(0.0, Math.min(1.0, t));
            return fromValue + t * (toValue - fromValue);
        }

        @Override
        public class_6910 method_40469(class_6910.class_6915 visitor) {
            return visitor.apply(this);
        }

        @Override
        public double comp_377() {
            return Math.min(fromValue, toValue);
        }

        @Override
        public double comp_378() {
            return Math.max(fromValue, toValue);
        }

        @Override
        public class_7243<? extends class_6910> method_41062() {
            return CODEC;
        }
    }
}
