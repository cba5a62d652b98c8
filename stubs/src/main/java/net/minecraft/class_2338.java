package net.minecraft;

/** Stand-in for Minecraft's BlockPos: only what Farfield and the host call. */
public class class_2338 extends class_2382 {
    public static final class_2338 field_10980 = new class_2338(0, 0, 0);

    public class_2338(int x, int y, int z) {
        super(x, y, z);
    }
}
