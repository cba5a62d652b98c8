package host;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.concurrent.CountDownLatch;
import java.util.function.Consumer;

import javax.imageio.ImageIO;

import net.minecraft.class_1041;
import net.minecraft.class_1923;
import net.minecraft.class_1944;
import net.minecraft.class_2818;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_353;
import net.minecraft.class_437;
import net.minecraft.class_4076;
import net.minecraft.class_4543;
import net.minecraft.class_4667;
import net.minecraft.class_638;
import net.minecraft.class_642;
import net.minecraft.class_4184;
import net.minecraft.class_7172;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.class_757;
import net.minecraft.class_758;
import net.minecraft.class_761;
import net.minecraft.class_9779;

import org.joml.Matrix4f;
import org.lwjgl.opengl.GL11C;
import org.lwjgl.system.MemoryUtil;

/**
 * Stand-in host: the game client. It plays on the integrated server or joins a stand-in remote
 * server, receives the chunks around the player from it, ticks 20 times a second, and opens and
 * closes screens, telling the mod through the loader's hooks.
 */
public final class ClientHost {
    private final ClientHooks hooks;
    private final Hooks serverHooks;
    private final Path gameDir;
    private final long seed;
    private final int viewDistance;
    private final Consumer<String> out;
    private final class_310 client = new Minecraft();
    private final ConcurrentLinkedQueue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final CountDownLatch stopped = new CountDownLatch(1);
    private final class_4184 camera = new class_4184();
    private final class_9779 tickCounter = new class_9779() { };
    private volatile ServerHost server;
    private Path screenshot;
    private volatile boolean running = true;

    public ClientHost(ClientHooks hooks, Hooks serverHooks, Path gameDir, long seed, int viewDistance, Consumer<String> out) {
        this.hooks = hooks;
        this.serverHooks = serverHooks;
        this.gameDir = gameDir;
        this.seed = seed;
        this.viewDistance = viewDistance;
        this.out = out;
    }

    public class_310 client() { return client; }

    /** Starts the client: the mod's client side, then the tick thread. */
    public void start() throws ReflectiveOperationException {
        hooks.clientStarted(client);
        Thread thread = new Thread(this::loop, "Render thread");
        thread.start();
    }

