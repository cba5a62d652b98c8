// Stand-in for Mojang's Brigadier command library, written for this project's host.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** Parses one typed value from the reader, leaving the cursor just after it. */
public interface ArgumentType<T> {
    T parse(StringReader reader) throws CommandSyntaxException;
}
