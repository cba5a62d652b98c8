package net.minecraft;

/** Stand-in for Minecraft's TreeFeature: a tree, on soil, with its trunk and crown. */
public final class class_2944 extends class_3031<class_4643> {
    @Override
    public boolean place(class_4643 config, class_3031.Target target, class_5819 random, class_2338 origin) {
        int height = config.field_24136.method_26993(random);
        int radius = config.field_24135.method_23452(random, height);
        int crown = config.field_24135.method_26989(random, height, config);
        int x = origin.method_10263(), y = origin.method_10264(), z = origin.method_10260();
        if (y <= target.minY() || y + height + 2 >= target.maxY()) {
            return false;
        }
        if (!soil(target.getBlock(x, y - 1, z)) || !replaceable(target.getBlock(x, y, z))) {
            return false;
        }
        if (target.contains(x, z)) {
            target.setBlock(x, y - 1, z, class_2246.field_10566.method_9564());
        }
        class_2338 top = config.field_24136.placeTrunk(target, random, height, origin, config);
        config.field_24135.placeFoliage(target, random, config, top, radius, crown);
        // No decorators such as vines or beehives are applied here, unlike Minecraft's tree
        // feature.
        return true;
    }
}
