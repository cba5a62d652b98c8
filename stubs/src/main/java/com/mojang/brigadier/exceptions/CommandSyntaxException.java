// Stand-in for Mojang's Brigadier command library, written for this project's host.
package com.mojang.brigadier.exceptions;

/** A command line that could not be parsed or run; the message shows where it went wrong. */
public class CommandSyntaxException extends Exception {
    private static final long serialVersionUID = 1L;

    private final String rawMessage;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message, null, false, false);
        this.rawMessage = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) {
            return rawMessage;
        }
        int from = Math.max(0, cursor - 10);
        String before = (from > 0 ? "..." : "") + input.substring(from, Math.min(cursor, input.length()));
        return rawMessage + " at position " + cursor + ": " + before + "<--[HERE]";
    }

    public int getCursor() {
        return cursor;
    }
}
