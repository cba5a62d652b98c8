package net.minecraft;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Optional;

/** Stand-in for Minecraft's IntegerProperty: only what Farfield and the host call. */
public final class class_2758 extends class_2769<Integer> {
    private final List<Integer> values = new ArrayList<>();

    /**
     * No range check here, unlike Minecraft, which rejects a negative min or a max not above min.
     */
    private class_2758(String name, int min, int max) {
        super(name);
        for (int i = min; i <= max; i++) {
            values.add(i);
        }
    }

    public static class_2758 method_11867(String name, int min, int max) { return new class_2758(name, min, max); }

    @Override public Collection<Integer> method_11898() { return values; }
    @Override public String method_11901(Integer value) { return value.toString(); }
    @Override public Optional<Integer> method_11900(String value) {
        try {
            Integer v = Integer.valueOf(value);
            return values.contains(v) ? Optional.of(v) : Optional.empty();
        } catch (NumberFormatException e) {
            return Optional.empty();
        }
    }
}
