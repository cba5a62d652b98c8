/*
 * Runs a small server for the mod: the levels from Worlds, one player, chunks generated on two
 * worker threads and lit with sky light only, a 50 ms tick loop on its own thread and a setblock
 * command, calling the Hooks as chunks load and unload and as the server starts, ticks and stops.
 */
package host;

import com.mojang.authlib.GameProfile;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.minecraft.class_1923;
import net.minecraft.class_1937;
import net.minecraft.class_1944;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_2248;
import net.minecraft.class_2338;
import net.minecraft.class_2561;
import net.minecraft.class_2804;
import net.minecraft.class_2818;
import net.minecraft.class_2874;
import net.minecraft.class_2960;
import net.minecraft.class_3218;
import net.minecraft.class_3222;
import net.minecraft.class_4076;
import net.minecraft.class_5218;
import net.minecraft.class_5321;
import net.minecraft.class_7923;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.chunk.LevelChunk;

/**
 * Stand-in host: a small integrated or dedicated server. It generates chunks around the player,
 * lights them, loads and unloads them as the player moves, ticks 20 times a second and runs
 * commands, telling the mod through the loader's hooks in the game's order.
 */
public final class ServerHost {
    public static final GameProfile PLAYER = new GameProfile(UUID.nameUUIDFromBytes("Player".getBytes()), "Player");

    private final Hooks hooks;
    private final MinecraftServer server;
    private final boolean dedicated;
    private final long seed;
    private final int viewDistance;
    private final Consumer<String> out;
    private final CommandDispatcher<class_2168> dispatcher = new CommandDispatcher<>();
    /**
     * Each chunk is generated and lit in one job on these two threads, where the game moves chunks
     * through separate generation stages; at most 16 jobs per level wait at once.
     */
    private final ExecutorService generators = Executors.newFixedThreadPool(2, r -> {
        Thread t = new Thread(r, "host-worldgen");
        t.setDaemon(true);
        return t;
    });
    private final Map<class_3218, Map<Long, CompletableFuture<class_2818>>> generating = new ConcurrentHashMap<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private class_3222 player;
    private boolean op = true;
    private volatile boolean running;

    public ServerHost(Hooks hooks, Path worldDir, long seed, boolean dedicated, int viewDistance, Consumer<String> out) {
        this.hooks = hooks;
        this.seed = seed;
        this.dedicated = dedicated;
        this.viewDistance = viewDistance;
        this.out = out;
        this.server = new MinecraftServer(worldDir, dedicated, dedicated ? null : PLAYER);
    }

    public MinecraftServer server() { return server; }

    public class_3222 player() { return player; }

    public long seed() { return seed; }

    /** Starts the server: commands, the starting hook, the levels and the spawn chunks, then the tick thread. */
    public void start() {
        // The block argument is a greedy string read only as a block id, so unlike the game's
        // /setblock this takes no block-state properties, block data or destroy, keep or replace
        // mode.
        dispatcher.register(class_2170.method_9247("setblock").requires(s -> s.method_9259(2))
                .then(class_2170.method_9244("x", IntegerArgumentType.integer())
                        .then(class_2170.method_9244("y", IntegerArgumentType.integer())
                                .then(class_2170.method_9244("z", IntegerArgumentType.integer())
                                        .then(class_2170.method_9244("block", StringArgumentType.greedyString())
                                                .executes(ServerHost::setblock))))));
        hooks.registerCommands(dispatcher, dedicated);
        hooks.serverStarting(server);
        for (class_3218 level : Worlds.levels(server, seed)) {
            server.addLevel(level);
        }
        class_3218 overworld = server.method_3847(class_1937.field_25179);
        player = new class_3222(overworld, PLAYER);
        player.moveTo(0.5, 100, 0.5, 0, 0);
        overworld.method_18456().add(player);
        server.bindThread();
        // The spawn area loads before the first tick, as the game prepares it.
        while (loadChunks(Integer.MAX_VALUE)) {
            Thread.onSpinWait();
        }
        out.accept("Server started (" + (dedicated ? "dedicated" : "single player") + ", seed " + seed + ")");
        running = true;
        Thread thread = new Thread(this::loop, "Server thread");
        thread.start();
    }

