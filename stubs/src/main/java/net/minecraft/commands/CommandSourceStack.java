package net.minecraft.commands;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.class_1297;
import net.minecraft.class_2168;
import net.minecraft.class_2561;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's CommandSourceStack under its Mojang name, as NeoForge code names it: the same object as class_2168. */
public class CommandSourceStack extends class_2168 {
    public CommandSourceStack(MinecraftServer server, class_3218 level, class_1297 entity, int permission, Consumer<String> output) {
        super(server, level, entity, permission, output);
    }

    public void sendSuccess(Supplier<class_2561> message, boolean broadcastToOps) {
        method_9226(message, broadcastToOps);
    }
}
