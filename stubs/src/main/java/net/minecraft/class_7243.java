package net.minecraft;

/** Stand-in for Minecraft's KeyDispatchDataCodec: here only the type id a density function is serialized under. */
public final class class_7243<A> {
    private final String type;

    private class_7243(String type) {
        this.type = type;
    }

    /** Host side: the codec of a function type. */
    public static <A> class_7243<A> of(String type) {
        return new class_7243<>(type);
    }

    /** Host side: the type id, "minecraft:add" and so on. */
    public String type() {
        return type;
    }

    @Override
    public String toString() {
        return "KeyDispatchDataCodec[" + type + "]";
    }
}
