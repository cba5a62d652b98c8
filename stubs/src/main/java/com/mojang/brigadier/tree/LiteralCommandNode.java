// Stand-in for Mojang's Brigadier command library, written for this project's host.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;

import java.util.Map;
import java.util.function.Predicate;

/** Matches one whole word equal to its name. */
public class LiteralCommandNode<S> extends CommandNode<S> {
    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(literal, command, requirement);
    }

    @Override
    public boolean parse(StringReader reader, Map<String, Object> arguments) {
        int start = reader.getCursor();
        if (reader.readUnquotedString().equals(getName())) {
            return true;
        }
        reader.setCursor(start);
        return false;
    }
}
