package net.minecraft;

/** Stand-in for Minecraft's Biome: its climate and what grows in it. */
public final class class_1959 {
    /** Height above which the temperature falls, and how much per block. */
    private static final int COOLING_FROM = 80;
    private static final float COOLING_PER_BLOCK = 0.05f / 30.0f;

    private final float temperature;
    private final float downfall;
    private final class_5485 generation;

    public class_1959(float temperature, float downfall, class_5485 generation) {
        this.temperature = temperature;
        this.downfall = downfall;
        this.generation = generation;
    }

    /** The base temperature. */
    public float method_8712() {
        return temperature;
    }

    /** Host side: the downfall (humidity, 0 to 1). */
    public float downfall() {
        return downfall;
    }

    /** Host side: the temperature at a position, falling with height above y 80. */
    public float temperatureAt(class_2338 pos) {
        int above = pos.method_10264() - COOLING_FROM;
        return above > 0 ? temperature - above * COOLING_PER_BLOCK : temperature;
    }

    /** Whether rain falls here rather than snow: warm enough for water to stay unfrozen. */
    public boolean method_39927(class_2338 pos) {
        return temperatureAt(pos) >= 0.15f;
    }

    /** Whether icebergs here are a little lower (melting). */
    public boolean method_39928(class_2338 pos) {
        return temperatureAt(pos) > 0.1f;
    }

    /** Whether snow settles here. */
    public boolean method_33599(class_2338 pos) {
        return !method_39927(pos);
    }

    public class_5485 method_30970() {
        return generation;
    }

    @Override
    public String toString() {
        class_2960 id = class_7887.BIOME.method_10221(this);
        return "Biome{" + (id == null ? "unregistered" : id) + "}";
    }
}
