package host;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Consumer;

import net.minecraft.class_2818;
import net.minecraft.class_304;
import net.minecraft.class_310;
import net.minecraft.class_437;
import net.minecraft.class_638;

/** Stand-in host: what a loader tells the mod about the client, in the game's order. */
public interface ClientHooks {
    /** The client is up: client entrypoints, keys and client commands. */
    void clientStarted(class_310 client) throws ReflectiveOperationException;

    /** Runs a typed command when the client side knows it; false sends it on to the server. */
    boolean clientCommand(String command, Consumer<String> out) throws CommandSyntaxException;

    void clientTicked(class_310 client);

    void chunkLoaded(class_638 level, class_2818 chunk);

    void chunkUnloaded(class_638 level, class_2818 chunk);

    void clientStopping(class_310 client);

    /** The mod's config screen over the parent, as the loader's mod list opens it; null without one. */
    class_437 configScreen(class_437 parent) throws ReflectiveOperationException;

    /** The key a mod registered under the name, or the first one for null. */
    class_304 key(String name);
}
