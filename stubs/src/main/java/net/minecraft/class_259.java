package net.minecraft;

import java.util.List;

/** Stand-in for Minecraft's Shapes (VoxelShapes): only what Farfield and the host call. */
public final class class_259 {
    private static final class_265 EMPTY = new class_265(List.of());
    private static final class_265 BLOCK = new class_265(List.of(new class_238(0, 0, 0, 1, 1, 1)));

    private class_259() {
    }

    public static class_265 method_1073() { return EMPTY; }

    public static class_265 method_1077() { return BLOCK; }

    public static class_265 method_1081(double x0, double y0, double z0, double x1, double y1, double z1) {
        // Min above max is swapped by the box here; the game throws instead.
        return new class_265(List.of(new class_238(x0, y0, z0, x1, y1, z1)));
    }
}
