package net.minecraft;

/** Stand-in for Minecraft's TrunkPlacer: a tree's height and trunk. */
public abstract class class_5141 {
    protected final int baseHeight;
    protected final int heightRandA;
    protected final int heightRandB;

    protected class_5141(int baseHeight, int heightRandA, int heightRandB) {
        this.baseHeight = baseHeight;
        this.heightRandA = heightRandA;
        this.heightRandB = heightRandB;
    }

    /** The trunk height: the base plus two random parts. */
    public int method_26993(class_5819 random) {
        return baseHeight + random.method_43048(heightRandA + 1) + random.method_43048(heightRandB + 1);
    }

    /** Host side: places the trunk; returns the position the crown sits on. */
    public abstract class_2338 placeTrunk(class_3031.Target target, class_5819 random, int height, class_2338 origin,
            class_4643 config);

    /** Host side: a log, where nothing solid but leaves is in the way. */
    protected static void placeLog(class_3031.Target target, class_5819 random, int x, int y, int z, class_4643 config) {
        if (!target.contains(x, z) || y >= target.maxY()) {
            return;
        }
        class_2680 at = target.getBlock(x, y, z);
        if (class_3031.replaceable(at) || at.method_26204() instanceof class_2397) {
            target.setBlock(x, y, z, config.field_21288.method_23455(random, new class_2338(x, y, z)));
        }
    }

    /** Host side (Minecraft's StraightTrunkPlacer): a straight column of logs. */
    public static final class Straight extends class_5141 {
        public Straight(int baseHeight, int heightRandA, int heightRandB) {
            super(baseHeight, heightRandA, heightRandB);
        }

        @Override
        public class_2338 placeTrunk(class_3031.Target target, class_5819 random, int height, class_2338 origin,
                class_4643 config) {
            int x = origin.method_10263(), y = origin.method_10264(), z = origin.method_10260();
            for (int i = 0; i < height; i++) {
                placeLog(target, random, x, y + i, z, config);
            }
            return new class_2338(x, y + height, z);
        }
    }
}
