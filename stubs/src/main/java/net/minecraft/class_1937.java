package net.minecraft;

/** Stand-in for Minecraft's Level (World): only what Farfield and the host call. */
public abstract class class_1937 implements class_1922 {
    public static final class_5321<class_1937> field_25179 = key("overworld");
    public static final class_5321<class_1937> field_25180 = key("the_nether");
    public static final class_5321<class_1937> field_25181 = key("the_end");

    private final class_5321<class_1937> dimension;
    private final class_2874 type;
    private final class_3568 light = new class_3568();
    protected volatile long gameTime;

    protected class_1937(class_5321<class_1937> dimension, class_2874 type) {
        this.dimension = dimension;
        this.type = type;
    }

    private static class_5321<class_1937> key(String path) {
        return class_5321.method_29179(class_7924.field_41223, class_2960.parse(path));
    }

    public class_5321<class_1937> method_27983() { return dimension; }

    public class_2874 method_8597() { return type; }

    public class_3568 method_22336() { return light; }

    public long method_8510() { return gameTime; }

    public abstract class_2802 method_8398();

    public int minSection() { return type.comp_651() >> 4; }

    public int method_32891() { return minSection(); }

    public int method_32890() { return sectionCount(); }

    public int method_31607() { return type.comp_651(); }

    public int method_31600() { return type.comp_651() + type.comp_652(); }

    public int sectionCount() { return type.comp_652() >> 4; }

    @Override
    public class_2680 method_8320(class_2338 pos) {
        // A missing chunk gives plain air here, and no build-height check runs; the game answers
        // positions above or below the world with void air.
        class_2818 chunk = method_8398().method_21730(pos.method_10263() >> 4, pos.method_10260() >> 4);
        return chunk == null ? class_2246.field_10124.method_9564() : chunk.method_8320(pos);
    }
}
