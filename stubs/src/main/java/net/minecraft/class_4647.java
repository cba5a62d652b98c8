package net.minecraft;

/** Stand-in for Minecraft's FoliagePlacer: a tree's crown of leaves. */
public abstract class class_4647 {
    protected final class_6017 radius;
    protected final class_6017 offset;

    protected class_4647(class_6017 radius, class_6017 offset) {
        this.radius = radius;
        this.offset = offset;
    }

    /** The crown's radius. */
    public int method_23452(class_5819 random, int trunkHeight) {
        return radius.method_35008(random);
    }

    /** The crown's height. */
    public abstract int method_26989(class_5819 random, int trunkHeight, class_4643 config);

    /**
     * Host side: places the crown around the position the trunk ends at, its top layer at that
     * position's y plus a drawn offset.
     */
    public void placeFoliage(class_3031.Target target, class_5819 random, class_4643 config, class_2338 top,
            int radius, int height) {
        int topY = top.method_10264() + offset.method_35008(random);
        int[] radii = layerRadii(random, radius, height);
        for (int i = 0; i < radii.length; i++) {
            int r = radii[i];
            if (r >= 0) {
                placeLayer(target, random, config, top.method_10263(), topY - i, top.method_10260(), r, i == 0);
            }
        }
    }

    /**
     * Host side: the radius of each layer, from the crown's top down (negative for none); a crown
     * of height h has h + 1 layers.
     */
    protected abstract int[] layerRadii(class_5819 random, int radius, int height);

    /** Host side: whether the corner of a layer is left out. */
    protected boolean skipCorner(class_5819 random, int r, boolean top) {
        return false;
    }

    private void placeLayer(class_3031.Target target, class_5819 random, class_4643 config, int cx, int y, int cz,
            int r, boolean top) {
        for (int dx = -r; dx <= r; dx++) {
            for (int dz = -r; dz <= r; dz++) {
                if (r > 0 && Math.abs(dx) == r && Math.abs(dz) == r && skipCorner(random, r, top)) {
                    continue;
                }
                int x = cx + dx, z = cz + dz;
                if (!target.contains(x, z) || y < target.minY() || y >= target.maxY()) {
                    continue;
                }
                if (class_3031.replaceable(target.getBlock(x, y, z))) {
                    target.setBlock(x, y, z, config.field_29280.method_23455(random, new class_2338(x, y, z)));
                }
            }
        }
    }

    /** Host side (Minecraft's BlobFoliagePlacer): a rounded crown, a block narrower in its top half. */
    public static final class Blob extends class_4647 {
        private final int height;

        public Blob(class_6017 radius, class_6017 offset, int height) {
            super(radius, offset);
            this.height = height;
        }

        @Override
        public int method_26989(class_5819 random, int trunkHeight, class_4643 config) {
            return height;
        }

        @Override
        protected int[] layerRadii(class_5819 random, int radius, int height) {
            int[] radii = new int[height + 1];
            for (int i = 0; i <= height; i++) {
                radii[i] = i <= height / 2 ? Math.max(radius - 1, 0) : radius;
            }
            return radii;
        }

        @Override
        protected boolean skipCorner(class_5819 random, int r, boolean top) {
            return top || random.method_43048(2) == 0;
        }
    }
}
