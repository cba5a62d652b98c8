package host;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.terraformersmc.modmenu.api.ModMenuApi;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.command.v2.ClientCommandRegistrationCallback;
import net.fabricmc.fabric.api.client.command.v2.FabricClientCommandSource;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientChunkEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientLifecycleEvents;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keybinding.v1.KeyBindingHelper;
import net.fabricmc.api.EnvType;
import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerChunkEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.class_2168;
import net.minecraft.class_2170;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_638;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/** Stand-in host: what Fabric Loader and Fabric API do for the mod. */
public final class FabricSide implements LoaderSide {
    private final JsonObject metadata;
    private final CommandDispatcher<FabricClientCommandSource> clientCommands = new CommandDispatcher<>();

    /** Reads fabric.mod.json, sets up the loader and calls the main entrypoints. */
    public FabricSide(Path gameDir, boolean client) throws IOException, ReflectiveOperationException {
        try (InputStream in = FabricSide.class.getClassLoader().getResourceAsStream("fabric.mod.json")) {
            if (in == null) {
                throw new IOException("fabric.mod.json not found in the mod jar");
            }
            metadata = JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
        FabricLoader.install(new FabricLoader(gameDir, client ? EnvType.CLIENT : EnvType.SERVER,
                Set.of("minecraft", "fabricloader", metadata.get("id").getAsString())));
        for (Object main : entrypoints("main")) {
            ((ModInitializer) main).onInitialize();
        }
    }

    @Override
    public String modId() {
        return metadata.get("id").getAsString();
    }

    /** Instances of the classes the metadata names for an entrypoint, in their order. */
    public List<Object> entrypoints(String name) throws ReflectiveOperationException {
        List<Object> result = new ArrayList<>();
        JsonObject all = metadata.getAsJsonObject("entrypoints");
        if (all != null && all.has(name)) {
            for (JsonElement e : all.getAsJsonArray(name)) {
                // Only plain string entries load here; Fabric Loader also accepts objects with an
                // adapter and value, which throw here.
                Class<?> type = Class.forName(e.getAsString(), true, FabricSide.class.getClassLoader());
                // Each call makes new instances, where Fabric Loader creates each entrypoint once
                // and reuses it.
                result.add(type.getDeclaredConstructor().newInstance());
            }
        }
        return result;
    }

    @Override
    public void clientStarted(class_310 client) throws ReflectiveOperationException {
        for (Object entrypoint : entrypoints("client")) {
            ((ClientModInitializer) entrypoint).onInitializeClient();
        }
        // The registry access is null here, unlike Fabric API, which hands client commands a real
        // one.
        ClientCommandRegistrationCallback.EVENT.invoker().register(clientCommands, null);
    }

    @Override
    public boolean clientCommand(String command, Consumer<String> out) throws CommandSyntaxException {
        // Fabric API parses the line and sends it to the server on an unknown command or argument;
        // here only the first word decides, and any parse error still reaches the caller.
        String root = command.split(" ", 2)[0];
        if (clientCommands.getRoot().getChildren().stream().noneMatch(n -> n.getName().equals(root))) {
            return false;
        }
        clientCommands.execute(command, message -> out.accept(message.getString()));
        return true;
    }

    @Override
    public void clientTicked(class_310 client) {
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(client);
    }

    @Override
    public void chunkLoaded(class_638 level, class_2818 chunk) {
        ClientChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk);
    }

    @Override
    public void chunkUnloaded(class_638 level, class_2818 chunk) {
        ClientChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(level, chunk);
    }

    @Override
    public void clientStopping(class_310 client) {
        ClientLifecycleEvents.CLIENT_STOPPING.invoker().onClientStopping(client);
    }

    @Override
    public class_437 configScreen(class_437 parent) throws ReflectiveOperationException {
        for (Object entrypoint : entrypoints("modmenu")) {
            return ((ModMenuApi) entrypoint).getModConfigScreenFactory().create(parent);
        }
        return null;
    }

    @Override
    public class_304 key(String name) {
        return KeyBindingHelper.find(name);
    }

    @Override
    public void registerCommands(CommandDispatcher<class_2168> dispatcher, boolean dedicated) {
        // Server commands likewise get a null registry access here, unlike Fabric API.
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, null,
                dedicated ? class_2170.class_5364.field_25420 : class_2170.class_5364.field_25421);
    }

    @Override
    public void serverStarting(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STARTING.invoker().onServerStarting(server);
    }

    @Override
    public void chunkLoaded(class_3218 level, class_2818 chunk) {
        ServerChunkEvents.CHUNK_LOAD.invoker().onChunkLoad(level, chunk);
    }

    @Override
    public void chunkUnloaded(class_3218 level, class_2818 chunk) {
        ServerChunkEvents.CHUNK_UNLOAD.invoker().onChunkUnload(level, chunk);
    }

    @Override
    public void serverTicked(MinecraftServer server) {
        ServerTickEvents.END_SERVER_TICK.invoker().onEndTick(server);
    }

    @Override
    public void serverStopping(MinecraftServer server) {
        ServerLifecycleEvents.SERVER_STOPPING.invoker().onServerStopping(server);
    }
}
