package net.minecraft;

/** Stand-in for Minecraft's LightLayer: only what Farfield and the host call. */
public enum class_1944 {
    field_9284,
    field_9282
}
