package net.minecraft;

/** Stand-in for Minecraft's InputConstants: only what Farfield and the host call. */
public final class class_3675 {
    public static final class_306 field_16237 = new class_306(-1);

    private class_3675() {
    }

    /** InputConstants.Key. */
    public record class_306(int method_1444) {
    }
}
