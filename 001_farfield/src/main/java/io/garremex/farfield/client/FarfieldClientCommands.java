/*
 * Registers a Brigadier command tree under "farfieldclient" for any command source type S. "world"
 * shows where the connected remote world keeps its LODs, and "world reset" returns it to the
 * automatic folder. "world name <name>" checks the name and then moves the world to a named
 * folder. Each answer is wrapped with class_2561.method_43470 and handed to the reply callback
 * together with the command's source.
 */
package io.garremex.farfield.client;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;

import io.garremex.farfield.core.world.RemoteWorldNames;

import java.util.function.BiConsumer;

import net.minecraft.class_2561;
import net.minecraft.class_310;

/** Client-side commands that show or change the folder holding a remote world's LODs. */
public final class FarfieldClientCommands {
    private FarfieldClientCommands() {
    }

    /**
     * The raw cast lets the builder chain, typed on S, be passed to dispatcher.register without a
     * generic mismatch.
     */
    @SuppressWarnings({"unchecked", "rawtypes"})
    public static <S> void register(CommandDispatcher<S> dispatcher, BiConsumer<S, class_2561> reply) {
        dispatcher.register((LiteralArgumentBuilder) LiteralArgumentBuilder.<S>literal("farfieldclient")
                .then(LiteralArgumentBuilder.<S>literal("world")
                        .executes(ctx -> {
                            reply.accept(
                                    ctx.getSource(),
                                    class_2561.method_43470(LodClient.describe(class_310.method_1551()))
                            );

                            return Command.SINGLE_SUCCESS;
                        })
                        .then(LiteralArgumentBuilder.<S>literal("reset").executes(ctx -> {
                            reply.accept(
                                    ctx.getSource(),
                                    class_2561.method_43470(LodClient.rename(class_310.method_1551(), null))
                            );

                            return Command.SINGLE_SUCCESS;
                        }))
                        .then(LiteralArgumentBuilder.<S>literal("name")
                                .then(RequiredArgumentBuilder.<S, String>argument("name", StringArgumentType.greedyString())
                                        .executes(ctx -> {
                                            // sanitize returns null for a name it rejects, and the
                                            // command then answers with the allowed characters
                                            // instead of renaming.
                                            String name = RemoteWorldNames.sanitize(
                                                    StringArgumentType.getString(ctx, "name")
                                            );

                                            String result = name == null
                                                    ? "Use letters, digits, '.', '-' or '_' for the name."
                                                    : LodClient.rename(class_310.method_1551(), name);

                                            reply.accept(ctx.getSource(), class_2561.method_43470(result));
                                            // Returning 0 rather than SINGLE_SUCCESS (1) reports
                                            // the rejected name as a command that did nothing.
                                            return name == null ? 0 : Command.SINGLE_SUCCESS;
                                        })
                                )
                        )
                )
        );
    }
}
