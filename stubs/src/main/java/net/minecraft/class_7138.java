package net.minecraft;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/** Stand-in for Minecraft's RandomState: a generator's noise router and noises, seeded for one world. */
public final class class_7138 {
    private final long seed;
    private final class_6953 router;
    private final class_6544.class_6552 sampler;
    private final Map<class_5321<class_5216.class_5487>, class_5216> noises = new ConcurrentHashMap<>();

    private class_7138(class_5284 settings, long seed) {
        this.seed = seed;
        this.router = settings.noiseRouter().mapAll(new class_6910.class_6915() {
            @Override
            public class_6910 apply(class_6910 function) {
                return function;
            }

            @Override
            public class_6910.NoiseHolder visitNoise(class_6910.NoiseHolder noise) {
                return new class_6910.NoiseHolder(noise.key(), method_41558(noise.key()));
            }
        });
        this.sampler = new class_6544.class_6552(router.temperature(), router.vegetation(), router.continents(),
                router.erosion(), router.depth(), router.ridges(), List.of());
    }

    /** The random state of a generator and world seed. */
    public static class_7138 method_41556(class_2794 generator, long seed) {
        if (generator instanceof class_3754 noise) {
            return new class_7138(noise.method_41541().comp_349(), seed);
        }
        throw new IllegalArgumentException("No noise settings in " + generator);
    }

    public class_6953 method_42370() {
        return router;
    }

    public class_6544.class_6552 method_42371() {
        return sampler;
    }

    /** The seeded noise of a key, made on first use; a key's noise depends on the seed and the key alone. */
    public class_5216 method_41558(class_5321<class_5216.class_5487> key) {
        return noises.computeIfAbsent(key, k -> {
            class_5216.class_5487 parameters = class_7887.NOISE.method_63535(k.method_29177());
            if (parameters == null) {
                throw new IllegalArgumentException("Unknown noise " + k.method_29177());
            }
            long h = seed;
            for (char c : k.method_29177().toString().toCharArray()) {
                h = h * 31 + c;
            }
            return class_5216.create(class_5819.method_43049(h ^ 0x5DEECE66DL).method_43055(), parameters);
        });
    }

    /** Host side: the world seed. */
    public long seed() {
        return seed;
    }
}
