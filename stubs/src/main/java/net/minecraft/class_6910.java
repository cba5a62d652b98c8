package net.minecraft;

/** Stand-in for Minecraft's DensityFunction: a value at every block position, built as a tree of functions. */
public interface class_6910 {
    /** The value at one position. */
    double method_40464(class_6912 context);

    /** Fills an array with the values at the positions the provider numbers. */
    default void method_40470(double[] densities, class_6911 applier) {
        applier.method_40478(densities, this);
    }

    /** Rebuilds the tree bottom-up, handing every rebuilt node to the visitor. */
    class_6910 method_40469(class_6915 visitor);

    /** Least value the function can take. */
    double comp_377();

    /** Greatest value the function can take. */
    double comp_378();

    class_7243<? extends class_6910> method_41062();

    /** FunctionContext: a block position. */
    interface class_6912 {
        int comp_371();

        int comp_372();

        int comp_373();
    }

    /** SinglePointContext. */
    record class_6914(int comp_371, int comp_372, int comp_373) implements class_6912 {
    }

    /** ContextProvider: numbered positions, for filling arrays. */
    interface class_6911 {
        class_6912 method_40477(int index);

        default void method_40478(double[] values, class_6910 function) {
            for (int i = 0; i < values.length; i++) {
                values[i] = function.method_40464(method_40477(i));
            }
        }
    }

    /** Visitor: maps every node of a tree; noises can be swapped for seeded ones. */
    interface class_6915 {
        class_6910 apply(class_6910 function);

        /** Host side: the noise a noise node uses after the mapping. */
        default NoiseHolder visitNoise(NoiseHolder noise) {
            return noise;
        }
    }

    /** Host side (Minecraft's DensityFunction.NoiseHolder): a noise's key and, once seeded, the noise. */
    record NoiseHolder(class_5321<class_5216.class_5487> key, class_5216 noise) {
        public double getValue(double x, double y, double z) {
            return noise == null ? 0.0 : noise.method_27406(x, y, z);
        }

        public double maxValue() {
            return noise == null ? 2.0 : noise.maxValue();
        }
    }
}
