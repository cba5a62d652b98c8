package net.minecraft;

/** Stand-in for Minecraft's LeavesBlock: only what Farfield and the host call. */
public class class_2397 extends class_2248 {
    public class_2397(Shape shape, boolean occludes, class_2769<?>... properties) {
        super(shape, occludes, properties);
    }
}
