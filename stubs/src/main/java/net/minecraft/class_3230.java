package net.minecraft;

import java.util.Comparator;

/** Stand-in for Minecraft's TicketType: the kind of a chunk ticket, and how its arguments order. */
public final class class_3230<T> {
    private final String name;
    private final Comparator<T> comparator;

    private class_3230(String name, Comparator<T> comparator) {
        this.name = name;
        this.comparator = comparator;
    }

    /** A ticket type of this name. */
    public static <T> class_3230<T> method_14291(String name, Comparator<T> comparator) {
        return new class_3230<>(name, comparator);
    }

    /** Host side: how two arguments order. */
    public Comparator<T> comparator() {
        return comparator;
    }

    @Override
    public String toString() {
        return name;
    }
}
