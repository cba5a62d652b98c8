/*
 * The tooltip argument is dropped here, unlike Minecraft's OptionInstance, which keeps its tooltip
 * supplier and shows it on the option's button.
 */
package net.minecraft;

import java.util.Optional;
import java.util.function.Consumer;

/** Stand-in for Minecraft's OptionInstance: only what Farfield and the host call. */
public class class_7172<T> {
    private final class_2561 caption;
    private final class_7303<T> toString;
    private final class_7178<T> values;
    private final Consumer<T> onValueUpdate;
    private T value;

    public class_7172(String caption, class_7277<T> tooltip, class_7303<T> toString, class_7178<T> values, T initial, Consumer<T> onValueUpdate) {
        this.caption = class_2561.method_43471(caption);
        this.toString = toString;
        this.values = values;
        this.value = initial;
        this.onValueUpdate = onValueUpdate;
    }

    public static class_7172<Boolean> method_41750(String caption, class_7277<Boolean> tooltip, boolean initial, Consumer<Boolean> onValueUpdate) {
        return new class_7172<>(caption, tooltip,
                (c, v) -> class_315.method_41783(c, class_2561.method_43471(v ? "options.on" : "options.off")),
                new class_7178<>() {
                    @Override
                    public Optional<Boolean> validate(Object value) {
                        return value instanceof Boolean b ? Optional.of(b) : Optional.empty();
                    }
                }, initial, onValueUpdate);
    }

    /** A tooltip that is the same text for every value. */
    public static <T> class_7277<T> method_42717(class_2561 text) {
        return value -> text;
    }

    public T method_41753() { return value; }

    /** Host side: the button's label, "caption: value". */
    public class_2561 label() { return toString.toString(caption, value); }

    /** Host side: sets a value typed as text. */
    public void setFromText(String text) {
        Object parsed = value instanceof Boolean ? (Object) Boolean.valueOf(text.equals("on") || text.equals("true")) : (Object) Integer.valueOf(text);
        values.validate(parsed).ifPresent(v -> {
            value = v;
            onValueUpdate.accept(v);
        });
    }

    /** TooltipSupplier. */
    public interface class_7277<T> {
        class_2561 apply(T value);
    }

    /** CaptionBasedToString. */
    public interface class_7303<T> {
        class_2561 toString(class_2561 caption, T value);
    }

    /** The values an option takes. */
    public interface class_7178<T> {
        Optional<T> validate(Object value);
    }

    /** IntRange: the whole numbers from min to max. */
    public record class_7174(int comp_593, int comp_594, boolean comp_2208) implements class_7178<Integer> {
        public class_7174(int min, int max) {
            this(min, max, true);
        }

        @Override
        public Optional<Integer> validate(Object value) {
            return value instanceof Integer i && i >= comp_593 && i <= comp_594 ? Optional.of(i) : Optional.empty();
        }
    }
}
