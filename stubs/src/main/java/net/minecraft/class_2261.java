package net.minecraft;

/** Stand-in for Minecraft's BushBlock (PlantBlock): only what Farfield and the host call. */
public class class_2261 extends class_2248 {
    public class_2261(Shape shape, boolean occludes, class_2769<?>... properties) {
        super(shape, occludes, properties);
    }
}
