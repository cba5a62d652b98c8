package io.garremex.farfield.server;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.class_6544;
import net.minecraft.class_6910;
import net.minecraft.class_6916;
import net.minecraft.class_7243;

/**
 * Rebuilds density functions with simple caches in place of their cache
 * markers: {@code flat_cache} and {@code cache_2d} keep one value per column
 * (x, z), {@code cache_once} keeps one value per block position.
 *
 * <p>The markers are matched by their type's serialized name.
 */
final class ColumnDensity {
    private ColumnDensity() {}

    /** Wraps a density function tree. */
    static class_6910 of(class_6910 root) {
        // Each call starts fresh caches, so trees wrapped by separate calls never share values.
        return root.method_40469(new Caches());
    }

    /**
     * Wraps each of a climate sampler's density functions, sharing one set of
     * caches between them.
     */
    static class_6544.class_6552 of(class_6544.class_6552 sampler) {
        // One visitor for all six functions, so a marker reached from several of them gets one
        // shared wrapper. comp_370 is passed through unmapped.
        Caches caches = new Caches();
        return new class_6544.class_6552(
                sampler.comp_364().method_40469(caches),
                sampler.comp_365().method_40469(caches),
                sampler.comp_366().method_40469(caches),
                sampler.comp_367().method_40469(caches),
                sampler.comp_368().method_40469(caches),
                sampler.comp_369().method_40469(caches),
                sampler.comp_370());
    }

    private static final class Caches implements class_6910.class_6915 {
        /** One wrapper per marker, shared by every function this visitor maps. */
        private final Map<class_6910, class_6910> caches = new HashMap<>();

        @Override
        public class_6910 apply(class_6910 function) {
            if (function instanceof class_6916.class_7052 marker) {
                String id = marker.comp_383().method_15434();
                if (id.equals("flat_cache") || id.equals("cache_2d")) {
                    // Keyed by the original marker, so a marker reached twice returns the same
                    // Cached instance and its value is computed once per position.
                    return caches.computeIfAbsent(function, f -> new Cached(marker.comp_469(), true));
                }
                if (id.equals("cache_once")) {
                    return caches.computeIfAbsent(function, f -> new Cached(marker.comp_469(), false));
                }
            }
            return function;
        }
    }

    /**
     * Remembers the last computed value and reuses it while the position
     * repeats; column caches ignore Y, so they reuse it while x and z repeat.
     */
    private static final class Cached implements class_6910 {
        /**
         * Holds mutable state without locking, so a wrapped tree serves one thread at a time.
         */
        private final class_6910 wrapped;

        private final boolean column;

        /**
         * Needed because the first position may equal the zero-initialised lastX, lastY and lastZ.
         */
        private boolean valid;

        private int lastX;

        private int lastY;

        private int lastZ;

        private double value;

        Cached(class_6910 wrapped, boolean column) {
            this.wrapped = wrapped;
            this.column = column;
        }

        @Override
        public double method_40464(class_6910.class_6912 context) {
            int x = context.comp_371();
            // Column caches pin Y to 0, so only x and z decide a hit: (3, 64, 5) then (3, 10, 5)
            // reuses the value, while (4, 10, 5) recomputes.
            int y = column ? 0 : context.comp_372();
            int z = context.comp_373();
            if (!valid || x != lastX || y != lastY || z != lastZ) {
                value = wrapped.method_40464(context);
                lastX = x;
                lastY = y;
                lastZ = z;
                valid = true;
            }
            return value;
        }

        public void method_40470(double[] densities, class_6910.class_6911 applier) {
            // Passes this wrapper, so each array slot is evaluated through the cache.
            applier.method_40478(densities, this);
        }

        @Override
        public class_6910 method_40469(class_6910.class_6915 visitor) {
            // The copy starts empty. Caches hands a Cached back unchanged, since it is not a
            // marker.
            return visitor.apply(new Cached(wrapped.method_40469(visitor), column));
        }

        @Override
        public double comp_377() {
            // Bounds pass through, since caching never changes the value range.
            return wrapped.comp_377();
        }

        @Override
        public double comp_378() {
            return wrapped.comp_378();
        }

        @Override
        public class_7243<? extends class_6910> method_41062() {
            return wrapped.method_41062();
        }
    }
}
