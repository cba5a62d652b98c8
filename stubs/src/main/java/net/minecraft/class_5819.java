package net.minecraft;

/** Stand-in for Minecraft's RandomSource: a seeded stream of random numbers (a SplitMix64 generator here). */
public interface class_5819 {
    /** A generator started from a seed; the same seed always gives the same stream. */
    static class_5819 method_43049(long seed) {
        return new SplitMix(seed);
    }

    /** A generator started from a seed of its own. */
    static class_5819 method_43047() {
        return new SplitMix(System.nanoTime() ^ (0x5DEECE66DL * Thread.currentThread().threadId()));
    }

    /** Starts the stream again from a seed. */
    void method_43052(long seed);

    /** The next 64 random bits. */
    long method_43055();

    /** A uniform int in [0, bound). */
    default int method_43048(int bound) {
        if (bound <= 0) {
            throw new IllegalArgumentException("Bound must be positive");
        }
        return (int) (((method_43055() >>> 33) * bound) >>> 31);
    }

    default boolean method_43056() {
        return method_43055() < 0;
    }

    /** A uniform float in [0, 1). */
    default float method_43057() {
        return (method_43055() >>> 40) * 0x1.0p-24f;
    }

    /** A uniform double in [0, 1). */
    default double method_43058() {
        return (method_43055() >>> 11) * 0x1.0p-53;
    }

    /** SplitMix64. */
    final class SplitMix implements class_5819 {
        private long state;

        SplitMix(long seed) {
            this.state = seed;
        }

        @Override
        public void method_43052(long seed) {
            this.state = seed;
        }

        @Override
        public long method_43055() {
            long z = (state += 0x9E3779B97F4A7C15L);
            z = (z ^ (z >>> 30)) * 0xBF58476D1CE4E5B9L;
            z = (z ^ (z >>> 27)) * 0x94D049BB133111EBL;
            return z ^ (z >>> 31);
        }
    }
}
