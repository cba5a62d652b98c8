package net.minecraft;

/** Stand-in for Minecraft's FluidState: only what Farfield and the host call. */
public final class class_3610 {
    public static final class_3610 EMPTY = new class_3610(null);
    private final class_2680 block;

    public class_3610(class_2680 block) {
        this.block = block;
    }

    public boolean method_15769() { return block == null; }

    /** The block state of this fluid: air for no fluid. */
    public class_2680 method_15759() {
        return block == null ? class_2246.field_10124.method_9564() : block;
    }
}
