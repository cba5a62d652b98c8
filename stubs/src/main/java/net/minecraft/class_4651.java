package net.minecraft;

/** Stand-in for Minecraft's BlockStateProvider: the block state a feature places at a position. */
public abstract class class_4651 {
    public abstract class_2680 method_23455(class_5819 random, class_2338 pos);

    /** Always this state (Minecraft's BlockStateProvider.simple). */
    public static class_4651 simple(class_2680 state) {
        return new Simple(state);
    }

    /** Host side (Minecraft's SimpleStateProvider). */
    public static final class Simple extends class_4651 {
        private final class_2680 state;

        Simple(class_2680 state) {
            this.state = state;
        }

        @Override
        public class_2680 method_23455(class_5819 random, class_2338 pos) {
            return state;
        }
    }
}
