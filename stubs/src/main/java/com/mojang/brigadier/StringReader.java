// Stand-in for Mojang's Brigadier command library, written for this project's host.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

/** A cursor over a command line. */
public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public boolean canRead(int length) {
        return cursor + length <= string.length();
    }

    public boolean canRead() {
        return canRead(1);
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    /** Reads up to the next space or the end. */
    public String readUnquotedString() {
        int start = cursor;
        // This takes every character up to a space, where Brigadier stops at the first character
        // that is not a letter, digit, _, -, . or +.
        while (canRead() && peek() != ' ') {
            cursor++;
        }
        return string.substring(start, cursor);
    }

    public int readInt() throws CommandSyntaxException {
        return Integer.parseInt(readNumber("integer"));
    }

    public float readFloat() throws CommandSyntaxException {
        return Float.parseFloat(readNumber("float"));
    }

    /** Reads number characters, failing unless they form a valid number of the given kind. */
    private String readNumber(String kind) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && (Character.isDigit(peek()) || peek() == '.' || peek() == '-')) {
            cursor++;
        }
        String number = string.substring(start, cursor);
        try {
            if (kind.equals("integer")) {
                Integer.parseInt(number);
            } else {
                Float.parseFloat(number);
            }
            return number;
        } catch (NumberFormatException e) {
            cursor = start;
            throw new CommandSyntaxException(number.isEmpty() ? "Expected " + kind
                    : "Invalid " + kind + " '" + number + "'", string, start);
        }
    }
}
