package net.minecraft;

/** Stand-in for Minecraft's Biomes: the biome keys. */
public final class class_1972 {
    /**
     * Only twelve biome keys are defined here, while the game's Biomes holds a key for every
     * vanilla biome.
     */
    public static final class_5321<class_1959> field_9451 = key("plains");
    public static final class_5321<class_1959> field_9409 = key("forest");
    public static final class_5321<class_1959> field_9454 = key("snowy_taiga");
    public static final class_5321<class_1959> field_9424 = key("desert");
    public static final class_5321<class_1959> field_9434 = key("beach");
    public static final class_5321<class_1959> field_9423 = key("ocean");
    public static final class_5321<class_1959> field_9435 = key("frozen_ocean");
    public static final class_5321<class_1959> field_9418 = key("deep_frozen_ocean");
    public static final class_5321<class_1959> field_9462 = key("mushroom_fields");
    public static final class_5321<class_1959> field_34475 = key("stony_peaks");
    public static final class_5321<class_1959> field_9419 = key("stony_shore");
    public static final class_5321<class_1959> field_9461 = key("nether_wastes");

    private class_1972() {
    }

    private static class_5321<class_1959> key(String path) {
        return class_5321.method_29179(class_7924.field_41236, class_2960.parse(path));
    }
}
