package net.minecraft;

/** Stand-in for Minecraft's SugarCaneBlock: only what Farfield and the host call. */
public class class_2523 extends class_2248 {
    public class_2523(Shape shape, boolean occludes, class_2769<?>... properties) {
        super(shape, occludes, properties);
    }
}
