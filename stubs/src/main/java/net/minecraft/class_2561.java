package net.minecraft;

/** Stand-in for Minecraft's Component (Text): plain text only. */
public class class_2561 {
    private final String text;

    protected class_2561(String text) {
        this.text = text;
    }

    public static class_5250 method_43470(String text) {
        return new class_5250(text);
    }

    /**
     * The key is translated once, here, by the language loaded at this moment; the game translates
     * it each time the text is read.
     */
    public static class_5250 method_43471(String key) {
        return new class_5250(class_2477.method_10517().method_48307(key));
    }

    /** A translated text with arguments in its %s (or %1$s) places. */
    public static class_5250 method_43469(String key, Object... args) {
        Object[] strings = new Object[args.length];
        for (int i = 0; i < args.length; i++) {
            strings[i] = args[i] instanceof class_2561 c ? c.getString() : String.valueOf(args[i]);
        }
        String pattern = class_2477.method_10517().method_48307(key);
        try {
            return new class_5250(String.format(java.util.Locale.ROOT, pattern, strings));
        } catch (java.util.IllegalFormatException e) {
            return new class_5250(pattern);
        }
    }

    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
