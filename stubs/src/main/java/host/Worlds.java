package host;

import java.util.List;

import net.minecraft.class_1937;
import net.minecraft.class_2874;
import net.minecraft.class_3218;
import net.minecraft.class_3754;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;

/** Stand-in host: the levels of a world, an overworld and a nether-like level without skylight. */
final class Worlds {
    private Worlds() {
    }

    static List<class_3218> levels(MinecraftServer server, long seed) {
        return List.of(
                new ServerLevel(server, class_1937.field_25179, new class_2874(true, false, -64, 384), seed, class_3754.overworld()),
                new ServerLevel(server, class_1937.field_25180, new class_2874(false, true, 0, 128), seed, class_3754.nether()));
    }
}
