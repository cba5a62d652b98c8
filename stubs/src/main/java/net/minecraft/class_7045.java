package net.minecraft;

/** Stand-in for Minecraft's StructureTags: the structure tags. */
public final class class_7045 {
    public static final class_6862<class_3195> field_37045 = new class_6862<>(class_2960.parse("village"));

    private class_7045() {
    }
}
