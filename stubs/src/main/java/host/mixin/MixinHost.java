// Stand-in host part: starts Mixin and hands it the mod's mixin configs, as Fabric Loader does
// before the game's first class loads.
package host.mixin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLClassLoader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.spongepowered.asm.launch.MixinBootstrap;
import org.spongepowered.asm.mixin.FabricUtil;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.Mixins;
import org.spongepowered.asm.mixin.transformer.Config;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;

/**
 * Starts Mixin for one run: the service learns the game's class loader and side, Mixin boots (and
 * offers the service its transformer factory), the mod's mixin configs are added, and the
 * environment moves through its INIT and DEFAULT phases, so that the next class the game's loader
 * defines is already transformed.
 */
public final class MixinHost {
    private MixinHost() {
    }

    /**
     * Starts Mixin and returns the transformer that the game's class loader passes its classes through.
     *
     * @param loader the game's class loader (the mod jar and the host jar)
     * @param modLoader "fabric" or "neoforge": whose metadata names the mixin configs
     * @param client true for a client (single player), false for a dedicated server
     */
    public static IMixinTransformer start(URLClassLoader loader, String modLoader, boolean client) throws IOException {
        HostMixinService.setUp(loader, client);
        MixinBootstrap.init();
        boolean fabric = modLoader.equals("fabric");
        ModsToml toml = fabric ? null : ModsToml.read(loader.findResource("META-INF/neoforge.mods.toml"));
        List<String> configs = fabric ? fabricConfigs(loader, client) : toml.mixinConfigs();
        String modId = fabric ? fabricModId(loader) : toml.modId();
        for (String name : configs) {
            Mixins.addConfiguration(name);
            Config config = Mixins.getConfigs().stream().filter(c -> c.getName().equals(name)).findFirst()
                    .orElseThrow(() -> new IOException("Mixin config " + name + " could not be read (see the log above)"));
            if (!config.getConfig().hasDecoration(FabricUtil.KEY_MOD_ID)) {
                config.getConfig().decorate(FabricUtil.KEY_MOD_ID, modId);
            }
        }
        gotoPhase(MixinEnvironment.Phase.INIT);
        gotoPhase(MixinEnvironment.Phase.DEFAULT);
        IMixinTransformer transformer = HostMixinService.transformer();
        if (transformer == null) {
            throw new IllegalStateException("Mixin offered no transformer factory to the host's service");
        }
        return transformer;
    }

    /** Whether a class of this name is the host's own Mixin machinery (never transformed, never child-first). */
    public static boolean isHostClass(String name) {
        return name.startsWith(MixinHost.class.getPackageName() + ".");
    }

    /**
     * The configs fabric.mod.json names under "mixins": a string, or an object with "config" and
     * "environment" ("client", "server" or "*"); a config for the other side is left out.
     */
    static List<String> fabricConfigs(URLClassLoader loader, boolean client) throws IOException {
        List<String> result = new ArrayList<>();
        JsonObject metadata = fabricMetadata(loader);
        if (metadata == null || !metadata.has("mixins")) {
            return result;
        }
        for (JsonElement entry : metadata.getAsJsonArray("mixins")) {
            if (entry.isJsonPrimitive()) {
                result.add(entry.getAsString());
                continue;
            }
            JsonObject object = entry.getAsJsonObject();
            String environment = object.has("environment") ? object.get("environment").getAsString() : "*";
            boolean wanted = switch (environment) {
                case "client" -> client;
                case "server" -> !client;
                default -> true;
            };
            if (wanted) {
                result.add(object.get("config").getAsString());
            }
        }
        return result;
    }

    private static String fabricModId(URLClassLoader loader) throws IOException {
        JsonObject metadata = fabricMetadata(loader);
        return metadata != null && metadata.has("id") ? metadata.get("id").getAsString() : "(unknown)";
    }

    /** fabric.mod.json from the mod jar itself (not from a parent loader). */
    private static JsonObject fabricMetadata(URLClassLoader loader) throws IOException {
        URL url = loader.findResource("fabric.mod.json");
        if (url == null) {
            return null;
        }
        try (InputStream in = url.openStream()) {
            return JsonParser.parseReader(new InputStreamReader(in, StandardCharsets.UTF_8)).getAsJsonObject();
        }
    }

    /** MixinEnvironment.gotoPhase is internal to Mixin; loaders reach it the same way. */
    private static void gotoPhase(MixinEnvironment.Phase phase) {
        try {
            Method method = MixinEnvironment.class.getDeclaredMethod("gotoPhase", MixinEnvironment.Phase.class);
            method.setAccessible(true);
            method.invoke(null, phase);
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException("Could not move Mixin to phase " + phase, e);
        }
    }
}
