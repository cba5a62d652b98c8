package net.minecraft;

/** Stand-in for Minecraft's FogShape. */
public enum class_6854 {
    field_36350,
    field_36351
}
