package net.minecraft;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in for Minecraft's Block: only what Farfield and the host call. */
public class class_2248 {
    /** How the host's blocks look to the game's shape queries. */
    public enum Shape { AIR, FLUID, CUBE, CROSS, SLAB, LAYER }

    final Shape shape;
    final boolean occludes;
    final List<class_2769<?>> properties;
    private final class_2680 defaultState;
    private final Map<Map<class_2769<?>, Comparable<?>>, class_2680> states = new HashMap<>();
    /** The colour maps show this block in; NONE until {@link #mapColor} sets one. */
    private volatile class_3620 mapColor = class_3620.field_16008;

    public class_2248(Shape shape, boolean occludes, class_2769<?>... properties) {
        this.shape = shape;
        this.occludes = occludes;
        this.properties = List.of(properties);
        Map<class_2769<?>, Comparable<?>> values = new LinkedHashMap<>();
        for (class_2769<?> p : properties) {
            values.put(p, p.method_11898().iterator().next());
        }
        defaultState = state(values);
    }

    public class_2680 method_9564() { return defaultState; }

    /** The one state object for a set of property values, so states compare by identity. */
    synchronized class_2680 state(Map<class_2769<?>, Comparable<?>> values) {
        return states.computeIfAbsent(Map.copyOf(values), v -> new class_2680(this, new LinkedHashMap<>(values)));
    }

    /** Host side: sets the block's map colour; returns the block. */
    public class_2248 mapColor(class_3620 color) {
        this.mapColor = color;
        return this;
    }

    /** The map colour of a state; every state of a host block shares the block's. */
    protected class_3620 mapColor(class_2680 state) {
        return mapColor;
    }

    /** Outline shape of a state; blocks with a shape of their own override it. */
    protected class_265 outline(class_2680 state) {
        return switch (shape) {
            case AIR, FLUID -> class_259.method_1073();
            case CUBE -> class_259.method_1077();
            case CROSS -> class_259.method_1081(0.125, 0, 0.125, 0.875, 0.8125, 0.875);
            case SLAB -> class_259.method_1081(0, 0, 0, 1, 0.5, 1);
            case LAYER -> class_259.method_1081(0, 0, 0, 1, state.method_11654(class_2741.field_12536) * 2 / 16.0, 1);
        };
    }

    protected class_265 collision(class_2680 state) {
        return shape == Shape.CROSS ? class_259.method_1073() : outline(state);
    }

    protected class_3610 fluid(class_2680 state) {
        return properties.contains(class_2741.field_12508) && state.method_11654(class_2741.field_12508)
                ? new class_3610(class_2246.field_10382.method_9564()) : class_3610.EMPTY;
    }

    /** Whether the shape covers the whole block. */
    public static boolean method_9614(class_265 shape) {
        if (shape.method_1110()) {
            return false;
        }
        class_238 b = shape.method_1107();
        return b.field_1323 <= 0 && b.field_1322 <= 0 && b.field_1321 <= 0
                && b.field_1320 >= 1 && b.field_1325 >= 1 && b.field_1324 >= 1;
    }

    @Override
    public String toString() {
        return "Block{" + class_7923.field_41175.method_10221(this) + "}";
    }
}
