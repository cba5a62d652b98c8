package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's MultiNoiseBiomeSource: the biome whose climate ranges lie nearest the climate there. */
public final class class_4766 extends class_1966 {
    /** Host side: a biome and the climate it takes. */
    public record Entry(class_6544.class_4762 point, class_6880<class_1959> biome) {
    }

    private final List<Entry> entries;

    public class_4766(List<Entry> entries) {
        if (entries.isEmpty()) {
            throw new IllegalArgumentException("No biomes");
        }
        this.entries = List.copyOf(entries);
    }

    @Override
    public class_6880<class_1959> method_38109(int x, int y, int z, class_6544.class_6552 sampler) {
        class_6544.class_6553 climate = sampler.method_38351(class_5742.method_33101(x), class_5742.method_33101(y),
                class_5742.method_33101(z));
        Entry best = entries.get(0);
        double bestFitness = Double.MAX_VALUE;
        for (Entry e : entries) {
            double f = e.point().fitness(climate);
            if (f < bestFitness) {
                best = e;
                bestFitness = f;
            }
        }
        return best.biome();
    }
}
