package net.minecraft;

import java.util.List;

// The sets are indexed by class_2893.class_2895's ordinal.
/** Stand-in for Minecraft's BiomeGenerationSettings: a biome's placed features, one set per decoration step. */
public final class class_5485 {
    public static final class_5485 EMPTY = new class_5485(List.of());

    private final List<class_6885<class_6796>> features;

    public class_5485(List<class_6885<class_6796>> features) {
        this.features = List.copyOf(features);
    }

    /** Host side: settings with these vegetation features and no others. */
    @SafeVarargs
    public static class_5485 vegetal(class_6880<class_6796>... features) {
        return new class_5485(List.of(class_6885.of(features)));
    }

    /** The placed features of every step, by step. */
    public List<class_6885<class_6796>> method_30983() {
        return features;
    }
}
