package net.minecraft.server.level;

import net.minecraft.class_1937;
import net.minecraft.class_2794;
import net.minecraft.class_2874;
import net.minecraft.class_3218;
import net.minecraft.class_5321;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's ServerLevel under its Mojang name, as NeoForge code names it: the same object as class_3218. */
public class ServerLevel extends class_3218 {
    public ServerLevel(MinecraftServer server, class_5321<class_1937> dimension, class_2874 type, long seed, class_2794 generator) {
        super(server, dimension, type, seed, generator);
    }
}
