package net.minecraft;

/** Stand-in for Minecraft's GrowingPlantBlock: only what Farfield and the host call. */
public class class_4863 extends class_2248 {
    public class_4863(Shape shape, boolean occludes, class_2769<?>... properties) {
        super(shape, occludes, properties);
    }
}
