package host;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.class_2168;
import net.minecraft.class_2818;
import net.minecraft.class_3218;
import net.minecraft.server.MinecraftServer;

/** Stand-in host: what a loader tells the mod about the server, in the game's order. */
public interface Hooks {
    void registerCommands(CommandDispatcher<class_2168> dispatcher, boolean dedicated);

    void serverStarting(MinecraftServer server);

    void chunkLoaded(class_3218 level, class_2818 chunk);

    void chunkUnloaded(class_3218 level, class_2818 chunk);

    void serverTicked(MinecraftServer server);

    void serverStopping(MinecraftServer server);
}
