// Stand-in for Mojang's Brigadier command library, written for this project's host.
package com.mojang.brigadier;

import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.tree.CommandNode;
import com.mojang.brigadier.tree.LiteralCommandNode;
import com.mojang.brigadier.tree.RootCommandNode;

import java.util.LinkedHashMap;
import java.util.Map;

/** Holds the command tree and runs command lines (given without a leading slash) against it. */
public class CommandDispatcher<S> {
    private final RootCommandNode<S> root = new RootCommandNode<>();

    public RootCommandNode<S> getRoot() {
        return root;
    }

    /** Adds a literal tree; a literal already registered gets the new children merged in. */
    public LiteralCommandNode<S> register(LiteralArgumentBuilder<S> command) {
        LiteralCommandNode<S> node = command.build();
        root.addChild(node);
        return node;
    }

    public int execute(String input, S source) throws CommandSyntaxException {
        CommandContext<S> context = parse(root, new StringReader(input), source, new LinkedHashMap<>());
        return context.getCommand().run(context);
    }

    /**
     * Walks from node over the rest of the input. Literals are tried before arguments, and a
     * failed branch falls back to its siblings; the error reported is the one furthest in.
     */
    private CommandContext<S> parse(CommandNode<S> node, StringReader reader, S source,
            Map<String, Object> arguments) throws CommandSyntaxException {
        String input = reader.getString();
        if (!reader.canRead()) {
            if (node.getCommand() == null) {
                throw new CommandSyntaxException("Unknown or incomplete command", input, reader.getCursor());
            }
            return new CommandContext<>(source, arguments, node.getCommand());
        }
        if (node != root) {
            // One space separates a node from the next; a lone trailing space is left unparsed.
            if (reader.peek() != ' ' || !reader.canRead(2)) {
                throw new CommandSyntaxException("Incorrect argument for command", input, reader.getCursor());
            }
            reader.skip();
        }
        int start = reader.getCursor();
        CommandSyntaxException best = null;
        for (CommandNode<S> child : node.getChildrenLiteralsFirst()) {
            if (!child.canUse(source)) {
                continue;
            }
            reader.setCursor(start);
            Map<String, Object> childArguments = new LinkedHashMap<>(arguments);
            try {
                if (!child.parse(reader, childArguments)) {
                    continue;
                }
                if (reader.canRead() && reader.peek() != ' ') {
                    throw new CommandSyntaxException(
                            "Expected whitespace to end one argument, but found trailing data",
                            input, reader.getCursor());
                }
                return parse(child, reader, source, childArguments);
            } catch (CommandSyntaxException e) {
                if (best == null || e.getCursor() > best.getCursor()) {
                    best = e;
                }
            }
        }
        reader.setCursor(start);
        if (best != null) {
            throw best;
        }
        throw new CommandSyntaxException(
                node == root ? "Unknown or incomplete command" : "Incorrect argument for command",
                input, start);
    }
}
