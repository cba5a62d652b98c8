package net.minecraft;

import java.util.Comparator;

/** Stand-in for Minecraft's TicketType: the kind of a chunk ticket. */
public final class class_3230<T> {
    private final String name;

    private class_3230(String name) {
        this.name = name;
    }

    /** A ticket type of this name. */
    public static <T> class_3230<T> method_14291(String name, Comparator<T> comparator) {
        return new class_3230<>(name);
    }

    @Override
    public String toString() {
        return name;
    }
}
