/*
 * A level holding its server, seed and chunk source; players sit in a copy-on-write list that the
 * host fills directly.
 */
package net.minecraft;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.server.MinecraftServer;

/** Stand-in for Minecraft's ServerLevel (ServerWorld): a dimension of the running server. */
public class class_3218 extends class_1937 {
    private final MinecraftServer server;
    private final long seed;
    private final class_3215 chunks;
    private final List<class_3222> players = new CopyOnWriteArrayList<>();

    public class_3218(MinecraftServer server, class_5321<class_1937> dimension, class_2874 type, long seed, class_2794 generator) {
        super(dimension, type);
        this.server = server;
        this.seed = seed;
        this.chunks = new class_3215(this, generator, class_7138.method_41556(generator, seed));
    }

    public MinecraftServer method_8503() { return server; }

    public long method_8412() { return seed; }

    public class_3215 method_14178() { return chunks; }

    @Override
    public class_2802 method_8398() { return chunks; }

    public List<class_3222> method_18456() { return players; }

    /** Host side: advances the level's clock by one tick. */
    public void tickTime() { gameTime++; }
}
