package net.minecraft;

/** Stand-in for Minecraft's HugeBrownMushroomFeature: a stem under a flat, wide cap. */
public final class class_3059 extends class_3031<class_4635> {
    @Override
    public boolean place(class_4635 config, class_3031.Target target, class_5819 random, class_2338 origin) {
        int x = origin.method_10263(), y = origin.method_10264(), z = origin.method_10260();
        // No rare doubled height here, unlike Minecraft, where one huge mushroom in twelve grows
        // twice as tall.
        int height = 4 + random.method_43048(3);
        if (y <= target.minY() || y + height + 1 >= target.maxY() || !soil(target.getBlock(x, y - 1, z))) {
            return false;
        }
        for (int i = 0; i < height; i++) {
            set(target, x, y + i, z, config.field_21231.method_23455(random, origin));
        }
        int r = config.field_21232 + 1;
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (Math.abs(dx) == r && Math.abs(dz) == r) {
                    continue;
                }
                set(target, x + dx, y + height, z + dz, config.field_21230.method_23455(random, origin));
            }
        }
        return true;
    }

    private static void set(class_3031.Target target, int x, int y, int z, class_2680 state) {
        if (target.contains(x, z) && replaceable(target.getBlock(x, y, z))) {
            target.setBlock(x, y, z, state);
        }
    }
}
