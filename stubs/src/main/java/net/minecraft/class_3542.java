package net.minecraft;

/** Stand-in for Minecraft's StringRepresentable: a value with a serialized name. */
public interface class_3542 {
    String method_15434();
}
