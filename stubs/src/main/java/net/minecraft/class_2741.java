/*
 * Shared block properties, each with its name and value range.
 */
package net.minecraft;

/** Stand-in for Minecraft's BlockStateProperties: only what Farfield and the host call. */
public final class class_2741 {
    public static final class_2746 field_12508 = class_2746.method_11825("waterlogged");
    public static final class_2746 field_12512 = class_2746.method_11825("snowy");
    public static final class_2746 field_12514 = class_2746.method_11825("persistent");
    public static final class_2758 field_12541 = class_2758.method_11867("distance", 1, 7);
    public static final class_2758 field_12538 = class_2758.method_11867("level", 0, 15);
    public static final class_2758 field_12536 = class_2758.method_11867("layers", 1, 8);

    private class_2741() {
    }
}
