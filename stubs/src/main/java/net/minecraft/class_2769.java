package net.minecraft;

import java.util.Collection;
import java.util.Optional;

/** Stand-in for Minecraft's Property: only what Farfield and the host call. */
public abstract class class_2769<T extends Comparable<T>> {
    private final String name;

    protected class_2769(String name) {
        this.name = name;
    }

    public String method_11899() { return name; }

    public abstract Collection<T> method_11898();

    public abstract String method_11901(T value);

    /** Parses a value name, empty when it names no value. */
    public abstract Optional<T> method_11900(String value);
}
