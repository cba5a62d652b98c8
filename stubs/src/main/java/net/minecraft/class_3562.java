package net.minecraft;

/** Stand-in for Minecraft's LayerLightEventListener: only what Farfield and the host call. */
public interface class_3562 {
    class_2804 method_15544(class_4076 pos);
}
