package net.minecraft;

import net.minecraft.class_2248.Shape;

/** Stand-in for Minecraft's Blocks: the host's block set, registered in the block registry. */
public final class class_2246 {
    /**
     * Only these blocks exist in this stub; the game registers far more, so any other id is
     * missing from the block registry here.
     */
    public static final class_2248 field_10124 = register("air", new class_2248(Shape.AIR, false));
    public static final class_2248 field_10340 = register("stone", new class_2248(Shape.CUBE, true));
    public static final class_2248 field_10219 = register("grass_block", new class_2248(Shape.CUBE, true, class_2741.field_12512));
    public static final class_2248 field_10566 = register("dirt", new class_2248(Shape.CUBE, true));
    public static final class_2248 field_10102 = register("sand", new class_2248(Shape.CUBE, true));
    public static final class_2248 field_10534 = register("red_sand", new class_2248(Shape.CUBE, true));
    public static final class_2248 field_10255 = register("gravel", new class_2248(Shape.CUBE, true));
    public static final class_2248 field_9979 = register("sandstone", new class_2248(Shape.CUBE, true));
    public static final class_2248 field_10467 = register("smooth_sandstone", new class_2248(Shape.CUBE, true));
    public static final class_2248 field_10361 = register("cut_sandstone", new class_2248(Shape.CUBE, true));
    public static final class_2248 field_10415 = register("terracotta", new class_2248(Shape.CUBE, true));
    public static final class_2248 field_10382 = register("water", new class_2404());
    public static final class_2248 field_10295 = register("ice", new class_2248(Shape.CUBE, false));
    public static final class_2248 field_10225 = register("packed_ice", new class_2248(Shape.CUBE, true));
    public static final class_2248 field_10491 = register("snow_block", new class_2248(Shape.CUBE, true));
    public static final class_2248 field_10477 = register("snow", new class_2248(Shape.LAYER, false, class_2741.field_12536));
    public static final class_2248 field_10402 = register("mycelium", new class_2248(Shape.CUBE, true, class_2741.field_12512));
    public static final class_2248 field_10161 = register("oak_planks", new class_2248(Shape.CUBE, true));
    public static final class_2248 field_9975 = register("spruce_planks", new class_2248(Shape.CUBE, true));
    public static final class_2248 field_10075 = register("dark_oak_planks", new class_2248(Shape.CUBE, true));
    public static final class_2248 field_10218 = register("acacia_planks", new class_2248(Shape.CUBE, true));
    /**
     * Logs get no axis property here and a single map colour for all states; in the game a log's
     * top and bark show different map colours.
     */
    public static final class_2248 field_10533 = register("acacia_log", new class_2248(Shape.CUBE, true));
    public static final class_2248 field_10431 = register("oak_log", new class_2248(Shape.CUBE, true));
    public static final class_2248 field_10037 = register("spruce_log", new class_2248(Shape.CUBE, true));
    public static final class_2248 field_10503 = register("oak_leaves", new class_2397(Shape.CUBE, false,
            class_2741.field_12541, class_2741.field_12514, class_2741.field_12508));
    public static final class_2248 field_9988 = register("spruce_leaves", new class_2397(Shape.CUBE, false,
            class_2741.field_12541, class_2741.field_12514, class_2741.field_12508));
    public static final class_2248 field_10479 = register("short_grass", new class_2261(Shape.CROSS, false));
    /**
     * Cactus, bamboo, sugar cane and kelp are built without the age property (and bamboo without
     * its leaves and stage properties) that the game's blocks carry.
     */
    public static final class_2248 field_10029 = register("cactus", new class_2248(Shape.CUBE, false));
    public static final class_2248 field_10211 = register("bamboo", new class_2248(Shape.CROSS, false));
    public static final class_2248 field_10424 = register("sugar_cane", new class_2523(Shape.CROSS, false));
    public static final class_2248 field_9993 = register("kelp", new class_4863(Shape.CROSS, false));
    public static final class_2248 field_10515 = register("netherrack", new class_2248(Shape.CUBE, true));
    public static final class_2248 field_10164 = register("lava", new class_2404());
    public static final class_2248 field_10205 = register("gold_block", new class_2248(Shape.CUBE, true));

    static {
        // Map colours, as the game gives them to these blocks.
        mapColors(class_3620.STONE, field_10340, field_10255);
        mapColors(class_3620.GRASS, field_10219);
        mapColors(class_3620.DIRT, field_10566);
        mapColors(class_3620.SAND, field_10102, field_9979, field_10467, field_10361);
        mapColors(class_3620.COLOR_ORANGE, field_10534, field_10415, field_10218, field_10533);
        mapColors(class_3620.WATER, field_10382, field_9993);
        mapColors(class_3620.ICE, field_10295, field_10225);
        mapColors(class_3620.SNOW, field_10491, field_10477);
        mapColors(class_3620.COLOR_PURPLE, field_10402);
        mapColors(class_3620.WOOD, field_10161, field_10431);
        mapColors(class_3620.PODZOL, field_9975, field_10037);
        mapColors(class_3620.COLOR_BROWN, field_10075);
        mapColors(class_3620.PLANT, field_10503, field_9988, field_10479, field_10029, field_10211, field_10424);
        mapColors(class_3620.NETHER, field_10515);
        mapColors(class_3620.FIRE, field_10164);
        mapColors(class_3620.GOLD, field_10205);
    }

    private static void mapColors(class_3620 color, class_2248... blocks) {
        for (class_2248 block : blocks) {
            block.mapColor(color);
        }
    }

    private class_2246() {
    }

    private static class_2248 register(String id, class_2248 block) {
        class_7923.field_41175.register(class_2960.parse(id), block);
        return block;
    }
}
