package io.garremex.farfield.client;

import io.garremex.farfield.Farfield;
import io.garremex.farfield.core.world.LodWorld;
import io.garremex.farfield.core.world.RemoteWorldId;
import io.garremex.farfield.core.world.RemoteWorldNames;
import io.garremex.farfield.mixin.BiomeManagerAccessor;
import io.garremex.farfield.platform.Services;
import io.garremex.farfield.server.LodServer;

import java.io.IOException;
import java.nio.file.Path;

import net.minecraft.class_310;
import net.minecraft.class_638;
import net.minecraft.class_642;

/** Finds the LOD world of the level the client renders:
 *  the integrated server's in single player, otherwise the one built from what the server sends. */
public final class LodWorldProvider {
    private LodWorldProvider() {
    }

    public static LodWorld current(class_310 mc, class_638 level) {
        // The integrated server's world when method_1496 holds, otherwise the one built from
        // received chunks. Either may be null.
        if (mc.method_1496()) {
            return LodServer.world(level.method_27983());
        }

        return LodClient.world(level.method_27983());
    }

    /** The identity of the server we are connected to: where its folders live and which name they carry. */
    public record Identity(Path serversDir, String address, String seed) { }

    public static Identity identity(class_310 mc, class_638 level) {
        // May be null. addressFolder then receives null and chooses the address folder itself.
        class_642 server = mc.method_1558();
        // The seed folder is keyed on the level's farfield$biomeZoomSeed, so the same server
        // address with another seed gets its own folder.
        long seed = ((BiomeManagerAccessor) level.method_22385()).farfield$biomeZoomSeed();
        return new Identity(
                Services.PLATFORM.getGameDir().resolve("farfield").resolve("servers"),
                RemoteWorldId.addressFolder(server == null ? null : server.field_3761),
                RemoteWorldId.seedFolder(seed)
        );
    }

    /** The folder holding the LODs of this dimension for the connected server. */
    public static Path remoteStore(class_310 mc, class_638 level) {
        Identity id = identity(mc, level);
        Path world;

        try {
            world = RemoteWorldNames.load(id.serversDir()).worldDir(id.address(), id.seed());
        } catch (IOException err) {
            Farfield.LOG.warn("Cannot read the remote world names, using the automatic folder", err);
            // Same layout as the automatic folder, servers/<address>/<seed>, ignoring any recorded
            // name.
            world = id.serversDir().resolve(id.address()).resolve(id.seed());
        }

        // Each dimension keeps its own folder under the world folder.
        return world.resolve(RemoteWorldId.dimensionFolder(level.method_27983().method_29177().toString()));
    }
}
