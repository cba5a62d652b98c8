// Stand-in for Mojang's Brigadier command library, written for this project's host.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.StringReader;

import java.util.Map;

/** The nameless top of the tree; never parsed itself. */
public class RootCommandNode<S> extends CommandNode<S> {
    public RootCommandNode() {
        super("", null, s -> true);
    }

    @Override
    public boolean parse(StringReader reader, Map<String, Object> arguments) {
        return true;
    }
}
