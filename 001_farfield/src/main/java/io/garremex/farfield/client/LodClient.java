package io.garremex.farfield.client;

import io.garremex.farfield.Farfield;
import io.garremex.farfield.core.world.LodWorld;
import io.garremex.farfield.core.world.RemoteWorldNames;
import io.garremex.farfield.lod.LodPipeline;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.class_1937;
import net.minecraft.class_2818;
import net.minecraft.class_310;
import net.minecraft.class_5321;
import net.minecraft.class_638;

public final class LodClient {
    /**
     * At most one instance, for the remote server currently joined. ensure creates it and clears
     * it.
     */
    private static LodClient instance;

    private final LodPipeline pipeline;
    /**
     * Only chunk unloads from this level are passed to the pipeline.
     */
    private class_638 level;

    private LodClient(class_310 mc) {
        // The filter admits only class_638 levels. Each dimension's stores resolve through
        // LodWorldProvider, so a rename takes effect only in a new pipeline.
        pipeline = new LodPipeline(
                "client",
                level -> level instanceof class_638,
                level -> LodWorldProvider.remoteStore(mc, (class_638) level),
                chunk -> ((class_638) chunk.method_12200()).method_38743()
        );
    }

    /** Per client tick: finds (creating when needed) the instance of the remote level we have joined. */
    public static void tick(class_310 mc) {
        // ensure may create the instance, switch its level, or shut it down and return null.
        LodClient client = LodClient.ensure(mc, mc.field_1687);

        if (client == null) {
            return; // Either on a local server or not in a world
        }

        client.pipeline.tick();
    }

    public static void onChunkLoad(class_1937 level, class_2818 chunk) {
        if (level instanceof class_638 clientLevel) {
            // A chunk load also goes through ensure, so one arriving before the first tick still
            // gets an instance.
            LodClient client = LodClient.ensure(class_310.method_1551(), clientLevel);

            if (client != null) {
                client.pipeline.onChunkLoad(clientLevel, chunk);
            }
        }
    }

    public static void onChunkUnload(class_1937 level, class_2818 chunk) {
        // No ensure here: an unload must never create an instance, and unloads from other levels
        // are dropped.
        LodClient client = LodClient.instance;

        if (client != null && level == client.level) {
            client.pipeline.onChunkUnload(level, chunk);
        }
    }

    /** The LOD world of the given dimension on the remote server, or null when not connected to one. */
    public static LodWorld world(class_5321<class_1937> dimension) {
        LodClient client = LodClient.instance;
        // Null when not connected to a remote server.
        return client == null ? null : client.pipeline.world(dimension);
    }

    /** Reports the server we are currently rendering, for a player asking which folder holds its LODs. */
    public static String describe(class_310 mc) {
        class_638 level = mc.field_1687;

        if (level == null || mc.method_1496()) {
            return "Only on a remote server: in single player the world's own folder holds its LODs.";
        }

        LodWorldProvider.Identity id = LodWorldProvider.identity(mc, level);
        String name;

        try {
            // An unreadable names file shows as the automatic identity instead of failing the
            // command.
            name = RemoteWorldNames.load(id.serversDir()).nameOf(id.address(), id.seed());
        } catch (IOException err) {
            name = null;
        }

        Path store = LodWorldProvider.remoteStore(mc, level);
        return "Server " + id.address() + ", seed hash " + id.seed() +
                (name == null ? " (automatic identity)" : ", named \"" + name + "\"") +
                "; LODs of this dimension in " + id.serversDir().getParent().getParent().relativize(store) +
                ". /farfieldclient world name <name> renames it, /farfieldclient world reset goes back.";
    }

    /**
     * Moves the connected server's stores into the named folder and records the name for this server and seed.
     * {@code name == null} returns to the automatic folder.
     */
    public static String rename(class_310 mc, String name) {
        class_638 level = mc.field_1687;

        if (level == null || mc.method_1496()) {
            return "Only on a remote server: in single player the world's own folder holds its LODs.";
        }

        LodWorldProvider.Identity id = LodWorldProvider.identity(mc, level);

        try {
            RemoteWorldNames names = RemoteWorldNames.load(id.serversDir());
            Path from = names.worldDir(id.address(), id.seed());
            Path to = name == null ? names.automaticDir(id.address(), id.seed()) : names.namedDir(name);

            // Stop the stores before moving their folder
            LodClient client = LodClient.instance;
            // Cleared before the move, so the next tick's ensure builds a fresh pipeline that
            // opens its stores in the new folder.
            LodClient.instance = null;

            if (client != null) {
                client.pipeline.stopAsync();
                // Bounded wait. Files still held open would stop the folder from moving.
                client.pipeline.awaitStopped(30);
            }

            RemoteWorldNames.Switch done = RemoteWorldNames.switchFolder(from, to);

            // The mapping is written only once the files are where it now points
            names.setName(id.address(), id.seed(), name);
            Farfield.LOG.info("Remote world {}/{} now uses {} ({})", id.address(), id.seed(), to, done);

            String what = switch (done) {
                case MOVED -> "its LODs moved there";
                case EXISTING -> "existing LODs found there; the previous folder stays as it was";
                case EMPTY -> "it fills as you explore";
                case SAME -> "it already did";
            };

            return "This world now keeps its LODs in " + id.serversDir().relativize(to) + ": " + what + ".";
        } catch (IOException | RuntimeException err) {
            Farfield.LOG.error("Changing the identity of remote world {}/{} failed", id.address(), id.seed(), err);
            return "Could not change the world's identity: " + err.getMessage();
        }
    }

    /** Stops the pipeline and waits for its threads to finish. */
    public static void onClientStopping() {
        LodClient client = LodClient.instance;
        // Cleared first, so a later tick cannot hand work to a pipeline that is stopping.
        LodClient.instance = null;

        if (client != null) {
            client.pipeline.stopAsync();
            client.pipeline.awaitStopped(30);
        }
    }

    private static LodClient ensure(class_310 mc, class_638 level) {
        // Remote only with a level, with method_1496 false, and with method_1562 present.
        boolean remote = level != null && !mc.method_1496() && mc.method_1562() != null;
        LodClient client = LodClient.instance;

        if (!remote) {
            // Not on a remote server: close the previous server's stores in the background
            if (client != null) {
                LodClient.instance = null;
                Farfield.LOG.info("Left the remote server: closing its LOD stores in the background");
                // No wait here, so leaving a server does not block the caller while the stores
                // close.
                client.pipeline.stopAsync();
            }

            return null;
        }

        if (client == null) {
            client = new LodClient(mc);
            LodClient.instance = client;
        }

        // Switching level keeps the pipeline and its threads and closes only the old level.
        if (client.level != level) {
            if (client.level != null) {
                client.pipeline.closeLevel(client.level);
            }

            client.level = level;

            // Logs only when the pipeline gives a result for the new level.
            if (client.pipeline.level(level) != null) {
                Farfield.LOG.info(
                        "Client mode: building the LODs of {} from the chunks the server sends",
                        level.method_27983().method_29177()
                );
            }
        }

        return client;
    }
}
