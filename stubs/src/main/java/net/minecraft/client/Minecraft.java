package net.minecraft.client;

import net.minecraft.class_310;

/** Stand-in for Minecraft's client class under its Mojang name, as NeoForge code names it: the same object as class_310. */
public class Minecraft extends class_310 {
    public static Minecraft getInstance() {
        return (Minecraft) method_1551();
    }
}
