package net.minecraft;

/** Stand-in for Minecraft's BambooFeature: a tall stalk of bamboo. */
public final class class_2942 extends class_3031<class_3037> {
    @Override
    public boolean place(class_3037 config, class_3031.Target target, class_5819 random, class_2338 origin) {
        int x = origin.method_10263(), y = origin.method_10264(), z = origin.method_10260();
        // Only a plain stalk of 9 to 15 blocks here, with no leaves on top, unlike Minecraft's
        // bamboo.
        int height = 9 + random.method_43048(7);
        if (!target.contains(x, z) || y <= target.minY()) {
            return false;
        }
        class_2680 below = target.getBlock(x, y - 1, z);
        if (!soil(below) && below.method_26204() != class_2246.field_10102) {
            return false;
        }
        int placed = 0;
        for (int i = 0; i < height && y + i < target.maxY(); i++) {
            if (target.getBlock(x, y + i, z).method_26204() != class_2246.field_10124) {
                break;
            }
            target.setBlock(x, y + i, z, class_2246.field_10211.method_9564());
            placed++;
        }
        return placed > 0;
    }
}
