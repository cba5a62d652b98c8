package io.garremex.farfield.core.nbt;

/** Facts about Minecraft's NBT tag types, as {@link NbtReader} needs them. */
public final class NbtTag {

    private NbtTag() {
    }

    /**
     * The byte width of a payload of the given type when every payload of that type has the same
     * width (byte, short, int, long, float, double), or -1 for the others.
     */
    public static int fixedSize(int type) {
        return switch (type) {
            case 1 -> 1;
            case 2 -> 2;
            case 3, 5 -> 4;
            case 4, 6 -> 8;
            default -> -1;
        };
    }
}
