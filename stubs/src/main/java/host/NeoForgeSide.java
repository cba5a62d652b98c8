package host;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

import host.mixin.ModsToml;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;

import net.minecraft.class_2168;
import net.minecraft.class_2818;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_3218;
import net.minecraft.class_437;
import net.minecraft.class_638;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.neoforged.api.distmarker.Dist;
import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.ModList;
import net.neoforged.fml.loading.FMLEnvironment;
import net.neoforged.fml.loading.FMLPaths;
import net.neoforged.neoforge.client.event.ClientTickEvent;
import net.neoforged.neoforge.client.event.RegisterClientCommandsEvent;
import net.neoforged.neoforge.client.event.RegisterKeyMappingsEvent;
import net.neoforged.neoforge.client.gui.IConfigScreenFactory;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.GameShuttingDownEvent;
import net.neoforged.neoforge.event.RegisterCommandsEvent;
import net.neoforged.neoforge.event.level.ChunkEvent;
import net.neoforged.neoforge.event.server.ServerAboutToStartEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Stand-in host: what FML and NeoForge do for the mod. Reads neoforge.mods.toml, finds the
 * {@code @Mod} class in the mod jar and constructs it with the mod bus and its container, then
 * posts the game's events on NeoForge's bus (the real net.neoforged:bus).
 */
public final class NeoForgeSide implements LoaderSide {
    private static final String MOD_ANNOTATION = "Lnet/neoforged/fml/common/Mod;";

    private final IEventBus modBus = BusBuilder.builder().build();
    private final ModContainer container;
    private final List<class_304> keys = new CopyOnWriteArrayList<>();
    private final CommandDispatcher<CommandSourceStack> clientCommands = new CommandDispatcher<>();

    public NeoForgeSide(Path gameDir, boolean client) throws IOException, ReflectiveOperationException, URISyntaxException {
        URLClassLoader loader = (URLClassLoader) NeoForgeSide.class.getClassLoader();
        ModsToml toml = ModsToml.read(loader.findResource("META-INF/neoforge.mods.toml"));
        FMLEnvironment.dist = client ? Dist.CLIENT : Dist.DEDICATED_SERVER;
        FMLPaths.setGameDir(gameDir);
        ModList.install(new ModList(Set.of("minecraft", "neoforge", toml.modId())));
        container = new ModContainer(toml.modId());
        Class<?> mod = Class.forName(modClass(loader.getURLs()[0]), true, loader);
        mod.getConstructor(IEventBus.class, ModContainer.class).newInstance(modBus, container);
    }

    /** The class in the mod jar that carries @Mod, found by its annotation in the class file. */
    private static String modClass(URL jar) throws IOException, URISyntaxException {
        try (JarFile file = new JarFile(Path.of(jar.toURI()).toFile())) {
            for (JarEntry entry : (Iterable<JarEntry>) file.stream()::iterator) {
                if (entry.getName().endsWith(".class")) {
                    try (InputStream in = file.getInputStream(entry)) {
                        if (new String(in.readAllBytes(), StandardCharsets.ISO_8859_1).contains(MOD_ANNOTATION)) {
                            return entry.getName().replace('/', '.').substring(0, entry.getName().length() - 6);
                        }
                    }
                }
            }
        }
        throw new IOException("No @Mod class in " + jar);
    }

    @Override
    public String modId() {
        return container.getModId();
    }

    @Override
    public void registerCommands(CommandDispatcher<class_2168> dispatcher, boolean dedicated) {
        NeoForge.EVENT_BUS.post(new RegisterCommandsEvent(dispatcher));
    }

    @Override
    public void serverStarting(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerAboutToStartEvent(server));
    }

    @Override
    public void chunkLoaded(class_3218 level, class_2818 chunk) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk));
    }

    @Override
    public void chunkUnloaded(class_3218 level, class_2818 chunk) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(level, chunk));
    }

    @Override
    public void serverTicked(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerTickEvent.Post(server));
    }

    @Override
    public void serverStopping(MinecraftServer server) {
        NeoForge.EVENT_BUS.post(new ServerStoppingEvent(server));
    }

    @Override
    public void clientStarted(class_310 client) {
        modBus.post(new RegisterKeyMappingsEvent(keys));
        NeoForge.EVENT_BUS.post(new RegisterClientCommandsEvent(clientCommands));
    }

    @Override
    public boolean clientCommand(String command, Consumer<String> out) throws CommandSyntaxException {
        String root = command.split(" ", 2)[0];
        if (clientCommands.getRoot().getChildren().stream().noneMatch(n -> n.getName().equals(root))) {
            return false;
        }
        clientCommands.execute(command, new CommandSourceStack(null, null, null, 0, out));
        return true;
    }

    @Override
    public void clientTicked(class_310 client) {
        NeoForge.EVENT_BUS.post(new ClientTickEvent.Post());
    }

    @Override
    public void chunkLoaded(class_638 level, class_2818 chunk) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Load(level, chunk));
    }

    @Override
    public void chunkUnloaded(class_638 level, class_2818 chunk) {
        NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(level, chunk));
    }

    @Override
    public void clientStopping(class_310 client) {
        NeoForge.EVENT_BUS.post(new GameShuttingDownEvent());
    }

    @Override
    public class_437 configScreen(class_437 parent) {
        IConfigScreenFactory factory = container.getExtensionPoint(IConfigScreenFactory.class);
        return factory == null ? null : factory.createScreen(container, parent);
    }

    @Override
    public class_304 key(String name) {
        return keys.stream().filter(k -> name == null || k.method_1431().equals(name)).findFirst().orElse(null);
    }
}
