/*
 * A block plus its property values; changing a value asks the block for the state that matches the
 * changed map.
 */
package net.minecraft;

import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/** Stand-in for Minecraft's BlockState: only what Farfield and the host call. */
public final class class_2680 {
    private final class_2248 block;
    private final Map<class_2769<?>, Comparable<?>> values;

    class_2680(class_2248 block, Map<class_2769<?>, Comparable<?>> values) {
        this.block = block;
        this.values = values;
    }

    public class_2248 method_26204() { return block; }

    public boolean method_27852(class_2248 other) { return block == other; }

    public boolean method_26215() { return block.shape == class_2248.Shape.AIR; }

    public Collection<class_2769<?>> method_28501() { return block.properties; }

    @SuppressWarnings("unchecked")
    public <T extends Comparable<T>> T method_11654(class_2769<T> property) {
        Comparable<?> v = values.get(property);
        if (v == null) {
            throw new IllegalArgumentException("Cannot get property " + property.method_11899() + " as it does not exist in " + block);
        }
        return (T) v;
    }

    public <T extends Comparable<T>> class_2680 method_11657(class_2769<T> property, T value) {
        if (!values.containsKey(property)) {
            throw new IllegalArgumentException("Cannot set property " + property.method_11899() + " on " + block);
        }
        Map<class_2769<?>, Comparable<?>> changed = new LinkedHashMap<>(values);
        changed.put(property, value);
        return block.state(changed);
    }

    /**
     * Both shape getters here ignore level and position, unlike Minecraft, where a shape can vary
     * with position.
     */
    public class_265 method_26218(class_1922 level, class_2338 pos) { return block.outline(this); }

    public class_265 method_26220(class_1922 level, class_2338 pos) { return block.collision(this); }

    public boolean method_26225() { return block.occludes; }

    public class_3610 method_26227() { return block.fluid(this); }

    /** The state's map colour. */
    public class_3620 method_26205(class_1922 level, class_2338 pos) { return block.mapColor(this); }

    @Override
    public String toString() {
        return "Block{" + class_7923.field_41175.method_10221(block) + "}" + values;
    }
}