    private void loop() {
        long next = System.nanoTime();
        try (class_1041 window = new class_1041(854, 480, "Minecraft (Farfield host)")) {
            client.setWindow(window);
            client.field_1769 = new class_761(client);
            client.field_1773 = new class_757();
            client.field_1690.setRenderDistance(viewDistance);
            while (running) {
                // One typed line a tick, as the game takes input between frames: a key pressed on one
                // line is seen by the tick before the next line runs.
                Runnable task = tasks.poll();
                if (task != null) {
                    task.run();
                }
                receiveChunks();
                hooks.clientTicked(client);
                renderFrame(window);
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    Thread.sleep(wait / 1_000_000, (int) (wait % 1_000_000));
                } else {
                    next = System.nanoTime();
                }
            }
            leave();
            hooks.clientStopping(client);
            out.accept("Client stopped");
        } catch (Throwable t) {
            t.printStackTrace();
        } finally {
            stopped.countDown();
        }
    }

    /** Draws a frame of the player's view, as the game renderer does: fog, then the level; saves it when asked. */
    private void renderFrame(class_1041 window) throws IOException {
        class_638 level = client.field_1687;
        ServerHost host = server;
        if (level != null && host != null && host.player() != null) {
            camera.setup(host.player());
            float farPlane = client.field_1690.method_38521() * 16.0f;
            class_758.method_3210(camera, level);
            class_758.method_3211(camera, class_758.class_4596.field_20946, farPlane, !level.method_8597().comp_642(), 0.0f);
            Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(client.field_1690.method_41808().method_41753()),
                    window.method_4489() / (float) window.method_4506(), 0.05f, farPlane * 4.0f);
            Matrix4f modelView = new Matrix4f().rotateX((float) Math.toRadians(camera.method_19329()))
                    .rotateY((float) Math.toRadians(camera.method_19330() + 180.0f));
            client.field_1769.method_22710(tickCounter, false, camera, client.field_1773, client.field_1773.method_22974(),
                    modelView, projection);
        } else {
            GL11C.glClearColor(0, 0, 0, 1);
            GL11C.glClear(GL11C.GL_COLOR_BUFFER_BIT | GL11C.GL_DEPTH_BUFFER_BIT);
        }
        Path file = screenshot;
        if (file != null) {
            screenshot = null;
            save(window, file);
            out.accept("Saved the frame to " + file);
        }
        window.method_15998();
    }

    /** Writes the frame drawn so far to a PNG file. */
    private static void save(class_1041 window, Path file) throws IOException {
        int w = window.method_4489();
        int h = window.method_4506();
        ByteBuffer pixels = MemoryUtil.memAlloc(w * h * 4);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
        try {
            GL11C.glReadPixels(0, 0, w, h, GL11C.GL_RGBA, GL11C.GL_UNSIGNED_BYTE, pixels);
            for (int y = 0; y < h; y++) {
                for (int x = 0; x < w; x++) {
                    int i = ((h - 1 - y) * w + x) * 4;
                    image.setRGB(x, y, (pixels.get(i) & 0xFF) << 16 | (pixels.get(i + 1) & 0xFF) << 8 | pixels.get(i + 2) & 0xFF);
                }
            }
        } finally {
            MemoryUtil.memFree(pixels);
        }
        if (file.getParent() != null) {
            Files.createDirectories(file.getParent());
        }
        ImageIO.write(image, "png", file.toFile());
    }

    /** Saves the next frame to a PNG file. */
    public void screenshot(Path file) {
        execute(() -> screenshot = file);
    }

    /** Runs the task on the client thread, after the ones queued before it. */
    public void execute(Runnable task) {
        tasks.add(task);
    }

    /** Plays single player on an integrated server. */
    public void singleplayer() {
        execute(() -> {
            leave();
            connect(new ServerHost(serverHooks, gameDir.resolve("saves/world"), seed, false, viewDistance, out), null);
        });
    }

    /** Joins a stand-in remote server at the address: a server without the mod, generating its own world. */
    public void join(String address, long remoteSeed) {
        execute(() -> {
            leave();
            Path world = gameDir.resolve("remote-servers").resolve(address.replaceAll("[^A-Za-z0-9._-]", "_"));
            connect(new ServerHost(new NoHooks(), world, remoteSeed, true, viewDistance, out), new class_642("Server", address));
            out.accept("Joined " + address);
        });
    }

    private void connect(ServerHost host, class_642 data) {
        host.start();
        server = host;
        client.connect(data == null, data);
    }

    /** Leaves the world: the client drops its chunks and level, then the server it played on stops. */
    public void leave() {
        ServerHost host = server;
        if (host == null) {
            return;
        }
        switchLevel(null);
        client.disconnect();
        server = null;
        try {
            host.stop();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public ServerHost server() { return server; }

    /** The chunks the server holds around the player reach the client's level, as the server sends them. */
    private void receiveChunks() {
        ServerHost host = server;
        if (host == null || host.player() == null) {
            return;
        }
        class_3218 from = host.player().method_51469();
        class_638 level = client.field_1687;
        if (level == null || level.method_27983() != from.method_27983()) {
            level = new ClientLevel(from.method_27983(), from.method_8597(), class_4543.method_27984(host.seed()));
            switchLevel(level);
        }
        level.setTime(from.method_8510());
        for (class_2818 chunk : List.copyOf(level.method_8398().loaded())) {
            class_1923 p = chunk.method_12004();
            if (from.method_14178().method_21730(p.field_9181, p.field_9180) == null) {
                hooks.chunkUnloaded(level, chunk);
                level.method_8398().remove(p.field_9181, p.field_9180);
            }
        }
        for (class_2818 chunk : from.method_14178().loaded()) {
            class_1923 p = chunk.method_12004();
            if (level.method_8398().method_21730(p.field_9181, p.field_9180) == null) {
                class_2818 received = new LevelChunk(level, chunk);
                for (int i = 0; i < chunk.method_12006().length; i++) {
                    class_4076 section = class_4076.method_18676(p.field_9181, chunk.method_32891() + i, p.field_9180);
                    for (class_1944 layer : class_1944.values()) {
                        var data = from.method_22336().method_15562(layer).method_15544(section);
                        if (data != null) {
                            level.method_22336().set(layer, section, data.method_12144());
                        }
                    }
                }
                level.method_8398().add(received);
                hooks.chunkLoaded(level, received);
            }
        }
    }

    /** Unloads the old level's chunks and makes the new one current. */
    private void switchLevel(class_638 level) {
        class_638 old = client.field_1687;
        if (old != null) {
            for (class_2818 chunk : List.copyOf(old.method_8398().loaded())) {
                class_1923 p = chunk.method_12004();
                hooks.chunkUnloaded(old, chunk);
                old.method_8398().remove(p.field_9181, p.field_9180);
            }
        }
        client.field_1687 = level;
    }

    /** A typed command: the client's own commands first, the rest goes to the server. */
    public void command(String command) {
        execute(() -> {
            try {
                if (!hooks.clientCommand(command, out)) {
                    ServerHost host = server;
                    if (host == null) {
                        out.accept("[error] Not in a world");
                    } else {
                        host.command(command);
                    }
                }
            } catch (CommandSyntaxException e) {
                out.accept("[error] " + e.getMessage());
            }
        });
    }

    /** Presses a key, as the player would. */
    public void press(String name) {
        execute(() -> {
            class_304 key = hooks.key(name);
            if (key == null) {
                out.accept("[error] No key " + name);
            } else {
                key.press();
            }
        });
    }

    /** Opens the mod's config screen from the mod list, over the open screen. */
    public void openConfigScreen() {
        execute(() -> {
            try {
                class_437 screen = hooks.configScreen(client.field_1755);
                if (screen == null) {
                    out.accept("[error] The mod has no config screen");
                } else {
                    client.method_1507(screen);
                }
            } catch (ReflectiveOperationException e) {
                out.accept("[error] " + e);
            }
        });
    }

    /** Prints the open screen and its options with their labels. */
    public void showScreen() {
        execute(() -> {
            class_437 screen = client.field_1755;
            if (screen == null) {
                out.accept("No screen open");
                return;
            }
            out.accept("Screen: " + screen.method_25440().getString());
            if (screen instanceof class_4667 options) {
                List<class_7172<?>> entries = options.options().entries();
                for (int i = 0; i < entries.size(); i++) {
                    out.accept("  " + (i + 1) + ". " + entries.get(i).label().getString());
                }
            }
        });
    }

    /** Sets the open screen's option number n (from 1) to a typed value. */
    public void setOption(int n, String value) {
        execute(() -> {
            if (!(client.field_1755 instanceof class_4667 screen)) {
                out.accept("[error] No options screen open");
                return;
            }
            class_353 list = screen.options();
            if (n < 1 || n > list.entries().size()) {
                out.accept("[error] No option " + n);
                return;
            }
            class_7172<?> option = list.entries().get(n - 1);
            try {
                option.setFromText(value);
            } catch (NumberFormatException e) {
                out.accept("[error] Not a number: " + value);
            }
            out.accept("  " + n + ". " + option.label().getString());
        });
    }

    /** Closes the open screen, as escape does. */
    public void closeScreen() {
        execute(() -> {
            class_437 screen = client.field_1755;
            if (screen != null) {
                screen.method_25419();
                out.accept(client.field_1755 == null ? "Screen closed" : "Back to " + client.field_1755.method_25440().getString());
            }
        });
    }

    /** Quits the game and waits until the client has stopped. */
    public void stop() throws InterruptedException {
        execute(() -> running = false);
        stopped.await();
    }

    /** A server that runs no mod. */
    private static final class NoHooks implements Hooks {
        @Override public void registerCommands(com.mojang.brigadier.CommandDispatcher<net.minecraft.class_2168> d, boolean dedicated) { }
        @Override public void serverStarting(net.minecraft.server.MinecraftServer s) { }
        @Override public void chunkLoaded(class_3218 level, class_2818 chunk) { }
        @Override public void chunkUnloaded(class_3218 level, class_2818 chunk) { }
        @Override public void serverTicked(net.minecraft.server.MinecraftServer s) { }
        @Override public void serverStopping(net.minecraft.server.MinecraftServer s) { }
    }
}
