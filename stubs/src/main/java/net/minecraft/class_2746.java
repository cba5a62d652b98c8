/*
 * A two-valued property; parsing accepts exactly true or false.
 */
package net.minecraft;

import java.util.Collection;
import java.util.List;
import java.util.Optional;

/** Stand-in for Minecraft's BooleanProperty: only what Farfield and the host call. */
public final class class_2746 extends class_2769<Boolean> {
    private class_2746(String name) {
        super(name);
    }

    public static class_2746 method_11825(String name) { return new class_2746(name); }

    @Override public Collection<Boolean> method_11898() { return List.of(false, true); }
    @Override public String method_11901(Boolean value) { return value.toString(); }
    @Override public Optional<Boolean> method_11900(String value) {
        return value.equals("true") || value.equals("false") ? Optional.of(Boolean.parseBoolean(value)) : Optional.empty();
    }
}
