package net.minecraft;

// Value noise: random values on an integer lattice, blended with a quintic fade; the octaves
// are weighted and normalised so the sum stays within [-1, 1].
/** Stand-in for Minecraft's NormalNoise: seeded smooth noise in [-1, 1], here a sum of octaves of value noise. */
public final class class_5216 {
    /**
     * NoiseParameters: the first octave's frequency as a power of two (-7 is 1/128 per block) and
     * each octave's amplitude; octave i has twice the frequency of octave i - 1 and half its weight.
     */
    public record class_5487(int firstOctave, double... amplitudes) {
    }

    private final long[] seeds;
    private final double[] frequencies;
    private final double[] weights;
    private final double[] offsetX;
    private final double[] offsetZ;

    private class_5216(long seed, class_5487 parameters) {
        int n = parameters.amplitudes().length;
        seeds = new long[n];
        frequencies = new double[n];
        weights = new double[n];
        offsetX = new double[n];
        offsetZ = new double[n];
        class_5819 random = class_5819.method_43049(seed);
        double total = 0;
        for (int i = 0; i < n; i++) {
            seeds[i] = random.method_43055();
            offsetX[i] = random.method_43058() * 256.0;
            offsetZ[i] = random.method_43058() * 256.0;
            frequencies[i] = Math.scalb(1.0, parameters.firstOctave() + i);
            weights[i] = parameters.amplitudes()[i] * Math.scalb(1.0, -i);
            total += Math.abs(weights[i]);
        }
        for (int i = 0; i < n; i++) {
            weights[i] = total == 0 ? 0 : weights[i] / total;
        }
    }

    /** Host side: the noise of a seed and parameters. */
    public static class_5216 create(long seed, class_5487 parameters) {
        return new class_5216(seed, parameters);
    }

    /** The noise at a point, in [-1, 1]. */
    public double method_27406(double x, double y, double z) {
        double sum = 0;
        for (int i = 0; i < seeds.length; i++) {
            double f = frequencies[i];
            sum += weights[i] * value(seeds[i], x * f + offsetX[i], y * f, z * f + offsetZ[i]);
        }
        return sum;
    }

    /** Host side: the greatest absolute value. */
    public double maxValue() {
        return 1.0;
    }

    private static double value(long seed, double x, double y, double z) {
        double fx = Math.floor(x), fy = Math.floor(y), fz = Math.floor(z);
        long xi = (long) fx, yi = (long) fy, zi = (long) fz;
        double tx = fade(x - fx), ty = fade(y - fy), tz = fade(z - fz);
        double bottom = lerp(tz,
                lerp(tx, lattice(seed, xi, yi, zi), lattice(seed, xi + 1, yi, zi)),
                lerp(tx, lattice(seed, xi, yi, zi + 1), lattice(seed, xi + 1, yi, zi + 1)));
        // On a lattice plane (2D noise sampled at y = 0) the layer above has no weight.
        if (ty == 0.0) {
            return bottom;
        }
        double top = lerp(tz,
                lerp(tx, lattice(seed, xi, yi + 1, zi), lattice(seed, xi + 1, yi + 1, zi)),
                lerp(tx, lattice(seed, xi, yi + 1, zi + 1), lattice(seed, xi + 1, yi + 1, zi + 1)));
        return lerp(ty, bottom, top);
    }

    /** A random value in [-1, 1] for a lattice point. */
    private static double lattice(long seed, long x, long y, long z) {
        long h = seed ^ x * 0x9E3779B97F4A7C15L ^ y * 0xC2B2AE3D27D4EB4FL ^ z * 0x165667B19E3779F9L;
        h = (h ^ (h >>> 33)) * 0xFF51AFD7ED558CCDL;
        h = (h ^ (h >>> 33)) * 0xC4CEB9FE1A85EC53L;
        h ^= h >>> 33;
        return (h >>> 11) * 0x1.0p-52 - 1.0;
    }

    private static double fade(double t) {
        return t * t * t * (t * (t * 6 - 15) + 10);
    }

    private static double lerp(double t, double a, double b) {
        return a + t * (b - a);
    }
}
