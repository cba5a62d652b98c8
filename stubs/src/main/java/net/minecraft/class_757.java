package net.minecraft;

/** Stand-in for Minecraft's GameRenderer: the lightmap it owns. */
public class class_757 {
    private final class_765 lightTexture = new class_765();

    public class_765 method_22974() { return lightTexture; }
}
