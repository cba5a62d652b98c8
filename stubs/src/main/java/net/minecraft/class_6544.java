package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's Climate: the climate values a biome is chosen by. */
public final class class_6544 {
    private class_6544() {
    }

    /** TargetPoint: the climate at one position. */
    public record class_6553(double temperature, double humidity, double continentalness, double erosion,
            double depth, double weirdness) {
    }

    /** Host side (Minecraft's Climate.Parameter): a range of one climate value. */
    public record Range(double min, double max) {
        public static Range of(double min, double max) {
            return new Range(min, max);
        }

        public static Range any() {
            return new Range(Double.NEGATIVE_INFINITY, Double.POSITIVE_INFINITY);
        }

        /** How far a value lies outside the range; zero inside. */
        double distance(double value) {
            return value < min ? min - value : value > max ? value - max : 0.0;
        }
    }

    /** ParameterPoint: the climate ranges a biome takes, and an offset that makes it rarer. */
    public record class_4762(Range temperature, Range humidity, Range continentalness, Range erosion,
            Range depth, Range weirdness, double offset) {
        /** Host side: the squared distance of a climate from these ranges; zero means a match. */
        public double fitness(class_6553 target) {
            double t = temperature.distance(target.temperature());
            double h = humidity.distance(target.humidity());
            double c = continentalness.distance(target.continentalness());
            double e = erosion.distance(target.erosion());
            double d = depth.distance(target.depth());
            double w = weirdness.distance(target.weirdness());
            return t * t + h * h + c * c + e * e + d * d + w * w + offset * offset;
        }
    }

    /** Sampler: the climate functions, evaluated together at a position. */
    public record class_6552(class_6910 comp_364, class_6910 comp_365, class_6910 comp_366, class_6910 comp_367,
            class_6910 comp_368, class_6910 comp_369, List<class_4762> comp_370) {
        /** The climate at a block position. */
        public class_6553 method_38351(int x, int y, int z) {
            class_6910.class_6914 at = new class_6910.class_6914(x, y, z);
            return new class_6553(comp_364.method_40464(at), comp_365.method_40464(at), comp_366.method_40464(at),
                    comp_367.method_40464(at), comp_368.method_40464(at), comp_369.method_40464(at));
        }
    }
}
