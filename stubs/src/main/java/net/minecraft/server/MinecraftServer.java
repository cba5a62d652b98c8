package net.minecraft.server;

import com.mojang.authlib.GameProfile;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.Executor;
import java.util.function.Supplier;

import net.minecraft.class_1937;
import net.minecraft.class_3218;
import net.minecraft.class_5218;
import net.minecraft.class_5321;

/**
 * Stand-in for Minecraft's MinecraftServer: the levels, the world folder and the server thread's
 * task queue. The host drives its ticks.
 */
public class MinecraftServer implements Executor {
    private final Path worldDir;
    private final boolean dedicated;
    private final GameProfile owner;
    private final Map<class_5321<class_1937>, class_3218> levels = new java.util.LinkedHashMap<>();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private volatile Thread serverThread;

    public MinecraftServer(Path worldDir, boolean dedicated, GameProfile owner) {
        this.worldDir = worldDir;
        this.dedicated = dedicated;
        this.owner = owner;
    }

    public boolean method_3816() { return dedicated; }

    /** Whether the player is the owner of a single-player world. */
    public boolean method_19466(GameProfile profile) {
        return !dedicated && owner != null && owner.getId().equals(profile.getId());
    }

    public Iterable<class_3218> method_3738() { return List.copyOf(levels.values()); }

    public class_3218 method_3847(class_5321<class_1937> dimension) { return levels.get(dimension); }

    public Path method_27050(class_5218 resource) { return worldDir.resolve(resource.comp_1234()).normalize(); }

    @Override
    public void execute(Runnable task) {
        if (Thread.currentThread() == serverThread) {
            task.run();
        } else {
            tasks.add(task);
        }
    }

    /** Runs the task on the server thread and completes with its result. */
    public <V> CompletableFuture<V> method_5385(Supplier<V> task) {
        CompletableFuture<V> result = new CompletableFuture<>();
        tasks.add(() -> {
            try {
                result.complete(task.get());
            } catch (Throwable t) {
                result.completeExceptionally(t);
            }
        });
        return result;
    }

    /** Runs the task on the server thread; completes when it has run. */
    public CompletableFuture<Void> method_20493(Runnable task) {
        return method_5385(() -> {
            task.run();
            return null;
        });
    }

    /** Host side: adds a level. */
    public void addLevel(class_3218 level) { levels.put(level.method_27983(), level); }

    /** Host side: marks the calling thread as the server thread. */
    public void bindThread() { serverThread = Thread.currentThread(); }

    /** Host side: runs queued tasks on the server thread. */
    public void runTasks() {
        Runnable task;
        List<Runnable> batch = new ArrayList<>();
        while ((task = tasks.poll()) != null) {
            batch.add(task);
        }
        batch.forEach(Runnable::run);
    }
}
