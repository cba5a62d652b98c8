package net.minecraft.client.multiplayer;

import net.minecraft.class_1937;
import net.minecraft.class_2874;
import net.minecraft.class_5321;
import net.minecraft.class_638;

/** Stand-in for Minecraft's ClientLevel under its Mojang name, as NeoForge code names it: the same object as class_638. */
public class ClientLevel extends class_638 {
    public ClientLevel(class_5321<class_1937> dimension, class_2874 type, long biomeZoomSeed) {
        super(dimension, type, biomeZoomSeed);
    }
}
