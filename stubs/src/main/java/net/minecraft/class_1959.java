package net.minecraft;

/** Stand-in for Minecraft's Biome: its climate and what grows in it. */
public final class class_1959 {
    /** Height above which the temperature falls, and how much per block. */
    private static final int COOLING_FROM = 80;
    private static final float COOLING_PER_BLOCK = 0.05f / 30.0f;

    private final float temperature;
    private final float downfall;
    private final class_5485 generation;
    /** The water colour, 0xRRGGBB. */
    private final int waterColor;

    /** The game's usual water colour, 0xRRGGBB. */
    public static final int DEFAULT_WATER_COLOR = 0x3F76E4;

    public class_1959(float temperature, float downfall, class_5485 generation) {
        this(temperature, downfall, generation, DEFAULT_WATER_COLOR);
    }

    /** Host side: a biome whose water has a colour of its own (0xRRGGBB). */
    public class_1959(float temperature, float downfall, class_5485 generation, int waterColor) {
        this.temperature = temperature;
        this.downfall = downfall;
        this.generation = generation;
        this.waterColor = waterColor;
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

    /** The grass colour at a column, 0xRRGGBB, from the grass colour map at this climate. */
    public int method_8711(double x, double z) {
        return colormap(0x80B497, 0xBFB755, 0x47CD33);
    }

    /** The foliage colour, 0xRRGGBB, from the foliage colour map at this climate. */
    public int method_8698() {
        return colormap(0x60A17B, 0xAEA42A, 0x1ABF00);
    }

    /** The water colour, 0xRRGGBB. */
    public int method_8687() {
        return waterColor;
    }

    /**
     * A stand-in for the game's colour-map images: the map is a triangle over clamped temperature
     * t and downfall times t, blended here between its cold, hot-dry and hot-wet corners.
     */
    private int colormap(int cold, int hotDry, int hotWet) {
        double t = Math.max(0.0, Math.min(1.0, temperature));
        double wet = Math.max(0.0, Math.min(1.0, downfall)) * t;
        double wCold = 1.0 - t;
        double wDry = t - wet;
        int rgb = 0;
        for (int shift = 16; shift >= 0; shift -= 8) {
            double c = wCold * (cold >> shift & 0xFF) + wDry * (hotDry >> shift & 0xFF) + wet * (hotWet >> shift & 0xFF);
            rgb |= (int) Math.round(Math.max(0.0, Math.min(255.0, c))) << shift;
        }
        return rgb;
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
