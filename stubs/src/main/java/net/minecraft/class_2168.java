package net.minecraft;

import java.util.function.Consumer;
import java.util.function.Supplier;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's CommandSourceStack (ServerCommandSource): only what Farfield and the host call. */
public class class_2168 {
    private final MinecraftServer server;
    private final class_3218 level;
    private final class_1297 entity;
    private final int permission;
    private final Consumer<String> output;

    public class_2168(MinecraftServer server, class_3218 level, class_1297 entity, int permission, Consumer<String> output) {
        this.server = server;
        this.level = level;
        this.entity = entity;
        this.permission = permission;
        this.output = output;
    }

    /**
     * broadcastToOps is ignored, and the message goes only to this output; in the game, true also
     * relays it to other operators.
     */
    public void method_9226(Supplier<class_2561> message, boolean broadcastToOps) {
        output.accept(message.get().getString());
    }

    public void method_9213(class_2561 message) {
        output.accept("[error] " + message.getString());
    }

    public boolean method_9259(int level) { return permission >= level; }

    public class_3218 method_9225() { return level; }

    public MinecraftServer method_9211() { return server; }

    public class_1297 method_9228() { return entity; }
}
