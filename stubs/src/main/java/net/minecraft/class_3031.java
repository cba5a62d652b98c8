package net.minecraft;

/** Stand-in for Minecraft's Feature: something placed in the world during generation, such as a tree. */
public abstract class class_3031<FC extends class_3037> {
    /**
     * Host side (Minecraft's FeaturePlaceContext and WorldGenLevel, in one): the world as a feature
     * sees it while one chunk is generated. Reads outside the chunk see the terrain alone; writes
     * outside it are dropped, so a feature that crosses a chunk border is placed piece by piece,
     * from every chunk it touches.
     */
    public interface Target {
        class_2680 getBlock(int x, int y, int z);

        void setBlock(int x, int y, int z, class_2680 state);

        /** The terrain's height of this kind at a column (the first block above the ground, or sea level over water). */
        int height(class_2902.class_2903 type, int x, int z);

        /** Whether writes at this column are kept. */
        boolean contains(int x, int z);

        /** Whether a feature placed at this column could reach the chunk being filled. */
        boolean near(int x, int z);

        /** The lowest block of the level. */
        int minY();

        /** One above the highest block of the level. */
        int maxY();
    }

    /** Host side (Minecraft's Feature.place): places at a position; whether anything was placed. */
    public abstract boolean place(FC config, Target target, class_5819 random, class_2338 origin);

    /** Host side: air, or something a feature may overwrite (a loose plant, a snow layer). */
    public static boolean replaceable(class_2680 state) {
        class_2248 b = state.method_26204();
        return b == class_2246.field_10124 || b == class_2246.field_10479 || b == class_2246.field_10477;
    }

    /** Host side: ground that plants and trees grow on. */
    public static boolean soil(class_2680 state) {
        class_2248 b = state.method_26204();
        return b == class_2246.field_10219 || b == class_2246.field_10566 || b == class_2246.field_10402;
    }

    /** Host side: whether a block can stand on the block below it. */
    public static boolean canSurvive(class_2680 state, class_2680 below) {
        class_2248 b = state.method_26204();
        class_2248 ground = below.method_26204();
        if (b == class_2246.field_10029) {
            return ground == class_2246.field_10102 || ground == class_2246.field_10534 || ground == class_2246.field_10029;
        }
        if (b == class_2246.field_10424) {
            return soil(below) || ground == class_2246.field_10102 || ground == class_2246.field_10424;
        }
        if (b instanceof class_2261) {
            return soil(below);
        }
        return below.method_26204() != class_2246.field_10124 && !(ground instanceof class_2404);
    }

    /** Host side (Minecraft's SimpleBlockFeature): one block, where it can stand. */
    public static final class SimpleBlock extends class_3031<class_3175> {
        @Override
        public boolean place(class_3175 config, Target target, class_5819 random, class_2338 origin) {
            class_2680 state = config.comp_156().method_23455(random, origin);
            int x = origin.method_10263(), y = origin.method_10264(), z = origin.method_10260();
            if (!target.contains(x, z) || y <= target.minY() || y >= target.maxY()) {
                return false;
            }
            if (target.getBlock(x, y, z).method_26204() != class_2246.field_10124
                    || !canSurvive(state, target.getBlock(x, y - 1, z))) {
                return false;
            }
            target.setBlock(x, y, z, state);
            return true;
        }
    }

    /** Host side (Minecraft's BlockColumnFeature): a column of layers, each a few blocks tall. */
    public static final class BlockColumn extends class_3031<class_6655> {
        @Override
        public boolean place(class_6655 config, Target target, class_5819 random, class_2338 origin) {
            int x = origin.method_10263(), y = origin.method_10264(), z = origin.method_10260();
            java.util.List<class_2680> states = new java.util.ArrayList<>();
            for (class_6655.class_6656 layer : config.comp_143()) {
                int n = layer.comp_147().method_35008(random);
                for (int i = 0; i < n; i++) {
                    states.add(layer.comp_148().method_23455(random, origin));
                }
            }
            if (states.isEmpty() || !target.contains(x, z) || y <= target.minY()
                    || !canSurvive(states.get(0), target.getBlock(x, y - 1, z))) {
                return false;
            }
            int placed = 0;
            for (class_2680 state : states) {
                int at = y + placed;
                if (at >= target.maxY() || target.getBlock(x, at, z).method_26204() != class_2246.field_10124) {
                    break;
                }
                target.setBlock(x, at, z, state);
                placed++;
            }
            return placed > 0;
        }
    }

    /** Host side (Minecraft's RandomPatchFeature): tries a placed feature at random spots around the origin. */
    public static final class RandomPatch extends class_3031<class_4638> {
        @Override
        public boolean place(class_4638 config, Target target, class_5819 random, class_2338 origin) {
            int xz = config.xzSpread() + 1, dy = config.ySpread() + 1;
            boolean any = false;
            for (int i = 0; i < config.comp_149(); i++) {
                class_2338 pos = new class_2338(
                        origin.method_10263() + random.method_43048(xz) - random.method_43048(xz),
                        origin.method_10264() + random.method_43048(dy) - random.method_43048(dy),
                        origin.method_10260() + random.method_43048(xz) - random.method_43048(xz));
                any |= config.comp_155().comp_349().place(target, random, pos);
            }
            return any;
        }
    }

    /** Host side (Minecraft's RandomSelectorFeature): each entry in turn with its chance, else the default. */
    public static final class RandomSelector extends class_3031<class_3141> {
        @Override
        public boolean place(class_3141 config, Target target, class_5819 random, class_2338 origin) {
            for (class_3226 entry : config.field_13744) {
                if (random.method_43057() < entry.field_14011) {
                    return entry.field_14013.comp_349().place(target, random, origin);
                }
            }
            return config.field_13745.comp_349().place(target, random, origin);
        }
    }

    /** Host side (Minecraft's SimpleRandomSelectorFeature): one of the features, all equally likely. */
    public static final class SimpleRandomSelector extends class_3031<class_3179> {
        @Override
        public boolean place(class_3179 config, Target target, class_5819 random, class_2338 origin) {
            int n = config.field_13827.method_40247();
            return n > 0 && config.field_13827.method_40240(random.method_43048(n)).comp_349().place(target, random, origin);
        }
    }

    /** Host side (Minecraft's RandomBooleanSelectorFeature): one of two features, each half the time. */
    public static final class RandomBoolean extends class_3031<class_3137> {
        @Override
        public boolean place(class_3137 config, Target target, class_5819 random, class_2338 origin) {
            return (random.method_43056() ? config.field_13740 : config.field_13739).comp_349().place(target, random, origin);
        }
    }
}