    private void loop() {
        server.bindThread();
        long next = System.nanoTime();
        try {
            while (running) {
                tick();
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } else {
                    next = System.nanoTime();
                }
            }
            hooks.serverStopping(server);
            for (class_3218 level : server.method_3738()) {
                for (class_2818 chunk : List.copyOf(level.method_14178().loaded())) {
                    unload(level, chunk);
                }
            }
            out.accept("Server stopped");
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            generators.shutdownNow();
            stopped.countDown();
        }
    }

    /** One server tick: queued tasks, the levels' clocks, chunks around the player, the end-of-tick hook. */
    public void tick() {
        server.runTasks();
        for (class_3218 level : server.method_3738()) {
            level.tickTime();
        }
        loadChunks(8);
        hooks.serverTicked(server);
    }

    /** Adds finished chunks, asks for missing ones near the player and unloads far ones; true while chunks are missing. */
    private boolean loadChunks(int budget) {
        boolean missing = false;
        for (class_3218 level : server.method_3738()) {
            Map<Long, CompletableFuture<class_2818>> pending = generating.computeIfAbsent(level, l -> new ConcurrentHashMap<>());
            boolean here = player.method_51469() == level;
            int cx = (int) Math.floor(player.method_23317()) >> 4;
            int cz = (int) Math.floor(player.method_23321()) >> 4;
            for (class_2818 chunk : List.copyOf(level.method_14178().loaded())) {
                class_1923 p = chunk.method_12004();
                if (!here || Math.max(Math.abs(p.field_9181 - cx), Math.abs(p.field_9180 - cz)) > viewDistance + 1) {
                    unload(level, chunk);
                }
            }
            if (!here) {
                continue;
            }
            for (int r = 0; r <= viewDistance; r++) {
                for (int x = cx - r; x <= cx + r; x++) {
                    for (int z = cz - r; z <= cz + r; z++) {
                        if (Math.max(Math.abs(x - cx), Math.abs(z - cz)) != r || level.method_14178().method_21730(x, z) != null) {
                            continue;
                        }
                        missing = true;
                        long key = class_1923.method_8331(x, z);
                        CompletableFuture<class_2818> job = pending.get(key);
                        if (job == null && pending.size() < 16) {
                            class_2818 chunk = new LevelChunk(level, new class_1923(x, z), null);
                            pending.put(key, CompletableFuture.supplyAsync(() -> generate(level, chunk), generators));
                        } else if (job != null && job.isDone() && budget-- > 0) {
                            pending.remove(key);
                            class_2818 chunk = job.join();
                            level.method_14178().add(chunk);
                            hooks.chunkLoaded(level, chunk);
                        }
                    }
                }
            }
        }
        return missing;
    }

    private static class_2818 generate(class_3218 level, class_2818 chunk) {
        level.method_14178().method_12129().generate(chunk, level.method_14178().method_41248());
        light(level, chunk);
        return chunk;
    }

    /** Plain light: full sky light above each column's highest non-air block, none below; no block light. */
    private static void light(class_3218 level, class_2818 chunk) {
        var sections = chunk.method_12006();
        int minSection = chunk.method_32891();
        class_1923 pos = chunk.method_12004();
        class_2804[] sky = new class_2804[sections.length];
        for (int i = 0; i < sections.length; i++) {
            sky[i] = new class_2804();
            level.method_22336().set(class_1944.field_9282, class_4076.method_18676(pos.field_9181, minSection + i, pos.field_9180), new class_2804());
        }
        if (level.method_8597().comp_642()) {
            for (int x = 0; x < 16; x++) {
                for (int z = 0; z < 16; z++) {
                    for (int s = sections.length - 1; s >= 0; s--) {
                        int y = 15;
                        while (y >= 0 && sections[s].method_12254(x, y, z).method_26215()) {
                            sky[s].method_12145(x, y, z, 15);
                            y--;
                        }
                        if (y >= 0) {
                            s = -1;
                        }
                    }
                }
            }
            for (int i = 0; i < sections.length; i++) {
                level.method_22336().set(class_1944.field_9284, class_4076.method_18676(pos.field_9181, minSection + i, pos.field_9180), sky[i]);
            }
        }
        chunk.method_12020(true);
    }

    private void unload(class_3218 level, class_2818 chunk) {
        class_1923 p = chunk.method_12004();
        hooks.chunkUnloaded(level, chunk);
        level.method_14178().remove(p.field_9181, p.field_9180);
        try {
            // Saved as the game saves an unloading chunk, so the world's region files fill up.
            RegionWriter.save(level, class_2874.method_12488(level.method_27983(), server.method_27050(class_5218.field_24188)), chunk);
        } catch (java.io.IOException e) {
            out.accept("[error] Cannot save chunk " + p + ": " + e);
        }
        for (int i = 0; i < chunk.method_12006().length; i++) {
            level.method_22336().remove(class_4076.method_18676(p.field_9181, chunk.method_32891() + i, p.field_9180));
        }
    }

    /** Runs a command typed by the player (without the slash) on the server thread. */
    public void command(String command) {
        server.execute(() -> {
            // The permission level comes only from the op flag, 4 or 0, where the game takes an
            // operator's level from its operator list and server settings.
            class_2168 source = new CommandSourceStack(server, player.method_51469(), player, op ? 4 : 0, out);
            try {
                dispatcher.execute(command, source);
            } catch (CommandSyntaxException e) {
                out.accept("[error] " + e.getMessage());
            } catch (RuntimeException e) {
                out.accept("[error] " + e);
            }
        });
    }

    /** The game's /setblock X Y Z BLOCK: sets the block in its loaded chunk, as the level does. */
    private static int setblock(CommandContext<class_2168> context) {
        class_2168 source = context.getSource();
        int x = IntegerArgumentType.getInteger(context, "x");
        int y = IntegerArgumentType.getInteger(context, "y");
        int z = IntegerArgumentType.getInteger(context, "z");
        String id = StringArgumentType.getString(context, "block");
        class_2960 key = class_2960.method_12829(id);
        class_2248 block = key == null ? null : class_7923.field_41175.method_63535(key);
        class_2818 chunk = source.method_9225().method_14178().method_21730(x >> 4, z >> 4);
        String error = block == null ? "Unknown block type '" + id + "'"
                : chunk == null ? "That position is not loaded"
                : y < chunk.method_31607() || y >= chunk.method_31607() + chunk.method_31605() ? "That position is out of this world!"
                : chunk.method_12010(new class_2338(x, y, z), block.method_9564(), false) == null ? "Could not set the block"
                : null;
        if (error != null) {
            source.method_9213(class_2561.method_43470(error));
            return 0;
        }
        source.method_9226(() -> class_2561.method_43470("Changed the block at " + x + ", " + y + ", " + z), true);
        return 1;
    }

    public void setOp(boolean op) {
        server.execute(() -> {
            this.op = op;
            out.accept(op ? "Player is an operator" : "Player is no longer an operator");
        });
    }

    /** Moves the player, to another dimension too. */
    public void teleport(double x, double z, class_5321<class_1937> dimension) {
        server.execute(() -> {
            class_3218 to = server.method_3847(dimension);
            if (to == null) {
                out.accept("[error] No dimension " + dimension.method_29177());
                return;
            }
            player.method_51469().method_18456().remove(player);
            player.setLevel(to);
            to.method_18456().add(player);
            // The height is always 100 whatever the terrain, and the rotation is reset to 0, while
            // the game's teleport takes a y coordinate and keeps the player's rotation.
            player.moveTo(x, 100, z, 0, 0);
            out.accept("Player at " + (int) x + ", " + (int) z + " in " + dimension.method_29177());
        });
    }

    /** Stops the server and waits until it has stopped. */
    public void stop() throws InterruptedException {
        // Queued behind the commands typed before it, so they still run.
        server.execute(() -> running = false);
        stopped.await();
    }
}
